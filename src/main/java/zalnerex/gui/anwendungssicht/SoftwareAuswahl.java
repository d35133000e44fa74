/*
 * Lets the user install and remove applications on one computer's operating system through two
 * lists, installed on the left and installable on the right. The offered class names come from
 * installierbar, which filters KANDIDATEN. The constructor maps each class to its display name and
 * back, because the lists hold names while the operating system works with class names. Buttons
 * and double clicks pass the selected names to installieren or entfernen. These call the operating
 * system, then fuellen rebuilds both lists and refreshes the desktop icons.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import zalnerex.modern.AppRoles;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.Anwendung;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Software-Auswahl eines Rechners: links die installierten, rechts die installierbaren
 * Anwendungen, jeweils mit Rollen-Pille ({@link AppRoles}). Installieren und Entfernen wirken sofort.
 */
public class SoftwareAuswahl extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Alle Anwendungsklassen, die {@link AppRoles} kennt; angeboten wird, was es davon gibt. */
    static final String[] KANDIDATEN = { "zalnerex.software.lokal.Terminal", "zalnerex.software.lokal.TextEditor",
            "zalnerex.software.lokal.FileExplorer", "zalnerex.software.lokal.ImageViewer",
            "zalnerex.software.www.WebBrowser", "zalnerex.software.www.WebServer",
            "zalnerex.software.email.EmailAnwendung", "zalnerex.software.email.EmailServer",
            "zalnerex.software.dns.DNSServer", "zalnerex.software.firewall.Firewall",
            "zalnerex.software.vpn.VpnServer", "zalnerex.software.vpn.VpnClient",
            "zalnerex.software.clientserver.ClientBaustein", "zalnerex.software.clientserver.ServerBaustein",
            "zalnerex.software.dateiaustausch.PeerToPeerAnwendung" };

    private final GUIDesktopPanel desktop;
    private final InternetKnotenBetriebssystem os;
    /**
     * Both maps are filled once in the constructor; if two classes shared a display name, the
     * later one would win in nameZuKlasse and a name lookup would return only that class.
     */
    private final Map<String, String> klasseZuName = new HashMap<>();
    private final Map<String, String> nameZuKlasse = new HashMap<>();
    private final DefaultListModel<String> installiert = new DefaultListModel<>();
    private final DefaultListModel<String> verfuegbar = new DefaultListModel<>();
    /**
     * Field initializers run in declaration order, so the maps already exist when the renderer
     * lambda is created; the name-to-class lookup happens only while painting.
     */
    private final JList<String> installiertListe = liste(installiert);
    private final JList<String> verfuegbarListe = liste(verfuegbar);

    public SoftwareAuswahl(GUIDesktopPanel desktop) {
        super(new BorderLayout(8, 8));
        this.desktop = desktop;
        // Taken once from the desktop; every install, remove and lookup below goes to this
        // operating system.
        this.os = desktop.getBetriebssystem();
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        for (String klasse : installierbar()) {
            String name = GUIDesktopPanel.anwendungsName(klasse);
            klasseZuName.put(klasse, name);
            nameZuKlasse.put(name, klasse);
        }

        // "<<" moves the selection toward the installed list on the left, and ">>" moves it toward
        // the installable list on the right, matching the layout built below.
        JButton hinzu = new JButton("<<");
        hinzu.setToolTipText(I18n.messages.getString("softwareauswahl_msg3"));
        hinzu.addActionListener(e -> installieren(verfuegbarListe.getSelectedValuesList()));
        JButton weg = new JButton(">>");
        weg.setToolTipText(I18n.messages.getString("softwareauswahl_msg4"));
        weg.addActionListener(e -> entfernen(installiertListe.getSelectedValuesList()));
        // A double click in the right list installs, and a double click in the left list removes.
        doppelklick(verfuegbarListe, true);
        doppelklick(installiertListe, false);
        JPanel knoepfe = new JPanel();
        knoepfe.setLayout(new BoxLayout(knoepfe, BoxLayout.Y_AXIS));
        knoepfe.add(hinzu);
        knoepfe.add(Box.createVerticalStrut(8));
        knoepfe.add(weg);
        // A GridBagLayout with a single child and no constraints centres the button column in the
        // space between the lists.
        JPanel mitte = new JPanel(new GridBagLayout());
        mitte.add(knoepfe);

        JPanel listen = new JPanel(new BorderLayout(8, 0));
        listen.add(rahmen(installiertListe, "softwareauswahl_msg1"), BorderLayout.WEST);
        listen.add(mitte, BorderLayout.CENTER);
        listen.add(rahmen(verfuegbarListe, "softwareauswahl_msg2"), BorderLayout.EAST);
        add(listen, BorderLayout.CENTER);

        JPanel unten = new JPanel(new BorderLayout());
        unten.add(AppRoles.legend(), BorderLayout.WEST);
        JPanel rechts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton schliessen = new JButton(I18n.messages.getString("softwareauswahl_msg5"));
        schliessen.addActionListener(e -> desktop.schliesseDialog());
        rechts.add(schliessen);
        unten.add(rechts, BorderLayout.EAST);
        add(unten, BorderLayout.SOUTH);
        // Runs last, after both models and the desktop reference exist; it fills the lists and
        // also calls desktop.aktualisiereSymbole once at construction.
        fuellen();
    }

    /**
     * Die Klassen aus {@link #KANDIDATEN}, die es im Klassenpfad als nicht abstrakte Anwendung gibt.
     */
    public static List<String> installierbar() {
        List<String> klassen = new ArrayList<>();
        for (String klasse : KANDIDATEN) {
            try {
                // Class.forName loads each candidate; a missing class or a linkage failure lands
                // in the catch and the candidate is skipped without notice.
                Class<?> k = Class.forName(klasse);
                // A candidate is kept only if it is a concrete Anwendung subtype that AppRoles
                // knows; for example, an abstract class, or one for which forClass returns null,
                // is dropped, and the rest stay in KANDIDATEN order.
                if (Anwendung.class.isAssignableFrom(k) && !Modifier.isAbstract(k.getModifiers())
                        && AppRoles.forClass(klasse) != null) {
                    klassen.add(klasse);
                }
            } catch (ClassNotFoundException | LinkageError fehlt) {
                // noch nicht geschrieben
            }
        }
        return klassen;
    }

    private JList<String> liste(DefaultListModel<String> modell) {
        JList<String> l = new JList<>(modell);
        // Multiple selection lets one button press or double click install or remove several
        // applications at once.
        l.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        l.setCellRenderer(new AppRoles.ListRenderer(name -> nameZuKlasse.get(name)));
        l.setVisibleRowCount(10);
        return l;
    }

    private static JScrollPane rahmen(JList<String> liste, String titelSchluessel) {
        JScrollPane s = new JScrollPane(liste);
        s.setBorder(BorderFactory.createTitledBorder(I18n.messages.getString(titelSchluessel)));
        s.setPreferredSize(new Dimension(230, 250));
        return s;
    }

    private void doppelklick(JList<String> liste, boolean installieren) {
        liste.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The null check ignores double clicks when nothing is selected; the action uses
                // the whole selection, not only the clicked row.
                if (e.getClickCount() == 2 && liste.getSelectedValue() != null) {
                    if (installieren) {
                        installieren(liste.getSelectedValuesList());
                    } else {
                        entfernen(liste.getSelectedValuesList());
                    }
                }
            }
        });
    }

    /** Installiert die Anwendungen mit den angezeigten Namen. */
    public void installieren(List<String> namen) {
        for (String name : namen) {
            // Each name is resolved through nameZuKlasse; the lists are refreshed once, after the
            // loop, not per application.
            os.installiereSoftware(nameZuKlasse.get(name));
        }
        fuellen();
    }

    /** Entfernt die Anwendungen mit den angezeigten Namen. */
    public void entfernen(List<String> namen) {
        for (String name : namen) {
            os.entferneSoftware(nameZuKlasse.get(name));
        }
        fuellen();
    }

    /**
     * Both models are cleared and rebuilt from what holeSoftware reports, so the lists show the
     * operating system's state and not the request: if holeSoftware still returns null after an
     * install, the name stays on the right.
     */
    private void fuellen() {
        installiert.clear();
        verfuegbar.clear();
        for (String klasse : installierbar()) {
            (os.holeSoftware(klasse) != null ? installiert : verfuegbar).addElement(klasseZuName.get(klasse));
        }
        desktop.aktualisiereSymbole();
    }

    /** Namen der Liste der installierten Anwendungen (fuer Tests). */
    List<String> installierteNamen() {
        List<String> namen = new ArrayList<>();
        // Copies the model's entries into a new list, so the result does not change when fuellen
        // later clears the model.
        for (int i = 0; i < installiert.size(); i++) {
            namen.add(installiert.get(i));
        }
        return namen;
    }

    /** Namen der Liste der installierbaren Anwendungen (fuer Tests). */
    List<String> verfuegbareNamen() {
        List<String> namen = new ArrayList<>();
        for (int i = 0; i < verfuegbar.size(); i++) {
            namen.add(verfuegbar.get(i));
        }
        return namen;
    }
}
