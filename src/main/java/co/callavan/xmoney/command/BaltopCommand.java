/*
 * Implements /baltop: the optional page number is read from the command, then show() clamps it to
 * the pages that exist, fetches that slice of the ranking from the accounts and sends a header
 * with the total money and ranked count, one line per entry and a paging footer.
 */
package co.callavan.xmoney.command;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.text.ChatPages;
import co.callavan.xmoney.ledger.Accounts;

import org.bukkit.command.CommandSender;

/** {@code /baltop}, the richest players. */
public final class BaltopCommand {

    private BaltopCommand() {
    }

    public static CommandSpec spec(XMoney money, XMConfig.Baltop config) {
        return CommandSpec.named("baltop", config)
            .description("The richest players.")
            .usage("/baltop [page]")
            .executes(invocation -> {
                // With no argument the first page is shown; a given page is read as an integer
                // bounded below by 1.
                int page = invocation.arg(0) == null ? 1 : invocation.integer(0, 1, Integer.MAX_VALUE);
                show(money, invocation.sender(), invocation.label(), page,
                    money.config().commands().baltop().perPage());
            });
    }

    /**
     * The ranking table. Pages beyond the end clamp to the last, so an out-of-range
     * page is never an error.
     */
    static void show(XMoney money, CommandSender sender, String label, int page, int perPage) {
        Bank bank = money.bank();
        Accounts accounts = bank.accounts();

        XMConfig.BaltopMessages messages = money.config().messages().baltop();
        int ranked = accounts.ranked();
        // The empty check comes first, so the page maths below always works from at least one
        // ranked account.
        if (ranked == 0) {
            messages.empty().send(sender);
            return;
        }

        int pages = ChatPages.pages(ranked, perPage);
        // A request past the end lands on the last page: if there are 3 pages, page 7 becomes 3,
        // and from becomes 20 when perPage is 10.
        int number = Math.clamp(page, 1, pages);
        int from = (number - 1) * perPage;

        // from is a zero-based offset, so from + 1 is the first rank shown on the page, for
        // example 21 for page 3 of 10.
        var entries = accounts.top(from + 1, perPage);
        messages.header().send(sender,
            Replies.text("total", bank.format(accounts.total())),
            Replies.text("count", bank.format().count(ranked)));

        // The footer's command template uses the label the sender typed, so clicking to another
        // page repeats the same alias.
        ChatPages.lines(ChatPages.of(entries, ranked, number, perPage),
            entry -> messages.line().chat(
                Replies.text("rank", entry.rank()),
                Replies.text("player", entry.account().name()),
                Replies.text("balance", bank.format(entry.balance()))),
            messages.footer(), "/" + label + " {page}")
            .forEach(sender::sendMessage);
    }
}
