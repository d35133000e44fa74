/*
 * Records one observed network event. Its kind and its node are fixed, while the time and all
 * detail fields stay writable, so whoever creates it fills only the details that apply to that
 * kind. Ereignisse stores these events in order and can later move zeit forward.
 */
package zalnerex.modern.lernpfad;

import zalnerex.hardware.knoten.Knoten;

import java.util.ArrayList;
import java.util.List;

public final class Ereignis {
    public enum Art {
        PING_ANTWORT,
        PING_OHNE_ANTWORT,
        PING_EMPFANGEN,
        ZEIT_ABGELAUFEN,
        HTTP,
        HTTP_ANFRAGE,
        DNS,
        DNS_ANFRAGE,
        DHCP,
        SMTP,
        IMAP,
        TLS,
        VPN,
        SYN_OHNE_ANTWORT,
        TCP_VERBUNDEN,
        BEFEHL,
        DATENAUSTAUSCH,
        SAT,
        NAT,
        OSI
    }

    public final Art art;
    public final Knoten knoten;

    public long zeit;
    public String quelle = "";
    public String ziel = "";
    public int port;
    public int status;
    public String pfad = "";
    public String host = "";
    public String name = "";
    public String typ = "";
    public final List<String> werte = new ArrayList<>();
    public Knoten gegenstelle;
    public final StringBuilder inhalt = new StringBuilder();

    public Ereignis(Art art, Knoten knoten, long zeit) {
        this.art = art;
        this.knoten = knoten;
        this.zeit = zeit;
    }

    @Override
    public String toString() {
        // Details appear only when set: port and status when positive, and pfad, name and werte
        // when non-empty. A null node prints as "-". For example, HTTP at node A from x to y on
        // port 80 with status 200 gives "HTTP@A[x->y:80 200]".
        String knoteName = knoten == null ? "-" : knoten.getName();
        return art + "@" + knoteName + "[" + quelle + "->" + ziel
                + (port > 0 ? ":" + port : "")
                + (pfad.isEmpty() ? "" : " " + pfad)
                + (status > 0 ? " " + status : "")
                + (name.isEmpty() ? "" : " " + name)
                + (werte.isEmpty() ? "" : " " + werte)
                + "]";
    }
}
