// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

/** The console as a command sender: every permission, and its messages printed as {@code [Console] ...}. */
final class StandInConsole implements ConsoleCommandSender {

    static final String NAME = "Console";

    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        server.deliver(NAME, message);
    }

    @Override
    public String toString() {
        return "Console";
    }
}
