package zalnerex.software.email;

import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.clientserver.ClientAnwendung;
import zalnerex.software.transportschicht.TCPSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Beinhaltet die Implementierung des IMAP-Protokolls, einem häufig verwendeten Protokoll zum Abrufen von E-Mails, in der Version 4rev1. In dieser
 * Variante übernimmt dieser Client folgende Eigenschaften bzw. Auftragsmöglichkeiten:
 * <ul>
 * <li>Synchronisation des E-Mail-Postfachs mit dem des Servers</li>
 * <li>Auftragsbezogenes Löschen von E-Mails auf dem Server</li>
 * </ul>
 */
public class IMAPClient extends ClientAnwendung implements I18n {

    /** Wartezeit im Minutenbereich für eine Antwort */
    private static final long WARTEZEIT = 60 * 1000;

    private static final Pattern FETCH = Pattern.compile("\\* (\\d+) FETCH \\(");
    private static final Pattern UID = Pattern.compile("UID (\\d+)");
    private static final Pattern LITERAL = Pattern.compile("BODY\\[\\] \\{(\\d+)\\}\n");
    private static final Pattern EXISTS = Pattern.compile("\\* (\\d+) EXISTS");

    /**
     * E-Mail-Anwendung, für die dieser Client arbeitet
     */
    private final EmailAnwendung anwendung;

    /** aktive Verbindung zum Server; sie bleibt für die Dauer einer Sitzung bestehen */
    private TCPSocket verbindung;

    /** Zähler für die Befehlsbezeichner des IMAP-Protokolls */
    private int tagNummer;

    /**
     * Erzeugt einen neuen Client für die angebene E-Mail-Anwendung
     * 
     * @param anwendung
     *            die E-Mail-Sofware, für die die E-Mails abgerufen werden sollen
     */
    public IMAPClient(EmailAnwendung anwendung) {
        this.anwendung = anwendung;
        setSystemSoftware(anwendung.getSystemSoftware());
    }

    /**
     * Startet den Abgleich der lokalen E-Mails mit den E-Mails auf dem Server
     * 
     * @param emailServerIP
     *            Adresse des IMAP-Servers, von dem E-Mails geholt werden sollen (es kann auch ein Hostname angegeben werden, der dem IMAP-Server
     *            zugeordnet ist)
     * @param emailServerPort
     *            Port, auf dem der IMAP-Server angepingt werden soll
     * @param nutzer
     *            Login des Nutzerkontos
     * @param passwort
     *            Passwort des Nutzerkontos
     */
    public void emailsHolen(String emailServerIP, String emailServerPort, String nutzer, String passwort) {
        ausfuehren("abgleich", new Object[] { emailServerIP, emailServerPort, nutzer, passwort });
    }

    /**
     * Startet die Löschung der angegebenen E-Mail auf dem Server. Es wird eine E-Mail auf dem Server ermittelt, die in Absender, Betreff und Text mit
     * der angegebenen E-Mail übereinstimmt. Nur wenn eine solche E-Mail ermittelt wird, erfolgt eine Löschung.
     * 
     * @param serverIP
     *            Adresse des IMAP-Servers, von dem E-Mails geholt werden sollen (es kann auch ein Hostname angegeben werden, der dem IMAP-Server
     *            zugeordnet ist)
     * @param serverPort
     *            Port, auf dem der IMAP-Server angepingt werden soll
     * @param nutzer
     *            Login des Nutzerkontos
     * @param passwort
     *            Passwort des Nutzerkontos
     * @param email
     *            die zu löschende E-Mail auf dem Server
     */
    public void emailLoeschen(final String serverIP, final String serverPort, final String nutzer, final String passwort, final Email email) {
        ausfuehren("loeschung", new Object[] { serverIP, serverPort, nutzer, passwort, email });
    }

    void abgleich(String emailServerIP, String emailServerPort, String nutzer, String passwort) {
        sitzung(emailServerIP, emailServerPort, nutzer, passwort, null);
    }

    void loeschung(String emailServerIP, String emailServerPort, String nutzer, String passwort, Email email) {
        sitzung(emailServerIP, emailServerPort, nutzer, passwort, email);
    }

    /**
     * Eine auf dem IMAP-Server vorhandene Nachricht mit der UID, die der IMAP-Server für sie vergibt.
     */
    private static final class Mail {
        /** UID der Nachricht auf dem Server, -1 wenn keine übermittelt wurde */
        int uid;

        /** Inhalt der Nachricht */
        Email email;
    }

    /**
     * Führt eine komplette IMAP-Sitzung aus: Verbindung herstellen, anmelden, Postfach auswählen, abgleichen, optionale Löschung einer E-Mail,
     * Ausloggen.
     * 
     * @param server
     *            Server, von dem E-Mails geholt werden sollen
     * @param port
     *            Port, auf dem Server angepingt wird
     * @param nutzer
     *            Login des Nutzerkontos
     * @param passwort
     *            Passwort des Nutzerkontos
     * @param loeschung
     *            die an dieser Stelle zu löschende E-Mail; wenn statt dessen null angegeben wird ist nur ein Abgleich erwünscht
     */
    private void sitzung(final String server, final String port, final String nutzer, final String passwort, final Email loeschung) {
        try {
            tagNummer = 0;
            verbindung = new TCPSocket(getSystemSoftware(), server, Integer.parseInt(port.trim()));
            verbindung.verbinden();

            final String gruss = verbindung.empfangen(WARTEZEIT);
            if (gruss == null || !gruss.startsWith("* OK")) {
                throw new Exception(gruss == null ? "IMAP: no answer" : gruss);
            }
            befehl("LOGIN " + nutzer + " " + passwort);

            final String antwort = befehl("SELECT INBOX");
            int anzahl = 0;
            final Matcher uebersicht = EXISTS.matcher(antwort);
            if (uebersicht.find()) {
                anzahl = Integer.parseInt(uebersicht.group(1));
            }
            final List<Mail> postfach = (anzahl > 0) ? lesen(befehl("FETCH 1:* (UID FLAGS BODY[])")) : new ArrayList<Mail>();

            if (loeschung != null) {
                final String schluessel = schluessel(loeschung);
                for (final Mail posteintrag : postfach) {
                    if (schluessel(posteintrag.email).equals(schluessel)) {
                        befehl("UID STORE " + posteintrag.uid + " +FLAGS (\\Deleted)");
                        befehl("EXPUNGE");
                        postfach.remove(posteintrag);
                        break;
                    }
                }
            }
            befehl("LOGOUT");

            final List<Email> mails = new ArrayList<Email>();
            for (Mail mail : postfach) {
                mails.add(mail.email);
            }
            anwendung.posteingangUebernehmen(mails);
        } catch (Exception e) {
            anwendung.benachrichtigeBeobachter(e);
        } finally {
            if (verbindung != null) {
                try {
                    verbindung.schliessen();
                } catch (Exception e) {
                    // Exception darf ignoriert werden
                }
                verbindung = null;
                benachrichtigeBeobachter(messages.getString("sw_pop3client_msg1"));
            }
            anwendung.benachrichtigeBeobachter();
        }
    }

    /**
     * Sendet genau einen IMAP-Befehl und wartet auf die zugehörige Antwort. Die Antwort muss eine Zeile mit dem Befehlsbezeichner und dem Ergebnis OK
     * enthalten, sonst wird eine Exception geworfen.
     * 
     * @return die Antwort auf den Befehl
     */
    private String befehl(final String befehl) throws Exception {
        final String tag = "A" + (++tagNummer);
        verbindung.senden(tag + " " + befehl);
        final String antwort = verbindung.empfangen(WARTEZEIT);
        if (antwort == null) {
            throw new Exception("IMAP: no answer");
        }

        // Der Befehl ist abgeschlossen, wenn die Antwort die gleiche Befehlsnummer in einer Zeile hat.
        for (final String zeile : antwort.split("\n")) {
            if (zeile.startsWith(tag + " ")) {
                final String ergebnis = zeile.substring(tag.length() + 1);
                if (ergebnis.toUpperCase(Locale.ROOT).startsWith("OK")) {
                    return antwort;
                }
                throw new Exception("IMAP: " + ergebnis);
            }
        }
        throw new Exception("IMAP: " + antwort);
    }

    /**
     * Zerlegt eine FETCH-Antwort in die darin enthaltenen Nachrichten. Jede Nachricht wird durch die Zeichenzahl ihres Inhalts eingeleitet.
     */
    static List<Mail> lesen(String antwort) {
        List<Mail> mails = new ArrayList<Mail>();
        Matcher treffer = FETCH.matcher(antwort);
        int anfang = 0;

        while (treffer.find(anfang)) {
            Matcher literal = LITERAL.matcher(antwort);
            // Die Länge steht vor dem Inhalt; andernfalls lässt sich die antwort nicht sinnvoll interpretieren.
            if (!literal.find(treffer.end())) {
                break;
            }

            Mail eintrag = new Mail();
            Matcher nummer = UID.matcher(antwort.substring(treffer.end(), literal.start()));
            eintrag.uid = nummer.find() ? Integer.parseInt(nummer.group(1)) : -1;

            int laenge = Integer.parseInt(literal.group(1));
            int start = literal.end();
            // Eine zu kurze Antwort wird auf das tatsächlich vorhandene Ende begrenzt.
            int ende = Math.min(antwort.length(), start + laenge);
            Email email = new Email(antwort.substring(start, ende));
            email.setNeu(true);
            eintrag.email = email;
            mails.add(eintrag);

            anfang = ende;
        }
        return mails;
    }

    /** Schlüssel aus Absender, Betreff und Text, über den eine E-Mail unabhängig von Nutzerkonto und Lesestatus identifiziert werden kann. */
    static String schluessel(final Email email) {
        return email.getAbsender() + "\u0000" + String.valueOf(email.getBetreff()).trim() + "\u0000" + String.valueOf(email.getText()).trim();
    }
}
