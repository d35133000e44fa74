/*
 * Records every Ethernet frame passed to addDatenEinheit in one shared instance, keyed by the
 * card's MAC address, and turns the recordings into table rows per TCP/IP layer. Writers and
 * readers meet on the map of per-MAC lists. The map lock is held only to look up or create a list,
 * and each list is then locked on its own, so appending for one card never waits on a copy being
 * made for another. A counter rises on every recording and on reset, so a window can compare
 * holeStand with its last value before calling getDaten with the index of the first frame it has
 * not shown. zeilen decodes a frame from Ethernet through ARP or IP, ICMP, TCP or UDP down to the
 * payload, and anwendung names the application protocol.
 */
package zalnerex.rahmenprogramm.nachrichten;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.system.SystemSoftware;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.transportschicht.TcpSegment;
import zalnerex.software.vermittlungsschicht.ArpPaket;
import zalnerex.software.vermittlungsschicht.IcmpPaket;
import zalnerex.software.vermittlungsschicht.IpPaket;
import zalnerex.software.vpn.Vpn;

/**
 * Zeichnet jeden Frame auf, den eine Netzwerkkarte eines InternetKnotens sendet oder empfaengt
 * (je MAC-Adresse eine Liste {Zeit in ms, Frame}, nur angehaengt), und bereitet ihn als
 * Tabellenzeilen je Schicht auf.
 */
public class Lauscher {

    /** Die vier Schichten des TCP/IP-Modells: Netzzugang, Internet, Transport, Anwendung. */
    public static final String[] PROTOKOLL_SCHICHTEN = { text("rp_lauscher_schicht0"), text("rp_lauscher_schicht1"),
            text("rp_lauscher_schicht2"), text("rp_lauscher_schicht3") };

    /**
     * Created eagerly with the class, and the constructor is private, so getLauscher always
     * returns this one instance.
     */
    private static final Lauscher LAUSCHER = new Lauscher();

    /** MAC-Adresse zu {Long Zeit (Epoche, ms), EthernetFrame}; gesperrt auf Map und Listen. */
    private final Map<String, LinkedList<Object[]>> datenEinheiten = new HashMap<>();
    /**
     * The last card and system seen per MAC. Concurrent maps let getInterfaceByID and
     * getSystemSoftwareByID read without a lock, and reset does not clear them.
     */
    private final Map<String, NetzwerkInterface> InterfaceById = new ConcurrentHashMap<>();
    private final Map<String, SystemSoftware> SystemSoftwareById = new ConcurrentHashMap<>();
    /**
     * Used only as a change marker that windows compare, never as a count of stored frames,
     * because reset raises it too.
     */
    private final AtomicLong stand = new AtomicLong();

    private Lauscher() {
    }

    public static Lauscher getLauscher() {
        return LAUSCHER;
    }

    /** Zeichnet einen gesendeten oder empfangenen Frame der Karte auf. */
    public void addDatenEinheit(NetzwerkInterface nic, SystemSoftware systemSoftware, EthernetFrame frame) {
        String mac = nic.getMac();
        // A null systemSoftware leaves any earlier entry for this MAC in place instead of removing
        // it.
        InterfaceById.put(mac, nic);
        if (systemSoftware != null) SystemSoftwareById.put(mac, systemSoftware);
        LinkedList<Object[]> liste;
        // Only the lookup or creation of the list runs under the map lock; the append below takes
        // the list's own lock.
        synchronized (datenEinheiten) {
            liste = datenEinheiten.computeIfAbsent(mac, k -> new LinkedList<>());
        }
        synchronized (liste) {
            liste.add(new Object[] { System.currentTimeMillis(), frame });
        }
        // Raised after the append, so a window that reads the new value and then calls getFrames
        // finds the frame.
        stand.incrementAndGet();
    }

    /** Zaehlt jeden aufgezeichneten Frame (Fenster fragen so billig nach Neuem). */
    public long holeStand() {
        return stand.get();
    }

    /** Vergisst alle Aufzeichnungen. */
    public void reset() {
        synchronized (datenEinheiten) {
            datenEinheiten.clear();
        }
        // Raising the counter on reset lets windows notice the emptied lists even though no frame
        // arrived.
        stand.incrementAndGet();
    }

    public NetzwerkInterface getInterfaceByID(String mac) {
        return mac == null ? null : InterfaceById.get(mac);
    }

    public SystemSoftware getSystemSoftwareByID(String mac) {
        return mac == null ? null : SystemSoftwareById.get(mac);
    }

    /** Die aufgezeichneten Frames der Karte (Kopie der Eintraege {Long, EthernetFrame}). */
    public List<Object[]> getFrames(String mac) {
        LinkedList<Object[]> liste;
        synchronized (datenEinheiten) {
            liste = datenEinheiten.get(mac);
        }
        // An unknown MAC gives an empty list rather than null.
        if (liste == null) return new ArrayList<>();
        synchronized (liste) {
            // The copy is taken under the list lock, so the caller can iterate it while new frames
            // keep being appended.
            return new ArrayList<>(liste);
        }
    }

    /**
     * Tabellenzeilen der Karte: je Frame eine Zeile je vorhandener Schicht, Spalten {Nr., Zeit,
     * Quelle, Ziel, Protokoll, Schicht, Inhalt}. Frames zaehlen ab 1.
     *
     * @param nurOberste nur die Zeile der hoechsten Schicht je Frame
     * @param ab         ab welchem Frame (Index ab 0)
     */
    public Object[][] getDaten(String mac, boolean nurOberste, int ab) {
        List<Object[]> frames = getFrames(mac);
        // A new formatter on each call, because SimpleDateFormat instances must not be shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        List<Object[]> zeilen = new ArrayList<>();
        // A negative ab counts as 0, and an ab at or past the end gives no rows. Example: 5 frames
        // and ab = 3 give frames 4 and 5, numbered i + 1.
        for (int i = Math.max(0, ab); i < frames.size(); i++) {
            List<Object[]> schichten = zeilen(String.valueOf(i + 1), format.format(new Date((Long) frames.get(i)[0])),
                    (EthernetFrame) frames.get(i)[1]);
            // zeilen appends rows from the lowest layer up and always adds the Ethernet row first,
            // so the last element is the highest layer and the list is never empty.
            if (nurOberste) zeilen.add(schichten.get(schichten.size() - 1));
            else zeilen.addAll(schichten);
        }
        return zeilen.toArray(new Object[0][]);
    }

    private static List<Object[]> zeilen(String nr, String zeit, EthernetFrame frame) {
        List<Object[]> z = new ArrayList<>();
        z.add(new Object[] { nr, zeit, frame.getQuellMacAdresse(), frame.getZielMacAdresse(), "Ethernet",
                PROTOKOLL_SCHICHTEN[0], frame.getTyp() });
        Object daten = frame.getDaten();
        if (daten instanceof ArpPaket) {
            ArpPaket arp = (ArpPaket) daten;
            // A request and a reply are shown with different message keys, each filled with the IP
            // (and for a reply the MAC) fields of the packet.
            String inhalt = arp.isAnfrage() ? text("rp_lauscher_arp1", arp.getZielIp(), arp.getQuellIp())
                    : text("rp_lauscher_arp2", arp.getQuellIp(), arp.getQuellMac());
            z.add(new Object[] { nr, zeit, arp.getQuellIp(), arp.getZielIp(), "ARP", PROTOKOLL_SCHICHTEN[1], inhalt });
        }
        // ARP frames and any other non-IP payload end here with only their Ethernet and ARP rows.
        if (!(daten instanceof IpPaket)) return z;
        IpPaket ip = (IpPaket) daten;
        if (ip instanceof IcmpPaket) {
            IcmpPaket icmp = (IcmpPaket) ip;
            // The message key is built from the ICMP type number; a type without a key shows the
            // key itself, since text falls back to it.
            String art = text("rp_lauscher_icmp" + icmp.getIcmpType(), String.valueOf(icmp.getSeqNr()));
            z.add(new Object[] { nr, zeit, ip.getSender(), ip.getEmpfaenger(), "ICMP", PROTOKOLL_SCHICHTEN[1],
                    art + ", TTL=" + ip.getTtl() });
            // ICMP returns early, so ICMP frames never get a transport or application row.
            return z;
        }
        z.add(new Object[] { nr, zeit, ip.getSender(), ip.getEmpfaenger(), "IP", PROTOKOLL_SCHICHTEN[1],
                "TTL=" + ip.getTtl() + ", ID=" + ip.getId() + ", Protocol=" + ip.getProtocol() });
        Segment segment = ip.getSegment();
        // An IP packet without a segment ends at the Internet layer.
        if (segment == null) return z;
        boolean tcp = segment instanceof TcpSegment;
        z.add(new Object[] { nr, zeit, String.valueOf(segment.getQuellPort()), String.valueOf(segment.getZielPort()),
                tcp ? "TCP" : "UDP", PROTOKOLL_SCHICHTEN[2], tcp ? segmentText((TcpSegment) segment)
                        : "len=" + (segment.getDaten() == null ? 8 : segment.getDaten().length() + 8) });
        String nutzlast = segment.getDaten();
        // The application row appears only for a non-empty payload.
        if (nutzlast != null && !nutzlast.isEmpty()) {
            z.add(new Object[] { nr, zeit, ip.getSender() + ":" + segment.getQuellPort(),
                    ip.getEmpfaenger() + ":" + segment.getZielPort(), anwendung(tcp, segment, nutzlast),
                    PROTOKOLL_SCHICHTEN[3], nutzlast });
        }
        return z;
    }

    private static String segmentText(TcpSegment s) {
        return "[" + s.flags() + "] seq=" + s.getSeqNummer() + " ack=" + s.getAckNummer() + " win=" + s.getWindow();
    }

    /** Das Protokoll der Anwendungsschicht: TLS und VPN am Inhalt, sonst am Port. */
    static String anwendung(boolean tcp, Segment segment, String nutzlast) {
        // Content is checked before ports and the first match wins, so a TLS record on port 443 is
        // shown as TLS rather than HTTP.
        if (Tls.istRecord(nutzlast)) return "TLS";
        if (Vpn.istRecord(nutzlast)) return "VPN";
        int q = segment.getQuellPort(), z = segment.getZielPort();
        if (q == 53 || z == 53) return "DNS";
        if (q == 67 || z == 67 || q == 68 || z == 68 || nutzlast.startsWith("DHCP")) return "DHCP";
        if (q == 25 || z == 25) return "SMTP";
        if (q == 143 || z == 143) return "IMAP";
        if (q == 110 || z == 110) return "POP3";
        if (q == 520 || z == 520) return "RIP";
        if (tcp && (q == 80 || z == 80 || q == 8080 || z == 8080 || q == 443 || z == 443
                || nutzlast.startsWith("HTTP/") || nutzlast.matches("(?s)^(GET|POST|HEAD|PUT|DELETE) .*"))) {
            return "HTTP";
        }
        // Without a recognised protocol the transport protocol name is shown.
        return tcp ? "TCP" : "UDP";
    }

    /** Text aus den Sprachdateien; fehlt der Schluessel, der Schluessel selbst. */
    private static String text(String schluessel, Object... werte) {
        try {
            String muster = I18n.messages.getString(schluessel);
            // Without arguments the pattern is returned unchanged and never passed through
            // MessageFormat.
            return werte.length == 0 ? muster : MessageFormat.format(muster, werte);
        } catch (MissingResourceException fehlt) {
            // A missing key yields the key itself, so a row still shows readable text.
            return schluessel;
        }
    }
}
