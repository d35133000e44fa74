/*
 * Builds the vertical tool palette beside the canvas: one tile per Werkzeug, created once in enum
 * order and kept in an EnumMap, with only the tiles of the current mode shown. Werkzeug ties each
 * tool to a node class, an image, a message number and a colour. That number picks both the tile
 * label and the name prefix of new nodes. zeigen switches visibility by mode, and markieren
 * highlights one tile. The preferred width covers the widest tile, hidden ones included.
 */
package zalnerex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import zalnerex.gui.netzwerksicht.JSidebarButton;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;

/**
 * Seitenleiste der Leinwand: im Entwurf die Geraete und das Kabel, in der Dokumentation Flaeche
 * und Textfeld. Jeder Eintrag traegt die Client-Property {@code zalnerexModern.sidebarItem}.
 */
public class GUISidebar extends JPanel implements I18n {

    private static final long serialVersionUID = 1L;

    /** Die Werkzeuge der Seitenleiste. */
    public enum Werkzeug {
        RECHNER(Rechner.class, "gfx/hardware/rechner.png", 1, Theme.PATCH_BLUE),
        NOTEBOOK(Notebook.class, "gfx/hardware/notebook.png", 2, Theme.PATCH_BLUE),
        SWITCH(Switch.class, "gfx/hardware/switch.png", 3, Theme.LED_GREEN),
        VERMITTLUNGSRECHNER(Vermittlungsrechner.class, "gfx/hardware/vermittlungsrechner.png", 4, Theme.MARKER_AMBER),
        GATEWAY(Gateway.class, "gfx/hardware/gateway.png", 5, Theme.SIGNAL_RED),
        KABEL(null, "gfx/hardware/kabel.png", 6, Theme.CABLE),
        FLAECHE(null, "gfx/dokumentation/flaeche.png", 7, Theme.PATCH_BLUE),
        TEXTFELD(null, "gfx/dokumentation/textfeld.png", 8, Theme.INK_3);

        /** Knotenklasse; null fuer Kabel und Dokumentation. */
        public final Class<? extends Knoten> klasse;
        final String bild;
        /**
         * The number indexes two message families: for SWITCH, 3 reads guisidebar_msg3 as label
         * and guicontainer_msg3 as name prefix.
         */
        final int nummer;
        final Color farbe;

        Werkzeug(Class<? extends Knoten> klasse, String bild, int nummer, Color farbe) {
            this.klasse = klasse;
            this.bild = bild;
            this.nummer = nummer;
            this.farbe = farbe;
        }

        /** Anzeigename in der Seitenleiste. */
        public String text() {
            return messages.getString("guisidebar_msg" + nummer);
        }

        /** Namensanfang neuer Knoten, z. B. "PC" fuer "PC-1". */
        public String namensanfang() {
            return messages.getString("guicontainer_msg" + nummer);
        }

        public boolean istDoku() {
            return this == FLAECHE || this == TEXTFELD;
        }

        public Icon icon() {
            // The image is read from the classpath root; a missing resource gives a null icon
            // instead of an exception, and each call builds a new ImageIcon.
            URL url = GUISidebar.class.getResource("/" + bild);
            return url == null ? null : new ImageIcon(url);
        }

        /** Kachel in der Farbe des Werkzeugs. */
        public JSidebarButton kachel(String text) {
            return new JSidebarButton(text, icon(), farbe);
        }

        /** Das Werkzeug, das solche Knoten aufstellt; null, wenn keines. */
        public static Werkzeug fuer(Knoten knoten) {
            // The first match in declaration order wins, which matters if one node class extends
            // another. KABEL, FLAECHE and TEXTFELD are skipped because their class is null. A null
            // knoten or an unmatched one gives null, since isInstance(null) is false.
            for (Werkzeug w : values()) {
                if (w.klasse != null && w.klasse.isInstance(knoten)) return w;
            }
            return null;
        }
    }

    private final JPanel leistenpanel = new JPanel();
    private final Map<Werkzeug, JSidebarButton> eintraege = new EnumMap<>(Werkzeug.class);

    public GUISidebar() {
        super(new BorderLayout());
        leistenpanel.setLayout(new BoxLayout(leistenpanel, BoxLayout.Y_AXIS));
        leistenpanel.setOpaque(false);
        leistenpanel.setBorder(BorderFactory.createEmptyBorder(8, 6, 8, 6));
        for (Werkzeug w : Werkzeug.values()) {
            JSidebarButton eintrag = w.kachel(w.text());
            eintrag.setAlignmentX(Component.CENTER_ALIGNMENT);
            // The client property and the component name both hold the constant name, such as
            // "GATEWAY".
            eintrag.putClientProperty("zalnerexModern.sidebarItem", w.name());
            eintrag.setName(w.name());
            eintraege.put(w, eintrag);
            leistenpanel.add(eintrag);
        }
        add(leistenpanel, BorderLayout.NORTH);
        setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.LINE));
        // The palette starts with the design tools visible.
        zeigen(GUIContainer.ENTWURF);
    }

    /** Gleich breit in allen Modi, damit die Leinwand beim Wechsel nicht springt. */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        Insets r = leistenpanel.getInsets();
        for (JSidebarButton eintrag : eintraege.values()) {
            // All tiles count, including hidden ones. Each adds the panel's left and right insets
            // (6 + 6 from the empty border) and this panel's right inset (1 from the matte
            // border), so an 80-pixel tile asks for 80 + 6 + 6 + 1 = 93.
            d.width = Math.max(d.width, eintrag.getPreferredSize().width + r.left + r.right + getInsets().right);
        }
        return d;
    }

    /** Das Panel mit den Eintraegen. */
    public Container getLeistenpanel() {
        return leistenpanel;
    }

    public JSidebarButton getEintrag(Werkzeug w) {
        return eintraege.get(w);
    }

    /** Zeigt die Eintraege des Modus. */
    public void zeigen(int site) {
        // Doku tiles are visible only in DOKUMENTATION; any other mode shows devices and cable.
        // revalidate and repaint are needed because the layout changes.
        eintraege.forEach((w, eintrag) -> eintrag.setVisible(w.istDoku() == (site == GUIContainer.DOKUMENTATION)));
        revalidate();
        repaint();
    }

    /** Hebt das gewaehlte Werkzeug hervor. */
    public void markieren(Werkzeug gewaehlt) {
        // Passing null, or a tool without a tile, deselects every tile.
        eintraege.forEach((w, eintrag) -> eintrag.setAusgewaehlt(w == gewaehlt));
    }
}
