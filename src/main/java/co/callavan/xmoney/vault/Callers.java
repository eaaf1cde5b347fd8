package co.callavan.xmoney.vault;

import org.bukkit.plugin.java.JavaPlugin;

/** Names the plugin that called in, found by walking the calling stack. */
final class Callers {

    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass below, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** The providing plugin's name per class, or empty when no plugin provides it. */
    private static final ClassValue<String> PLUGIN = new ClassValue<>() {
        @Override
        protected String computeValue(Class<?> type) {
            // Classes that no plugin loaded throw here instead of returning. They are cached as
            // empty, so each class is looked up only once and is then skipped by plugin().
            try {
                return JavaPlugin.getProvidingPlugin(type).getName();
            } catch (IllegalArgumentException | IllegalStateException e) {
                return "";
            }
        }
    };

    private Callers() { }

    /**
     * The plugin calling in, or {@code fallback} when no other plugin's code is
     * on the stack. {@code ourLoader} is skipped, so xMoney never names itself
     * behind the calls it delegates to itself.
     */
    static String plugin(ClassLoader ourLoader, String fallback) {
        // The first frame outside our own loader whose class maps to a plugin name wins. Server
        // and JDK classes map to empty and are passed over.
        return WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(type -> type.getClassLoader() != ourLoader)
                .map(PLUGIN::get)
                .filter(name -> !name.isEmpty())
                .findFirst()
                .orElse(fallback));
    }
}
