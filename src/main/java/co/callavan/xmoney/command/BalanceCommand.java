/*
 * Implements /balance: with no argument, or with the sender's own name, it reports the sender's
 * own balance straight from the loaded accounts; any other name needs the permission for others
 * and is looked up through the player directory, whose result is handed to a callback that sends
 * either the other player's balance or an unknown-player message.
 */
package co.callavan.xmoney.command;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.command.Completions;
import co.callavan.xmoney.core.command.Invocation;
import co.callavan.xmoney.ledger.Account;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /balance}, your balance or another player's. */
public final class BalanceCommand {

    private BalanceCommand() {
    }

    public static CommandSpec spec(XMoney money, XMConfig.Balance config) {
        return CommandSpec.named("balance", config)
            .description("Your balance, or another player's.")
            .usage("/balance [player]")
            .completes((sender, args) -> args.length == 1
                ? Completions.players(sender, args[0], config.permissionOthers()) : List.of())
            .executes(invocation -> run(money, config, invocation));
    }

    private static void run(XMoney money, XMConfig.Balance config, Invocation invocation) {
        Bank bank = money.bank();
        XMConfig.BalanceMessages messages = money.config().messages().balance();
        CommandSender sender = invocation.sender();

        // No argument, or the sender's own name, shows their own balance; anyone
        // else needs the permission for others.
        String name = invocation.arg(0);
        // The name check ignores case, so typing your own name in any casing takes the own-balance
        // path and never needs the permission for others.
        if (name == null || (sender instanceof Player self && self.getName().equalsIgnoreCase(name))) {
            Player player = invocation.player();
            Account account = bank.accounts().get(player.getUniqueId());
            messages.own().send(player, Replies.text("balance", bank.format(bank.balance(account))));
            return;
        }

        // The permission for others is checked only here, after the own-balance case has already
        // returned.
        invocation.require(config.permissionOthers());
        // The lookup's result reaches the callback as an Optional; empty means no known account
        // matches the typed name.
        Replies.later(money, sender, money.players().find(name, false), found -> {
            if (found.isEmpty()) {
                messages.unknown().send(sender, Replies.text("player", name));
                return;
            }
            Account account = found.get();
            // The reply shows the account's stored name rather than what was typed.
            messages.other().send(sender,
                Replies.text("player", account.name()),
                Replies.text("balance", bank.format(account.balance())));
        });
    }
}
