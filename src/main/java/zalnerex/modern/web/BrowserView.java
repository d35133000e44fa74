/*
 * Browser view contract: it exposes an AWT component, navigation calls, loading of a URL or of raw
 * HTML, and disposal, and it reports location, title, history, busy state and load results to one
 * listener.
 */
package zalnerex.modern.web;

import java.awt.Component;

/**
 * The browser surface of the Waterwolf window, hosting an embedded engine page.
 */
public interface BrowserView {

    Component component();

    void load(String url);

    void loadContent(String html);

    void back();

    void forward();

    void reload();

    void dispose();

    void setListener(Listener listener);

    public interface Listener {
        void locationChanged(String url);
        void titleChanged(String title);
        void historyChanged(boolean canBack, boolean canForward);
        void busyChanged(boolean busy);
        void loaded(String url, boolean success);
    }
}
