// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * One plugin's class loader: the server's classes first, then the plugin's own jar or class
 * directory, then the other plugins' (so a plugin can use another's API classes).
 */
final class PluginClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    // Every plugin's loader, this one included; shared by the loaders of one server.
    private final List<PluginClassLoader> all;

    PluginClassLoader(String name, URL source, ClassLoader parent, List<PluginClassLoader> all) {
        super(name, new URL[] {source}, parent);
        this.all = all;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = getParent().loadClass(name);
                } catch (ClassNotFoundException notServer) {
                    type = own(name);
                    for (int i = 0; type == null && i < all.size(); i++) {
                        if (all.get(i) != this) type = all.get(i).own(name);
                    }
                }
            }
            if (type == null) throw new ClassNotFoundException(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The class from this plugin's own jar or directory, or null. */
    private Class<?> own(String name) {
        Class<?> type = findLoadedClass(name);
        if (type != null) return type;
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError failed) {
            // Another thread may have defined it first; anything else is a real failure.
            Class<?> raced = findLoadedClass(name);
            if (raced == null) throw failed;
            return raced;
        }
    }
}
