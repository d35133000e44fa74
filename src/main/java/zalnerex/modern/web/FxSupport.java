package zalnerex.modern.web;

import zalnerex.modern.Prefs;

import java.io.File;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Decides whether the embedded engine page (JavaFX WebView) is offered at all and hosts
 * it when it is.
 *
 * The JavaFX modules are loaded on demand from {@code lib/javafx} next to the Zalnerex jar,
 * or from the directory named by the system property {@code zalnerex.modern.javafx}.
 */
public final class FxSupport {

    private FxSupport() {}

    private static final String[] REQUIRED_JDK_MODULES = {
            "java.desktop", "jdk.jsobject", "jdk.xml.dom", "jdk.unsupported", "jdk.unsupported.desktop"
    };

    private static final String VIEW_CLASS = "zalnerex.modern.fx.FxBrowserView";

    private static Boolean available;
    private static ClassLoader loader;
    private static String reason = "";

    /** Must run before WebKit touches the network — see SimHttp. */
    public static void prepareJvm() {
        // The simulation bridge speaks HTTP/1.1 only; keep WebKit off its HTTP/2 loader.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        SimHttp.install();
    }

    /** Whether the embedded engine page can be used (once, cached). */
    public static synchronized boolean isAvailable() {
        // The result is computed on the first call only. A later failure in createView sets it to
        // false, and it is never retried after that.
        if (available == null) {
            available = load();
            if (!available) {
                System.err.println("Zalnerex RBZ: classic browser view (" + reason + ")");
            }
        }
        return available;
    }

    public static String reason() { return reason; }

    private static boolean load() {
        try {
            if (!Prefs.browserEngineAllowed()) { reason = "switched off in zalnerex.ini"; return false; }
            if (!SimHttp.isInstalled()) { reason = "web bridge not installed"; return false; }
            // Java 21 is the minimum. Older runtimes are rejected before any module work is done.
            if (Runtime.version().feature() < 21) {
                reason = "Java " + Runtime.version().feature() + " is too old";
                return false;
            }
            // Checked up front so that a missing JDK module gives a readable reason rather than a
            // resolution error from the layer.
            for (String module : REQUIRED_JDK_MODULES) {
                if (ModuleLayer.boot().findModule(module).isEmpty()) {
                    reason = "Java module " + module + " missing";
                    return false;
                }
            }
            Path lib = libDir();
            if (lib == null || !Files.isRegularFile(lib.resolve("zalnerex-rbz-fx.jar"))) {
                reason = "lib/javafx not found";
                return false;
            }
            ModuleFinder finder = ModuleFinder.of(lib);
            ModuleLayer parent = ModuleLayer.boot();
            // Resolves the listed root modules against the boot configuration, looking them up in
            // lib only. The empty second finder adds no other source.
            Configuration config = parent.configuration().resolve(finder, ModuleFinder.of(),
                    Set.of("javafx.base", "javafx.graphics", "javafx.controls", "javafx.web",
                            "javafx.swing", "zalnerex.modern.fx"));
            // All modules share one loader whose parent is the system loader. This lets the view
            // class see BrowserView from the classpath, so the cast in createView works.
            ModuleLayer layer = parent.defineModulesWithOneLoader(config, ClassLoader.getSystemClassLoader());
            loader = layer.findLoader("zalnerex.modern.fx");
            // Load (and link) the view class so a broken jar reports `false`, not a crash later.
            Class.forName(VIEW_CLASS, true, loader);
            return true;
        } catch (Throwable t) {
            reason = t.toString();
            return false;
        }
    }

    /** Creates an embedded-page view, or {@code null} when it cannot be used any more. */
    public static BrowserView createView(long runId) {
        if (!isAvailable()) {
            return null;
        }
        Thread thread = Thread.currentThread();
        // The layer loader is the context loader only while the view is built. The finally block
        // restores the previous one.
        ClassLoader previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(loader);
            Class<?> view = Class.forName(VIEW_CLASS, true, loader);
            return (BrowserView) view.getConstructor(long.class).newInstance(runId);
        } catch (Throwable t) {
            // Reflective construction wraps failures in layers of causes. The innermost cause is
            // the useful reason.
            Throwable cause = t;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            reason = cause.toString();
            System.err.println("Zalnerex RBZ: browser engine failed, using the classic page view: " + reason);
            // From now on isAvailable is false and createView returns null without trying again.
            available = false;
            return null;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static Path libDir() throws URISyntaxException {
        File own = new File(FxSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Running from a jar gives the jar file, so its directory is used. Running from a classes
        // directory gives that directory itself.
        File base = own.isFile() ? own.getParentFile() : own;
        Path candidate = base.toPath().resolve("lib").resolve("javafx");
        if (Files.isDirectory(candidate)) {
            return candidate;
        }
        // Fallback: an explicit location given as a system property.
        String prop = System.getProperty("zalnerex.modern.javafx");
        // Consulted only when lib/javafx next to the code does not exist. Whether the directory
        // exists is left to the jar check in load.
        return prop == null ? null : Path.of(prop);
    }
}
