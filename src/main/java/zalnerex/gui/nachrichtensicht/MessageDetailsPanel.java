/*
 * Shows one captured frame of the interface given at construction as a vertical stack of layer
 * cards, in the OSI or TCP/IP view that LayerModel reports. update collects every capture row with
 * the chosen frame number into a four-slot array by TCP/IP layer. It then derives TLS and VPN
 * state into fields, and only after that calls build, which reads that state to pick data, text,
 * TLS or VPN cards. A listener registered with LayerModel reruns update for the current frame, so
 * switching the model rebuilds the view. clear, or a frame that is not found, falls back to the
 * empty hint, and as a Scrollable the panel follows the viewport width so card text wraps.
 */
package zalnerex.gui.nachrichtensicht;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.modern.LayerModel;
import zalnerex.modern.Texts;
import zalnerex.modern.Theme;
import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.vpn.Vpn;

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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Die Paketansicht des Datenverkehrsmitschnitts: zeigt die Schichten eines Rahmens als Karten,
 * wahlweise im OSI- oder im TCP/IP-Modell.
 *
 * Die Zuordnung der Sichten und Farben lebt in {@link LayerModel}; aendert sich das Modell,
 * wird die Ansicht neu aufgebaut.
 */
public class MessageDetailsPanel extends MessageDetails implements Scrollable {

    private static final long serialVersionUID = 1L;

    /**
     * Width of the coloured strip at the left of each card; Card reserves it with a placeholder
     * and paints the strip over exactly this width.
     */
    private static final int BADGE_WIDTH = 172;
    /**
     * Corner arc diameter shared by the Card and GroupLabel outlines.
     */
    private static final int ARC = 12;

    private final String macAddress;
    private final Runnable onModelChange;
    /**
     * Frame shown now, or -1 after clear(); the model listener only rebuilds when it is above
     * zero.
     */
    private int frameNumber = -1;

    // in update() ermittelt, in build() verwendet
    private boolean tls;
    /**
     * Set only when this interface's IP appears as source or destination of the internet-layer
     * row; build and tlsInhalt read null as content unavailable.
     */
    private Tls.Klartext klartext;
    private String tlsArt;

    /** in update() ermittelt: das Paket der Anwendungsschicht ist ein VPN-Paket */
    private boolean vpn;
    /** Art des Tunnelpakets, etwa Login/Accept/Data */
    private String vpnArt;
    /** Nutzlast - nur wenn dieser Host ein Endpunkt des Tunnels ist */
    private Vpn.Klartext vpnKlartext;

    public MessageDetailsPanel(String macAddress) {
        this.macAddress = macAddress;
        // Rebuilds the current frame on a layer model change; before the first successful update,
        // or after clear, frameNumber is -1 and nothing happens.
        this.onModelChange = () -> {
            if (frameNumber > 0) {
                update(this.macAddress, frameNumber);
            }
        };
        setLayout(new BorderLayout());
        setBackground(Theme.SURFACE);
        LayerModel.addListener(onModelChange);
        showEmpty();
    }

    @Override
    public void clear() {
        // Reset first so a later model change does not bring the old frame back.
        frameNumber = -1;
        showEmpty();
    }

    private void showEmpty() {
        // Drops the previous cards or hint before adding the placeholder, so repeated calls never
        // stack labels.
        removeAll();
        JLabel empty = new JLabel(Texts.get("details.empty"), JLabel.CENTER);
        empty.setFont(Theme.font(Font.PLAIN, 13));
        empty.setForeground(Theme.INK_3);
        empty.setBorder(BorderFactory.createEmptyBorder(24, 16, 24, 16));
        add(empty, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    @Override
    public void update(String mac, int frame) {
        // Reads the capture of the interface given to the constructor; rows of one frame share the
        // frame number in column 0.
        Object[][] data = Lauscher.getLauscher().getDaten(macAddress, false, 0);
        // One slot per TCP/IP layer, indexed by LayerModel.tcpipIndex: 0 link, 1 internet, 2
        // transport, 3 application, as in tcpipColor; a slot stays null when the frame has no row
        // for it.
        Object[][] lagen = new Object[4][];
        String nr = null;
        String uhrzeit = null;
        for (Object[] zeile : data) {
            // Compares as strings, so a column holding the Integer 12 or the text "12" both match
            // frame 12. Rows mapping to the same slot overwrite, so the last one wins. Rows whose
            // layer maps to a negative index are dropped but still set nr and uhrzeit.
            if (zeile[0] != null && zeile[0].toString().equals(Integer.toString(frame))) {
                nr = zeile[0].toString();
                uhrzeit = String.valueOf(zeile[1]);
                int i = LayerModel.tcpipIndex(zeile[AggregatedMessageTable.SPALTE_SCHICHT]);
                if (i >= 0) {
                    lagen[i] = zeile;
                }
            }
        }
        // No row carries this frame number, so the view falls back to the empty hint and forgets
        // the frame.
        if (nr == null) {
            clear();
            return;
        }
        frameNumber = frame;
        // Both evaluations must run before build, which reads tls, tlsArt, klartext, vpn, vpnArt
        // and vpnKlartext from the fields they set.
        tlsAuswerten(lagen);
        vpnAuswerten(lagen);
        removeAll();
        // Added at NORTH so the card stack keeps its preferred height and spare viewport space
        // stays below it.
        add(build(nr, uhrzeit, lagen), BorderLayout.NORTH);
        revalidate();
        repaint();

        // Deferred until after the revalidated layout, so a viewport scrolled down for the
        // previous frame starts at the top for this one.
        SwingUtilities.invokeLater(() -> {
            if (getParent() instanceof JViewport) {
                ((JViewport) getParent()).setViewPosition(new Point(0, 0));
            }
        });
    }

    /**
     * Ermittelt die Art des TLS-Pakets und, wenn die IP dieses Rechners als Herkunft oder Ziel
     * im Paket steht, den Klartext der Nutzlast.
     */
    private void tlsAuswerten(Object[][] lagen) {
        // Column 4 of the application row is compared with "TLS"; all TLS fields are reset first
        // so a non-TLS frame never keeps values from the frame before.
        tls = lagen[3] != null && "TLS".equals(String.valueOf(lagen[3][4]));
        klartext = null;
        tlsArt = null;
        if (!tls) {
            return;
        }
        // Column 6 holds the payload; a null payload becomes the empty string passed to Tls.art
        // and Tls.klartext.
        String nutzlast = lagen[3][6] == null ? "" : lagen[3][6].toString();
        tlsArt = Tls.art(nutzlast);
        boolean rueckschluss;
        // Any exception while looking up the interface or its IP means no plaintext is shown.
        try {
            NetzwerkInterface nic = Lauscher.getLauscher().getInterfaceByID(macAddress);
            String eigeneIp = nic == null ? null : nic.getIp();
            // Columns 2 and 3 of the internet-layer row hold source and destination; without an
            // internet row nothing can match.
            rueckschluss = eigeneIp != null && lagen[1] != null
                    && (eigeneIp.equals(String.valueOf(lagen[1][2])) || eigeneIp.equals(String.valueOf(lagen[1][3])));
        } catch (Exception e) {
            rueckschluss = false;
        }
        if (rueckschluss) {
            klartext = Tls.klartext(nutzlast);
        }
    }

    /** Handelt es sich um Anwendungsdaten und nicht um einen Teil des Handshakes? */
    private boolean tlsDaten() {
        // An unknown type (tlsArt null) counts as application data, so such a frame shows either
        // content or the hidden hint.
        return tls && (tlsArt == null || tlsArt.startsWith("Application Data"));
    }

    /** Erklaerung der TLS-Paketart, oder null, wenn es dafuer keinen Text gibt. */
    private String tlsBedeutung() {
        if (tlsArt == null) {
            return Texts.get("tls.mean.part");
        }
        // The key suffix is "data" for any Application Data type, otherwise the text up to the
        // first space or plus: a type "Server Hello + Certificate" gives tls.mean.Server. A result
        // still starting with the key prefix counts as no text, and field then skips the row.
        String art = tlsArt.startsWith("Application Data") ? "data" : tlsArt.split("[ +]")[0];
        String bedeutung = Texts.get("tls.mean." + art);
        return bedeutung.startsWith("tls.mean.") ? null : bedeutung;
    }

    /**
     * Der Inhalt der Anwendungsdaten: der Klartext, wenn er vorliegt, sonst ein Hinweis, dass er
     * verborgen ist.
     */
    private String tlsInhalt() {
        if (!tlsDaten()) {
            return null; // kein Anwendungsdatenpaket
        }
        if (klartext == null) {
            return Texts.get("tls.hidden");
        }
        // Long plaintext is cut to 2000 characters plus an ellipsis; a 2500-character text shows
        // only its first 2000.
        String text = klartext.text.length() > 2000 ? klartext.text.substring(0, 2000) + " \u2026" : klartext.text;
        // When the plaintext spans several parts, a line naming part teil of teile is put in
        // front.
        if (klartext.teile > 1) {
            return Texts.format("tls.partOf", klartext.teil, klartext.teile) + "\n" + text;
        }
        return text;
    }

    /**
     * Karte fuer ein TLS-Paket: Protokoll, Bedeutung der Paketart, Nutzdaten mit Laenge und auf
     * Wunsch der Inhalt.
     */
    private JComponent tlsCard(int nr, String name, Color color, Object[] daten, boolean inhalt) {
        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        int row = 0;
        // Each field call returns the next free row; a null or blank value adds nothing and
        // returns the same row, so optional rows leave no gap.
        row = field(body, row, I18n.messages.getString("rp_lauscher_msg5"), daten[4], Theme.font(Font.BOLD, 13));
        // tlsBedeutung may return null, and this row is then skipped.
        row = field(body, row, Texts.get("tls.meaning"), tlsBedeutung(), Theme.font(Font.PLAIN, 12.5f));
        String titel = I18n.messages.getString("rp_lauscher_msg7");
        if (daten[6] != null) {
            // The count in the title is the character length of the payload's string form.
            titel += " (" + Texts.format("details.bytes", daten[6].toString().length()) + ")";
        }
        row = field(body, row, titel, daten[6], Theme.mono(Font.PLAIN, 12.5f));
        // Only the TCP/IP view passes true; in the OSI view the content goes on the layer 7 card
        // instead.
        if (inhalt) {
            // Title and font follow whether plaintext exists: monospace for real content, italic
            // for the hidden hint from tlsInhalt.
            row = field(body, row, Texts.get(klartext != null ? "tls.content" : "tls.contentHidden"),
                    tlsInhalt(), klartext != null ? Theme.mono(Font.PLAIN, 12.5f) : Theme.font(Font.ITALIC, 12.5f));
        }
        // Card paints numbers above zero in the strip; the TCP/IP view passes 0 and gets only the
        // name.
        return new Card(nr, name, color, body, false);
    }

    /**
     * Ermittelt die Art des VPN-Pakets und, wenn dieser Rechner Endpunkt des Tunnels ist, die
     * entschluesselte Nutzlast.
     */
    private void vpnAuswerten(Object[][] lagen) {
        // Same reset pattern as tlsAuswerten: state from the previous frame is cleared before
        // column 4 is checked for "VPN".
        vpn = lagen[3] != null && "VPN".equals(String.valueOf(lagen[3][4]));
        vpnArt = null;
        vpnKlartext = null;
        if (!vpn) {
            return;
        }
        String nutzlast = lagen[3][6] == null ? "" : lagen[3][6].toString();
        vpnArt = Vpn.art(nutzlast);
        // Only an endpoint gets the decrypted payload; elsewhere vpnKlartext stays null, and
        // encrypted types show the hidden hint.
        if (istEndpunkt(lagen)) {
            vpnKlartext = Vpn.klartext(nutzlast);
        }
    }

    /**
     * Ist dieser Rechner einer der beiden Endpunkte des Tunnels? Prueft Herkunft und Ziel auf
     * die IP des Interface, das dies hier liest.
     */
    private boolean istEndpunkt(Object[][] lagen) {
        try {
            NetzwerkInterface nic = Lauscher.getLauscher().getInterfaceByID(macAddress);
            String eigeneIp = nic == null ? null : nic.getIp();
            // Same source and destination check as in tlsAuswerten; any exception yields false.
            return eigeneIp != null && lagen[1] != null
                    && (eigeneIp.equals(String.valueOf(lagen[1][2])) || eigeneIp.equals(String.valueOf(lagen[1][3])));
        } catch (Exception e) {
            return false;
        }
    }

    /** Paketarten, deren Nutzlast verschluesselt ist */
    private boolean vpnVerschluesselt() {
        // Putting the constants first keeps a null vpnArt from throwing and makes it count as not
        // encrypted.
        return "Login".equals(vpnArt) || "Accept".equals(vpnArt) || "Data".equals(vpnArt);
    }

    /**
     * Karte fuer ein VPN-Paket: Protokoll, Bedeutung der Paketart, Nutzdaten mit Laenge und bei
     * verschluesselten Paketen der Inhalt oder ein Hinweis, dass er verborgen ist.
     */
    private JComponent vpnCard(int nr, String name, Color color, Object[] daten) {
        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        int row = 0;
        row = field(body, row, I18n.messages.getString("rp_lauscher_msg5"), daten[4], Theme.font(Font.BOLD, 13));
        // A meaning row appears only when a text exists; Texts.get results still beginning with
        // vpn.mean. count as missing.
        String art = vpnArt == null ? null : Texts.get("vpn.mean." + vpnArt);
        if (art != null && !art.startsWith("vpn.mean.")) {
            row = field(body, row, Texts.get("tls.meaning"), art, Theme.font(Font.PLAIN, 12.5f));
        }
        String titel = I18n.messages.getString("rp_lauscher_msg7");
        if (daten[6] != null) {
            titel += " (" + Texts.format("details.bytes", daten[6].toString().length()) + ")";
        }
        row = field(body, row, titel, daten[6], Theme.mono(Font.PLAIN, 12.5f));
        // Unencrypted types get no content row. Encrypted ones get the decrypted text, cut to 2000
        // characters plus an ellipsis, or the hidden hint.
        if (vpnVerschluesselt()) {
            if (vpnKlartext != null) {
                String s = vpnKlartext.anzeige;
                if (s.length() > 2000) {
                    s = s.substring(0, 2000) + " \u2026";
                }
                row = field(body, row, Texts.get("tls.content"), s, Theme.mono(Font.PLAIN, 12.5f));
            } else {
                row = field(body, row, Texts.get("tls.contentHidden"), Texts.get("vpn.hidden"),
                        Theme.font(Font.ITALIC, 12.5f));
            }
        }
        return new Card(nr, name, color, body, false);
    }

    private JComponent build(String nr, String uhrzeit, Object[][] lagen) {
        // Read once, so a single build never mixes the two views.
        boolean osi = LayerModel.isOsi();
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 16, 16));

        JLabel head = new JLabel(I18n.messages.getString("rp_lauscher_msg1") + " " + nr + "   \u00b7   "
                + I18n.messages.getString("rp_lauscher_msg2") + " " + uhrzeit);
        head.setFont(Theme.font(Font.BOLD, 13.5f));
        head.setForeground(Theme.INK);
        // The header takes column 0 of row 0; in the OSI view, column 1 of row 0 holds the TCP/IP
        // heading.
        panel.add(head, gbc(0, 0, 1, 1, 1, new Insets(0, 0, 10, 0)));

        if (osi) {
            JLabel corrHead = new JLabel(Texts.get("osi.tcpip"), JLabel.CENTER);
            corrHead.setFont(Theme.font(Font.PLAIN, 11.5f));
            corrHead.setForeground(Theme.INK_3);
            panel.add(corrHead, gbc(1, 0, 1, 1, 0, new Insets(0, 8, 10, 0)));
            // Whether the frame has an application row decides if OSI layers 6 and 5 show their
            // hint or the dim absent text.
            boolean inhalt = lagen[3] != null;
            // Layers run from 7 down, so row = 8 - schicht puts layer 7 in row 1 and layer 1 in
            // row 7, directly under the header.
            for (int schicht = 7; schicht >= 1; schicht--) {
                int row = 8 - schicht;
                // lage is the TCP/IP slot for this OSI layer, the index into lagen.
                int lage = LayerModel.tcpipOfOsi(schicht);
                String name = LayerModel.osiName(schicht);
                Color color = osiColor(schicht);
                JComponent karte;
                // With TLS, layer 7 shows plaintext on a data card built from a synthetic row
                // (protocol HTTP in column 4, content in column 6). Otherwise it shows the hidden
                // hint, or the handshake note drawn dim. Layer 6 shows the TLS card itself without
                // content.
                if (schicht == 7 && tls) {
                    karte = tlsDaten() && klartext != null
                            ? dataCard(schicht, name, color,
                                    new Object[] { null, null, null, null, "HTTP", null, tlsInhalt() }, true)
                            : textCard(schicht, name, color,
                                    Texts.get(tlsDaten() ? "tls.hidden" : "osi.7.tls.handshake"), !tlsDaten());
                } else if (schicht == 6 && tls) {
                    karte = tlsCard(schicht, name, color, lagen[3], false);
                } else if (schicht == 7 && vpn) {
                    karte = vpnCard(schicht, name, color, lagen[3]);
                } else if (schicht == 7 || schicht == 4 || schicht == 3 || schicht == 2) {
                    karte = lagen[lage] != null ? dataCard(schicht, name, color, lagen[lage], lage == 3)
                            : textCard(schicht, name, color, Texts.get("osi.absent"), true);
                } else if (schicht == 1) {
                    karte = textCard(schicht, name, color, Texts.get("osi.1.hint"), false);
                } else {
                    // Leaves layer 5, and layer 6 when there is no TLS: the osi.<n>.hint text when
                    // an application row exists, otherwise the dim absent text.
                    karte = inhalt ? textCard(schicht, name, color, Texts.get("osi." + schicht + ".hint"), false)
                            : textCard(schicht, name, color, Texts.get("osi.absent"), true);
                }
                panel.add(karte, gbc(0, row, 1, 1, 1, new Insets(0, 0, 6, 0)));
            }
            // Each entry is {TCP/IP layer, first grid row, row span}. Application spans OSI 7-5
            // (rows 1-3), transport row 4, internet row 5, link OSI 2-1 (rows 6-7). These must
            // stay in step with the row = 8 - schicht mapping above.
            int[][] gruppen = { { 3, 1, 3 }, { 2, 4, 1 }, { 1, 5, 1 }, { 0, 6, 2 } };
            // Each TCP/IP label spans its rows in column 1 and is drawn dim when its slot in lagen
            // is null.
            for (int[] g : gruppen) {
                panel.add(new GroupLabel(LayerModel.tcpipName(g[0]), tcpipColor(g[0]), lagen[g[0]] == null),
                        gbc(1, g[1], 1, g[2], 0, new Insets(0, 8, 6, 0)));
            }
        } else {
            // In the TCP/IP view only present layers get a card, from application down to link;
            // row advances only when a card is added, so missing layers leave no gap.
            int row = 1;
            for (int schicht = 3; schicht >= 0; schicht--) {
                if (lagen[schicht] != null) {
                    // Cards are numbered 0 here, so Card paints the name without a number.
                    panel.add(schicht == 3 && tls
                            ? tlsCard(0, LayerModel.tcpipName(schicht), tcpipColor(schicht), lagen[schicht], true)
                            : schicht == 3 && vpn
                                    ? vpnCard(0, LayerModel.tcpipName(schicht), tcpipColor(schicht), lagen[schicht])
                                    : dataCard(0, LayerModel.tcpipName(schicht), tcpipColor(schicht), lagen[schicht], schicht == 3),
                            gbc(0, row++, 1, 1, 1, new Insets(0, 0, 6, 0)));
                }
            }
        }
        return panel;
    }

    private static GridBagConstraints gbc(int x, int y, int w, int h, double wx, Insets in) {
        // Every cell fills its area; with fill BOTH and a grid height, a GroupLabel stretches over
        // all rows it spans.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.weightx = wx;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = in;
        return c;
    }

    /**
     * Card for one layer row: columns 2 and 3, protocol column 4 and payload column 6, each
     * skipped by field when blank.
     */
    private JComponent dataCard(int nr, String name, Color color, Object[] daten, boolean nutzdaten) {
        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        int row = 0;
        row = field(body, row, I18n.messages.getString("rp_lauscher_msg3"), daten[2], Theme.mono(Font.PLAIN, 12.5f));
        row = field(body, row, I18n.messages.getString("rp_lauscher_msg4"), daten[3], Theme.mono(Font.PLAIN, 12.5f));
        row = field(body, row, I18n.messages.getString("rp_lauscher_msg5"), daten[4], Theme.font(Font.BOLD, 13));
        String titel = I18n.messages.getString("rp_lauscher_msg7");
        // Byte count only for the application payload; lower layers show their column 6 text
        // without it.
        if (nutzdaten && daten[6] != null) {
            titel += " (" + Texts.format("details.bytes", daten[6].toString().length()) + ")";
        }
        // The returned row is not needed because this is the last field.
        field(body, row, titel, daten[6], Theme.mono(Font.PLAIN, 12.5f));
        return new Card(nr, name, color, body, false);
    }

    private static int field(JPanel body, int row, String label, Object value, Font font) {
        // Null or blank values produce no row and leave row unchanged, so the caller's next field
        // takes this row index.
        if (value == null || value.toString().trim().isEmpty()) {
            return row;
        }
        JLabel l = new JLabel(label);
        l.setFont(Theme.font(Font.PLAIN, 12));
        l.setForeground(Theme.INK_3);
        GridBagConstraints k = new GridBagConstraints();
        k.gridx = 0;
        k.gridy = row;
        k.anchor = GridBagConstraints.NORTHWEST;
        // The first row gets a smaller top gap than later ones; the label always sits one pixel
        // lower than its value.
        k.insets = new Insets(row == 0 ? 1 : 5, 0, 0, 14);
        body.add(l, k);
        JTextArea v = text(value.toString(), font, Theme.INK);
        GridBagConstraints w = new GridBagConstraints();
        w.gridx = 1;
        w.gridy = row;
        w.weightx = 1;
        w.fill = GridBagConstraints.HORIZONTAL;
        w.anchor = GridBagConstraints.NORTHWEST;
        w.insets = new Insets(row == 0 ? 0 : 4, 0, 0, 0);
        body.add(v, w);
        return row + 1;
    }

    private JComponent textCard(int nr, String name, Color color, String text, boolean dim) {
        // Dim cards use plain text in INK_3 for absent layers; other text cards use italic INK_2
        // for hints.
        JTextArea area = text(text, Theme.font(dim ? Font.PLAIN : Font.ITALIC, 12.5f), dim ? Theme.INK_3 : Theme.INK_2);
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.add(area, BorderLayout.CENTER);
        return new Card(nr, name, color, body, dim);
    }

    private static JTextArea text(String s, Font font, Color color) {
        JTextArea area = new JTextArea(s);
        // Read-only, word-wrapped and transparent, so the text sits directly on the card
        // background.
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(null);
        area.setFont(font);
        area.setForeground(color);
        area.setColumns(8);
        return area;
    }

    private static Color tcpipColor(int nr) {
        // Indexes follow lagen: 0 link, 1 internet, 2 transport; 3 and any other value get the
        // application colour.
        switch (nr) {
        case 0:
            return AggregatedMessageTable.LayerColorVar.LINK.backgroundColor;
        case 1:
            return AggregatedMessageTable.LayerColorVar.INTERNET.backgroundColor;
        case 2:
            return AggregatedMessageTable.LayerColorVar.TRANSPORT.backgroundColor;
        default:
            return AggregatedMessageTable.LayerColorVar.APPLICATION.backgroundColor;
        }
    }

    private static Color osiColor(int nr) {
        // OSI 1, 5 and 6 get the finer shade of their group's colour; the other layers use the
        // colour of their TCP/IP slot.
        switch (nr) {
        case 1:
            return AggregatedMessageTable.LayerColorVar.LINK.backgroundColorFine;
        case 5:
        case 6:
            return AggregatedMessageTable.LayerColorVar.APPLICATION.backgroundColorFine;
        default:
            return tcpipColor(LayerModel.tcpipOfOsi(nr));
        }
    }

    /** Karte mit farbiger Leiste links, in der Nummer und Name der Schicht stehen */
    private static final class Card extends JPanel {

        private static final long serialVersionUID = 1L;

        private final int nr;
        private final String name;
        private final Color color;
        private final boolean dim;

        Card(int nr, String name, Color color, JComponent body, boolean dim) {
            super(new BorderLayout());
            this.nr = nr;
            this.name = name;
            this.color = color;
            this.dim = dim;
            setOpaque(false);
            // Empty placeholder that only reserves BADGE_WIDTH and a 40-pixel height;
            // paintComponent draws the strip beneath it.
            add(new JComponent() {

                private static final long serialVersionUID = 1L;

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(BADGE_WIDTH, 40);
                }
            }, BorderLayout.WEST);
            body.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
            add(body, BorderLayout.CENTER);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g.create());
            try {
                int w = getWidth();
                int h = getHeight();
                RoundRectangle2D.Double frame = new RoundRectangle2D.Double(0, 0, w - 1, h - 1, ARC, ARC);
                // Background, strip and outline are all mixes of the layer colour with surface or
                // ink, weaker when dim.
                g2.setColor(Theme.mix(Theme.SURFACE, color, dim ? 0.12 : 0.28));
                g2.fill(frame);
                // Clipping to the rounded frame gives the strip rounded left corners; the clip is
                // cleared before the outline so it is drawn whole.
                g2.clip(frame);
                g2.setColor(dim ? Theme.mix(Theme.SURFACE, color, 0.55) : color);
                g2.fillRect(0, 0, BADGE_WIDTH, h);
                g2.setClip(null);
                g2.setColor(Theme.mix(color, Theme.INK, dim ? 0.08 : 0.18));
                g2.draw(frame);
                g2.setColor(dim ? Theme.INK_3 : Theme.INK);
                int x = 14;
                if (nr > 0) {
                    g2.setFont(Theme.font(Font.BOLD, 20));
                    FontMetrics fm = g2.getFontMetrics();
                    String s = Integer.toString(nr);
                    // The baseline centres on short cards but stops at 30 from the top on tall
                    // ones: with an ascent of 20, a 40-pixel card gives 20 + 10 - 2 = 28, a
                    // 200-pixel card gives 30 + 10 - 2 = 38.
                    int baseline = Math.min(h / 2, 30) + fm.getAscent() / 2 - 2;
                    g2.drawString(s, x, baseline);
                    // The name starts 26 pixels to the right of the number.
                    x += 26;
                    g2.setFont(Theme.font(Font.BOLD, 13.5f));
                    g2.drawString(name, x, baseline - 1);
                } else {
                    g2.setFont(Theme.font(Font.BOLD, 13.5f));
                    FontMetrics fm = g2.getFontMetrics();
                    int baseline = Math.min(h / 2, 30) + fm.getAscent() / 2 - 2;
                    g2.drawString(name, x, baseline);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /** Untergruppen des TCP/IP-Modells: Klammer ueber mehrere OSI-Schichten */
    private static final class GroupLabel extends JComponent {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final Color color;
        private final boolean dim;

        GroupLabel(String name, Color color, boolean dim) {
            this.name = name;
            this.color = color;
            this.dim = dim;
            setFont(Theme.font(Font.BOLD, 12.5f));
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // At least 118 wide, or the name width plus 24 when that is larger; the grid stretches
            // the height across the spanned rows.
            return new Dimension(Math.max(118, fm.stringWidth(name) + 24), 40);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g.create());
            try {
                int w = getWidth();
                int h = getHeight();
                RoundRectangle2D.Double frame = new RoundRectangle2D.Double(0, 0, w - 1, h - 1, ARC, ARC);
                g2.setColor(dim ? Theme.mix(Theme.SURFACE, color, 0.25) : Theme.mix(Theme.SURFACE, color, 0.60));
                g2.fill(frame);
                g2.setColor(Theme.mix(color, Theme.INK, 0.18));
                g2.draw(frame);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                g2.setColor(dim ? Theme.INK_3 : Theme.INK);
                // Centres the text horizontally by its measured width, and vertically by placing
                // ascent minus descent around mid-height.
                g2.drawString(name, (w - fm.stringWidth(name)) / 2f, (h + fm.getAscent() - fm.getDescent()) / 2f);
            } finally {
                g2.dispose();
            }
        }
    }

    // --- Scrollable: folgt der Breite des Viewports ---

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One screen minus 32 pixels of overlap, never below 16: a 300-pixel view pages by 268, a
        // 40-pixel one by 16.
        return Math.max(16, visibleRect.height - 32);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Width follows the viewport, so wrapped text reflows instead of a horizontal scroll bar
        // appearing.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        Component p = getParent();
        // Stretches to the viewport height only when the viewport is taller than the content, so
        // the surface background fills it; otherwise the panel keeps its height and scrolls.
        return p instanceof JViewport && p.getHeight() > getPreferredSize().height;
    }
}
