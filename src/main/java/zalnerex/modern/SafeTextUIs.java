package zalnerex.modern;

import com.formdev.flatlaf.ui.FlatEditorPaneUI;
import com.formdev.flatlaf.ui.FlatTextPaneUI;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * Text-UIs für {@code JEditorPane} und {@code JTextPane}, die
 * {@code JEditorPane.honorDisplayProperties} abschalten, sodass Schrift und
 * Farbe aus dem HTML-Stylesheet gelten. Ergänzt außerdem das gemeinsame
 * Stylesheet der HTML-Kits um Vorgaben des Themes.
 */
public final class SafeTextUIs {

    private SafeTextUIs() {
    }

    /** Registriert die UIs und ergänzt das gemeinsame HTML-Stylesheet. */
    public static void install() {
        // Swing looks up these class names and calls their static createUI, which affects only
        // panes whose UI is created after this point.
        UIManager.put("EditorPaneUI", EditorPaneUI.class.getName());
        UIManager.put("TextPaneUI", TextPaneUI.class.getName());
        // gemeinsames Stylesheet aller HTMLEditorKits: Theme-Schrift und -Farben
        try {
            // The default stylesheet is shared by all HTMLEditorKit instances, so a throwaway kit
            // is enough to reach it.
            javax.swing.text.html.StyleSheet styleSheet = new javax.swing.text.html.HTMLEditorKit().getStyleSheet();
            styleSheet.addRule("body { font-family: '" + Theme.font(Font.PLAIN, 13f).getFamily()
                    + "', sans-serif; color: #1C2B3A; }");
            styleSheet.addRule("h1, h2, h3 { color: #1C2B3A; }");
            styleSheet.addRule("a { color: #2E6BD8; }");
        } catch (Throwable ignoriert) {
            // Stylesheet-Vorgaben sind Zugabe
        }
    }

    /** {@code JEditorPane}-UI mit abgeschalteter {@code honorDisplayProperties}. */
    public static class EditorPaneUI extends FlatEditorPaneUI {
        public static ComponentUI createUI(JComponent c) {
            return new EditorPaneUI();
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();
            // With this property FALSE the pane does not impose its own font and color on the
            // HTML, so the stylesheet rules apply.
            getComponent().putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
        }
    }

    /** {@code JTextPane}-UI mit abgeschalteter {@code honorDisplayProperties}. */
    public static class TextPaneUI extends FlatTextPaneUI {
        public static ComponentUI createUI(JComponent c) {
            return new TextPaneUI();
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();
            // Same setting as in EditorPaneUI, for JTextPane.
            getComponent().putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
        }
    }
}
