/*
 * Shows web pages of the simulated network, either in an embedded view from FxSupport or, when
 * createView returns null, in a JEditorPane with its own history. The constructor registers the
 * operating system with SimHttp and keeps the returned id for markActive on user actions and for
 * unregister in geschlossen. With the embedded view, navigation goes to BrowserView and its
 * listener updates the address, title and back button; otherwise oeffnen, link, zurueck and
 * neuLaden each pass an Aufruf to laden. laden's SwingWorker fetches the page and builds the
 * document in the background, then updates verlauf, aktuell and the widgets in done. The simuliert
 * handler sends resources resolved against a page's base through the same WebBrowser.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import zalnerex.modern.Prefs;
import zalnerex.modern.web.BrowserView;
import zalnerex.modern.web.FxSupport;
import zalnerex.modern.web.SimHttp;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.www.WebBrowser;

/**
 * Fenster des Webbrowsers: Adresszeile, Zurueck, Neu laden. Gibt {@link FxSupport} eine
 * eingebettete Ansicht, zeigt sie diese; sonst zeigt ein JEditorPane die Seiten, die der
 * {@link WebBrowser} ueber das simulierte Netz holt (Links, Formulare mit GET und POST, Bilder und
 * Stylesheets ebenfalls ueber das simulierte Netz).
 */
@SuppressWarnings("deprecation")
public class GUIApplicationWebBrowserWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;

    /** Ein Eintrag im Verlauf. */
    private static final class Aufruf {
        final String adresse;
        final String methode;
        final String daten;

        Aufruf(String adresse, String methode, String daten) {
            this.adresse = adresse;
            this.methode = methode;
            this.daten = daten;
        }
    }

    private final long id;
    private final BrowserView view;
    private final JTextField adresse = new JTextField(40);
    private final JButton zurueck = new JButton("\u2190");
    private final JButton neuLaden = new JButton("\u21bb");
    private final JLabel status = new JLabel(" ");
    /**
     * Set only when there is no embedded view; stays null otherwise.
     */
    private JEditorPane seite;
    /**
     * Back stack of the classic view: laden pushes the previously shown request, zurueck pops the
     * newest.
     */
    private final List<Aufruf> verlauf = new ArrayList<>();
    private Aufruf aktuell;
    /**
     * The newest worker; laden cancels the previous one, whose done() then returns early, so an
     * older page cannot replace a newer one.
     */
    private SwingWorker<?, ?> laeuft;
    /** Liefert Bilder und Stylesheets der klassischen Ansicht ueber das simulierte Netz. */
    private final URLStreamHandler simuliert = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) {
            return new URLConnection(u) {
                private WebBrowser.Seite geholt;

                // The page is fetched once per connection and cached, so getContentType and
                // getInputStream share a single request.
                private WebBrowser.Seite holen() {
                    if (geholt == null) {
                        geholt = browser().holen(u.toString());
                    }
                    return geholt;
                }

                @Override
                public void connect() {
                    connected = true;
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    WebBrowser.Seite s = holen();
                    // A status of 400 or more becomes an IOException, so that resource fails to
                    // load.
                    if (s.status >= 400) {
                        throw new IOException(s.status + " " + u);
                    }
                    return new ByteArrayInputStream(s.bytes());
                }

                @Override
                public String getContentType() {
                    return holen().typ;
                }
            };
        }
    };

    public GUIApplicationWebBrowserWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        id = SimHttp.register(desktop.getBetriebssystem());
        view = FxSupport.createView(id);

        JPanel leiste = new JPanel(new BorderLayout(4, 0));
        leiste.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        zurueck.setToolTipText(messages.getString("sw_webbrowser_msg5"));
        neuLaden.setToolTipText(messages.getString("sw_webbrowser_msg6"));
        knoepfe.add(zurueck);
        knoepfe.add(neuLaden);
        leiste.add(knoepfe, BorderLayout.WEST);
        leiste.add(adresse, BorderLayout.CENTER);
        JPanel inhalt = new JPanel(new BorderLayout());
        inhalt.add(leiste, BorderLayout.NORTH);
        status.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        inhalt.add(status, BorderLayout.SOUTH);

        // Each user action, like a mouse press in the embedded view, first reports this window's
        // id to SimHttp.markActive.
        zurueck.addActionListener(e -> {
            SimHttp.markActive(id);
            zurueck();
        });
        neuLaden.addActionListener(e -> {
            SimHttp.markActive(id);
            neuLaden();
        });
        adresse.addActionListener(e -> {
            SimHttp.markActive(id);
            oeffnen(adresse.getText());
        });

        if (view != null) {
            view.setListener(new BrowserView.Listener() {
                @Override
                public void locationChanged(String url) {
                    // The view's callbacks are moved onto the Swing event thread with invokeLater
                    // before touching widgets.
                    SwingUtilities.invokeLater(() -> adresse.setText(url));
                }

                @Override
                public void titleChanged(String titel) {
                    SwingUtilities.invokeLater(() -> status.setText(titel == null ? " " : titel));
                }

                @Override
                public void historyChanged(boolean canBack, boolean canForward) {
                    // Only the back button exists, so canForward is not used.
                    SwingUtilities.invokeLater(() -> zurueck.setEnabled(canBack));
                }

                @Override
                public void busyChanged(boolean busy) {
                    SwingUtilities.invokeLater(() -> status.setText(busy ? messages.getString("sw_webbrowser_msg7") : " "));
                }

                @Override
                public void loaded(String url, boolean success) {
                }
            });
            Component c = view.component();
            c.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    SimHttp.markActive(id);
                }
            });
            inhalt.add(c, BorderLayout.CENTER);
        } else {
            seite = new JEditorPane();
            seite.setEditable(false);
            HTMLEditorKit kit = new HTMLEditorKit();
            // Turning off automatic submission makes a form arrive in link as a FormSubmitEvent,
            // so it is sent over the simulated network like a link.
            kit.setAutoFormSubmission(false);
            seite.setEditorKit(kit);
            seite.addHyperlinkListener(this::link);
            inhalt.add(new JScrollPane(seite), BorderLayout.CENTER);
        }
        add(inhalt, BorderLayout.CENTER);
        startseite();
    }

    private WebBrowser browser() {
        return (WebBrowser) holeAnwendung();
    }

    /** Die Startseite nach {@link Prefs#modernStartPage()}: Uebersicht oder leer. */
    private void startseite() {
        // A titled overview page with localized text when the preference is on, else empty HTML;
        // the address is cleared and back disabled, while verlauf and aktuell are not touched.
        String html = Prefs.modernStartPage() ? "<html><head><meta charset=\"utf-8\"><title>"
                + messages.getString("sw_webbrowser_msg3") + "</title></head><body style=\"font-family:sans-serif;margin:24px\">"
                + messages.getString("sw_webbrowser_msg4") + "</body></html>" : "<html><body></body></html>";
        adresse.setText("");
        if (view != null) {
            view.loadContent(html);
        } else {
            seite.setText(html);
        }
        zurueck.setEnabled(false);
    }

    /** Oeffnet eine eingegebene Adresse (ohne Schema gilt http://). */
    public void oeffnen(String eingabe) {
        String a = eingabe == null ? "" : eingabe.trim();
        if (a.isEmpty()) {
            return;
        }
        if (!a.contains("://")) {
            a = "http://" + a;
        }
        if (view != null) {
            view.load(a);
        } else {
            laden(new Aufruf(a, "GET", null), true);
        }
    }

    private void zurueck() {
        if (view != null) {
            view.back();
        } else if (!verlauf.isEmpty()) {
            // Pops the newest entry and loads it with merken false, so it is not pushed again; the
            // page being left is dropped, as there is no forward stack.
            laden(verlauf.remove(verlauf.size() - 1), false);
        }
    }

    private void neuLaden() {
        if (view != null) {
            view.reload();
        } else if (aktuell != null) {
            // Repeats the current request, POST data included, without adding a history entry.
            laden(aktuell, false);
        }
    }

    /** Folgt einem Link oder schickt ein Formular ab. */
    private void link(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        SimHttp.markActive(id);
        // When the event has no URL, its description is resolved against the current address; a
        // null result ends handling.
        String ziel = e.getURL() != null ? e.getURL().toString() : aufloesen(e.getDescription());
        if (ziel == null) {
            return;
        }
        if (e instanceof FormSubmitEvent) {
            FormSubmitEvent f = (FormSubmitEvent) e;
            String daten = f.getData() == null ? "" : f.getData();
            if (f.getMethod() == FormSubmitEvent.MethodType.POST) {
                laden(new Aufruf(ziel, "POST", daten), true);
            } else {
                int frage = ziel.indexOf('?');
                laden(new Aufruf((frage < 0 ? ziel : ziel.substring(0, frage)) + "?" + daten, "GET", null), true);
            }
        } else {
            laden(new Aufruf(ziel, "GET", null), true);
        }
    }

    private String aufloesen(String relativ) {
        if (relativ == null) {
            return null;
        }
        try {
            // Without a current page the reference is returned unchanged; otherwise it is resolved
            // against the current address, and a malformed result gives null.
            return aktuell == null ? relativ : new URL(new URL(null, aktuell.adresse, simuliert), relativ).toString();
        } catch (MalformedURLException ungueltig) {
            return null;
        }
    }

    /** Holt die Seite im Hintergrund und zeigt sie dann an. */
    private void laden(Aufruf aufruf, boolean merken) {
        if (laeuft != null) {
            // cancel(false) does not interrupt a running fetch, but the cancelled worker's done()
            // returns at isCancelled without showing anything.
            laeuft.cancel(false);
        }
        status.setText(messages.getString("sw_webbrowser_msg7"));
        adresse.setText(aufruf.adresse);
        // Captured at the start, so history records the request that was shown when this load
        // began; it is pushed only in done() and only when merken is true.
        Aufruf vorher = aktuell;
        SwingWorker<Object[], Void> w = new SwingWorker<>() {
            @Override
            protected Object[] doInBackground() throws Exception {
                WebBrowser.Seite s = browser().holen(aufruf.adresse, aufruf.methode, aufruf.daten);
                return new Object[] { s, dokument(s) };
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    Object[] r = get();
                    WebBrowser.Seite s = (WebBrowser.Seite) r[0];
                    if (merken && vorher != null) {
                        verlauf.add(vorher);
                    }
                    // The address comes from the returned page rather than the request, kept with
                    // the request's method and data, and is also put into the address bar.
                    aktuell = new Aufruf(s.adresse, aufruf.methode, aufruf.daten);
                    adresse.setText(s.adresse);
                    seite.setDocument((Document) r[1]);
                    seite.setCaretPosition(0);
                    Object titel = ((Document) r[1]).getProperty(Document.TitleProperty);
                    // The status line reads code, reason text and, when the document has a title,
                    // a dash followed by it.
                    status.setText(s.status + " " + zalnerex.software.www.HTTPNachricht.holeStatusNachricht(s.status)
                            + (titel == null ? "" : " \u2013 " + titel));
                    zurueck.setEnabled(!verlauf.isEmpty());
                } catch (Exception fehler) {
                    // An exception from get(), which wraps any failure in doInBackground, shows
                    // only its message in the status line.
                    status.setText(String.valueOf(fehler.getMessage()));
                }
            }
        };
        laeuft = w;
        w.execute();
    }

    /** Baut das Dokument zur Seite: HTML direkt, Bilder in einer Seite, Text vorformatiert. */
    private Document dokument(WebBrowser.Seite s) throws Exception {
        // Uses the JEditorPane's kit, so this works only for the classic view, the only path that
        // reaches laden.
        HTMLEditorKit kit = (HTMLEditorKit) seite.getEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        // Tells the kit to ignore a meta charset tag, since the page is read from an already
        // decoded String.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        // The base carries the simuliert handler, so relative links and images resolve against the
        // page address and load through the simulated network.
        doc.setBase(new URL(null, s.adresse, simuliert));
        String html;
        // HTML is used as is; images are wrapped in an img tag pointing at their own address with
        // quotes written as %22; other text is escaped into pre, replacing & first so the entities
        // for < and > are not escaped a second time.
        if (s.typ.equals("text/html")) {
            html = s.daten;
        } else if (s.typ.startsWith("image/")) {
            html = "<html><body><img src=\"" + s.adresse.replace("\"", "%22") + "\"></body></html>";
        } else {
            html = "<html><body><pre>" + s.daten.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    + "</pre></body></html>";
        }
        kit.read(new StringReader(html), doc, 0);
        return doc;
    }

    /** Der Text der angezeigten Seite (klassische Ansicht; fuer Tests). */
    String angezeigterText() {
        try {
            Document d = seite.getDocument();
            return d.getText(0, d.getLength());
        } catch (Exception e) {
            return "";
        }
    }

    /** Der Text der Adresszeile. */
    public String holeAdresse() {
        return adresse.getText();
    }

    /** Die klassische Ansicht (fuer Tests); null mit eingebetteter Ansicht. */
    JEditorPane anzeige() {
        return seite;
    }

    /** Ob gerade geladen wird. */
    boolean laedt() {
        // A worker that exists and has not finished counts as loading.
        return laeuft != null && !laeuft.isDone();
    }

    @Override
    protected void geschlossen() {
        // cancel(true) may interrupt the running fetch; the embedded view is disposed and the id
        // unregistered before the superclass closes the window.
        if (laeuft != null) {
            laeuft.cancel(true);
        }
        if (view != null) {
            view.dispose();
        }
        SimHttp.unregister(id);
        super.geschlossen();
    }

    @Override
    public void update(Observable o, Object arg) {
    }
}
