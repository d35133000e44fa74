/*
 * Singleton workspace: a canvas built from a JLayeredPane inside a scroll pane, the sidebar beside
 * it, and the lists of node items and documentation items. Mouse handlers on node tiles, the empty
 * design layer, the sidebar entries and the documentation layer turn clicks and drags into calls
 * that place, select, move, connect and delete nodes or documentation elements. Model changes end
 * in netzGeaendert or dokuGeaendert, which re-derive the WLAN links or mark the scenario as
 * modified. setActiveSite switches the mode, starts or stops every node's system software when
 * simulation is entered or left, and notifies the mode listeners. The tool state (werkzeug,
 * kabelStart, kabelPort) is reset through werkzeugSetzen.
 */
package zalnerex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import zalnerex.gui.GUISidebar.Werkzeug;
import zalnerex.gui.anwendungssicht.Simulationsfenster;
import zalnerex.gui.netzwerksicht.GUIDocuItem;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.gui.netzwerksicht.GUINetworkPanel;
import zalnerex.gui.netzwerksicht.JDocuElement;
import zalnerex.gui.netzwerksicht.JSidebarButton;
import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Host;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Switch;
import zalnerex.modern.Leinwand;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;
import zalnerex.software.system.Betriebssystem;
import zalnerex.software.system.SystemSoftware;

/**
 * Die Arbeitsflaeche: Leinwand mit Knoten, Kabeln und Dokumentation, die Seitenleiste und der
 * Modus (1 Entwurf, 2 Simulation, 3 Dokumentation). Die Leinwand ist eine Ebenenflaeche; von
 * unten nach oben: Hintergruende, Dokumentation, Entwurfs-Mausebene, Knoten mit Kabeln. Im
 * Dokumentationsmodus bleibt das Netz sichtbar oben, die Maus erreicht die Dokumentation.
 */
public class GUIContainer implements I18n {

    /**
     * Mode numbers stored in activeSite and passed on to the sidebar, Leinwand and the mode
     * listeners.
     */
    public static final int ENTWURF = 1;
    public static final int SIMULATION = 2;
    public static final int DOKUMENTATION = 3;

    /**
     * Layer depths: a higher depth paints above the lower ones and gets the mouse first. Both
     * backgrounds share depth 0 and are switched by visibility.
     */
    private static final Integer EBENE_HINTERGRUND = 0;
    private static final Integer EBENE_DOKU = 100;
    private static final Integer EBENE_ENTWURF = 200;
    private static final Integer EBENE_NETZ = 300;

    /**
     * Created on the first call of getGUIContainer.
     */
    private static GUIContainer container;

    // Die folgenden privaten Felder liest zalnerex.modern.Leinwand per Reflexion.
    private int width = 1600;
    /**
     * Canvas size in pixels; groesseSetzen applies it to the layers and verschieben keeps tiles
     * inside it.
     */
    private int height = 1200;
    private final List<GUIDocuItem> docuItems = new ArrayList<>();
    private final JLayeredPane layeredPane = new JLayeredPane();
    private final JPanel designBackgroundPanel = new Raster();
    private final JPanel simulationBackgroundPanel = durchsichtig();
    /**
     * Documentation layer; the elements themselves live in docuDragPanel, its only child.
     */
    private final DokuEbene docuPanel = new DokuEbene();
    private final JPanel docuDragPanel = durchsichtig();
    /**
     * Catches presses on the empty canvas; it is visible only in design mode.
     */
    private final JPanel designListenerPanel = durchsichtig();
    private final GUINetworkPanel networkPanel = new GUINetworkPanel();

    private final List<GUIKnotenItem> knotenItems = new ArrayList<>();
    private final JScrollPane scrollPane = new JScrollPane(layeredPane);
    private final GUISidebar sidebar = new GUISidebar();
    private final JScrollPane sidebarScrollpane = new JScrollPane(sidebar,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    private final JPanel arbeitsflaeche = new JPanel(new BorderLayout());
    private final ControlPanel controlPanel = new ControlPanel();
    /**
     * Copy-on-write lists can be iterated while a listener or menu extension registers another
     * entry, without a ConcurrentModificationException.
     */
    private final List<IntConsumer> modusHoerer = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<GUIKnotenItem, JPopupMenu>> kontextmenues = new CopyOnWriteArrayList<>();
    private Consumer<GUIKnotenItem> doppelklick;
    private Consumer<GUIKnotenItem> klick;

    /**
     * The program starts in design mode.
     */
    private int activeSite = ENTWURF;
    private GUIKnotenItem ausgewaehlt;
    private JDocuElement dokuAuswahl;
    private Werkzeug werkzeug;
    /**
     * First tile of a cable in progress and the port chosen on it; both are null while no cable is
     * being drawn.
     */
    private GUIKnotenItem kabelStart;
    private Port kabelPort;

    private GUIContainer() {
        docuPanel.add(docuDragPanel);
        layeredPane.add(designBackgroundPanel, EBENE_HINTERGRUND);
        // Both backgrounds sit at the same depth; setActiveSite keeps exactly one of them visible.
        layeredPane.add(simulationBackgroundPanel, EBENE_HINTERGRUND);
        layeredPane.add(docuPanel, EBENE_DOKU);
        layeredPane.add(designListenerPanel, EBENE_ENTWURF);
        layeredPane.add(networkPanel, EBENE_NETZ);
        simulationBackgroundPanel.setVisible(false);
        // The layers use null layouts, so they get no area until their bounds are set here.
        groesseSetzen();

        EntwurfMaus entwurf = new EntwurfMaus();
        designListenerPanel.addMouseListener(entwurf);
        designListenerPanel.addMouseMotionListener(entwurf);
        // Each sidebar entry gets its own listener bound to its tool.
        for (Werkzeug w : Werkzeug.values()) {
            SeitenleistenMaus maus = new SeitenleistenMaus(w);
            sidebar.getEintrag(w).addMouseListener(maus);
            sidebar.getEintrag(w).addMouseMotionListener(maus);
        }
        // One wheel or arrow step scrolls 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        arbeitsflaeche.add(sidebarScrollpane, BorderLayout.WEST);
        arbeitsflaeche.add(scrollPane, BorderLayout.CENTER);
        controlPanel.setVisible(false);
        // einrichten gets the instance directly because container is only assigned after this
        // constructor returns.
        Simulationsfenster.einrichten(this);
    }

    public static GUIContainer getGUIContainer() {
        if (container == null) {
            container = new GUIContainer();
        }
        return container;
    }

    private static JPanel durchsichtig() {
        JPanel p = new JPanel(null);
        p.setOpaque(false);
        return p;
    }

    /**
     * Sizes set on the layered pane give the scroll pane its scrollable extent; bounds on the
     * children are needed because null layouts never set them.
     */
    private void groesseSetzen() {
        Dimension d = new Dimension(width, height);
        for (JComponent ebene : new JComponent[] { layeredPane, designListenerPanel, networkPanel, docuPanel }) {
            ebene.setSize(d);
            ebene.setMinimumSize(d);
            ebene.setPreferredSize(d);
        }
        for (Component ebene : new Component[] { designBackgroundPanel, simulationBackgroundPanel, docuDragPanel,
                networkPanel, docuPanel, designListenerPanel }) {
            ebene.setBounds(0, 0, width, height);
        }
    }

    // ---------------------------------------------------------------- Zugriff

    /** Seitenleiste und Leinwand zusammen, fuer die Mitte des Hauptfensters. */
    public JComponent getArbeitsflaeche() {
        return arbeitsflaeche;
    }

    public ControlPanel getControlPanel() {
        return controlPanel;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /** Rollbereich der Simulation; die Leinwand ist in allen Modi dieselbe. */
    public JScrollPane getSimpanel() {
        // Returns the same scroll pane as getScrollPane, as the canvas is shared by all modes.
        return scrollPane;
    }

    public JScrollPane getSidebarScrollpane() {
        return sidebarScrollpane;
    }

    public GUISidebar getSidebar() {
        return sidebar;
    }

    public GUINetworkPanel getDesignpanel() {
        return networkPanel;
    }

    public List<GUIKnotenItem> getKnotenItems() {
        return knotenItems;
    }

    public List<GUIDocuItem> getDocuItems() {
        return docuItems;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Das Item des Knotens; null, wenn er nicht auf der Leinwand steht. */
    public GUIKnotenItem getKnotenItem(Knoten knoten) {
        // Linear search by identity; the first item holding this exact node wins.
        for (GUIKnotenItem item : knotenItems) {
            if (item.getKnoten() == knoten) return item;
        }
        return null;
    }

    public GUIKnotenItem getAusgewaehlt() {
        return ausgewaehlt;
    }

    // ---------------------------------------------------------------- Modus

    public int getActiveSite() {
        return activeSite;
    }

    /**
     * Wechselt den Modus. Der Eintritt in die Simulation startet die Systemsoftware aller Knoten,
     * das Verlassen beendet sie.
     */
    public void setActiveSite(int site) {
        // Switching to the current mode does nothing, so software is not restarted and listeners
        // are not told twice.
        if (site == activeSite) return;
        // These resets run while activeSite still holds the old mode; auswaehlen(null) reaches
        // ControlPanel.zeige, which commits pending field input before the panel is hidden.
        werkzeugSetzen(null);
        auswaehlen(null);
        dokuAuswaehlen(null);
        int vorher = activeSite;
        activeSite = site;
        // Since vorher and site differ, at most one of these two blocks runs: leaving simulation
        // stops the software, entering it starts it.
        if (vorher == SIMULATION) {
            systeme(SystemSoftware::beenden);
        }
        if (site == SIMULATION) {
            systeme(SystemSoftware::starten);
        }
        // The grid shows in design and documentation; the design mouse layer only in design, so in
        // documentation it does not take presses on the empty canvas.
        designBackgroundPanel.setVisible(site != SIMULATION);
        simulationBackgroundPanel.setVisible(site == SIMULATION);
        designListenerPanel.setVisible(site == ENTWURF);
        sidebar.zeigen(site);
        sidebarScrollpane.setVisible(site != SIMULATION);
        Leinwand.farben(site);
        // Listeners are called after all visual state has switched.
        for (IntConsumer hoerer : modusHoerer) {
            hoerer.accept(site);
        }
        arbeitsflaeche.revalidate();
        arbeitsflaeche.repaint();
    }

    /**
     * An exception from one node is printed and the loop goes on with the remaining nodes.
     */
    private void systeme(Consumer<SystemSoftware> aktion) {
        for (GUIKnotenItem item : knotenItems) {
            try {
                aktion.accept(item.getKnoten().getSystemSoftware());
            } catch (RuntimeException fehler) {
                fehler.printStackTrace();
            }
        }
    }

    /** Wird nach jedem Moduswechsel mit dem neuen Modus aufgerufen. */
    public void addModusHoerer(IntConsumer hoerer) {
        modusHoerer.add(hoerer);
    }

    /** Aktion fuer den Doppelklick auf einen Knoten in der Simulation (z. B. Desktop oeffnen). */
    public void setDoppelklick(Consumer<GUIKnotenItem> aktion) {
        doppelklick = aktion;
    }

    /** Aktion fuer den einfachen Klick auf einen Knoten in der Simulation (z. B. Switch-Tabelle). */
    public void setKlick(Consumer<GUIKnotenItem> aktion) {
        klick = aktion;
    }

    /** Ergaenzt das Kontextmenue eines Knotens; in jedem Modus beim Oeffnen aufgerufen. */
    public void addKontextmenue(BiConsumer<GUIKnotenItem, JPopupMenu> ergaenzung) {
        kontextmenues.add(ergaenzung);
    }

    // ---------------------------------------------------------------- Knoten

    /**
     * Stellt einen neuen Knoten der Klasse auf (linke obere Ecke x, y) mit freiem Namen wie
     * "PC-1"; Rechner und Notebooks bekommen eine freie Adresse 192.168.0.N.
     */
    public GUIKnotenItem neuerKnoten(Class<? extends Knoten> typ, int x, int y) {
        Knoten knoten;
        try {
            // Each node class needs a constructor without arguments; any reflection failure
            // becomes an IllegalArgumentException naming the class.
            knoten = typ.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException fehler) {
            throw new IllegalArgumentException(typ.getName(), fehler);
        }
        Werkzeug w = Werkzeug.fuer(knoten);
        // The name prefix comes from the node's tool, or the simple class name if no tool matches.
        knoten.setName(freierName(w != null ? w.namensanfang() : typ.getSimpleName()));
        if (knoten instanceof Host) {
            NetzwerkInterface nic = ((Host) knoten).getNetzwerkInterfaces().get(0);
            nic.setIp(freieIp());
            nic.setSubnetzMaske("255.255.255.0");
        }
        return hinzufuegen(knoten, x, y);
    }

    /** Stellt einen vorhandenen Knoten auf die Leinwand (linke obere Ecke x, y). */
    public GUIKnotenItem hinzufuegen(Knoten knoten, int x, int y) {
        Werkzeug w = Werkzeug.fuer(knoten);
        // Without a matching tool the tile is a plain button with the node's name.
        JSidebarButton kachel = w != null ? w.kachel(knoten.getName()) : new JSidebarButton(knoten.getName(), null, null);
        GUIKnotenItem item = new GUIKnotenItem(knoten, kachel);
        // The null layout of the network panel sizes nothing, so the tile takes its preferred size
        // here.
        kachel.setSize(kachel.getPreferredSize());
        KachelMaus maus = new KachelMaus(item);
        kachel.addMouseListener(maus);
        kachel.addMouseMotionListener(maus);
        knotenItems.add(item);
        networkPanel.add(kachel);
        // Runs after the size is set, so the clamping in verschieben uses the real tile size.
        verschieben(item, x, y);
        SzenarioVerwaltung.getInstance().setzeGeaendert();
        return item;
    }

    /** Setzt die Kachel an die Stelle, innerhalb der Leinwand. */
    public void verschieben(GUIKnotenItem item, int x, int y) {
        JSidebarButton kachel = item.getImageLabel();
        // Clamps to the canvas: with width 1600 and a tile 80 wide, x 1590 becomes 1520 and x -5
        // becomes 0.
        kachel.setLocation(Math.max(0, Math.min(x, width - kachel.getWidth())),
                Math.max(0, Math.min(y, height - kachel.getHeight())));
        networkPanel.repaint();
    }

    /** Entfernt den Knoten mit allen Kabeln. */
    public void entfernen(GUIKnotenItem item) {
        // Every connection on the node's ports is cut first, so no remaining node stays linked to
        // it.
        for (Port p : item.getKnoten().holeAlleAnschluesse()) {
            if (p.getVerbindung() != null) p.getVerbindung().trennen();
        }
        // In simulation the node's software is stopped before the node leaves the canvas.
        if (activeSite == SIMULATION) item.getKnoten().getSystemSoftware().beenden();
        if (item == ausgewaehlt) auswaehlen(null);
        // Re-setting the same tool clears the cable start on this node but keeps the cable tool
        // active.
        if (item == kabelStart) werkzeugSetzen(werkzeug);
        knotenItems.remove(item);
        networkPanel.remove(item.getImageLabel());
        // Also re-derives the WLAN links, so notebooks that lost their access point can find
        // another one.
        netzGeaendert();
    }

    /** Waehlt den Knoten aus (null: keinen) und zeigt seine Einstellungen. */
    public void auswaehlen(GUIKnotenItem item) {
        if (ausgewaehlt != null) ausgewaehlt.getImageLabel().setAusgewaehlt(false);
        ausgewaehlt = item;
        if (item != null) item.getImageLabel().setAusgewaehlt(true);
        // The settings panel is shown only in design mode; in other modes zeige(null) hides it.
        controlPanel.zeige(activeSite == ENTWURF ? item : null);
    }

    /** Nach einer Einstellung am Knoten: Kachel, WLAN und Aenderungsmarke nachziehen. */
    public void knotenGeaendert(GUIKnotenItem item) {
        item.aktualisieren();
        netzGeaendert();
    }

    private void netzGeaendert() {
        wlanAktualisieren();
        SzenarioVerwaltung.getInstance().setzeGeaendert();
    }

    private String freierName(String anfang) {
        // Counts up from 1 and compares case-insensitively: with PC-1 and pc-2 on the canvas, the
        // result is PC-3.
        for (int n = 1;; n++) {
            String name = anfang + "-" + n;
            if (knotenItems.stream().noneMatch(i -> name.equalsIgnoreCase(i.getKnoten().getName()))) return name;
        }
    }

    private String freieIp() {
        // Tries host numbers 10 to 254 against every InternetKnoten on the canvas; if all are
        // taken, .10 is returned anyway.
        for (int n = 10; n < 255; n++) {
            String ip = "192.168.0." + n;
            boolean belegt = knotenItems.stream().anyMatch(i -> i.getKnoten() instanceof InternetKnoten
                    && ((InternetKnoten) i.getKnoten()).getNetzwerkInterfaceByIp(ip) != null);
            if (!belegt) return ip;
        }
        return "192.168.0.10";
    }

    // ---------------------------------------------------------------- Kabel

    /** Verbindet zwei freie Ports; null, wenn einer belegt ist oder beide zum selben Knoten gehoeren. */
    public Kabel verbinden(Port a, Port b, boolean wireless) {
        // Rejects a missing port, an occupied port, or two ports of the same node; only a new
        // connection reports a change.
        if (a == null || b == null || !a.isFrei() || !b.isFrei() || a.getBesitzer() == b.getBesitzer()) return null;
        Kabel kabel = new Kabel(a, b, wireless);
        netzGeaendert();
        return kabel;
    }

    /** Verbindet zwei Knoten ueber ihre ersten freien Anschluesse mit einem Kabel. */
    public Kabel verbinden(Knoten a, Knoten b) {
        return verbinden(a.holeFreienPort(), b.holeFreienPort(), false);
    }

    public void trennen(Verbindung verbindung) {
        verbindung.trennen();
        netzGeaendert();
    }

    /** Alle Verbindungen zwischen den Knoten der Leinwand. */
    public List<Verbindung> getVerbindungen() {
        // Each connection is found from both of its ends; the set keeps one copy in order of first
        // discovery.
        Set<Verbindung> alle = new LinkedHashSet<>();
        for (GUIKnotenItem item : knotenItems) {
            for (Port p : item.getKnoten().holeAlleAnschluesse()) {
                if (p.getVerbindung() != null) alle.add(p.getVerbindung());
            }
        }
        return new ArrayList<>(alle);
    }

    /** Die Mitten der beiden Kacheln einer Verbindung; null, wenn ein Ende fehlt. */
    public Point[] kabelEnden(Verbindung v) {
        // Both ends are looked up by the owner of their port; a node that is not on the canvas
        // gives null.
        GUIKnotenItem a = getKnotenItem(v.getAnschluesse()[0].getBesitzer());
        GUIKnotenItem b = getKnotenItem(v.getAnschluesse()[1].getBesitzer());
        return a == null || b == null ? null
                : new Point[] { a.getImageLabel().getMitte(), b.getImageLabel().getMitte() };
    }

    /** Ob die Verbindung eine Funkstrecke (WLAN) ist. */
    public static boolean istFunk(Verbindung v) {
        return v instanceof Kabel && ((Kabel) v).getWireless();
    }

    /** Das gesteckte Kabel unter dem Punkt; Funkstrecken folgen der SSID und zaehlen nicht. */
    private Verbindung kabelBei(Point p) {
        for (Verbindung v : getVerbindungen()) {
            Point[] e = kabelEnden(v);
            // A hit is any wired connection whose straight line between the two tile centres
            // passes within 6 pixels of the point; the first hit wins.
            if (e != null && !istFunk(v) && Line2D.ptSegDist(e[0].x, e[0].y, e[1].x, e[1].y, p.x, p.y) < 6) return v;
        }
        return null;
    }

    /**
     * Verbindet Notebooks im WLAN-Betrieb drahtlos mit dem Switch oder Heimrouter ihrer SSID und
     * trennt Funkstrecken, deren SSID nicht mehr passt. Ein gestecktes Kabel hat Vorrang.
     */
    public void wlanAktualisieren() {
        for (GUIKnotenItem item : knotenItems) {
            if (!(item.getKnoten() instanceof Notebook)) continue;
            Notebook nb = (Notebook) item.getKnoten();
            Betriebssystem bs = nb.getSystemSoftware();
            Port port = nb.getNetzwerkInterfaces().get(0).getPort();
            // A notebook that is not wireless gets no access point, so an existing radio link of
            // it is cut below.
            Knoten ap = bs.wireless() ? accessPoint(bs.getSsid()) : null;
            Verbindung v = port.getVerbindung();
            // A radio link to the right access point is kept; any other radio link is cut and
            // re-made below. A plugged cable leaves the notebook untouched.
            if (istFunk(v)) {
                if (v.gegenueber(port).getBesitzer() == ap) continue;
                v.trennen();
            } else if (v != null) {
                continue;
            }
            Port apPort = null;
            // A gateway accepts radio links only on its LAN port and only while it is free; other
            // access points use their first free port. With no port the notebook stays
            // unconnected.
            if (ap instanceof Gateway) {
                Port lan = ((Gateway) ap).holeLANInterface().getPort();
                apPort = lan.isFrei() ? lan : null;
            } else if (ap != null) {
                apPort = ap.holeFreienPort();
            }
            if (apPort != null) new Kabel(port, apPort, true);
        }
        networkPanel.repaint();
    }

    private Knoten accessPoint(String ssid) {
        // A blank SSID never matches, so such a notebook gets no access point.
        if (ssid == null || ssid.isBlank()) return null;
        for (GUIKnotenItem item : knotenItems) {
            Knoten k = item.getKnoten();
            String s = k instanceof Switch ? ((Switch) k).getSystemSoftware().getSSID()
                    : k instanceof Gateway ? ((Gateway) k).getSystemSoftware().getSsid() : null;
            // Compared after trimming; if several nodes share the SSID, the first in knotenItems
            // wins.
            if (s != null && s.trim().equals(ssid.trim())) return k;
        }
        return null;
    }

    /** Name einer Schnittstelle: WAN/LAN beim Heimrouter, sonst "Schnittstelle N". */
    public static String schnittstelle(InternetKnoten knoten, NetzwerkInterface nic) {
        if (knoten instanceof Gateway) {
            return messages.getString(nic == ((Gateway) knoten).holeWANInterface() ? "guicontainer_msg12" : "guicontainer_msg13");
        }
        // Numbered from 1: the second interface in the list gets the number 2.
        return MessageFormat.format(messages.getString("guicontainer_msg14"), knoten.getNetzwerkInterfaces().indexOf(nic) + 1);
    }

    /** Port fuer ein neues Kabel; bei Routern mit mehreren freien Schnittstellen fragt ein Dialog. */
    private Port portWaehlen(GUIKnotenItem item) {
        Knoten k = item.getKnoten();
        // Only internet nodes that are not hosts and have more than one free interface get the
        // dialog; each choice reads as the interface name with its IP in brackets.
        if (k instanceof InternetKnoten && !(k instanceof Host)) {
            InternetKnoten ik = (InternetKnoten) k;
            List<NetzwerkInterface> frei = new ArrayList<>();
            for (NetzwerkInterface nic : ik.getNetzwerkInterfaces()) {
                if (nic.getPort().isFrei()) frei.add(nic);
            }
            if (frei.size() > 1) {
                String[] namen = new String[frei.size()];
                for (int i = 0; i < namen.length; i++) {
                    namen[i] = schnittstelle(ik, frei.get(i)) + " (" + frei.get(i).getIp() + ")";
                }
                Object wahl = JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(arbeitsflaeche),
                        MessageFormat.format(messages.getString("guicontainer_msg8"), k.getName()),
                        messages.getString("guicontainer_msg7"), JOptionPane.QUESTION_MESSAGE, null, namen, namen[0]);
                for (int i = 0; i < namen.length; i++) {
                    if (namen[i].equals(wahl)) return frei.get(i).getPort();
                }
                // Cancelling the dialog returns null, which matches no entry, so no port is
                // chosen.
                return null;
            }
        }
        // All other nodes use their first free port; if none is left, a message is shown and null
        // is returned.
        Port p = k.holeFreienPort();
        if (p == null) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(arbeitsflaeche),
                    MessageFormat.format(messages.getString("guicontainer_msg6"), k.getName()));
        }
        return p;
    }

    private void kabelKlick(GUIKnotenItem item) {
        // The first click chooses the start port; a cancelled choice or a full node leaves no
        // start.
        if (kabelStart == null) {
            kabelPort = portWaehlen(item);
            if (kabelPort != null) kabelStart = item;
            return;
        }
        // A second click on the start tile is ignored.
        if (item == kabelStart) return;
        Port ziel = portWaehlen(item);
        if (ziel != null) {
            // If no target port is chosen, the start stays set and another target can be clicked;
            // after a choice the tool is set again, which clears the start but keeps the cable
            // tool.
            verbinden(kabelPort, ziel, false);
            werkzeugSetzen(Werkzeug.KABEL);
        }
    }

    // ---------------------------------------------------------------- Werkzeuge und Tasten

    /** Waehlt das Werkzeug der Seitenleiste (null: keines). */
    public void werkzeugSetzen(Werkzeug w) {
        werkzeug = w;
        kabelStart = null;
        kabelPort = null;
        networkPanel.setGummiband(null, null);
        sidebar.markieren(w);
        // A crosshair cursor shows while a tool is active.
        layeredPane.setCursor(w == null ? null : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    private void platzieren(Werkzeug w, Point mitte) {
        // Node tools place only in design, documentation tools only in documentation; otherwise
        // nothing happens. The node is created at 0,0 first so its tile size is known for
        // centring.
        if (w.klasse != null && activeSite == ENTWURF) {
            GUIKnotenItem item = neuerKnoten(w.klasse, 0, 0);
            JSidebarButton k = item.getImageLabel();
            verschieben(item, mitte.x - k.getWidth() / 2, mitte.y - k.getHeight() / 2);
            auswaehlen(item);
        } else if (w.istDoku() && activeSite == DOKUMENTATION) {
            // A rectangle of zero size at the point, which dokuAnlegen enlarges to the default
            // size.
            dokuAnlegen(w, new Rectangle(mitte));
        }
    }

    /** Entf-Taste: loescht die Auswahl, wenn kein Textfeld den Fokus hat. */
    public void tasteEntfernen() {
        // While a text component has focus, the key edits text instead of deleting.
        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent) return;
        if (activeSite == ENTWURF && ausgewaehlt != null) entfernen(ausgewaehlt);
        if (activeSite == DOKUMENTATION && dokuAuswahl != null) entfernen(dokuAuswahl);
    }

    private void menueZeigen(GUIKnotenItem item, MouseEvent e) {
        JPopupMenu menue = new JPopupMenu();
        // In design mode the node is selected and the menu offers delete plus one disconnect entry
        // per wired connection; other modes show only the registered extensions.
        if (activeSite == ENTWURF) {
            auswaehlen(item);
            JMenuItem loeschen = new JMenuItem(messages.getString("guicontainer_msg9"));
            loeschen.addActionListener(a -> entfernen(item));
            menue.add(loeschen);
            for (Port p : item.getKnoten().holeAlleAnschluesse()) {
                Verbindung v = p.getVerbindung();
                if (v == null || istFunk(v)) continue;
                JMenuItem trennen = new JMenuItem(MessageFormat.format(messages.getString("guicontainer_msg10"),
                        v.gegenueber(p).getBesitzer().getName()));
                trennen.addActionListener(a -> trennen(v));
                menue.add(trennen);
            }
        }
        for (BiConsumer<GUIKnotenItem, JPopupMenu> ergaenzung : kontextmenues) {
            ergaenzung.accept(item, menue);
        }
        // An empty menu is not shown.
        if (menue.getComponentCount() > 0) menue.show(e.getComponent(), e.getX(), e.getY());
    }

    /** Maus auf einer Knotenkachel: auswaehlen, verschieben, verkabeln, Kontextmenue. */
    private final class KachelMaus extends MouseAdapter {
        private final GUIKnotenItem item;
        private Point griff;
        private boolean bewegt;

        KachelMaus(GUIKnotenItem item) {
            this.item = item;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release, as platforms differ in which
            // event carries it.
            if (e.isPopupTrigger()) {
                menueZeigen(item, e);
            } else if (SwingUtilities.isLeftMouseButton(e) && activeSite == ENTWURF) {
                // With the cable tool, the press only feeds the cable steps; there is no selection
                // and no drag.
                if (werkzeug == Werkzeug.KABEL) {
                    kabelKlick(item);
                    return;
                }
                werkzeugSetzen(null);
                auswaehlen(item);
                // Grab offset inside the tile, so the tile keeps its position under the pointer
                // while dragged.
                griff = e.getPoint();
                bewegt = false;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (griff != null && activeSite == ENTWURF) {
                // Canvas point minus grab offset: grabbed at 10,12 with the pointer at 300,200,
                // the tile moves to 290,188.
                Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), networkPanel);
                verschieben(item, p.x - griff.x, p.y - griff.y);
                bewegt = true;
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            gummiband(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), networkPanel));
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                menueZeigen(item, e);
            } else if (bewegt) {
                SzenarioVerwaltung.getInstance().setzeGeaendert();
            }
            griff = null;
            bewegt = false;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click first delivers a click with count 1, so klick runs before
            // doppelklick.
            if (activeSite == SIMULATION && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)
                    && doppelklick != null) {
                doppelklick.accept(item);
            } else if (activeSite == SIMULATION && e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)
                    && klick != null) {
                klick.accept(item);
            }
        }
    }

    private void gummiband(Point zeiger) {
        // The line runs from the start tile's centre to the pointer, only while a cable is in
        // progress.
        if (kabelStart != null) networkPanel.setGummiband(kabelStart.getImageLabel().getMitte(), zeiger);
    }

    /** Maus auf der freien Leinwand im Entwurf: aufstellen, Auswahl aufheben, Kabelmenue. */
    private final class EntwurfMaus extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                kabelMenue(e);
            } else if (SwingUtilities.isLeftMouseButton(e)) {
                // Any left press uses up the tool: a node tool places its node at the pointer, any
                // tool without a class only clears the selection.
                Werkzeug w = werkzeug;
                werkzeugSetzen(null);
                if (w != null && w.klasse != null) {
                    platzieren(w, e.getPoint());
                } else {
                    auswaehlen(null);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) kabelMenue(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            gummiband(e.getPoint());
        }

        private void kabelMenue(MouseEvent e) {
            // A right-click near a wired cable offers to disconnect it; elsewhere no menu appears.
            Verbindung v = kabelBei(e.getPoint());
            if (v == null) return;
            JPopupMenu menue = new JPopupMenu();
            JMenuItem trennen = new JMenuItem(messages.getString("guicontainer_msg11"));
            trennen.addActionListener(a -> trennen(v));
            menue.add(trennen);
            menue.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /** Eintrag der Seitenleiste: Klick waehlt das Werkzeug, Ziehen auf die Leinwand stellt auf. */
    private final class SeitenleistenMaus extends MouseAdapter {
        private final Werkzeug w;
        private boolean gezogen;

        SeitenleistenMaus(Werkzeug w) {
            this.w = w;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            gezogen = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            gezogen = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Only the left button acts.
            if (!SwingUtilities.isLeftMouseButton(e)) return;
            if (!gezogen) {
                // A click without drag toggles: clicking the active tool again clears it.
                werkzeugSetzen(werkzeug == w ? null : w);
                return;
            }
            // After a drag the point is converted to canvas coordinates and used only if it lies
            // in the visible part of the canvas.
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), layeredPane);
            if (scrollPane.getViewport().getViewRect().contains(p)) platzieren(w, p);
        }
    }

    // ---------------------------------------------------------------- Dokumentation

    /**
     * Legt ein Dokumentationselement an (Typ 1 Flaeche, 2 Textfeld). Text und Farbe duerfen null
     * sein; ohne Farbe gilt die Vorgabe des Elements.
     */
    public GUIDocuItem neuesDokuItem(int typ, int x, int y, int breite, int hoehe, String text, Color farbe) {
        JDocuElement element = new JDocuElement(typ);
        element.setText(text);
        element.setBounds(x, y, breite, hoehe);
        // Text fields go to index 0, the top of the stacking order; areas are appended at the
        // bottom, so text stays above areas.
        docuDragPanel.add(element, typ == GUIDocuItem.TEXTFELD ? 0 : -1);
        // Without a colour the element keeps its own default.
        if (farbe != null) element.setColor(farbe);
        GUIDocuItem item = new GUIDocuItem(element);
        docuItems.add(item);
        docuDragPanel.repaint();
        dokuGeaendert();
        return item;
    }

    public void entfernen(JDocuElement element) {
        // Removed by identity of the element.
        docuItems.removeIf(i -> i.getElement() == element);
        docuDragPanel.remove(element);
        // The selection is dropped if it pointed at the removed element.
        if (dokuAuswahl == element) dokuAuswahl = null;
        docuDragPanel.repaint();
        dokuGeaendert();
    }

    public void dokuAuswaehlen(JDocuElement element) {
        if (dokuAuswahl != null) dokuAuswahl.setAusgewaehlt(false);
        dokuAuswahl = element;
        if (element != null) element.setAusgewaehlt(true);
    }

    public void dokuGeaendert() {
        SzenarioVerwaltung.getInstance().setzeGeaendert();
    }

    private void dokuAnlegen(Werkzeug w, Rectangle r) {
        int typ = w == Werkzeug.FLAECHE ? GUIDocuItem.FLAECHE : GUIDocuItem.TEXTFELD;
        // Below 24 by 16 pixels, as after a click without drag, the element gets a default size at
        // the same spot: 260 by 180 for an area, 180 by 44 for a text field.
        if (r.width < 24 || r.height < 16) {
            r = new Rectangle(r.x, r.y, typ == GUIDocuItem.FLAECHE ? 260 : 180, typ == GUIDocuItem.FLAECHE ? 180 : 44);
        }
        werkzeugSetzen(null);
        JDocuElement element = neuesDokuItem(typ, r.x, r.y, r.width, r.height, null, null).getElement();
        dokuAuswaehlen(element);
        // A new text field opens straight for editing.
        if (typ == GUIDocuItem.TEXTFELD) element.bearbeiten();
    }

    /** Leert Leinwand und Dokumentation. */
    public void leeren() {
        // Simulation is left first so every node's software is stopped while the items are still
        // listed.
        if (activeSite == SIMULATION) setActiveSite(ENTWURF);
        werkzeugSetzen(null);
        auswaehlen(null);
        dokuAuswaehlen(null);
        knotenItems.clear();
        networkPanel.removeAll();
        networkPanel.repaint();
        docuItems.clear();
        docuDragPanel.removeAll();
        docuDragPanel.repaint();
    }

    /** Ebene der Dokumentation: zieht mit dem Werkzeug neue Flaechen und Textfelder auf. */
    private final class DokuEbene extends JPanel {
        private static final long serialVersionUID = 1L;
        private Point start;
        private Rectangle rahmen;

        DokuEbene() {
            super(null);
            setOpaque(false);
            MouseAdapter maus = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Acts only in documentation mode; a press clears the selection and starts a
                    // frame only with a documentation tool and the left button.
                    if (activeSite != DOKUMENTATION) return;
                    dokuAuswaehlen(null);
                    if (werkzeug != null && werkzeug.istDoku() && SwingUtilities.isLeftMouseButton(e)) {
                        start = e.getPoint();
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (start == null) return;
                    // The frame spans start and pointer, in any drag direction.
                    rahmen = new Rectangle(start);
                    rahmen.add(e.getPoint());
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (start == null) return;
                    // Without a drag the frame has zero size at the start point, and dokuAnlegen
                    // gives it the default size.
                    Rectangle r = rahmen != null ? rahmen : new Rectangle(start);
                    start = null;
                    rahmen = null;
                    repaint();
                    dokuAnlegen(werkzeug, r);
                }
            };
            addMouseListener(maus);
            addMouseMotionListener(maus);
        }

        @Override
        public void paint(Graphics g) {
            // Children are painted first so the frame is drawn on top of them.
            super.paint(g);
            if (rahmen != null) {
                Graphics2D g2 = Theme.smooth(g.create());
                g2.setColor(Theme.PATCH_BLUE);
                g2.drawRoundRect(rahmen.x, rahmen.y, rahmen.width, rahmen.height, 10, 10);
                g2.dispose();
            }
        }
    }

    /** Hintergrund im Entwurf: ein feines Punkteraster. */
    private static final class Raster extends JPanel {
        private static final long serialVersionUID = 1L;

        Raster() {
            super(null);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Only the clipped area is painted; the start is rounded down to a multiple of 24 so
            // dots stay on one grid: a clip starting at x 50 begins at 48, then 72, 96 and so on.
            Rectangle r = g.getClipBounds() != null ? g.getClipBounds() : new Rectangle(getSize());
            g.setColor(Theme.LINE);
            for (int x = r.x / 24 * 24; x < r.x + r.width; x += 24) {
                for (int y = r.y / 24 * 24; y < r.y + r.height; y += 24) {
                    g.fillRect(x, y, 2, 2);
                }
            }
        }
    }
}
