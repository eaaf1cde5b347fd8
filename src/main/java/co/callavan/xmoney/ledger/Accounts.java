package co.callavan.xmoney.ledger;

import co.callavan.xmoney.money.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The account map plus a name index and a deterministic, descending-balance ranking of players.
 * A name is a display hint, not identity: it maps to at most one account, and a name bound to two
 * loaded accounts is ambiguous and resolves to nothing until one claims it.
 */
public final class Accounts {
    /**
     * Descending with a UUID tie-break never returns zero: a reorder of equal balances must remove
     * the stale entry rather than letting {@code add} skip the re-insert. Only player accounts are
     * ranked and counted in {@link #total()}.
     */
    record Rank(long balance, UUID id) {}

    /**
     * Higher balances come first and equal balances are ordered by UUID, so each (balance, id)
     * pair is one distinct entry. For example, 500 under id a, 500 under id b and 300 rank a, then
     * b, then the 300 account.
     */
    private static final Comparator<Rank> ORDER =
            Comparator.comparingLong(Rank::balance).reversed().thenComparing(Rank::id);

    private final ConcurrentHashMap<UUID, Account> byId = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Account> byName = new ConcurrentHashMap<>();
    /**
     * Lowercased names that two loaded accounts bound at load time. Such a name stays out of
     * byName until a claim clears it.
     */
    private final Set<String> ambiguous = ConcurrentHashMap.newKeySet();
    private final ConcurrentSkipListSet<Rank> top = new ConcurrentSkipListSet<>(ORDER);
    private final AtomicLong totalWhole = new AtomicLong();
    private final AtomicLong totalPart = new AtomicLong();

    public Account get(UUID id) {
        return byId.get(id);
    }

    /** The account presently holding {@code name}, or null; ambiguous names resolve to nothing. */
    public Account named(String name) {
        // An empty name is never indexed, so it resolves to null without a map lookup.
        return name.isEmpty() ? null : byName.get(key(name));
    }

    /** Whether two loaded accounts still claim {@code name}. */
    public boolean ambiguous(String name) {
        return ambiguous.contains(key(name));
    }

    private static String key(String name) {
        // Locale.ROOT keeps case folding the same under any default locale, so bindings and
        // lookups agree.
        return name.toLowerCase(Locale.ROOT);
    }

    /** Get-or-create; a new account's name is bound only if nobody holds it yet. */
    Account getOrCreate(UUID id, Function<UUID, Account> creator) {
        Account existing = byId.get(id);
        // The fast path skips computeIfAbsent when the account is already loaded.
        return existing != null ? existing : create(id, creator, false);
    }

    /** Loads a persisted row, binding its name (duplicate names become ambiguous). */
    Account load(UUID id, String name, boolean player, long balance) {
        return create(id, current -> new Account(current, name, player, balance), true);
    }

    private Account create(UUID id, Function<UUID, Account> creator, boolean bindName) {
        Account existing = byId.get(id);
        // The creator and the indexing run inside computeIfAbsent, so they run at most once per
        // id, when the account is inserted.
        return existing != null ? existing : byId.computeIfAbsent(id, key -> {
            Account account = creator.apply(key);
            index(account, bindName);
            return account;
        });
    }

    private void index(Account account, boolean bindName) {
        // The account lock is taken before the byName lock, the same order Ledger.claim and
        // Ledger.rename use.
        synchronized (account) {
            String current = account.storedName();
            if (!current.isEmpty()) {
                synchronized (byName) {
                    String down = key(current);
                    // a second loaded holder of the same name leaves the name unbound
                    // instead of taking it from the first
                    if (!ambiguous.contains(down)) {
                        Account holder = byName.putIfAbsent(down, account);
                        // Only loads turn a clash into ambiguity. getOrCreate leaves the first
                        // holder bound and the newcomer unindexed.
                        if (holder != null && holder != account && bindName) {
                            byName.remove(down, holder);
                            ambiguous.add(down);
                        }
                    }
                }
            }
            if (account.player()) {
                // The rank entry is built from the same balance that set later removes, read under
                // the account lock.
                top.add(new Rank(account.balance, account.id()));
                addTotal(account.balance);
            }
        }
    }

    private void addTotal(long delta) {
        // split into whole units of 10000 so the accumulator stays far from overflow
        totalWhole.addAndGet(delta / Money.ONE);
        // Example: 123456 adds 12 to whole and 3456 to part. Because Java division truncates,
        // -123456 adds -12 and -3456.
        totalPart.addAndGet(delta % Money.ONE);
    }

    /** Sets a balance and repairs the ranking. Caller holds the account lock. */
    void set(Account account, long balance) {
        // An unchanged balance leaves the ranking and totals untouched.
        long old = account.balance;
        if (old == balance) {
            return;
        }
        account.balance = balance;
        if (account.player()) {
            // The stale entry is found by the old balance, captured before the write above.
            top.remove(new Rank(old, account.id()));
            top.add(new Rank(balance, account.id()));
            addTotal(-old);
            addTotal(balance);
        }
    }

    /**
     * The account claims {@code name}: everyone else who held it lets go and ambiguity for the
     * name clears. The unbound losers are returned so the caller can persist them.
     */
    List<Account> claim(Account account, String name) {
        List<Account> evicted;
        // the name index lock is held across the whole move so a lookup never sees two owners
        synchronized (byName) {
            String down = key(name);
            String old = account.storedName();
            // The same name in another case keeps its index key, so it is not removed before the
            // put below.
            if (!old.isEmpty() && !old.equalsIgnoreCase(name)) {
                byName.remove(key(old), account);
            }
            evicted = new ArrayList<>(1);
            Account holder = byName.get(down);
            if (holder != null && holder != account) {
                evicted.add(holder);
            }
            // An ambiguous name had no holder in byName, so every other loaded account carrying it
            // is found by scanning all accounts.
            if (ambiguous.remove(down)) {
                for (Account loser : byId.values()) {
                    // The holder is already listed and is skipped so it is not evicted twice.
                    if (loser != account && loser != holder && name.equalsIgnoreCase(loser.storedName())) {
                        evicted.add(loser);
                    }
                }
            }
            for (Account loser : evicted) {
                // Losers are cleared before the claimant is bound, all under the byName lock.
                loser.name("");
            }
            account.name(name);
            byName.put(down, account);
        }
        return evicted;
    }

    /** Drops the account's name and unbinds it from the index. */
    void forget(Account account) {
        synchronized (byName) {
            String name = account.storedName();
            if (!name.isEmpty()) {
                byName.remove(key(name), account);
                account.name("");
            }
        }
    }

    /**
     * Rebinds an account to a name only when no one else holds it and it is not ambiguous,
     * otherwise two accounts could keep taking a name from each other.
     */
    boolean rename(Account account, String name) {
        synchronized (byName) {
            String down = key(name);
            Account holder = byName.get(down);
            // An ambiguous name counts as taken even with no holder in the index.
            boolean taken = (holder != null && holder != account) || ambiguous.contains(down);
            if (taken) {
                return false;
            }
            String old = account.storedName();
            if (!old.isEmpty() && !old.equalsIgnoreCase(name)) {
                byName.remove(key(old), account);
            }
            account.name(name);
            byName.put(down, account);
            return true;
        }
    }

    /**
     * Applies a name changed by another instance: an empty name is forgotten, a player claims
     * the name, any other account takes it only if it is free.
     */
    void renamedElsewhere(Account account, String name) {
        if (name.isEmpty()) {
            forget(account);
        } else if (account.player()) {
            claim(account, name);
        } else {
            rename(account, name);
        }
    }

    /** A page of the ranking starting at the 1-based place {@code offset}. */
    public List<Ranked> top(int offset, int limit) {
        // The initial capacity is capped at 100 so a large limit does not preallocate.
        List<Ranked> out = new ArrayList<>(Math.min(limit, 100));
        int rank = 0;
        for (Rank entry : top) {
            // A limit of zero or less returns an empty page.
            if (out.size() >= limit) {
                break;
            }
            rank++;
            // Places before offset are counted but skipped: offset 11 with limit 10 gives places
            // 11 to 20.
            if (rank < offset) {
                continue;
            }
            Account account = byId.get(entry.id());
            // An entry whose account is no longer in byId is skipped but still uses up its place
            // number.
            if (account != null) {
                out.add(new Ranked(rank, account, entry.balance()));
            }
        }
        return out;
    }

    public record Ranked(int rank, Account account, long balance) {}

    /** The number of ranked player accounts. */
    public int ranked() {
        return top.size();
    }

    public int size() {
        return byId.size();
    }

    /** Sum of all player balances, saturating at {@link Long#MAX_VALUE}. */
    public long total() {
        long whole = totalWhole.get();
        long part = totalPart.get();
        // saturate instead of wrapping negative near the top of the long range
        if (whole > (Long.MAX_VALUE - Math.max(0L, part)) / Money.ONE) {
            return Long.MAX_VALUE;
        }
        return whole * Money.ONE + part;
    }

    public Collection<Account> all() {
        return byId.values();
    }
}
