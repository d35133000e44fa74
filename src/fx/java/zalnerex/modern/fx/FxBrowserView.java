package zalnerex.modern.fx;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javax.swing.SwingUtilities;

import zalnerex.modern.web.BrowserView;
import zalnerex.modern.web.SimHttp;

/**
 * Seitenansicht des Browsers mit der JavaFX-Engine (WebView in einem JFXPanel).
 *
 * Wird von {@code FxSupport} aus {@code lib/javafx/zalnerex-rbz-fx.jar} geladen. Die Kennung
 * {@code SimHttp.UA_MARK + laufNr} im User-Agent ordnet jede Anfrage der Engine dem Rechner zu,
 * unter dem die Ansicht bei {@code SimHttp.register} angemeldet wurde.
 *
 * Anfragen ohne diese Kennung ordnet SimHttp der zuletzt benutzten Ansicht zu; ein Mausklick in
 * die Seite meldet diese Ansicht darum mit {@code SimHttp.markActive} als benutzt.
 *
 * Aufrufe kommen aus Swing und werden an den JavaFX-Thread weitergereicht; der Listener wird auf
 * dem Swing-Thread (EDT) benachrichtigt.
 */
public class FxBrowserView implements BrowserView {

    private final long laufNr;
    private final JFXPanel panel;
    private volatile Listener listener;
    private volatile boolean beendet;
    /** Nur auf dem JavaFX-Thread benutzt. */
    private WebEngine engine;

    public FxBrowserView(long laufNr) {
        this.laufNr = laufNr;
        // Das erste JFXPanel startet die JavaFX-Plattform. Sie soll weiterlaufen, wenn das letzte
        // Browserfenster geschlossen wird, sonst laesst sich kein neues mehr oeffnen.
        this.panel = new JFXPanel();
        Platform.setImplicitExit(false);
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                SimHttp.markActive(laufNr);
            }
        });
        Platform.runLater(this::aufbauen);
    }

    /** Baut WebView und Szene; laeuft auf dem JavaFX-Thread vor allen anderen Auftraegen. */
    private void aufbauen() {
        WebView view = new WebView();
        engine = view.getEngine();
        engine.setUserAgent(engine.getUserAgent() + " " + SimHttp.UA_MARK + laufNr);

        engine.locationProperty().addListener((o, alt, neu) -> melden(l -> l.locationChanged(neu)));
        engine.titleProperty().addListener((o, alt, neu) -> melden(l -> l.titleChanged(neu == null ? "" : neu)));
        WebHistory verlauf = engine.getHistory();
        verlauf.currentIndexProperty().addListener((o, alt, neu) -> verlaufMelden());
        verlauf.getEntries().addListener((javafx.collections.ListChangeListener<WebHistory.Entry>) c -> verlaufMelden());
        Worker<Void> worker = engine.getLoadWorker();
        worker.runningProperty().addListener((o, alt, neu) -> melden(l -> l.busyChanged(neu)));
        worker.stateProperty().addListener((o, alt, neu) -> {
            if (neu == Worker.State.SUCCEEDED || neu == Worker.State.FAILED) {
                // Der Verlauf kann sich auch ohne Indexwechsel aendern (ersetzter Eintrag).
                verlaufMelden();
                String ort = engine.getLocation();
                boolean erfolg = neu == Worker.State.SUCCEEDED;
                melden(l -> l.loaded(ort, erfolg));
            }
        });
        panel.setScene(new Scene(view));
    }

    private void verlaufMelden() {
        WebHistory verlauf = engine.getHistory();
        int index = verlauf.getCurrentIndex();
        boolean zurueck = index > 0;
        boolean vor = index < verlauf.getEntries().size() - 1;
        melden(l -> l.historyChanged(zurueck, vor));
    }

    /** Reicht eine Meldung an den Listener auf dem EDT weiter. */
    private void melden(java.util.function.Consumer<Listener> meldung) {
        SwingUtilities.invokeLater(() -> {
            Listener l = listener;
            if (l != null && !beendet) {
                meldung.accept(l);
            }
        });
    }

    /** Fuehrt einen Auftrag an der Engine auf dem JavaFX-Thread aus. */
    private void fx(java.util.function.Consumer<WebEngine> auftrag) {
        if (beendet) {
            return;
        }
        Platform.runLater(() -> {
            if (engine != null && !beendet) {
                auftrag.accept(engine);
            }
        });
    }

    @Override
    public Component component() {
        return panel;
    }

    @Override
    public void load(String url) {
        fx(e -> e.load(url));
    }

    @Override
    public void loadContent(String html) {
        fx(e -> e.loadContent(html));
    }

    @Override
    public void back() {
        fx(e -> {
            if (e.getHistory().getCurrentIndex() > 0) {
                e.getHistory().go(-1);
            }
        });
    }

    @Override
    public void forward() {
        fx(e -> {
            WebHistory verlauf = e.getHistory();
            if (verlauf.getCurrentIndex() < verlauf.getEntries().size() - 1) {
                verlauf.go(1);
            }
        });
    }

    @Override
    public void reload() {
        fx(WebEngine::reload);
    }

    @Override
    public void dispose() {
        if (beendet) {
            return;
        }
        Platform.runLater(() -> {
            if (engine != null) {
                engine.getLoadWorker().cancel();
                engine.loadContent("");
            }
            panel.setScene(null);
        });
        beendet = true;
        listener = null;
        SimHttp.unregister(laufNr);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
