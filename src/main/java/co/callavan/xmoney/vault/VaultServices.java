/*
 * Registers two economy providers that share one VaultBridge, plus a permission provider, with
 * Bukkit's services manager, and scans the plugins folder for jars whose descriptor names Vault.
 * The three provider fields are filled together by register and cleared together by unregister.
 * The jar scan is separate from registration and logs one warning per matching jar.
 */
package co.callavan.xmoney.vault;

import co.callavan.xmoney.XMoney;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;

/**
 * Registers xMoney as the Vault and VaultUnlocked economy and as a fallback permission provider, and warns
 * about Vault jars left in plugins/.
 */
public final class VaultServices {

    /** Both economies sit on the same bridge and ledger. */
    private LegacyEconomy legacy;
    private UnlockedEconomy unlocked;
    private BukkitPermissions permissions;

    public VaultServices(XMoney plugin) {
        this.plugin = plugin;
    }

    private final XMoney plugin;

    /** The economies register at the highest priority, permissions at the lowest. */
    public void register() {
        VaultBridge bridge = new VaultBridge(plugin);
        legacy = new LegacyEconomy(bridge);
        unlocked = new UnlockedEconomy(bridge);

        Bukkit.getServicesManager().register(Economy.class, legacy, plugin, ServicePriority.Highest);
        Bukkit.getServicesManager()
                .register(net.milkbowl.vault2.economy.Economy.class, unlocked, plugin, ServicePriority.Highest);

        permissions = new BukkitPermissions(plugin);
        Bukkit.getServicesManager().register(Permission.class, permissions, plugin, ServicePriority.Lowest);
    }

    public void unregister() {
        // A null legacy means register never ran or unregister already ran, so a repeated call
        // does nothing.
        if (legacy == null) return;
        Bukkit.getServicesManager().unregister(Economy.class, legacy);
        Bukkit.getServicesManager().unregister(net.milkbowl.vault2.economy.Economy.class, unlocked);
        Bukkit.getServicesManager().unregister(Permission.class, permissions);
        legacy = null;
        unlocked = null;
        permissions = null;
    }

    /** True when a provider is one of ours. */
    public static boolean ours(Object provider) {
        // The permission provider is not counted here, only the two economy classes.
        return provider instanceof LegacyEconomy || provider instanceof UnlockedEconomy;
    }

    public void warnAboutVault() {
        // The parent of this plugin's data folder is taken as the folder holding all plugin jars.
        for (String jar : vaultJars(plugin.getDataFolder().toPath().getParent())) {
            plugin.getLogger().warning(jar + " is in plugins/. xMoney provides the Vault and VaultUnlocked APIs"
                    + " itself, so Paper didn't load it: that's the \"Could not load plugin '" + jar + "'\" error"
                    + " above. Other plugins use xMoney instead. Delete " + jar + " to clear the error.");
        }
    }

    /** Vault-named jars in a plugins/ folder, found from the yml inside. */
    static List<String> vaultJars(Path folder) {
        List<String> found = new ArrayList<>();
        // A missing folder or a plain file yields an empty list rather than an error.
        if (folder == null || !Files.isDirectory(folder)) return found;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) if (isVault(jar)) found.add(jar.getFileName().toString());
        } catch (IOException ignored) {}
        // A null comparator sorts by natural string order, so warnings come out alphabetically.
        found.sort(null);
        return found;
    }

    private static boolean isVault(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // plugin.yml is read first, and a name line found there decides the result, so
            // paper-plugin.yml is only read when plugin.yml is absent or has no name line.
            for (String descriptor : List.of("plugin.yml", "paper-plugin.yml")) {
                ZipEntry entry = zip.getEntry(descriptor);
                if (entry == null) continue;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Only a line beginning exactly with "name:" counts, so indented keys are
                        // skipped and the first match decides.
                        if (!line.startsWith("name:")) continue;
                        // For example, name: 'Vault' strips to Vault and matches, while name:
                        // VaultUnlocked fails the exact comparison.
                        String name = line.substring("name:".length()).strip().replace("\"", "").replace("'", "");
                        return name.equals("Vault");
                    }
                }
            }
        } catch (IOException ignored) {}
        return false;
    }
}
