/*
 * Assigns one of four roles to known application class names and shows that role as a coloured
 * pill. Each Role takes its label, hints and HTML tooltip from Texts under "role.<key>" and
 * carries a theme colour. Tag paints one role as a rounded pill at a fixed size. ListRenderer
 * reuses a single DefaultListCellRenderer and Tag for every list row, finding the role through the
 * caller's classOf function and forClass. legend() puts one pill and short hint per role into a
 * two-column grid.
 */
package zalnerex.modern;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Rollen-Anzeige der Anwendungswahl: die App-Liste zeigt neben dem Namen
 * eine Pille mit der Rolle (Server / Client / P2P / Werkzeug).
 */
public final class AppRoles {

    private AppRoles() {
    }

    /**
     * Die Rollen einer Anwendung mit Textschlüssel und Farbe.
     */
    public enum Role {
        SERVER("server", Theme.farbe(0x6B3FC2, 0xB596FF)),
        CLIENT("client", Theme.farbe(0x2A5FC4, 0x7FAEFF)),
        PEER("p2p", Theme.farbe(0x0A6C66, 0x4FD1C5)),
        TOOL("tool", Theme.farbe(0x4A5B6C, 0xADBCCB));

        private final String key;
        private final Color farbe;

        Role(String key, Color farbe) {
            this.key = key;
            this.farbe = farbe;
        }

        public String label() {
            // The label is read under "role.<key>", so SERVER uses "role.server"; shortHint and
            // hint add ".short" and ".hint" to that same key.
            return Texts.get("role." + key);
        }

        public String shortHint() {
            return Texts.get("role." + key + ".short");
        }

        public String hint() {
            return Texts.get("role." + key + ".hint");
        }

        public Color color() {
            return farbe;
        }

        public String tooltip() {
            return "<html><b>" + label() + "</b>: " + hint() + "</html>";
        }
    }

    /** Zuordnung vollqualifizierter Anwendungsklassen zu ihrer Rolle. */
    private static final Map<String, Role> BY_CLASS = Map.ofEntries(
            Map.entry("zalnerex.software.www.WebServer", Role.SERVER),
            Map.entry("zalnerex.software.dns.DNSServer", Role.SERVER),
            Map.entry("zalnerex.software.email.EmailServer", Role.SERVER),
            Map.entry("zalnerex.software.clientserver.ServerBaustein", Role.SERVER),
            Map.entry("zalnerex.software.vpn.VpnServer", Role.SERVER),
            Map.entry("zalnerex.software.vpn.VpnClient", Role.CLIENT),
            Map.entry("zalnerex.software.www.WebBrowser", Role.CLIENT),
            Map.entry("zalnerex.software.email.EmailAnwendung", Role.CLIENT),
            Map.entry("zalnerex.software.clientserver.ClientBaustein", Role.CLIENT),
            Map.entry("zalnerex.software.dateiaustausch.PeerToPeerAnwendung", Role.PEER),
            Map.entry("zalnerex.software.lokal.Terminal", Role.TOOL),
            Map.entry("zalnerex.software.lokal.ImageViewer", Role.TOOL),
            Map.entry("zalnerex.software.lokal.FileExplorer", Role.TOOL),
            Map.entry("zalnerex.software.lokal.TextEditor", Role.TOOL),
            Map.entry("zalnerex.software.firewall.Firewall", Role.TOOL));

    /** Die Rolle einer Anwendungsklasse; {@code null}, wenn keine bekannt ist. */
    public static Role forClass(String className) {
        // The null check is needed because a map built by Map.ofEntries throws
        // NullPointerException on get(null); null and unknown names both give null, which means no
        // pill.
        return className == null ? null : BY_CLASS.get(className);
    }

    /**
     * Pille mit dem Namen einer Rolle, rechtsbündig und vertikal zentriert
     * gezeichnet.
     */
    public static final class Tag extends JComponent {

        private static final long serialVersionUID = 1L;

        /**
         * A null role makes the pill report zero size and paint nothing, so rows without a known
         * role show only the name.
         */
        private Role role;
        private boolean onSelection;

        public Tag() {
            setOpaque(false);
            setFont(Theme.font(Font.BOLD, 11f));
        }

        public Tag(Role role) {
            this();
            set(role, false);
        }

        /**
         * @param onSelection {@code true}, wenn die Pille auf einer ausgewählten
         *                    Zeile gezeichnet wird
         */
        public void set(Role role, boolean onSelection) {
            // Only stores the two values; ListRenderer calls this for each row just before that
            // row is painted.
            this.role = role;
            this.onSelection = onSelection;
        }

        @Override
        public Dimension getPreferredSize() {
            if (role == null) {
                return new Dimension(0, 0);
            }
            FontMetrics fm = getFontMetrics(getFont());
            // The width adds 14 for 7 px of padding on each side, matching the x + 7 text offset
            // in paintComponent. Example: a label 40 px wide with ascent 11 gives a pill of 54×18.
            return new Dimension(fm.stringWidth(role.label()) + 14, fm.getAscent() + 7);
        }

        @Override
        public Dimension getMinimumSize() {
            // Minimum and maximum equal the preferred size, so the BoxLayout row in legend()
            // cannot stretch or shrink the pill.
            return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (role == null) {
                return;
            }
            // Draws on a copy of the Graphics so colour, font and smoothing do not leak to the
            // caller; the finally block disposes of the copy even if painting throws.
            Graphics2D g2 = Theme.smooth(g.create());
            try {
                Dimension d = getPreferredSize();
                // Right-aligns and vertically centres the pill inside whatever bounds the layout
                // gives. Example: bounds of 80×24 with a 54×18 pill give x = 26 and y = 3.
                double x = getWidth() - d.width, y = (getHeight() - d.height) / 2.0;
                // auf der Auswahl weiß-transparent, sonst die Rollenfarbe abgeschwächt
                g2.setColor(onSelection ? Theme.alpha(Color.WHITE, 0.24)
                        : Theme.alpha(role.color(), Theme.dunkel() ? 0.20 : 0.11));
                // Arc width and height equal to the pill height make both ends fully round.
                g2.fill(new RoundRectangle2D.Double(x, y, d.width, d.height, d.height, d.height));
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                g2.setColor(onSelection ? Color.WHITE : role.color());
                // The baseline y + (h + ascent − descent) / 2 centres the glyphs vertically.
                // Example: h 18, ascent 11, descent 3 puts the baseline at y + 13.
                g2.drawString(role.label(), (float) (x + 7), (float) (y + (d.height + fm.getAscent() - fm.getDescent()) / 2.0));
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Zeilen-Renderer für die App-Liste: Name über einen
     * {@link DefaultListCellRenderer}, rechts daneben die Rollen-Pille.
     */
    public static final class ListRenderer extends JPanel implements ListCellRenderer<String> {

        private static final long serialVersionUID = 1L;

        private final Function<String, String> classOf;
        /**
         * This name renderer and the tag are shared by every row, so each call must reset all
         * per-row state, including the tag and tooltip.
         */
        private final DefaultListCellRenderer name = new DefaultListCellRenderer();
        private final Tag tag = new Tag();

        /** @param classOf liefert zum Zeilenwert den Namen der Anwendungsklasse */
        public ListRenderer(Function<String, String> classOf) {
            super(new BorderLayout(8, 0));
            this.classOf = classOf;
            add(name, BorderLayout.CENTER);
            add(tag, BorderLayout.EAST);
            setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 6));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value,
                int index, boolean selected, boolean hasFocus) {
            // The delegate works out the selection colours, font and text for this row; the panel
            // then copies them.
            name.getListCellRendererComponent(list, value, index, selected, hasFocus);
            // Hintergrund übernimmt das Panel, damit er auch hinter der Pille liegt
            name.setOpaque(false);
            setOpaque(true);
            setBackground(name.getBackground());
            setForeground(name.getForeground());
            setComponentOrientation(list.getComponentOrientation());
            setEnabled(list.isEnabled());
            // A null value skips classOf entirely and yields no role.
            Role role = forClass(value == null ? null : classOf.apply(value));
            tag.set(role, selected);
            // Setting null removes a tooltip left over from a row painted earlier.
            setToolTipText(role == null ? null : role.tooltip());
            return this;
        }
    }

    /** Legende aller Rollen in zwei Spalten. */
    public static JComponent legend() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        Role[] roles = Role.values();
        for (int i = 0; i < roles.length; i++) {
            Role role = roles[i];
            JPanel chip = new JPanel();
            chip.setOpaque(false);
            chip.setLayout(new BoxLayout(chip, BoxLayout.X_AXIS));
            Tag tag = new Tag(role);
            tag.setAlignmentY(0.5f);
            JLabel text = new JLabel(role.shortHint());
            text.setFont(Theme.font(Font.PLAIN, 12f));
            text.setForeground(Theme.INK_2);
            text.setAlignmentY(0.5f);
            chip.add(tag);
            chip.add(Box.createHorizontalStrut(6));
            chip.add(text);
            chip.setToolTipText(role.tooltip());
            GridBagConstraints c = new GridBagConstraints();
            // Places roles two per row in declaration order: SERVER and CLIENT in row 0, PEER and
            // TOOL in row 1.
            c.gridx = i % 2;
            c.gridy = i / 2;
            c.anchor = GridBagConstraints.WEST;
            // Only rows after the first get a 3 px top gap, and only the second column gets a 16
            // px left gap. This test for the first row depends on there being two columns.
            c.insets = new Insets(i < 2 ? 0 : 3, i % 2 == 0 ? 0 : 16, 0, 0);
            panel.add(chip, c);
        }
        return panel;
    }
}
