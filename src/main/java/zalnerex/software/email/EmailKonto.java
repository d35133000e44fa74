package zalnerex.software.email;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ein E-Mail-Konto: auf dem Server mit Postfach, im E-Mail-Programm mit Adresse und den Servern
 * fuer SMTP (Versand) und IMAP (Abruf, historisch "Pop3server" genannt).
 */
public class EmailKonto {

    private String benutzername = "";
    private String passwort = "";
    private String emailAdresse = "";
    private String smtpserver = "";
    private String pop3server = "";
    /** Postfach; die Liste selbst dient als Sperre. */
    private final List<Email> nachrichten = Collections.synchronizedList(new ArrayList<>());
    /** Naechste freie UID auf dem Server. */
    int naechsteUid = 1;

    public EmailKonto() {
    }

    public EmailKonto(String benutzername, String passwort) {
        setBenutzername(benutzername);
        setPasswort(passwort);
    }

    public String getBenutzername() {
        return benutzername;
    }

    public void setBenutzername(String benutzername) {
        this.benutzername = benutzername == null ? "" : benutzername.trim();
    }

    public String getPasswort() {
        return passwort;
    }

    public void setPasswort(String passwort) {
        this.passwort = passwort == null ? "" : passwort;
    }

    public String getEmailAdresse() {
        return emailAdresse;
    }

    public void setEmailAdresse(String emailAdresse) {
        this.emailAdresse = emailAdresse == null ? "" : emailAdresse.trim();
    }

    public String getSmtpserver() {
        return smtpserver;
    }

    public void setSmtpserver(String smtpserver) {
        this.smtpserver = smtpserver == null ? "" : smtpserver.trim();
    }

    /** Der IMAP-Server des Kontos. */
    public String getPop3server() {
        return pop3server;
    }

    public void setPop3server(String pop3server) {
        this.pop3server = pop3server == null ? "" : pop3server.trim();
    }

    /** Das Postfach (lebende Liste). */
    public List<Email> getNachrichten() {
        return nachrichten;
    }

    @Override
    public String toString() {
        return emailAdresse.isEmpty() ? benutzername : emailAdresse;
    }
}
