/*
 * Adjusts selected application dialogs when they first open. beimOeffnen marks each window's root
 * pane so it is set up once and adds a delayed repaint of all windows after a screen change. It
 * then chooses extra work by the window's exact class name. The DHCP dialog writes its static
 * table into the server when confirmed, the firewall dialog gets annotated policy entries and
 * single-click editing, and the port forwarding dialog gets single-click editing.
 */
package zalnerex.modern;

import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.dhcp.DHCPServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * Kleinere Anpassungen an Dialogen.
 *
 * <ul>
 *   <li>ein Klick genügt zum Bearbeiten in den Tabellen von Firewall und Port-Forwarding;</li>
 *   <li>die statischen DHCP-Zuordnungen werden beim Bestätigen aus der Tabelle übernommen;</li>
 *   <li>nach einem Wechsel auf einen anderen Bildschirm werden alle Fenster neu gezeichnet.</li>
 * </ul>
 */
public final class Dialoge {
    private Dialoge() {}

    /** Markierung am RootPane, dass ein Fenster bereits eingerichtet wurde. */
    private static final String KEY = "zalnerex.modern.dialoge";

    /* ================================ Einrichten ================================ */

    /** Richtet ein neu geöffnetes Fenster einmalig ein. */
    static void beimOeffnen(Window window) {
        // Only windows with a root pane can carry the marker, so other windows get no setup, not
        // even the screen-change repaint.
        if (!(window instanceof RootPaneContainer)) {
            return;
        }
        JComponent rootPane = ((RootPaneContainer) window).getRootPane();
        if (rootPane == null || rootPane.getClientProperty(KEY) != null) {
            return;
        }
        // The marker is set before any listener is added, so a second call for the same window
        // stops at the check above and registers nothing twice.
        rootPane.putClientProperty(KEY, Boolean.TRUE);

        bildschirmWechsel(window);

        final String name = window.getClass().getName();
        // Throwable is caught, so a missing field, a wrong cast or an access error silently ends
        // the setup of this window; the screen-change handling added above stays in place.
        try {
            if (name.equals("zalnerex.gui.netzwerksicht.JDHCPKonfiguration")) {
                dhcp(window);
            } else if (name.equals("zalnerex.gui.netzwerksicht.JFirewallDialog")) {
                standardaktion(window);
                einfachKlick((JTable) feld(window, "ruleTable"));
            } else if (name.equals("zalnerex.gui.netzwerksicht.JPortForwardingDialog")) {
                einfachKlick((JTable) feld(window, "staticTable"));
            }
        } catch (Throwable ignoriert) {
        }
    }

    /* ================================ DHCP ================================ */

    /**
     * Übernimmt die statischen Zuordnungen aus der Tabelle in den Server, sobald einer der
     * beiden Bestätigungsknöpfe gedrückt wird.
     */
    private static void dhcp(Window window) throws Exception {
        final JTable tabelle = (JTable) feld(window, "staticAddressTable");
        final Object serverObj = feld(window, "server");
        if (!(tabelle != null && serverObj instanceof DHCPServer)) {
            return;
        }
        final DHCPServer server = (DHCPServer) serverObj;

        final String erstesText = I18n.messages.getString("jdhcpkonfiguration_msg14");
        final String zweitesText = I18n.messages.getString("jdhcpkonfiguration_msg15");
        // Only buttons whose text equals one of the two localized confirmation labels get the
        // listener; the search covers every nested container of the window.
        for (AbstractButton knopf : knoepfe(window)) {
            if (!erstesText.equals(knopf.getText()) && !zweitesText.equals(knopf.getText())) {
                continue;
            }
            // invokeLater postpones the copy until the current click event has been fully
            // dispatched, so it runs after the button's other action listeners.
            knopf.addActionListener(
                    event -> SwingUtilities.invokeLater(() -> uebernehmen(tabelle, server)));
        }
    }

    private static void uebernehmen(JTable tabelle, DHCPServer server) {
        TableModel mdl = tabelle.getModel();
        // The server's static list is cleared first and rebuilt from the rows, so deleted rows
        // disappear; an empty table leaves no static assignments at all.
        server.clearStaticAssignments();
        for (int i = 0; i < mdl.getRowCount(); i++) {
            Object mac = mdl.getValueAt(i, 0);
            Object ip = mdl.getValueAt(i, 1);
            // Rows with an empty MAC or IP cell are dropped; the other values are passed as their
            // toString text without further checks.
            if (mac != null && ip != null) {
                server.addStaticAssignment(mac.toString(), ip.toString());
            }
        }
    }

    /** Ergänzt die Einträge der Standardregel um den Hinweis Blacklist/Whitelist. */
    private static void standardaktion(Window window) throws Exception {
        if (!(feld(window, "defaultPolicyCombo") instanceof JComboBox combo)) {
            return;
        }
        final String erstesText = I18n.messages.getString("jfirewalldialog_msg33");
        final String zweitesText = I18n.messages.getString("jfirewalldialog_msg34");

        ListCellRenderer urRenderer = combo.getRenderer();
        // The original renderer is wrapped, not replaced: it still draws each item and only the
        // label text is extended, so the first policy text is shown followed by the blacklist word
        // in parentheses.
        combo.setRenderer((liste, wert, index, ausgewaehlt, fokus) -> {
            Component komponente =
                    urRenderer.getListCellRendererComponent(liste, wert, index, ausgewaehlt, fokus);
            if (komponente instanceof JLabel && wert != null) {
                String text = wert.toString();
                if (text.equals(erstesText)) {
                    ((JLabel) komponente).setText(text + " (" + Texts.get("fw.blacklist") + ")");
                } else if (text.equals(zweitesText)) {
                    ((JLabel) komponente).setText(text + " (" + Texts.get("fw.whitelist") + ")");
                }
            }
            return komponente;
        });

        // Breite der Auswahl für die längeren Texte neu berechnen
        combo.setPrototypeDisplayValue(null);
        // With the prototype cleared, the combo measures its items through the renderer, so the
        // appended suffixes count toward its width; validating the window then applies the new
        // width.
        combo.revalidate();
        Window eltern = SwingUtilities.getWindowAncestor(combo);
        if (eltern != null) {
            eltern.validate();
        }
    }

    /** Textzellen lassen sich schon mit einem Klick bearbeiten. */
    private static void einfachKlick(JTable tabelle) {
        if (tabelle == null) {
            return;
        }
        Class<?>[] klassen = {Object.class, String.class};
        for (Class<?> klasse : klassen) {
            TableCellEditor editor = tabelle.getDefaultEditor(klasse);
            // Only text-field editors are switched to start on one click; checkbox or combo
            // editors keep their click count.
            if (editor instanceof DefaultCellEditor
                    && ((DefaultCellEditor) editor).getComponent() instanceof JTextField) {
                ((DefaultCellEditor) editor).setClickCountToStart(1);
            }
        }
        for (int i = 0; i < tabelle.getColumnModel().getColumnCount(); i++) {
            // Columns without their own editor return null here and are skipped, since they use
            // the default editors changed above.
            TableCellEditor editor = tabelle.getColumnModel().getColumn(i).getCellEditor();
            if (editor instanceof DefaultCellEditor
                    && ((DefaultCellEditor) editor).getComponent() instanceof JTextField) {
                ((DefaultCellEditor) editor).setClickCountToStart(1);
            }
        }
    }

    /* ================================ Bildschirmwechsel ================================ */

    /** Zeichnet alle Fenster verzögert neu, wenn das Fenster auf einen anderen Bildschirm wechselt. */
    private static void bildschirmWechsel(Window w) {
        final GraphicsDevice[] zuletzt = {geraet(w)};
        // One-shot timer: 250 ms after its last restart it revalidates and repaints every showing
        // window, not only the moved one.
        Timer neu = new Timer(250, event -> {
            for (Window fenster : Window.getWindows()) {
                if (fenster.isShowing()) {
                    fenster.invalidate();
                    fenster.validate();
                    fenster.repaint();
                }
            }
        });
        neu.setRepeats(false);
        w.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
                GraphicsDevice gd = geraet(w);
                // While moves keep restarting a running timer, the refresh is postponed, so
                // dragging onto another screen triggers it once, 250 ms after the last move; moves
                // on the same screen with the timer idle do nothing.
                if (gd != null && gd != zuletzt[0]) {
                    zuletzt[0] = gd;
                    neu.restart();
                } else if (neu.isRunning()) {
                    neu.restart();
                }
            }
        });
        w.addPropertyChangeListener("graphicsConfiguration", event -> neu.restart());
    }

    private static GraphicsDevice geraet(Window window) {
        GraphicsConfiguration cfg = window.getGraphicsConfiguration();
        return cfg == null ? null : cfg.getDevice();
    }

    /* =============================== Hilfsmethoden =============================== */

    private static List<AbstractButton> knoepfe(Container container) {
        List<AbstractButton> liste = new ArrayList<>();
        // Depth-first over the whole tree; buttons are containers too, so their children are
        // searched as well.
        for (Component kind : container.getComponents()) {
            if (kind instanceof AbstractButton) {
                liste.add((AbstractButton) kind);
            }
            if (kind instanceof Container) {
                liste.addAll(knoepfe((Container) kind));
            }
        }
        return liste;
    }

    private static Object feld(Object objekt, String name) throws Exception {
        Class<?> klasse = objekt.getClass();
        // Walks up the superclass chain and returns the first declared field with that name, so
        // fields of parent classes are found; null if no class declares it, while access errors
        // propagate.
        while (klasse != null) {
            try {
                Field feld = klasse.getDeclaredField(name);
                feld.setAccessible(true);
                return feld.get(objekt);
            } catch (NoSuchFieldException ignoriert) {
                klasse = klasse.getSuperclass();
            }
        }
        return null;
    }
}
