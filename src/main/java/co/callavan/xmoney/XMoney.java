/*
 * Builds the economy once, on the first setup call: it opens the store, loads every account into
 * memory, opens the change feed, then creates the writer, ledger and bank in that order and
 * registers the API service and Vault. Each setup call then declares modules and commands from the
 * config it is given. If the database can't be opened, nothing is declared and every accessor
 * below returns null, except feed(), which stays the off feed. Shutdown undoes the registration,
 * closes the feed and events, and stops the writer within a bounded time.
 */
package co.callavan.xmoney;

import co.callavan.xmoney.api.XMoneyApi;
import co.callavan.xmoney.command.BalanceCommand;
import co.callavan.xmoney.command.BaltopCommand;
import co.callavan.xmoney.command.EcoCommand;
import co.callavan.xmoney.command.ImportCommand;
import co.callavan.xmoney.command.PayCommand;
import co.callavan.xmoney.command.Players;
import co.callavan.xmoney.command.StatusCommand;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.Setup;
import co.callavan.xmoney.core.XenaPlugin;
import co.callavan.xmoney.core.config.ConfigSpec;
import co.callavan.xmoney.core.db.ChangeFeed;
import co.callavan.xmoney.core.db.Database;
import co.callavan.xmoney.core.db.DatabaseException;
import co.callavan.xmoney.core.player.Profiles;
import co.callavan.xmoney.hook.BukkitEvents;
import co.callavan.xmoney.hook.MoneyPlaceholders;
import co.callavan.xmoney.hook.MoneyService;
import co.callavan.xmoney.ledger.Accounts;
import co.callavan.xmoney.ledger.Ledger;
import co.callavan.xmoney.ledger.Store;
import co.callavan.xmoney.ledger.Writer;
import co.callavan.xmoney.listen.Joins;
import co.callavan.xmoney.vault.VaultServices;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.ServicePriority;

/**
 * The economy plugin. Opens the store once, then declares its modules and commands from the
 * config. The placeholder module is only added when PlaceholderAPI is enabled.
 */
public class XMoney extends XenaPlugin<XMConfig> {

    public static final String NAME = "xMoney";
    public static final String ID = "xmoney";

    /**
     * Set before start runs, so a failed start is never retried by a later setup call; the ledger
     * just stays null.
     */
    private boolean started;
    private Store store;
    private Writer writer;
    private Ledger ledger;
    /**
     * Starts as the off feed so shutdown can call close on it even when start failed before the
     * feed was opened.
     */
    private ChangeFeed feed = ChangeFeed.off();
    private Bank bank;
    private Players players;
    private VaultServices vault;
    private MoneyService service;
    private BukkitEvents events;

    @Override
    protected ConfigSpec<XMConfig> configSpec() {
        return XMConfig.SPEC;
    }

    @Override
    protected int bStatsId() {
        return 35421;
    }

    /**
     * Starts the economy on the first call, then declares modules, commands and permissions.
     * Declares nothing when the database couldn't be opened.
     */
    @Override
    protected void setup(Setup setup, XMConfig config) {
        if (!started) {
            started = true;
            start(config);
        }
        // The ledger is only null here when start returned early after a database error.
        if (ledger == null) return;
        setup.module("accounts", () -> new Joins(this));
        // The prune task reads keepDays again on each run, so this check only decides whether the
        // module exists at all.
        if (config.ledger().keepDays() > 0) {
            setup.module("prune", () -> new Prune());
        }
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            setup.module("placeholders", () -> new PlaceholderModule());
        }
        XMConfig.Commands commands = config.commands();
        if (commands.balance().enabled()) {
            setup.command(BalanceCommand.spec(this, commands.balance()));
            setup.permission(commands.balance().permissionOthers(), PermissionDefault.OP);
        }
        if (commands.pay().enabled()) setup.command(PayCommand.spec(this, commands.pay()));
        if (commands.baltop().enabled())
            setup.command(BaltopCommand.spec(this, commands.baltop()));
        if (commands.eco().enabled()) EcoCommand.declare(setup, this, commands.eco());
        // Import and status are declared whatever the command settings say.
        setup.subcommand(ImportCommand.spec(this));
        setup.subcommand(StatusCommand.spec(this));
    }

    private void start(XMConfig config) {
        Accounts accounts = new Accounts();
        // Open the store before any service is registered, so a broken database leaves no
        // economy registered at all.
        Database base;
        try {
            store = Store.open(config.storage(), getDataFolder().toPath());
            store.load(accounts);
            feed = ChangeFeed.open(store.database(), config.network(), getLogger());
            // With the feed on, the writer gets its own database from Store.forWriter; otherwise
            // it writes through the store's own database.
            base = feed.on() ? Store.forWriter(config.storage(), getDataFolder().toPath(), store.database())
                    : store.database();
        } catch (DatabaseException | SQLException e) {
            getLogger().severe(e.getMessage());
            getLogger().severe("xMoney can't run without its database. Fix storage in config.yml and restart."
                    + " Until then there's no economy: plugins that use Vault will find none.");
            // Clearing the store leaves writer, ledger and bank null as well, so shutdown skips
            // the writer.
            store = null;
            return;
        }

        writer = new Writer(base, accounts, feed, feed.on(), getLogger());
        writer.start();
        // The maximum is read through a lambda because bank is only assigned on the next line;
        // calling bank.max() directly here would throw a NullPointerException.
        ledger = new Ledger(accounts, writer, feed.on(), () -> bank.max());
        // Passing this::config rather than the current config lets Bank see a newer config object
        // on later calls.
        bank = new Bank(ledger, this::config, getLogger(), Bukkit::isPrimaryThread);

        events = new BukkitEvents(getLogger());
        ledger.events(events);
        players = new Players(this, new Profiles(tasks()));
        // The ledger is attached to the feed before the feed's task is started.
        ledger.listen(feed);
        feed.start(tasks());

        service = new MoneyService(this);
        // Registered only after the ledger and bank exist, so API users never see a half-built
        // economy.
        Bukkit.getServicesManager().register(
                XMoneyApi.class, service, this, ServicePriority.Normal);

        vault = new VaultServices(this);
        vault.register();

        getLogger().info("Loaded " + accounts.size() + " accounts from " + store.description()
                + (feed.on() ? ", shared with the other servers on it." : "."));

        // Players already online when the plugin starts get an account opened with the starting
        // balance in units.
        for (Player online : Bukkit.getOnlinePlayers()) {
            ledger.open(online.getUniqueId(), online.getName(), bank.start());
        }

        tasks().async(vault::warnAboutVault);
    }

    private final class Prune implements co.callavan.xmoney.core.Module {
        private ScheduledTask task;

        @Override
        public void enable() {
            // First run one minute after enabling, then once a day, off the server thread.
            task = tasks().asyncRepeating(
                    () -> {
                        // Read fresh each run; the cutoff is now minus keepDays in milliseconds,
                        // so with keepDays 30 it is 2,592,000,000 ms before the current time.
                        int keepDays = config().ledger().keepDays();
                        if (keepDays > 0) ledger.prune(
                                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(keepDays));
                    },
                    Duration.ofMinutes(1),
                    Duration.ofDays(1));
        }

        @Override
        public void disable() {
            // Relies on enable having run first, since task is only assigned there.
            task.cancel();
        }
    }

    private final class PlaceholderModule implements co.callavan.xmoney.core.Module {
        private MoneyPlaceholders expansion;

        @Override
        public void enable() {
            expansion = new MoneyPlaceholders(XMoney.this);
            expansion.register();
        }

        @Override
        public void disable() {
            expansion.unregister();
        }
    }

    @Override
    protected void shutdown() {
        // Vault is null when start failed.
        if (vault != null) {
            vault.unregister();
        }
        Bukkit.getServicesManager().unregisterAll(this);
        // The feed is closed before the writer is stopped.
        feed.close();
        if (events != null) events.close();
        // The writer is null when start failed.
        if (writer != null) {
            // Bounded, so a hung database can't hold up the shutdown forever.
            writer.stop(10, TimeUnit.SECONDS);
        }
    }

    public Bank bank() {
        return bank;
    }

    public Ledger ledger() {
        return ledger;
    }

    public Store store() {
        return store;
    }

    public Players players() {
        return players;
    }

    public ChangeFeed feed() {
        return feed;
    }

    public MoneyService service() {
        return service;
    }
}
