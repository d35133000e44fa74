package zalnerex.software.email;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zalnerex.software.Anwendung;
import zalnerex.software.system.Datei;
import zalnerex.software.system.Dateisystem;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * E-Mail-Server: Konten mit Postfach fuer eine Maildomain, SMTP auf Port 25 (nimmt Mail fuer die
 * eigene Domain an und leitet andere Domains an deren Mailserver weiter, gefunden per MX-Eintrag
 * im DNS, ohne MX-Eintrag an die eingestellte Weiterleitung) und
 * IMAP auf Port 143. Die Postfaecher liegen zusaetzlich im Dateisystem des Rechners
 * ({@code mails/<benutzer>.txt}), damit sie mit dem Projekt gespeichert werden.
 */
public class EmailServer extends Anwendung {

    public static final int SMTP_PORT = 25;
    public static final int IMAP_PORT = 143;
    static final String ORDNER = "mails";

    private final IMAPServer imap = new IMAPServer(IMAP_PORT, this);
    private final SMTPServer smtp = new SMTPServer(SMTP_PORT, this);
    private final Map<String, EmailKonto> konten = new LinkedHashMap<>();
    private final List<EmailKonto> geladen = new ArrayList<>();
    private final long uidValidity = System.currentTimeMillis() / 1000;
    private String mailDomain = "";
    private String weiterleitung = "";
    private boolean aktiv;

    @Override
    public void setSystemSoftware(InternetKnotenBetriebssystem os) {
        super.setSystemSoftware(os);
        imap.setSystemSoftware(os);
        smtp.setSystemSoftware(os);
    }

    @Override
    public synchronized void starten() {
        super.starten();
        for (EmailKonto k : getListeBenutzerkonten()) {
            postfachLaden(k);
        }
        imap.setAktiv(aktiv);
        smtp.setAktiv(aktiv);
        imap.starten();
        smtp.starten();
    }

    @Override
    public synchronized void beenden() {
        imap.beenden();
        smtp.beenden();
        super.beenden();
    }

    // ---------------------------------------------------------------- Einstellungen

    /** Ob der Server eingeschaltet ist (SMTP und IMAP laufen in der Simulation). */
    public boolean isAktiv() {
        return aktiv;
    }

    public void setAktiv(boolean aktiv) {
        this.aktiv = aktiv;
        imap.setAktiv(aktiv);
        smtp.setAktiv(aktiv);
        benachrichtigeBeobachter();
    }

    public String getMailDomain() {
        return mailDomain;
    }

    public void setMailDomain(String mailDomain) {
        this.mailDomain = mailDomain == null ? "" : mailDomain.trim().toLowerCase(Locale.ROOT);
        benachrichtigeBeobachter();
    }

    /** Server fuer fremde Domains, falls kein MX-Eintrag gefunden wird; leer: keiner. */
    public String getWeiterleitung() {
        return weiterleitung;
    }

    public void setWeiterleitung(String weiterleitung) {
        this.weiterleitung = weiterleitung == null ? "" : weiterleitung.trim();
    }

    /** Die Konten als Text, je Zeile {@code benutzer:passwort}. */
    public synchronized String getKonten() {
        StringBuilder s = new StringBuilder();
        for (EmailKonto k : konten.values()) {
            s.append(k.getBenutzername()).append(':').append(k.getPasswort()).append('\n');
        }
        return s.toString();
    }

    /** Setzt die Konten; Postfaecher gleichnamiger Konten bleiben erhalten. */
    public void setKonten(String text) {
        synchronized (this) {
            Map<String, EmailKonto> alt = new LinkedHashMap<>(konten);
            konten.clear();
            for (String zeile : (text == null ? "" : text).split("\r?\n")) {
                String z = zeile.trim();
                if (z.isEmpty() || z.startsWith("#")) {
                    continue;
                }
                int dp = z.indexOf(':');
                String name = (dp < 0 ? z : z.substring(0, dp)).trim();
                if (name.isEmpty()) {
                    continue;
                }
                EmailKonto k = alt.remove(schluessel(name));
                if (k == null) {
                    k = new EmailKonto(name, "");
                }
                k.setPasswort(dp < 0 ? "" : z.substring(dp + 1).trim());
                konten.put(schluessel(name), k);
            }
        }
        for (EmailKonto k : getListeBenutzerkonten()) {
            postfachLaden(k);
        }
        benachrichtigeBeobachter();
    }

    private static String schluessel(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- Konten

    /** Legt ein Konto an oder setzt das Passwort eines vorhandenen. */
    public EmailKonto kontoHinzufuegen(String benutzer, String passwort) {
        EmailKonto k;
        synchronized (this) {
            k = konten.get(schluessel(benutzer));
            if (k == null) {
                k = new EmailKonto(benutzer, passwort);
                konten.put(schluessel(benutzer), k);
            } else {
                k.setPasswort(passwort);
            }
        }
        postfachLaden(k);
        benachrichtigeBeobachter();
        return k;
    }

    /** Entfernt das Konto samt Postfach. */
    public boolean kontoEntfernen(String benutzer) {
        EmailKonto k;
        synchronized (this) {
            k = konten.remove(schluessel(benutzer));
            geladen.remove(k);
        }
        if (k != null && getSystemSoftware() != null) {
            Dateisystem ds = getSystemSoftware().getDateisystem();
            ds.loescheDatei(ds.holeRootPfad() + "/" + ORDNER + "/" + dateiName(k));
        }
        benachrichtigeBeobachter();
        return k != null;
    }

    public synchronized List<EmailKonto> getListeBenutzerkonten() {
        return new ArrayList<>(konten.values());
    }

    /** Konto zu Benutzername (oder Adresse der eigenen Domain) und Passwort; null, wenn keins passt. */
    public EmailKonto sucheKonto(String benutzer, String passwort) {
        EmailKonto k = kontoZu(benutzer);
        return k != null && passwort != null && k.getPasswort().equals(passwort) ? k : null;
    }

    /** Konto zu Benutzername oder Adresse der eigenen Domain; null, wenn es keins gibt. */
    public synchronized EmailKonto kontoZu(String benutzerOderAdresse) {
        if (benutzerOderAdresse == null) {
            return null;
        }
        String name = benutzerOderAdresse.trim();
        int at = name.indexOf('@');
        if (at >= 0) {
            if (!istLokal(name)) {
                return null;
            }
            name = name.substring(0, at);
        }
        return konten.get(schluessel(name));
    }

    /** Ob die Adresse zur eigenen Maildomain gehoert (ohne Domain: jede Adresse). */
    public boolean istLokal(String adresse) {
        int at = adresse.indexOf('@');
        return mailDomain.isEmpty() || at >= 0 && adresse.substring(at + 1).trim().equalsIgnoreCase(mailDomain);
    }

    /** Stabile UID einer Nachricht im Konto (beim ersten Aufruf vergeben). */
    public int uid(EmailKonto konto, Email email) {
        synchronized (konto) {
            if (email.uid <= 0) {
                email.uid = konto.naechsteUid++;
            }
            return email.uid;
        }
    }

    public long uidValidity() {
        return uidValidity;
    }

    /** Name des Servers fuer Begruessung und HELO: mail.&lt;domain&gt; bzw. der Rechnername. */
    String hostName() {
        if (!mailDomain.isEmpty()) {
            return "mail." + mailDomain;
        }
        InternetKnotenBetriebssystem os = getSystemSoftware();
        return os == null || os.getKnoten() == null ? "localhost" : os.getKnoten().getName();
    }

    // ---------------------------------------------------------------- Zustellung

    /**
     * Nimmt eine per SMTP eingelieferte Nachricht an: legt sie in die Postfaecher der eigenen
     * Domain und leitet den Rest weiter.
     */
    void annehmen(String text, String absender, List<String> empfaenger) {
        Map<String, List<String>> fremd = new LinkedHashMap<>();
        for (String an : empfaenger) {
            if (istLokal(an)) {
                EmailKonto k = kontoZu(an);
                if (k != null) {
                    Email mail = new Email(text);
                    uid(k, mail);
                    k.getNachrichten().add(mail);
                    benachrichtigeBeobachter("-> " + k.getBenutzername() + ": " + mail.getBetreff());
                }
            } else {
                fremd.computeIfAbsent(an.substring(an.indexOf('@') + 1).toLowerCase(Locale.ROOT),
                        d -> new ArrayList<>()).add(an);
            }
        }
        kontenSpeichern();
        for (Map.Entry<String, List<String>> e : fremd.entrySet()) {
            ausfuehren("weiterleitenJetzt", new Object[] { text, absender == null ? "" : absender, e.getKey(), e.getValue() });
        }
        benachrichtigeBeobachter();
    }

    /** Leitet die Nachricht an den Mailserver der Domain weiter (im Strang des Servers). */
    void weiterleitenJetzt(String text, String absender, String domain, List<String> an) {
        String ziel = mailserverZu(domain);
        if (ziel == null) {
            benachrichtigeBeobachter("MX " + domain + ": ?");
            return;
        }
        benachrichtigeBeobachter("=> " + domain + " (" + ziel + ")");
        try {
            SMTPClient.senden(getSystemSoftware(), ziel, hostName(), absender, an, new Email(text));
            benachrichtigeBeobachter("=> " + String.join(", ", an) + ": 250");
        } catch (Exception fehler) {
            benachrichtigeBeobachter("=> " + String.join(", ", an) + ": " + fehler.getMessage());
        }
    }

    /**
     * IP-Adresse des Mailservers einer fremden Domain: der Name aus ihrem MX-Eintrag, per DNS
     * aufgeloest; ohne MX-Eintrag die eingestellte Weiterleitung; sonst null.
     */
    String mailserverZu(String domain) {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null) {
            return null;
        }
        String mx = os.aufloesenMX(domain);
        if (mx != null) {
            String[] teile = mx.trim().split("\\s+");
            String name = teile[teile.length - 1].replaceFirst("\\.$", "");
            benachrichtigeBeobachter("MX " + domain + " = " + name);
            return os.aufloesen(name);
        }
        return weiterleitung.isEmpty() ? null : os.aufloesen(weiterleitung);
    }

    // ---------------------------------------------------------------- Postfaecher im Dateisystem

    private static String dateiName(EmailKonto k) {
        return k.getBenutzername().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_") + ".txt";
    }

    /** Schreibt alle Postfaecher ins Dateisystem des Rechners. */
    public void kontenSpeichern() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null) {
            return;
        }
        Dateisystem ds = os.getDateisystem();
        for (EmailKonto k : getListeBenutzerkonten()) {
            StringBuilder s = new StringBuilder();
            List<Email> postfach = k.getNachrichten();
            synchronized (postfach) {
                for (Email e : postfach) {
                    String inhalt = e.toString();
                    s.append("MAIL ").append(e.uid).append(' ').append(e.getNeu() ? 1 : 0).append(' ')
                            .append(e.getDelete() ? 1 : 0).append(' ').append(inhalt.length()).append('\n')
                            .append(inhalt).append('\n');
                }
            }
            synchronized (this) {
                if (!geladen.contains(k)) {
                    geladen.add(k);
                }
            }
            ds.speicherDatei(ds.holeRootPfad() + "/" + ORDNER, new Datei(dateiName(k), "text", s.toString()));
        }
    }

    /** Liest das Postfach eines Kontos einmal aus dem Dateisystem, wenn es dort liegt. */
    private void postfachLaden(EmailKonto k) {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null) {
            return;
        }
        synchronized (this) {
            if (geladen.contains(k)) {
                return;
            }
        }
        Dateisystem ds = os.getDateisystem();
        Datei datei = ds.holeDatei(ds.holeRootPfad() + "/" + ORDNER + "/" + dateiName(k));
        if (datei == null) {
            return;
        }
        synchronized (this) {
            geladen.add(k);
        }
        String s = datei.getDateiInhalt() == null ? "" : datei.getDateiInhalt();
        List<Email> postfach = k.getNachrichten();
        synchronized (postfach) {
            int pos = 0;
            while (pos < s.length()) {
                int ende = s.indexOf('\n', pos);
                if (ende < 0) {
                    break;
                }
                String[] kopf = s.substring(pos, ende).split(" ");
                try {
                    int laenge = Integer.parseInt(kopf[4]);
                    int start = ende + 1;
                    Email e = new Email(s.substring(start, Math.min(s.length(), start + laenge)));
                    e.uid = Integer.parseInt(kopf[1]);
                    e.setNeu("1".equals(kopf[2]));
                    e.setDelete("1".equals(kopf[3]));
                    synchronized (k) {
                        k.naechsteUid = Math.max(k.naechsteUid, e.uid + 1);
                    }
                    postfach.add(e);
                    pos = start + laenge + 1;
                } catch (RuntimeException kaputt) {
                    break;
                }
            }
        }
    }
}
