/*
 * Implements /xmoney import: it picks a reader for Essentials, CMI or Vault balances, waits for
 * the ledger's pending saves, builds an import plan capped at the bank's maximum and counts how
 * many accounts already changed here it would overwrite. Without confirm it only shows a dry run;
 * with overwrites pending, it also needs overwrite before anything is applied. A confirmed import
 * applies the plan to the bank, logs and reports how many were set and skipped. A static flag
 * allows one run at a time and is cleared when the chain completes, whether it succeeded or
 * failed.
 */
package co.callavan.xmoney.command;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.command.Completions;
import co.callavan.xmoney.core.text.Placeholders;
import co.callavan.xmoney.imports.CmiBalances;
import co.callavan.xmoney.imports.EssentialsBalances;
import co.callavan.xmoney.imports.ImportException;
import co.callavan.xmoney.imports.Importer;
import co.callavan.xmoney.imports.Source;
import co.callavan.xmoney.imports.VaultBalances;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

/**
 * {@code /xmoney import <essentials|cmi|vault> [confirm [overwrite]]}. Without
 * {@code confirm} it only shows a dry run; when the import would overwrite balances
 * already changed here, {@code overwrite} is needed as well.
 */
public final class ImportCommand {

    /**
     * Accepted source keys in lowercase, also offered as completions for the first argument.
     */
    private static final List<String> SOURCES = List.of("essentials", "cmi", "vault");

    // Only one import runs at a time.
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private ImportCommand() {
    }

    public static CommandSpec spec(XMoney money) {
        return CommandSpec.named("import")
            .permission("xmoney.import")
            .description("Import balances from another economy plugin.")
            .usage("/xmoney import <essentials|cmi|vault> [confirm [overwrite]]")
            .completes((s, args) -> switch (args.length) {
                case 1 -> Completions.matching(args[0], SOURCES);
                case 2 -> Completions.matching(args[1], List.of("confirm"));
                case 3 -> Completions.matching(args[2], List.of("overwrite"));
                default -> List.of();
            })
            .executes(invocation -> {
                String key = invocation.arg(0);
                // The key is matched ignoring case and passed on lowercased, so "CMI" and "cmi"
                // behave alike.
                if (key == null || !SOURCES.contains(key.toLowerCase(Locale.ROOT))) {
                    throw invocation.usage();
                }
                boolean confirmed = "confirm".equalsIgnoreCase(invocation.arg(1));
                // Overwrite only counts after confirm, so "/xmoney import cmi overwrite" is a dry
                // run.
                boolean replacing = confirmed && "overwrite".equalsIgnoreCase(invocation.arg(2));
                run(money, invocation.sender(), key.toLowerCase(Locale.ROOT), confirmed, replacing);
            });
    }

    /** A plan and how many existing balances it would overwrite. */
    private record Checked(Importer.Plan plan, int overwrites) {
    }

    private static void run(XMoney money, CommandSender sender, String key, boolean confirmed,
                      boolean overwrite) {
        XMConfig.ImportMessages messages = money.config().messages().imports();

        // compareAndSet claims the flag atomically; a second import started meanwhile is told one
        // is already running.
        if (!RUNNING.compareAndSet(false, true)) {
            messages.running().send(sender);
            return;
        }

        // The parent of this plugin's data folder is the directory handed to the Essentials and
        // CMI readers.
        Path root = money.getDataFolder().toPath().getParent();
        // Any key other than essentials or cmi reaches Vault, and after the check above that can
        // only be "vault".
        Source source = switch (key) {
            case "essentials" -> new EssentialsBalances(root, money.tasks()::async);
            case "cmi" -> new CmiBalances(root, money.tasks()::async);
            default -> new VaultBalances(money);
        };

        messages.reading().send(sender, Replies.text("source", source.name()));

        Bank bank = money.bank();
        // Wait for pending changes to be saved before checking what is stored.
        CompletableFuture<?> saved = money.ledger().saved();
        source.read()
            .thenCombine(saved, (balances, ignored) -> balances)
            .thenApplyAsync(balances -> {
                // Planning runs on the async executor once both the read and the save have
                // finished, capped at the bank's maximum balance.
                Importer.Plan plan = Importer.plan(source.name(), balances, bank.max());
                // A plan with nothing to import fails the chain with an ImportException, which the
                // handler below reports by its missing() flag.
                if (plan.lines().isEmpty()) {
                    throw new ImportException("it has no balances that can be imported ("
                        + plan.skipped() + " skipped).", true);
                }
                try {
                    return new Checked(plan, Importer.overwrites(plan, money.store().changedHere()));
                } catch (SQLException e) {
                    throw new CompletionException(e);
                }
            }, money.tasks()::async)
            .thenCompose(checked -> {
                Importer.Plan plan = checked.plan();
                String base = "/xmoney import " + key + " confirm";
                // With overwrites pending, anything short of both confirm and overwrite stops
                // here: without confirm the dry run is shown first, and with confirm alone only
                // the overwrite notice is sent.
                if (checked.overwrites() > 0 && (!confirmed || !overwrite)) {
                    money.tasks().sender(sender, () -> {
                        if (!confirmed) dryRun(messages, sender, bank, plan, base);
                        messages.overwrite().send(sender,
                            Replies.text("source", plan.source()),
                            Replies.text("count", bank.format().count(checked.overwrites())),
                            Placeholders.click("command", base + " overwrite"));
                    });
                    // Completing with null rather than failing lets the chain reach whenComplete,
                    // which clears the running flag.
                    return CompletableFuture.completedFuture(null);
                }
                if (!confirmed) {
                    money.tasks().sender(sender,
                        () -> dryRun(messages, sender, bank, plan, base));
                    return CompletableFuture.completedFuture(null);
                }
                return Importer.apply(bank, plan).thenAccept(done -> {
                    // If the plan had 100 lines and 97 were set, 3 are unset and counted among the
                    // skipped.
                    int unset = plan.lines().size() - done;
                    if (unset > 0) {
                        money.getLogger().warning(unset + " balances from " + plan.source()
                            + " couldn't be set; /eco history shows what each account has.");
                    }
                    int skipped = plan.skipped() + unset;
                    money.getLogger().info("Imported " + done + " balances from " + plan.source()
                        + ", " + skipped + " skipped.");
                    money.tasks().sender(sender, () ->
                        messages.done().send(sender,
                            Replies.text("source", plan.source()),
                            Replies.text("count", bank.format().count(done)),
                            Replies.text("skipped", bank.format().count(skipped))));
                });
            })
            .whenComplete((ignored, error) -> {
                // The flag is cleared before anything else, so a failed import never blocks the
                // next one.
                RUNNING.set(false);
                if (error == null) return;

                // Unwrap the CompletionException to report the real cause.
                Throwable cause = error instanceof CompletionException
                    && error.getCause() != null ? error.getCause() : error;

                money.tasks().sender(sender, () -> {
                    // Import errors are shown to the sender, as nothing-to-import or failed by
                    // missing(); any other error is logged with its stack trace and the sender
                    // gets the generic failure message.
                    if (cause instanceof ImportException importException) {
                        (importException.missing() ? messages.nothing() : messages.failed())
                            .send(sender, Replies.text("source", source.name()),
                                Replies.text("reason", importException.getMessage()));
                    } else {
                        money.getLogger().log(Level.SEVERE,
                            "Importing from " + source.name() + " failed", cause);
                        money.config().messages().error().failed().send(sender);
                    }
                });
            });
    }

    /** Shows what the import would do, with a click to confirm it. */
    private static void dryRun(XMConfig.ImportMessages messages, CommandSender sender, Bank bank,
                               Importer.Plan plan, String confirm) {
        // The dry run lists the plan's line count, total, skipped count and a click that runs the
        // confirm command.
        messages.dryRun().send(sender,
            Replies.text("source", plan.source()),
            Replies.text("count", bank.format().count(plan.lines().size())),
            Replies.text("total", bank.format(plan.total())),
            Replies.text("skipped", bank.format().count(plan.skipped())),
            Placeholders.click("command", confirm));
    }

}
