package zalnerex.software.email;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zalnerex.software.Anwendung;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Das E-Mail-Programm: Konten mit Adresse, SMTP-Server (Versand) und IMAP-Server (Abruf). Versand
 * per SMTP im Strang der Anwendung, Abruf und Loeschen ueber den {@link IMAPClient}. Meldungen an
 * die Beobachter: ein String (Hinweis), eine Exception (Fehler) oder null (neu anzeigen).
 */
public class EmailAnwendung extends Anwendung {

    private final Map<String, EmailKonto> kontoListe = new LinkedHashMap<>();
    private String kontenText = "";
    private final List<Email> posteingang = new ArrayList<>();
    private final List<Email> gesendet = new ArrayList<>();
    private IMAPClient imapClient;
    /** Adresse des Kontos, dessen Posteingang zuletzt abgerufen wurde. */
    private String abgerufenesKonto;

    // ---------------------------------------------------------------- Konten

    /** Die Konten nach E-Mail-Adresse. */
    public synchronized Map<String, EmailKonto> holeKontoListe() {
        return kontoListe;
    }

    /** Die Konten als Text: je Zeile Adresse, Benutzer, Passwort, SMTP-Server, IMAP-Server (Tab-getrennt). */
    public synchronized String getKonten() {
        return kontenText;
    }

    public void setKonten(String text) {
        synchronized (this) {
            kontenText = text == null ? "" : text;
        }
        laden();
    }

    /** Baut die Kontenliste aus dem gespeicherten Kontentext neu auf. */
    public void laden() {
        synchronized (this) {
            kontoListe.clear();
            for (String zeile : kontenText.split("\r?\n")) {
                String[] f = zeile.split("\t", -1);
                if (f.length < 5 || f[0].trim().isEmpty()) {
                    continue;
                }
                EmailKonto k = new EmailKonto(f[1], f[2]);
                k.setEmailAdresse(f[0]);
                k.setSmtpserver(f[3]);
                k.setPop3server(f[4]);
                kontoListe.put(schluessel(k.getEmailAdresse()), k);
            }
        }
        benachrichtigeBeobachter();
    }

    private static String schluessel(String adresse) {
        return adresse.trim().toLowerCase(Locale.ROOT);
    }

    private static String feld(String s) {
        return s == null ? "" : s.replaceAll("[\t\r\n]", " ").trim();
    }

    private void kontenTextAktualisieren() {
        StringBuilder s = new StringBuilder();
        for (EmailKonto k : kontoListe.values()) {
            s.append(feld(k.getEmailAdresse())).append('\t').append(feld(k.getBenutzername())).append('\t')
                    .append(feld(k.getPasswort())).append('\t').append(feld(k.getSmtpserver())).append('\t')
                    .append(feld(k.getPop3server())).append('\n');
        }
        kontenText = s.toString();
    }

    /** Legt ein Konto an oder ersetzt das mit derselben Adresse. */
    public EmailKonto kontoHinzufuegen(String adresse, String benutzer, String passwort, String smtp, String imap) {
        EmailKonto k = new EmailKonto(feld(benutzer), feld(passwort));
        k.setEmailAdresse(feld(adresse));
        k.setSmtpserver(feld(smtp));
        k.setPop3server(feld(imap));
        synchronized (this) {
            kontoListe.put(schluessel(k.getEmailAdresse()), k);
            kontenTextAktualisieren();
        }
        benachrichtigeBeobachter();
        return k;
    }

    public boolean kontoEntfernen(String adresse) {
        boolean weg;
        synchronized (this) {
            weg = kontoListe.remove(schluessel(adresse)) != null;
            kontenTextAktualisieren();
        }
        benachrichtigeBeobachter();
        return weg;
    }

    // ---------------------------------------------------------------- Postfach

    /** Die zuletzt abgerufenen Nachrichten (Kopie). */
    public synchronized List<Email> holePosteingang() {
        return new ArrayList<>(posteingang);
    }

    /** Adresse des Kontos, dessen Posteingang angezeigt wird; null vor dem ersten Abruf. */
    public synchronized String holeAbgerufenesKonto() {
        return abgerufenesKonto;
    }

    public synchronized List<Email> holeGesendet() {
        return new ArrayList<>(gesendet);
    }

    /** Vom IMAP-Client: der Posteingang des Servers ersetzt den lokalen. */
    public void posteingangUebernehmen(List<Email> mails) {
        synchronized (this) {
            posteingang.clear();
            if (mails != null) {
                posteingang.addAll(mails);
            }
        }
        benachrichtigeBeobachter();
    }

    private synchronized IMAPClient imap() {
        if (imapClient == null) {
            imapClient = new IMAPClient(this);
        }
        if (imapClient.getSystemSoftware() == null) {
            imapClient.setSystemSoftware(getSystemSoftware());
        }
        if (!imapClient.isRunning()) {
            imapClient.starten();
        }
        return imapClient;
    }

    /** Ruft die Nachrichten des Kontos per IMAP ab (im Strang des IMAP-Clients). */
    public void abholen(EmailKonto konto) {
        synchronized (this) {
            if (!konto.getEmailAdresse().equalsIgnoreCase(String.valueOf(abgerufenesKonto))) {
                posteingang.clear();
            }
            abgerufenesKonto = konto.getEmailAdresse();
        }
        imap().emailsHolen(konto.getPop3server(), String.valueOf(EmailServer.IMAP_PORT), konto.getBenutzername(),
                konto.getPasswort());
    }

    /** Loescht die Nachricht auf dem IMAP-Server des Kontos und holt danach den Rest. */
    public void loeschen(EmailKonto konto, Email email) {
        synchronized (this) {
            posteingang.remove(email);
            abgerufenesKonto = konto.getEmailAdresse();
        }
        benachrichtigeBeobachter();
        imap().emailLoeschen(konto.getPop3server(), String.valueOf(EmailServer.IMAP_PORT), konto.getBenutzername(),
                konto.getPasswort(), email);
    }

    /** Versendet die Nachricht ueber den SMTP-Server des Kontos (im Strang der Anwendung). */
    public void versenden(EmailKonto konto, Email email) {
        email.setAbsender(konto.getEmailAdresse());
        ausfuehren("versendenJetzt", new Object[] { konto, email });
    }

    void versendenJetzt(EmailKonto konto, Email email) {
        List<String> an = Email.adressen(email.getEmpfaenger());
        an.addAll(Email.adressen(email.getCc()));
        try {
            InternetKnotenBetriebssystem os = getSystemSoftware();
            String helo = os == null || os.getKnoten() == null ? "client" : os.getKnoten().getName();
            List<String> angenommen = SMTPClient.senden(os, konto.getSmtpserver(), helo, konto.getEmailAdresse(), an, email);
            synchronized (this) {
                gesendet.add(email);
            }
            benachrichtigeBeobachter("250 " + String.join(", ", angenommen));
        } catch (Exception fehler) {
            benachrichtigeBeobachter(fehler);
        }
    }

    @Override
    public synchronized void beenden() {
        if (imapClient != null) {
            imapClient.beenden();
        }
        super.beenden();
    }
}
