/*
 * Handles the pay command by checking the arguments and the sender's balance on the spot, then
 * resolving the recipient's name asynchronously through the player lookup, then running the
 * transfer through the ledger. Each asynchronous step continues in a callback that Replies.later
 * runs on the sender's scheduler, so a failed future becomes a logged error and a generic failure
 * message instead of a reply. Large payments stop before the transfer and ask the sender to repeat
 * the command with "confirm" as a third argument. reply maps each transfer outcome to exactly one
 * message for the sender.
 */
package co.callavan.xmoney.command;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.command.CommandFailure;
import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.command.Completions;
import co.callavan.xmoney.core.command.Invocation;
import co.callavan.xmoney.core.text.Placeholders;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Cause;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.money.Money;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Sends money to another player. */
public final class PayCommand {

    private PayCommand() {
    }

    /**
     * Tab completion offers player names only for the first argument; the amount and the optional
     * "confirm" get no suggestions.
     */
    public static CommandSpec spec(final XMoney money, final XMConfig.Pay pay) {
        return CommandSpec.named("pay", pay).description("Send money to another player.")
                .usage("/pay <player> <amount>")
                .completes((sender, args) -> args.length == 1 ? Completions.players(sender, args[0]) : List.of())
                .executes(invocation -> run(money, pay, invocation));
    }

    private static void run(final XMoney money, final XMConfig.Pay pay,
                            final Invocation invocation) {
        final Player player = invocation.player();
        final String name = invocation.arg(0);
        if (name == null) {
            throw invocation.usage();
        }

        final Bank bank = money.bank();
        final XMConfig.PayMessages messages = money.config().messages().pay();
        final long amount = Replies.amount(money, invocation, 1);
        // The third argument is optional, and only the word "confirm" (in any case) counts as
        // confirmation.
        final boolean confirmed = "confirm".equalsIgnoreCase(invocation.arg(2));

        // This name check is cheap but only catches the sender's exact name, so the target's id is
        // compared again after the lookup.
        if (name.equalsIgnoreCase(player.getName())) {
            throw new CommandFailure(messages.self());
        }

        // The configured minimum is converted to whole units at the bank's decimals, and the floor
        // of 1 means a zero or too-small minimum still rejects payments of zero units.
        final long minimum = Math.max(1L, Money.units(BigDecimal.valueOf(pay.minimum()), bank.decimals()));
        if (amount < minimum) {
            throw new CommandFailure(messages.tooLittle(), Replies.text("minimum", bank.format(minimum)));
        }

        final Account account = bank.accounts().get(player.getUniqueId());
        // This is an early check against the balance as it is now; the ledger checks again during
        // the transfer, which can still report insufficient funds.
        if (account == null || account.balance() < amount) {
            throw new CommandFailure(messages.notEnough(),
                    Replies.text("amount", bank.format(amount)),
                    Replies.text("balance", bank.format(bank.balance(account))));
        }

        // With create set, a known account that does not belong to a player is skipped and the
        // name is looked up through the profiles instead.
        Replies.later(money, player, money.players().find(name, true), found -> {
            if (found.isEmpty()) {
                money.config().messages().balance().unknown().send(player, Replies.text("player", name));
                return;
            }
            final Account target = found.get();
            if (target.id().equals(player.getUniqueId())) {
                messages.self().send(player);
                return;
            }

            // At or above the configured sum, the sender has to repeat the command with "confirm".
            final long confirmAbove = Money.units(BigDecimal.valueOf(pay.confirmAbove()), bank.decimals());
            // A threshold of zero or less turns confirmation off. The clickable command repeats
            // the payment with the recipient's resolved name, the amount in typed form and
            // "confirm", so running it passes this check.
            if (confirmAbove > 0L && amount >= confirmAbove && !confirmed) {
                final String command = "/" + invocation.label()
                        + " " + target.name()
                        + " " + bank.format().typed(amount)
                        + " confirm";
                messages.confirm().send(player,
                        Replies.text("amount", bank.format(amount)),
                        Replies.text("player", target.name()),
                        Placeholders.click("command", command));
                return;
            }

            final Cause cause = new Cause(TransactionKind.PAY, player.getName(), "");
            // The payer's account is fetched again here, after the lookup has completed, rather
            // than reusing the one read before the wait.
            final Account payer = bank.accounts().get(player.getUniqueId());
            Replies.later(money, player,
                    bank.ledger().transfer(payer, target, amount, cause),
                    outcome -> reply(money, player, target, amount, outcome));
        });
    }

    /**
     * The account parameter is the recipient, and amount is the requested sum in units.
     */
    private static void reply(final XMoney money, final Player player, final Account account,
                              final long amount, final Outcome outcome) {
        final Bank bank = money.bank();
        final XMConfig.PayMessages messages = money.config().messages().pay();
        switch (outcome.status()) {
            case SUCCESS -> {
                messages.sent().send(player,
                        Replies.text("amount", bank.format(amount)),
                        Replies.text("player", account.name()),
                        Replies.text("balance", bank.format(outcome.balance())));
                // The recipient is told only when online on this server, and the message is
                // scheduled on that player's own task rather than the sender's.
                final Player online = Bukkit.getPlayer(account.id());
                if (online != null) {
                    money.tasks().entity(online, () -> messages.received().send(online,
                            Replies.text("amount", bank.format(amount)),
                            Replies.text("player", player.getName())));
                }
            }
            case INSUFFICIENT_FUNDS -> messages.notEnough().send(player,
                    Replies.text("amount", bank.format(amount)),
                    Replies.text("balance", bank.format(outcome.balance())));
            case BALANCE_LIMIT -> messages.limit().send(player, Replies.text("player", account.name()));
            case SAME_ACCOUNT -> messages.self().send(player);
            case CANCELLED -> messages.cancelled().send(player);
            case UNAVAILABLE -> messages.unavailable().send(player);
            case INVALID_AMOUNT -> money.config().messages().amount().invalid()
                    .send(player, Replies.text("amount", bank.format(amount)));
            // Any other status sends nothing.
            default -> {
            }
        }
    }
}
