/*
 * Builds a computer's desktop and manages its application windows. A JLayeredPane holds three
 * layers. The first is a CardLayout working layer that shows either the wallpaper card, with one
 * icon per installed application, or one card per open window keyed by class name. Above it, in
 * the same layer, sits an info layer with network details, and a dialog layer lies in the palette
 * layer above both. The maps fenster and fensterKnoepfe are filled by oeffneAnwendung and emptied
 * by schliesseFenster, and they keep each window, its card and its taskbar button together.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import zalnerex.gui.nachrichtensicht.DatenaustauschFenster;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.modern.AppRoles;
import zalnerex.modern.DesktopGroesse;
import zalnerex.modern.Tapete;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.Anwendung;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Desktop eines Rechners: Tapete mit einem Symbol je installierter Anwendung, Anwendungsfenster
 * als Karten im Arbeitsbereich, Taskleiste im Sueden, Netzwerk-Hinweis und Dialog-Ebene darueber.
 * Die privaten Felder liest {@link DesktopGroesse} per Reflection.
 */
public class GUIDesktopPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Card name of the wallpaper; application cards use full class names instead.
     */
    private static final String KARTE_DESKTOP = "desktop";
    private static final Color TASKLEISTE = new Color(0x16222E);

    private final InternetKnotenBetriebssystem betriebssystem;

    private final JLayeredPane mainPaneWithOverlay = new JLayeredPane();
    private final JPanel workingLayer = new JPanel(new CardLayout());
    /**
     * Null layout: the network box is placed with explicit bounds in setInfoVisible, and the
     * dialog parts are placed in zeigeDialog.
     */
    private final JPanel infoLayer = new JPanel(null);
    private final JPanel networkInfo = new JPanel(new BorderLayout());
    private final JPanel dialogLayer = new JPanel(null);
    private final JPanel desktopCard = new Tapetenkarte();
    private final JPanel appPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 18, 18));
    private final JLabel networkIcon = new JLabel(new Symbol(Theme.LED_GREEN, "IP", 24));
    private final JTextArea netzText = new JTextArea();
    private final JPanel taskleiste = new JPanel();
    /**
     * Keyed by full application class name, which is also the card name; insertion order gives
     * offeneFenster its opening order.
     */
    private final Map<String, GUIApplicationWindow> fenster = new LinkedHashMap<>();
    /**
     * JPanel keeps Object's identity equality, so each window instance maps to its own button.
     */
    private final Map<GUIApplicationWindow, JButton> fensterKnoepfe = new HashMap<>();

    public GUIDesktopPanel(InternetKnotenBetriebssystem betriebssystem) {
        super(new BorderLayout());
        this.betriebssystem = betriebssystem;

        // Only the layered pane gets a preferred size, since a JLayeredPane has no layout manager
        // to compute one; pack in the frame relies on it.
        mainPaneWithOverlay.setPreferredSize(new Dimension(800, 560));
        appPanel.setOpaque(false);
        desktopCard.add(appPanel);
        workingLayer.add(desktopCard, KARTE_DESKTOP);
        mainPaneWithOverlay.add(workingLayer, JLayeredPane.DEFAULT_LAYER);

        infoLayer.setOpaque(false);
        netzText.setEditable(false);
        netzText.setFont(Theme.mono(Font.PLAIN, 12f));
        netzText.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        networkInfo.setBorder(BorderFactory.createLineBorder(Theme.LINE_STRONG));
        networkInfo.add(netzText, BorderLayout.CENTER);
        infoLayer.add(networkInfo);
        mainPaneWithOverlay.add(infoLayer, JLayeredPane.DEFAULT_LAYER);
        // Starts hidden; the box's position is computed only when it is shown, by which time the
        // pane has a size.
        setInfoVisible(false);

        dialogLayer.setOpaque(false);
        dialogLayer.setVisible(false);
        // Klicks neben dem Dialog nicht an den Desktop durchreichen
        dialogLayer.addMouseListener(new MouseAdapter() {
        });
        // PALETTE_LAYER lies above DEFAULT_LAYER, so an open dialog covers both the windows and
        // the network info.
        mainPaneWithOverlay.add(dialogLayer, JLayeredPane.PALETTE_LAYER);
        add(mainPaneWithOverlay, BorderLayout.CENTER);

        taskleiste.setLayout(new BoxLayout(taskleiste, BoxLayout.X_AXIS));
        taskleiste.setBackground(TASKLEISTE);
        taskleiste.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 8));
        JButton start = taskKnopf(I18n.messages.getString("guidesktoppanel_msg1"));
        start.addActionListener(e -> zeigeDesktop());
        JButton software = taskKnopf(I18n.messages.getString("guidesktoppanel_msg2"));
        software.addActionListener(e -> zeigeSoftwareDialog());
        JButton austausch = taskKnopf(I18n.messages.getString("guidesktoppanel_msg3"));
        austausch.addActionListener(e -> oeffneDatenaustausch());
        taskleiste.add(start);
        taskleiste.add(software);
        taskleiste.add(austausch);
        // Glue pushes the network icon to the right end; window buttons are later inserted just
        // before this glue.
        taskleiste.add(Box.createHorizontalGlue());
        networkIcon.setToolTipText(I18n.messages.getString("guidesktoppanel_msg4"));
        networkIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Toggles the info box; each opening recomputes its text and position.
                setInfoVisible(!infoLayer.isVisible());
            }
        });
        taskleiste.add(networkIcon);
        add(taskleiste, BorderLayout.SOUTH);

        aktualisiereSymbole();
        // Called last, after every field and layer exists, because DesktopGroesse works on this
        // panel's private fields.
        DesktopGroesse.einrichten(this);
    }

    public InternetKnotenBetriebssystem getBetriebssystem() {
        return betriebssystem;
    }

    /** Anzeigename einer Anwendungsklasse (Text {@code guidesktoppanel_name_<Klasse>}). */
    public static String anwendungsName(String klasse) {
        // Takes the simple name after the last dot; with no dot, lastIndexOf gives -1 and the
        // whole string is kept, e.g. a.b.WebServer gives WebServer. A missing text key falls back
        // to this simple name.
        String simpel = klasse == null ? "" : klasse.substring(klasse.lastIndexOf('.') + 1);
        try {
            return I18n.messages.getString("guidesktoppanel_name_" + simpel);
        } catch (MissingResourceException e) {
            return simpel;
        }
    }

    /** Baut die Symbole neu auf und schliesst Fenster entfernter Anwendungen. */
    public void aktualisiereSymbole() {
        // Icons are rebuilt from the operating system's current list on each call, so installs and
        // removals both show up.
        appPanel.removeAll();
        List<String> installiert = new ArrayList<>();
        for (Anwendung app : betriebssystem.holeInstallierteSoftware()) {
            String klasse = app.getClass().getName();
            installiert.add(klasse);
            appPanel.add(symbol(klasse));
        }
        // Iterates over a copy because schliesseFenster removes entries from fenster while the
        // loop runs.
        for (GUIApplicationWindow w : new ArrayList<>(fenster.values())) {
            if (!installiert.contains(w.getAppKlasse())) {
                schliesseFenster(w);
            }
        }
        appPanel.revalidate();
        appPanel.repaint();
    }

    private JLabel symbol(String klasse) {
        AppRoles.Role rolle = AppRoles.forClass(klasse);
        String name = anwendungsName(klasse);
        // Icon text is the first two characters of the display name, e.g. Editor gives Ed, and
        // names of two characters or fewer are used whole; applications without a role get the
        // blue patch colour.
        JLabel l = new JLabel(name, new Symbol(rolle == null ? Theme.PATCH_BLUE : rolle.color(),
                name.length() > 2 ? name.substring(0, 2) : name, 48), SwingConstants.CENTER);
        l.setName(klasse);
        l.setVerticalTextPosition(SwingConstants.BOTTOM);
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setForeground(Color.WHITE);
        l.putClientProperty("zalnerex.eigeneFarben", Boolean.TRUE);
        l.setPreferredSize(new Dimension(96, 78));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.setToolTipText(rolle == null ? name : rolle.tooltip());
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Opens only on a double click; a single click does nothing.
                if (e.getClickCount() >= 2) {
                    oeffneAnwendung(klasse);
                }
            }
        });
        return l;
    }

    /**
     * Oeffnet das Fenster {@code GUIApplication<Klasse>Window} der installierten Anwendung (oder
     * holt ein offenes nach vorn); null, wenn es keines gibt.
     */
    public GUIApplicationWindow oeffneAnwendung(String klasse) {
        // An already open window is just brought to the front, so each application has at most one
        // window.
        GUIApplicationWindow w = fenster.get(klasse);
        if (w == null) {
            // Refuses classes that the operating system does not return as installed software.
            if (betriebssystem.holeSoftware(klasse) == null) {
                return null;
            }
            String simpel = klasse.substring(klasse.lastIndexOf('.') + 1);
            try {
                w = (GUIApplicationWindow) Class
                        .forName(GUIDesktopPanel.class.getPackageName() + ".GUIApplication" + simpel + "Window")
                        .getConstructor(GUIDesktopPanel.class, String.class).newInstance(this, klasse);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError fehler) {
                // newInstance wraps exceptions thrown by the constructor in
                // InvocationTargetException, so the wrapped cause is printed instead.
                Throwable grund = fehler instanceof InvocationTargetException ? fehler.getCause() : fehler;
                grund.printStackTrace();
                JOptionPane.showMessageDialog(this, I18n.messages.getString("guidesktoppanel_msg5") + " "
                        + anwendungsName(klasse));
                return null;
            }
            // Registered only after successful construction; the card is added under the class
            // name that zeige later shows.
            fenster.put(klasse, w);
            workingLayer.add(w, klasse);
            JButton knopf = taskKnopf(anwendungsName(klasse));
            knopf.addActionListener(e -> zeige(klasse));
            fensterKnoepfe.put(w, knopf);
            // Inserts before the last two components, the glue and the network icon; with only the
            // three fixed buttons present, the first window button lands at index 3, and later
            // ones follow it.
            taskleiste.add(knopf, taskleiste.getComponentCount() - 2);
            taskleiste.revalidate();
        }
        zeige(klasse);
        return w;
    }

    /** Das offene Fenster der Anwendung oder null. */
    public GUIApplicationWindow holeFenster(String klasse) {
        return fenster.get(klasse);
    }

    /** Alle offenen Anwendungsfenster in der Reihenfolge des Oeffnens. */
    public List<GUIApplicationWindow> offeneFenster() {
        // Returns a copy, so callers may close windows while iterating over it.
        return new ArrayList<>(fenster.values());
    }

    private void zeige(String karte) {
        ((CardLayout) workingLayer.getLayout()).show(workingLayer, karte);
    }

    public void zeigeDesktop() {
        zeige(KARTE_DESKTOP);
    }

    /** Schliesst ein Anwendungsfenster und entfernt es aus der Taskleiste. */
    public void schliesseFenster(GUIApplicationWindow w) {
        // A null result means the window is not, or no longer, open; returning here makes repeated
        // closing harmless, e.g. a title bar close after aktualisiereSymbole has already closed
        // it.
        if (fenster.remove(w.getAppKlasse()) == null) {
            return;
        }
        workingLayer.remove(w);
        JButton knopf = fensterKnoepfe.remove(w);
        if (knopf != null) {
            taskleiste.remove(knopf);
        }
        // Lets the window clean up; the base class removes itself as observer of its application
        // here.
        w.geschlossen();
        // Always switches to the desktop card, even when other windows remain open.
        zeigeDesktop();
        taskleiste.revalidate();
        taskleiste.repaint();
        workingLayer.revalidate();
        workingLayer.repaint();
    }

    /** Schliesst alle Anwendungsfenster (etwa wenn der Desktop verschwindet). */
    public void alleFensterSchliessen() {
        // offeneFenster hands out a copy, so closing inside the loop does not disturb it.
        for (GUIApplicationWindow w : offeneFenster()) {
            schliesseFenster(w);
        }
        schliesseDialog();
    }

    /** Zeigt die Software-Auswahl auf der Dialog-Ebene. */
    public void zeigeSoftwareDialog() {
        zeigeDialog(I18n.messages.getString("guidesktoppanel_msg2"), new SoftwareAuswahl(this));
    }

    /** Legt einen Dialog mit grauer Titelzeile mittig auf den Desktop. */
    public void zeigeDialog(String titel, JComponent inhalt) {
        // Only one dialog exists at a time; a new one replaces whatever was shown.
        dialogLayer.removeAll();
        JLabel kopf = new JLabel(titel, SwingConstants.CENTER);
        kopf.setOpaque(true);
        kopf.setBackground(new Color(0x64, 0x64, 0x64));
        kopf.setForeground(Color.WHITE);
        kopf.setFont(kopf.getFont().deriveFont(Font.BOLD, 14f));
        // Takes the larger width, so a dialog layer that has not been sized yet still uses the
        // pane's width.
        int breite = Math.max(dialogLayer.getWidth(), mainPaneWithOverlay.getWidth());
        kopf.setBounds(0, 0, breite, 30);
        Dimension d = inhalt.getPreferredSize();
        // Centres the content below the 30-pixel header, e.g. width 800 and preferred width 500
        // give x 150; wider content is pinned to x 0 and keeps its preferred size.
        inhalt.setBounds(Math.max(0, (breite - d.width) / 2), 40, d.width, d.height);
        dialogLayer.add(kopf);
        dialogLayer.add(inhalt);
        dialogLayer.setVisible(true);
        dialogLayer.revalidate();
        dialogLayer.repaint();
    }

    /** Nimmt den Dialog vom Desktop. */
    public void schliesseDialog() {
        dialogLayer.removeAll();
        dialogLayer.setVisible(false);
        mainPaneWithOverlay.repaint();
    }

    /** Oeffnet das Datenaustausch-Fenster dieses Rechners. */
    public void oeffneDatenaustausch() {
        DatenaustauschFenster.zeigen(betriebssystem);
    }

    /** Blendet den Netzwerk-Hinweis ein (vorn in der Ebene des Arbeitsbereichs) oder aus. */
    private void setInfoVisible(boolean sichtbar) {
        if (sichtbar) {
            netzText.setText(netzBeschreibung());
            networkInfo.setSize(networkInfo.getPreferredSize());
            // Anchors the box at the pane's bottom-right corner, e.g. an 800x560 pane and a
            // 300x120 box give (500, 440); clamping at 0 keeps its top-left corner on screen when
            // the box is larger than the pane.
            networkInfo.setLocation(Math.max(0, mainPaneWithOverlay.getWidth() - networkInfo.getWidth()),
                    Math.max(0, mainPaneWithOverlay.getHeight() - networkInfo.getHeight()));
            infoLayer.setBounds(0, 0, mainPaneWithOverlay.getWidth(), mainPaneWithOverlay.getHeight());
            // The info layer shares DEFAULT_LAYER with the working layer, so moveToFront is what
            // puts it above the windows.
            mainPaneWithOverlay.moveToFront(infoLayer);
        } else {
            mainPaneWithOverlay.moveToBack(infoLayer);
        }
        infoLayer.setVisible(sichtbar);
        mainPaneWithOverlay.repaint();
    }

    private String netzBeschreibung() {
        StringBuilder sb = new StringBuilder();
        // The name line appears only when a node exists, and the interface lines, three per
        // interface, only for an InternetKnoten; the gateway and DNS lines are always written.
        if (betriebssystem.getKnoten() != null) {
            sb.append(betriebssystem.getKnoten().getName()).append('\n');
        }
        if (betriebssystem.getKnoten() instanceof InternetKnoten) {
            for (NetzwerkInterface nic : ((InternetKnoten) betriebssystem.getKnoten()).getNetzwerkInterfaces()) {
                sb.append(I18n.messages.getString("guidesktoppanel_msg6")).append(' ').append(nic.getIp())
                        .append('\n').append(I18n.messages.getString("guidesktoppanel_msg7")).append(' ')
                        .append(nic.getSubnetzMaske()).append('\n')
                        .append(I18n.messages.getString("guidesktoppanel_msg8")).append(' ').append(nic.getMac())
                        .append('\n');
            }
        }
        sb.append(I18n.messages.getString("guidesktoppanel_msg9")).append(' ')
                .append(betriebssystem.getStandardGateway()).append('\n')
                .append(I18n.messages.getString("guidesktoppanel_msg10")).append(' ')
                .append(betriebssystem.getDNSServer());
        return sb.toString();
    }

    private static JButton taskKnopf(String text) {
        JButton b = new JButton(text);
        b.setForeground(Color.WHITE);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.putClientProperty("JButton.buttonType", "borderless");
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Desktop-Karte mit der Tapete aus {@link Tapete}. */
    private static final class Tapetenkarte extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * transient because BufferedImage is not serializable; a missing image is simply rebuilt
         * in paintComponent.
         */
        private transient BufferedImage bild;

        Tapetenkarte() {
            super(null);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // BufferedImage rejects zero or negative sizes, so nothing is drawn before the card
            // has been laid out.
            if (w <= 0 || h <= 0) {
                return;
            }
            // The wallpaper is rendered once per size and cached; a resize builds a new image.
            if (bild == null || bild.getWidth() != w || bild.getHeight() != h) {
                bild = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = bild.createGraphics();
                Tapete.verlauf(g2, w, h);
                g2.dispose();
                // Runs on the finished gradient image between the two drawing passes, so the net
                // is drawn over its result.
                Tapete.entbaenderung(bild);
                g2 = bild.createGraphics();
                Tapete.netz(g2, w - 24, h - 24);
                g2.dispose();
            }
            g.drawImage(bild, 0, 0, null);
        }
    }

    /** Gezeichnetes Symbol: abgerundetes Farbfeld mit Kurzbeschriftung. */
    static final class Symbol implements Icon {
        private final Color farbe;
        private final String text;
        private final int groesse;

        Symbol(Color farbe, String text, int groesse) {
            this.farbe = farbe;
            this.text = text;
            this.groesse = groesse;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics so the hints, colour and font do not leak to the
            // caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(farbe);
            // Corner arcs are a third of the size, e.g. 16 for a 48-pixel icon.
            g2.fillRoundRect(x, y, groesse, groesse, groesse / 3, groesse / 3);
            g2.setColor(Color.WHITE);
            // Font size is 42 percent of the icon size, about 20 points at 48 pixels and 10 at 24.
            g2.setFont(Theme.font(Font.BOLD, groesse * 0.42f));
            FontMetrics fm = g2.getFontMetrics();
            // Centres the text: x is offset by half the leftover width, and the baseline balances
            // ascent above and descent below, e.g. size 48, ascent 20 and descent 5 put it at y +
            // 31.5.
            g2.drawString(text, x + (groesse - fm.stringWidth(text)) / 2f,
                    y + (groesse + fm.getAscent() - fm.getDescent()) / 2f);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return groesse;
        }

        @Override
        public int getIconHeight() {
            return groesse;
        }
    }
}
