/*
 * Answers the status command with a single chat message built from the fixed STATUS template,
 * filling each of its placeholders from the writer, the accounts, the store and the feed as they
 * are when the command runs.
 */
package co.callavan.xmoney.command;

import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.text.Message;
import co.callavan.xmoney.ledger.Accounts;
import co.callavan.xmoney.ledger.Writer;

import java.util.Locale;

/**
 * Whether changes to balances still reach the storage.
 *
 * <p>Shows the storage, the number of accounts and the money players hold,
 * how many changes were written and are waiting, what the last batch cost,
 * and the writer's current problem, if any.</p>
 */
public final class StatusCommand {

  /**
   * Every tag in this template needs a resolver with the same name in the spec's executes block.
   */
  private static final Message STATUS = Message.of(
      "<prefix><highlight>Storage</highlight>: <storage><network>"
          + "\n<highlight>Accounts</highlight>: <accounts>. Players hold <total>"
          + "\n<highlight>Saved</highlight> since startup: <written> changes. Waiting: <waiting>."
          + "\n<highlight>Last save</highlight>: <batch>"
          + "\n<highlight>Problem</highlight>: <problem>");

  private StatusCommand() {
  }

  public static CommandSpec spec(final XMoney money) {
    return CommandSpec.named("status")
        .permission("xmoney.status")
        .description("Whether balances are being saved.")
        .usage("/xmoney status")
        .executes(invocation -> {
          final Writer writer = money.ledger().writer();
          final Accounts accounts = money.bank().accounts();
          // Read once so that the zero test and the formatted text use the same value; zero means
          // no batch has been written yet.
          final int lastBatchSize = writer.lastBatchSize();

          // The network text is empty when the feed is off, so the first line then shows only the
          // storage. The batch time converts nanoseconds to milliseconds, so 2,500,000 ns with
          // 1234 changes gives "1,234 changes in 2.5 ms", and Locale.ROOT keeps the comma grouping
          // and dot decimal whatever the server's locale.
          invocation.sender().sendMessage(STATUS.chat(
              Replies.text("storage", money.store().description()),
              Replies.text("network", money.feed().on() ? ", shared with other servers (experimental)" : ""),
              Replies.text("accounts", money.bank().format().count(accounts.size())),
              Replies.text("total", money.bank().format(accounts.total())),
              Replies.text("written", money.bank().format().count(writer.written())),
              Replies.text("waiting", money.bank().format().count(writer.waiting())),
              Replies.text("batch", lastBatchSize == 0 ? "none yet"
                  : String.format(Locale.ROOT, "%,d changes in %.1f ms",
                  lastBatchSize, writer.lastBatchNanos() / 1_000_000.0)),
              Replies.text("problem", writer.problem() == null ? "none" : writer.problem())));
        });
  }
}
