package zalnerex.software.email;

import java.util.ArrayList;
import java.util.List;

import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Die Client-Seite von SMTP: eine Sitzung (HELO, MAIL FROM, RCPT TO, DATA, Inhalt, QUIT) zum
 * Port 25 eines Servers. Jeder Befehl geht als eine Nachricht ueber TCP.
 */
public final class SMTPClient {

    public static final int PORT = 25;
    static final long WARTEZEIT = 60_000;

    private SMTPClient() {
    }

    /**
     * Liefert eine Nachricht ab.
     *
     * @param os     Betriebssystem des Absenders
     * @param server Name oder IP-Adresse des SMTP-Servers
     * @param helo   eigener Name fuer HELO
     * @param von    Absenderadresse
     * @param an     Empfaengeradressen
     * @param mail   die Nachricht
     * @return die Empfaenger, die der Server angenommen hat
     * @throws Exception ohne Verbindung, bei abgelehnten Befehlen oder wenn kein Empfaenger passt
     */
    public static List<String> senden(InternetKnotenBetriebssystem os, String server, String helo, String von,
            List<String> an, Email mail) throws Exception {
        String ip = os == null ? null : os.aufloesen(server);
        if (ip == null) {
            throw new Exception("SMTP: " + server + "?");
        }
        TCPSocket socket = new TCPSocket(os, ip, PORT);
        List<String> angenommen = new ArrayList<>();
        try {
            socket.verbinden();
            pruefe(socket.empfangen(WARTEZEIT), "220");
            befehl(socket, "HELO " + helo, "250");
            befehl(socket, "MAIL FROM:<" + von + ">", "250");
            String letzteAblehnung = null;
            for (String empfaenger : an) {
                socket.senden("RCPT TO:<" + empfaenger + ">");
                String antwort = socket.empfangen(WARTEZEIT);
                if (antwort != null && antwort.startsWith("250")) {
                    angenommen.add(empfaenger);
                } else {
                    letzteAblehnung = antwort;
                }
            }
            if (angenommen.isEmpty()) {
                befehl(socket, "QUIT", "221");
                throw new Exception("SMTP: " + (letzteAblehnung == null ? "no answer" : letzteAblehnung));
            }
            befehl(socket, "DATA", "354");
            befehl(socket, inhalt(mail.toString()), "250");
            befehl(socket, "QUIT", "221");
        } finally {
            try {
                socket.schliessen();
            } catch (Exception egal) {
                // schon geschlossen
            }
        }
        return angenommen;
    }

    /** Mailinhalt fuer DATA: Zeilen mit fuehrendem Punkt verdoppelt, Ende mit einer Zeile ".". */
    static String inhalt(String text) {
        String t = text.startsWith(".") ? "." + text : text;
        t = t.replace("\n.", "\n..");
        return t + "\n.";
    }

    /** Gegenstueck zu {@link #inhalt(String)}. */
    static String ausInhalt(String daten) {
        String t = daten.replaceFirst("\r?\n\\.\r?\n?$", "");
        t = t.replace("\n..", "\n.");
        return t.startsWith("..") ? t.substring(1) : t;
    }

    private static void befehl(TCPSocket socket, String befehl, String erwartet) throws Exception {
        socket.senden(befehl);
        pruefe(socket.empfangen(WARTEZEIT), erwartet);
    }

    private static void pruefe(String antwort, String erwartet) throws Exception {
        if (antwort == null) {
            throw new Exception("SMTP: no answer");
        }
        if (!antwort.startsWith(erwartet)) {
            throw new Exception("SMTP: " + antwort.trim());
        }
    }
}
