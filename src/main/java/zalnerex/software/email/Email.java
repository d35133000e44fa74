/*
 * Holds one e-mail's From, To, Cc, Subject and Date headers, its body and two flags. toString
 * writes the headers as "Name: value" lines, a blank line and then the body. The String
 * constructor reads that form back, stopping the header part at the first empty line. The setters
 * fold line breaks out of header values, so a value cannot end the header block early or add
 * lines. adressen splits an address list into bare addresses.
 */
package zalnerex.software.email;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Eine E-Mail. {@link #toString()} liefert den Nachrichtentext mit den Kopfzeilen From, To, Cc,
 * Subject und Date, einer Leerzeile und dem Text; {@link #Email(String)} liest ihn wieder ein.
 */
public class Email {

    private String absender = "";
    private String empfaenger = "";
    private String cc = "";
    private String betreff = "";
    private String datum = "";
    private String text = "";
    /** Ungelesen (IMAP: ohne \Seen). */
    private boolean neu = true;
    /** Zum Loeschen vorgemerkt (IMAP: \Deleted). */
    private boolean delete;
    /** UID auf dem Server; 0, solange keine vergeben ist. */
    int uid;

    /**
     * A new mail gets the current time as its date.
     */
    public Email() {
        datum = jetzt();
    }

    /** Liest den Nachrichtentext (Kopfzeilen, Leerzeile, Text). */
    public Email(String nachricht) {
        String s = nachricht == null ? "" : nachricht;
        int pos = 0;
        while (pos < s.length()) {
            // The text is read one line at a time by hand, so pos always points to the start of
            // the next unread line.
            int ende = s.indexOf('\n', pos);
            String zeile = (ende < 0 ? s.substring(pos) : s.substring(pos, ende));
            // A CR before the LF is stripped, so CRLF text is parsed the same as LF text.
            if (zeile.endsWith("\r")) {
                zeile = zeile.substring(0, zeile.length() - 1);
            }
            pos = ende < 0 ? s.length() : ende + 1;
            // The first empty line ends the header; pos already points past it, at the body.
            if (zeile.isEmpty()) {
                break;
            }
            int dp = zeile.indexOf(':');
            // A line with no colon, or with the colon in first place, is skipped.
            if (dp <= 0) {
                continue;
            }
            // Header names are matched case-insensitively; if a header repeats, its last value
            // wins, and other headers are dropped.
            String name = zeile.substring(0, dp).trim().toLowerCase(Locale.ROOT);
            String wert = zeile.substring(dp + 1).trim();
            switch (name) {
                case "from": absender = wert; break;
                case "to": empfaenger = wert; break;
                case "cc": cc = wert; break;
                case "subject": betreff = wert; break;
                case "date": datum = wert; break;
                default: break;
            }
        }
        // The body is everything after the blank line, kept verbatim; without a blank line the
        // body is empty.
        text = pos < s.length() ? s.substring(pos) : "";
    }

    private static String jetzt() {
        // English day and month names are used whatever the default locale, with a numeric zone
        // offset such as +0100.
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date());
    }

    private static String einzeilig(String s) {
        // Each run of CR and LF becomes one space, e.g. "a\r\nb" gives "a b"; null gives "".
        return s == null ? "" : s.replaceAll("[\r\n]+", " ").trim();
    }

    /** Zerlegt eine Adressliste ("a@x, b@y; <c@z>") in einzelne Adressen ohne Namen. */
    public static List<String> adressen(String liste) {
        List<String> ergebnis = new ArrayList<>();
        if (liste == null) {
            return ergebnis;
        }
        // Both comma and semicolon separate entries, e.g. "Anna <a@x>; b@y" gives [a@x, b@y].
        for (String teil : liste.split("[,;]")) {
            String a = teil.trim();
            int auf = a.indexOf('<');
            int zu = a.indexOf('>');
            // Only a '>' after the '<' counts; otherwise the trimmed entry is kept whole, and
            // empty entries are dropped.
            if (auf >= 0 && zu > auf) {
                a = a.substring(auf + 1, zu).trim();
            }
            if (!a.isEmpty()) {
                ergebnis.add(a);
            }
        }
        return ergebnis;
    }

    public String getAbsender() {
        return absender;
    }

    public void setAbsender(String absender) {
        this.absender = einzeilig(absender);
    }

    public String getEmpfaenger() {
        return empfaenger;
    }

    public void setEmpfaenger(String empfaenger) {
        this.empfaenger = einzeilig(empfaenger);
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = einzeilig(cc);
    }

    public String getBetreff() {
        return betreff;
    }

    public void setBetreff(String betreff) {
        this.betreff = einzeilig(betreff);
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = einzeilig(datum);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Unlike the header setters, the body keeps its line breaks; only null becomes "".
        this.text = text == null ? "" : text;
    }

    public boolean getNeu() {
        return neu;
    }

    public void setNeu(boolean neu) {
        this.neu = neu;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /** Der Nachrichtentext, wie er per SMTP und IMAP uebertragen wird. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("From: ").append(absender).append('\n');
        s.append("To: ").append(empfaenger).append('\n');
        // Cc is left out when it is empty, and parsing such text leaves cc as "".
        if (!cc.isEmpty()) {
            s.append("Cc: ").append(cc).append('\n');
        }
        s.append("Subject: ").append(betreff).append('\n');
        s.append("Date: ").append(datum).append('\n');
        // The blank line is what the constructor stops at, so header values must not contain line
        // breaks.
        s.append('\n').append(text);
        return s.toString();
    }
}
