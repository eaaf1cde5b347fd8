package co.callavan.xmoney.listen;

import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.core.ListenerModule;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Opens the joining player's account in the ledger with the configured starting balance.
 */
public final class Joins extends ListenerModule {

    private final XMoney money;

    public Joins(XMoney money) {
        super(money);
        this.money = money;
    }

    /** Runs at the lowest priority, so the account is open before other join handlers run. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs on every join, with the bank's starting balance as it is at that moment.
        money.ledger().open(player.getUniqueId(), player.getName(), money.bank().start());
    }
}
