/*
 * Provides a console-style window that passes typed command lines to a Terminal application and
 * prints what it sends back. Key handling routes Enter to ausfuehren and the arrow keys to
 * blaettern, which share the verlauf list and its verlaufPos cursor. For a command handed to the
 * Terminal, ausfuehren makes the input read-only until update receives null, which marks the end
 * of the command, or a Throwable; any other argument is printed as an output line. Every output
 * passes through anhaengen, which keeps the view scrolled to the end.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.lokal.Terminal;

/**
 * Fenster der Befehlszeile ({@link Terminal}): Ausgabe oben, Eingabezeile unten. Enter fuehrt den
 * Befehl aus, Pfeil hoch/runter blaettert in den letzten Befehlen, {@code cls}/{@code clear} leert.
 */
public class GUIApplicationTerminalWindow extends GUIApplicationWindow {

    private static final long serialVersionUID = 1L;
    private static final Color SCHRIFT = new Color(0xDCE6F0);

    private final JTextArea ausgabe = new JTextArea();
    private final JTextField eingabe = new JTextField();
    private final JLabel prompt = new JLabel();
    private final List<String> verlauf = new ArrayList<>();
    /**
     * Cursor into verlauf, ranging from 0 to verlauf.size(); the value size() stands for the empty
     * line after the newest entry.
     */
    private int verlaufPos;

    public GUIApplicationTerminalWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        ausgabe.setEditable(false);
        ausgabe.setLineWrap(true);
        ausgabe.setBackground(Color.BLACK);
        ausgabe.setForeground(SCHRIFT);
        ausgabe.setFont(Theme.mono(Font.PLAIN, 12.5f));
        ausgabe.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        ausgabe.setText(I18n.messages.getString("guiapplicationterminalwindow_msg1") + "\n");
        JScrollPane rolle = new JScrollPane(ausgabe);
        rolle.setBorder(BorderFactory.createEmptyBorder());
        rolle.setBackground(Color.BLACK);
        rolle.getViewport().setBackground(Color.BLACK);

        // The prompt is the node's name followed by "> ", or just "> " when the operating system
        // has no node.
        String name = desktop.getBetriebssystem().getKnoten() == null ? ""
                : desktop.getBetriebssystem().getKnoten().getName();
        prompt.setText(name + "> ");
        prompt.setFont(Theme.mono(Font.BOLD, 12.5f));
        prompt.setForeground(Theme.LED_GREEN_BRIGHT);
        eingabe.setBackground(Color.BLACK);
        eingabe.setForeground(SCHRIFT);
        eingabe.setCaretColor(SCHRIFT);
        eingabe.setFont(Theme.mono(Font.PLAIN, 12.5f));
        eingabe.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        eingabe.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    ausfuehren(eingabe.getText());
                } else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                    // Up steps back one entry and down forward one; consume() keeps the text field
                    // from handling the arrow key as well.
                    blaettern(e.getKeyCode() == KeyEvent.VK_UP ? -1 : 1);
                    e.consume();
                }
            }
        });

        JPanel zeile = new JPanel(new BorderLayout());
        zeile.setBackground(Color.BLACK);
        zeile.setBorder(BorderFactory.createEmptyBorder(4, 8, 6, 8));
        zeile.add(prompt, BorderLayout.WEST);
        zeile.add(eingabe, BorderLayout.CENTER);
        JPanel inhalt = new JPanel(new BorderLayout());
        inhalt.setBackground(Color.BLACK);
        inhalt.add(rolle, BorderLayout.CENTER);
        inhalt.add(zeile, BorderLayout.SOUTH);
        add(inhalt, BorderLayout.CENTER);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Deferred with invokeLater so the focus request runs after the component has become
        // displayable, which requestFocusInWindow needs.
        SwingUtilities.invokeLater(eingabe::requestFocusInWindow);
    }

    /** Fuehrt eine Befehlszeile aus, als haette der Benutzer sie eingegeben. */
    public void ausfuehren(String zeile) {
        String befehl = zeile == null ? "" : zeile.trim();
        eingabe.setText("");
        // The prompt and command are echoed before any check, so an empty line prints just the
        // prompt and nothing more.
        anhaengen(prompt.getText() + befehl + "\n");
        if (befehl.isEmpty()) {
            return;
        }
        verlauf.add(befehl);
        // Every command, duplicates included, is appended, and the cursor moves one past the
        // newest entry so the next up press shows it.
        verlaufPos = verlauf.size();
        // cls and clear, in any letter case, are handled here and never reach the Terminal.
        if (befehl.equalsIgnoreCase("cls") || befehl.equalsIgnoreCase("clear")) {
            ausgabe.setText("");
            return;
        }
        Terminal terminal = (Terminal) holeAnwendung();
        if (terminal == null) {
            return;
        }
        // Stays read-only until update gets null or a Throwable; ordinary output lines leave it
        // locked.
        eingabe.setEditable(false);
        terminal.befehlAusfuehren(befehl);
    }

    private void blaettern(int richtung) {
        if (verlauf.isEmpty()) {
            return;
        }
        // Clamped to 0..size: with three entries and the cursor at 3, up gives 2; down at 3 stays
        // 3 and empties the field; up at 0 stays at 0.
        verlaufPos = Math.max(0, Math.min(verlauf.size(), verlaufPos + richtung));
        eingabe.setText(verlaufPos < verlauf.size() ? verlauf.get(verlaufPos) : "");
    }

    private void anhaengen(String text) {
        // A newline is added only when missing, so each piece of output ends its own line.
        ausgabe.append(text.endsWith("\n") ? text : text + "\n");
        // Moving the caret to the document's end scrolls the text area to the newest output.
        ausgabe.setCaretPosition(ausgabe.getDocument().getLength());
    }

    /** Der bisherige Text der Ausgabe. */
    public String holeAusgabe() {
        return ausgabe.getText();
    }

    /** Ausgabezeilen kommen als Text, das Ende eines Befehls ohne Text. */
    @Override
    public void update(Observable o, Object arg) {
        SwingUtilities.invokeLater(() -> {
            if (arg == null) {
                eingabe.setEditable(true);
                eingabe.requestFocusInWindow();
            } else if (arg instanceof Throwable) {
                // String.valueOf prints "null" for a Throwable without a message; input is
                // unlocked but, unlike the null case, focus is not requested.
                anhaengen(String.valueOf(((Throwable) arg).getMessage()));
                eingabe.setEditable(true);
            } else {
                anhaengen(arg.toString());
            }
        });
    }
}
