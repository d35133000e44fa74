/*
 * Polling helpers shared by tests of this package. They wait for a condition, run terminal
 * commands while collecting their output, and extract UDP payloads from the frames the sniffer
 * recorded.
 */
package zalnerex.software;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.lokal.Terminal;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.vermittlungsschicht.IpPaket;

/** Warten auf Bedingungen, Befehle in der Befehlszeile und UDP-Nutzdaten aus dem Lauscher. */
final class Warten {

    private Warten() {
    }

    /**
     * Checks the condition every 20 ms until ms milliseconds have passed, then checks once more
     * after the deadline. With ms of 0 or less the condition is therefore evaluated exactly once.
     * An interrupt ends the wait with false.
     */
    static boolean bis(BooleanSupplier bedingung, long ms) {
        long ende = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < ende) {
            if (bedingung.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return bedingung.getAsBoolean();
    }

    /** Fuehrt Befehle in der Befehlszeile aus und gibt die gesamte Ausgabe. */
    static String befehle(Terminal t, String... befehle) throws InterruptedException {
        StringBuilder ausgabe = new StringBuilder();
        // The terminal may notify from other threads, so appending and the final read both lock
        // the same builder. Null notifications are skipped.
        java.util.Observer o = (q, text) -> {
            if (text != null) synchronized (ausgabe) { ausgabe.append(text); }
        };
        t.addObserver(o);
        for (String b : befehle) {
            t.befehlAusfuehren(b);
            // The short pause lets the command mark the terminal busy before the loop checks it.
            // Each command then gets at most 500 times 20 ms, about 10 s.
            Thread.sleep(20);
            for (int i = 0; i < 500 && t.isBeschaeftigt(); i++) Thread.sleep(20);
        }
        // Removing the observer before reading stops output that arrives later from being added to
        // this result.
        t.deleteObserver(o);
        synchronized (ausgabe) {
            return ausgabe.toString();
        }
    }

    /** Die UDP-Nutzdaten aller Frames, die der Lauscher an der Karte aufgezeichnet hat. */
    static List<String> udpTexte(String mac) {
        List<String> texte = new ArrayList<>();
        // Index 1 of each recorded row holds the EthernetFrame. Frames whose payload is not a UDP
        // IP packet, or whose segment or data is null, are skipped.
        for (Object[] f : Lauscher.getLauscher().getFrames(mac)) {
            Object daten = ((EthernetFrame) f[1]).getDaten();
            if (daten instanceof IpPaket && ((IpPaket) daten).getProtocol() == IpPaket.UDP) {
                Segment s = ((IpPaket) daten).getSegment();
                if (s != null && s.getDaten() != null) texte.add(s.getDaten());
            }
        }
        return texte;
    }
}
