/*
 * Static helpers that build the recurring parts of the application windows. They cover titled
 * section borders and panels, a header row with a start button and a bold status label, buttons
 * that run a Runnable, a read-only log area and its scroll pane, and appending to that log with a
 * size cap. A document listener that only acts while a condition holds completes the set.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zalnerex.modern.Theme;

/** Gemeinsame Bausteine der Anwendungsfenster (Webserver, Webbrowser, E-Mail). */
final class FensterBausteine {

    private FensterBausteine() {
    }

    /** Abschnittsrahmen mit Titel. */
    static Border rahmen(String titel) {
        // The outer empty border adds an 8-pixel side margin around the titled border. The inner
        // empty border pads the content inside the title frame.
        return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8),
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(titel),
                        BorderFactory.createEmptyBorder(0, 4, 4, 4)));
    }

    /** Abschnitt mit Titelrahmen und einem Inhalt in der Mitte. */
    static JPanel abschnitt(String titel, Component inhalt) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(rahmen(titel));
        p.add(inhalt, BorderLayout.CENTER);
        return p;
    }

    /** Kopfzeile eines Serverfensters: Knopf zum Starten/Stoppen und die Zustandsanzeige (fett). */
    static JPanel kopf(JButton start, JLabel zustand) {
        JPanel kopf = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        kopf.add(start);
        zustand.setFont(Theme.font(Font.BOLD, 12.5f));
        kopf.add(zustand);
        return kopf;
    }

    static JButton knopf(String text, Runnable aktion) {
        JButton b = new JButton(text);
        b.addActionListener(e -> aktion.run());
        return b;
    }

    /** Protokollbereich (nur lesen, Festbreitenschrift). */
    static JTextArea protokoll() {
        JTextArea log = new JTextArea();
        log.setEditable(false);
        log.setFont(Theme.mono(Font.PLAIN, 12f));
        log.setLineWrap(true);
        return log;
    }

    static JScrollPane rollen(java.awt.Component c, int breite, int hoehe) {
        JScrollPane sp = new JScrollPane(c);
        sp.setPreferredSize(new Dimension(breite, hoehe));
        return sp;
    }

    /** Haengt eine Zeile an und haelt das Protokoll kurz. */
    static void anhaengen(JTextArea log, String zeile) {
        log.append(zeile + "\n");
        // Once the text passes 200,000 characters, the oldest part is cut so that 150,000 remain.
        // For example, at 200,010 characters the first 50,010 are removed.
        if (log.getDocument().getLength() > 200_000) {
            log.replaceRange("", 0, log.getDocument().getLength() - 150_000);
        }
        // Moving the caret to the end makes the surrounding scroll pane follow the newest line.
        log.setCaretPosition(log.getDocument().getLength());
    }

    /** Reagiert auf Eingaben, solange {@code aktiv} gilt (nicht waehrend das Fenster selbst schreibt). */
    static DocumentListener aenderung(BooleanSupplier aktiv, Runnable anwenden) {
        // All three document events go through los, so anwenden runs once per event while aktiv
        // returns true. A setText that replaces existing text fires both a removal and an
        // insertion, so anwenden can run twice for it.
        return new DocumentListener() {
            private void los() {
                if (aktiv.getAsBoolean()) {
                    anwenden.run();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                los();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                los();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                los();
            }
        };
    }
}
