/*
 * Runs one SMTP conversation with a connected client: the constructor sends the 220 greeting, and
 * each incoming message goes through verarbeiteNachricht. The fields absender, empfaenger and
 * inhaltFolgt hold the envelope from one message to the next. After DATA, the next message is the
 * whole mail body. It is unstuffed with SMTPClient.ausInhalt and handed to EmailServer.annehmen.
 * Every reply is also reported to the mail server's observers.
 */
package zalnerex.software.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalnerex.software.clientserver.ServerMitarbeiter;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Vertritt den SMTP-Server bei einem Client: HELO/EHLO, MAIL FROM, RCPT TO, DATA (Antwort 354,
 * dann der Inhalt als eine Nachricht, Antwort 250), RSET, NOOP, QUIT.
 */
public class SMTPMitarbeiter extends ServerMitarbeiter {

    private final EmailServer emailServer;
    private String absender;
    private final List<String> empfaenger = new ArrayList<>();
    /**
     * Set only by DATA with at least one recipient, so the very next message counts as the body
     * whatever it contains.
     */
    private boolean inhaltFolgt;

    public SMTPMitarbeiter(TCPSocket socket, SMTPServer smtp) {
        super(smtp, socket);
        emailServer = smtp.holeEmailServer();
        emailServer.benachrichtigeBeobachter("----");
        antworten("220 " + emailServer.hostName() + " SMTP ready");
    }

    @Override
    protected void verarbeiteNachricht(String nachricht) {
        String ip = socket == null ? "?" : socket.holeZielIPAdresse();
        if (inhaltFolgt) {
            inhaltFolgt = false;
            emailServer.benachrichtigeBeobachter(ip + "< [" + nachricht.length() + "]");
            String text = SMTPClient.ausInhalt(nachricht);
            // A copy is passed because the recipient list is cleared right after, ready for the
            // next mail on the same connection.
            emailServer.annehmen(text, absender, new ArrayList<>(empfaenger));
            absender = null;
            empfaenger.clear();
            antworten("250 OK message accepted");
            return;
        }
        emailServer.benachrichtigeBeobachter(ip + "< " + nachricht);
        String zeile = nachricht.trim();
        String gross = zeile.toUpperCase(Locale.ROOT);
        if (gross.startsWith("HELO") || gross.startsWith("EHLO")) {
            absender = null;
            empfaenger.clear();
            antworten("250 " + emailServer.hostName());
        } else if (gross.startsWith("MAIL FROM")) {
            absender = adresse(zeile);
            empfaenger.clear();
            antworten("250 OK");
        } else if (gross.startsWith("RCPT TO")) {
            String an = adresse(zeile);
            if (absender == null) {
                antworten("503 need MAIL FROM first");
            } else if (an.indexOf('@') <= 0) {
                antworten("501 bad address");
            } else if (emailServer.istLokal(an) && emailServer.kontoZu(an) == null) {
                antworten("550 no such user: " + an);
            } else {
                empfaenger.add(an);
                antworten("250 OK");
            }
        } else if (gross.equals("DATA")) {
            if (empfaenger.isEmpty()) {
                antworten("503 need RCPT TO first");
            } else {
                inhaltFolgt = true;
                antworten("354 End data with <CR><LF>.<CR><LF>");
            }
        } else if (gross.equals("RSET")) {
            absender = null;
            empfaenger.clear();
            antworten("250 OK");
        } else if (gross.equals("NOOP")) {
            antworten("250 OK");
        } else if (gross.equals("QUIT")) {
            antworten("221 Bye");
            if (socket != null) {
                socket.schliessen();
                // Set to null so later logging falls back to "?" instead of using the closed
                // socket.
                socket = null;
            }
            beenden();
        } else {
            antworten("500 unknown command");
        }
    }

    /** Adresse aus "MAIL FROM:&lt;a@b&gt;" bzw. "RCPT TO: a@b", klein geschrieben. */
    static String adresse(String zeile) {
        int auf = zeile.indexOf('<');
        int zu = zeile.indexOf('>');
        String a = auf >= 0 && zu > auf ? zeile.substring(auf + 1, zu) : zeile.substring(zeile.indexOf(':') + 1);
        return a.trim().toLowerCase(Locale.ROOT);
    }

    private void antworten(String antwort) {
        emailServer.benachrichtigeBeobachter((socket == null ? "?" : socket.holeZielIPAdresse()) + "> " + antwort);
        sendeNachricht(antwort);
    }
}
