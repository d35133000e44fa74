/*
 * Shared helpers for a simulated VPN tunnel. They build and parse the line-based text records that
 * client and server exchange, and wrap the RSA and AES key handling. Inner IP packets are turned
 * into a text form and back, so they can travel as record payloads. A bounded, synchronized
 * archive keeps the plaintext of tunneled packets under a record key for later display. Clients
 * and servers register per node operating system in weak maps; the hooks ausgehend and eingehend
 * consult them only while the registration count is non-zero, and ipconfig and route render the
 * connected client's tunnel.
 */
package zalnerex.software.vpn;

import zalnerex.modern.Texts;
import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.transportschicht.TcpSegment;
import zalnerex.software.transportschicht.UdpSegment;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;
import zalnerex.software.vermittlungsschicht.VermittlungsProtokoll;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gemeinsame Hilfen für den simulierten VPN-Tunnel zwischen {@link VpnClient} und {@link VpnServer}.
 *
 * <p>Hier liegen die gemeinsamen Konstanten, die textuellen Datenblock-Formate, die
 * RSA-/AES-Hilfen, die Textform getunnelter IP-Pakete, ein Klartext-Archiv der getunnelten
 * Pakete sowie die prozessweite Registrierung der VPN-Clients und -Server.
 */
public final class Vpn {

    /** Standard-Port des VPN (in Anlehnung an den gewöhnlichen OpenVPN-Port). */
    public static final int PORT = 1194;

    /** Standard-Tunnelnetz. */
    public static final String NETZ_STANDARD = "10.8.0.0";
    /**
     * Fixed /24 mask. Zugang.text, Zugang.anzeige and ipconfig print it for the client's tunnel
     * address, and Zugang.aus uses it when networkmask is missing.
     */
    public static final String MASKE = "255.255.255.0";

    /* ----- Kennungen der VPN-Datenblöcke ----- */
    static final String CLIENT_HELLO = "VPN ClientHello";
    /**
     * Every record starts with one of these header lines, all sharing the "VPN " prefix that
     * istRecord tests. art strips that prefix and any " +" suffix, so "VPN ServerHello + ..."
     * yields "ServerHello".
     */
    static final String SERVER_HELLO = "VPN ServerHello";
    static final String LOGIN        = "VPN Login";
    static final String ACCEPT       = "VPN Accept";
    static final String REJECT       = "VPN Reject";
    static final String DATA         = "VPN Data";
    static final String CLOSE        = "VPN Close";

    /**
     * Only static members exist, so no instances are created.
     */
    private Vpn() {
    }

    /* ====================================================================== */
    /*  Erkennung und Zerlegung von Daten-Blöcken                              */
    /* ====================================================================== */

    /** {@code true}, wenn der Text ein VPN-Datenblock ist. */
    public static boolean istRecord(String payload) {
        // A null payload gives false instead of throwing; only the prefix is checked, so any text
        // starting with it counts as a record.
        return payload != null && payload.startsWith("VPN ");
    }

    /** Datenblock-Art ohne Begleittext (z.&nbsp;B. {@code "ClientHello"} aus {@code "VPN ClientHello"}). */
    public static String art(String payload) {
        if (!istRecord(payload)) {
            return null;
        }
        // Only the first line is inspected; the split limit of 2 leaves the rest unsplit.
        // substring(4) drops the four-character "VPN " prefix.
        String kopf = payload.split("\n", 2)[0].substring(4).trim();
        // A suffix introduced by " +" is cut off; headers without it are returned whole after
        // trimming.
        int klammer = kopf.indexOf(" +");
        return klammer > 0 ? kopf.substring(0, klammer) : kopf;
    }

    /** Wert hinter dem ersten {@code ": "} einer Datenblock-Zeile. */
    static String wert(String zeile) {
        // Only the first ": " separates label and value, so the value itself may contain ": ".
        // Without it the whole trimmed line is returned: "abc" gives "abc", while "Key: x: y "
        // gives "x: y".
        int i = zeile.indexOf(": ");
        return i < 0 ? zeile.trim() : zeile.substring(i + 2).trim();
    }

    /** Wert der Zeile {@code zeilenIndex} (ab 0 gezählt) eines mehrzeiligen Datenblocks. */
    static String feld(String payload, int zeilenIndex) {
        // Index 0 is the header line, so field values start at index 1. A missing line yields an
        // empty string rather than an exception; split also drops trailing empty lines.
        String[] z = payload.split("\n");
        return z.length > zeilenIndex ? wert(z[zeilenIndex]) : "";
    }

    /* ====================================================================== */
    /*  Datenblock-Erzeugung                                                   */
    /* ====================================================================== */

    static String clientHello() {
        // Three lines: header, offered methods and a random value from Tls.zufall. Labels come
        // from Texts and vary with language, so parsing relies on line positions, not label text.
        return CLIENT_HELLO + "\n" + Texts.get("tls.f.methods") + ": RSA, AES-128\n" + Texts.get("tls.f.random") + ": "
                + Tls.zufall();
    }

    static String serverHello(Tls.Zertifikat z) {
        // Header plus five certificate lines in fixed order: names joined with ", ", issuer,
        // valid-until, key and signature. zertifikatAus reads them back by positions 1 to 5, so
        // both orders must stay in step.
        return SERVER_HELLO + " + " + Texts.get("tls.certificate") + "\n" + Texts.get("tls.f.for") + ": "
                + String.join(", ", z.namen) + "\n" + Texts.get("tls.f.issuer") + ": " + z.aussteller + "\n"
                + Texts.get("tls.f.valid") + ": " + z.gueltigBis + "\n" + Texts.get("tls.f.key") + ": " + z.schluessel
                + "\n" + Texts.get("tls.f.signature") + ": " + z.unterschrift;
    }

    static Tls.Zertifikat zertifikatAus(String payload) {
        String[] z = payload.split("\n");
        // Fewer than six lines (header plus five fields) means no certificate, and null is
        // returned.
        if (z.length < 6) {
            return null;
        }
        List<String> namen = new ArrayList<String>();
        // Names are split on commas and trimmed; empty pieces, e.g. from "a,,b" or a trailing
        // comma, are skipped.
        for (String n : wert(z[1]).split(",")) {
            if (!n.trim().isEmpty()) {
                namen.add(n.trim());
            }
        }
        // Argument order matches the line order written by serverHello.
        return new Tls.Zertifikat(namen, wert(z[2]), wert(z[3]), wert(z[4]), wert(z[5]));
    }

    static String login(String sitzung, String nutzer) {
        return LOGIN + "\n" + Texts.get("vpn.f.sessionkey") + ": " + sitzung + "\n" + Texts.get("vpn.f.login") + ": "
                + nutzer;
    }

    static String accept(String zugang) {
        return ACCEPT + "\n" + Texts.get("vpn.f.access") + ": " + zugang;
    }

    /**
     * Same two-line layout as close; only the header differs, which art distinguishes.
     */
    static String reject(String grund) {
        return REJECT + "\n" + Texts.get("tls.f.reason") + ": " + grund;
    }

    /**
     * The given text is placed unchanged after the label; the record layer adds no encryption of
     * its own.
     */
    static String daten(String geheim) {
        return DATA + "\n" + Texts.get("tls.f.data") + ": " + geheim;
    }

    static String close(String grund) {
        return CLOSE + "\n" + Texts.get("tls.f.reason") + ": " + grund;
    }

    /* ====================================================================== */
    /*  Verschlüsselung                                                        */
    /* ====================================================================== */

    private static final SecureRandom RNG = new SecureRandom();

    /** Zufälliger AES-128-Schlüssel. */
    static SecretKey neuerSchluessel() {
        // Sixteen random bytes give a 128-bit key, matching the AES-128 offered in clientHello.
        // SecretKeySpec wraps the bytes directly without any derivation.
        byte[] bytes = new byte[16];
        RNG.nextBytes(bytes);
        return new SecretKeySpec(bytes, "AES");
    }

    /** RSA-Verschlüsselung eines Klartextes nach Base64. */
    static String verschliessen(PublicKey empfaengerKey, byte[] klartext) throws Exception {
        // A new Cipher is created per call, so no cipher object is shared between threads. With
        // PKCS#1 v1.5 padding the plaintext may be at most the key size in bytes minus 11, e.g.
        // 245 bytes for a 2048-bit key; longer input makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, empfaengerKey);
        // Base64 keeps the binary ciphertext on a single text line of a record.
        return Base64.getEncoder().encodeToString(cipher.doFinal(klartext));
    }

    /** RSA-Entschlüsselung eines Base64-Textes. */
    static byte[] oeffnen(PrivateKey eigenerKey, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, eigenerKey);
        // trim removes surrounding whitespace left over from line parsing. A wrong key or damaged
        // data makes decoding or doFinal throw, and the exception reaches the caller.
        return cipher.doFinal(Base64.getDecoder().decode(base64.trim()));
    }

    /** UTF-8-Bytes eines Strings. */
    static byte[] utf8(String text) {
        // A fixed charset gives both tunnel ends the same bytes whatever the platform default.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /* ====================================================================== */
    /*  VPN-Zugang                                                             */
    /* ====================================================================== */

    /** Adresse, vergebenes Tunnelnetz und Adresse des VPN-Servers. */
    static final class Zugang {
        final String adresse;
        final String netz;
        final String netzMaske;
        final String server;

        Zugang(String adresse, String netz, String netzMaske, String server) {
            this.adresse = adresse;
            this.netz = netz;
            this.netzMaske = netzMaske;
            this.server = server;
        }

        /**
         * One key=value line per field, in the format that aus reads back. The netmask line always
         * holds MASKE.
         */
        String text() {
            return "address=" + adresse + "\n" + "netmask=" + MASKE + "\n" + "network=" + netz + "\n" + "networkmask="
                    + netzMaske + "\n" + "server=" + server;
        }

        /**
         * Each line is split at its first '='; both sides are trimmed. Lines without '=' or
         * starting with it (e > 0) are ignored, and a later duplicate key overwrites an earlier
         * one.
         */
        static Zugang aus(String text) {
            Map<String, String> werte = new HashMap<String, String>();
            for (String zeile : text.split("\n")) {
                int e = zeile.indexOf('=');
                if (e > 0) {
                    werte.put(zeile.substring(0, e).trim(), zeile.substring(e + 1).trim());
                }
            }
            // address and network are required, otherwise null. networkmask falls back to MASKE
            // and server to an empty string.
            if (!werte.containsKey("address") || !werte.containsKey("network")) {
                return null;
            }
            return new Zugang(werte.get("address"), werte.get("network"), werte.getOrDefault("networkmask", MASKE),
                    werte.getOrDefault("server", ""));
        }

        /** Zugang in klarer, bereits übersetzter Form (für die Sitzungsanzeige). */
        String anzeige() {
            return Texts.get("vpn.access.address") + ": " + adresse + " / " + Vpn.praefix(MASKE) + "\n"
                    + Texts.get("vpn.access.network") + ": " + netz + "/" + Vpn.praefix(netzMaske) + "\n"
                    + Texts.get("vpn.access.server") + ": " + server;
        }
    }

    /* ====================================================================== */
    /*  Textform getunnelter IP-Pakete                                         */
    /* ====================================================================== */

    static String kodieren(IpPaket paket) {
        StringBuilder sb = new StringBuilder();
        sb.append("IP ").append(paket.getSender()).append(" > ").append(paket.getEmpfaenger())
                .append(" ttl=").append(paket.getTtl()).append(" proto=").append(paket.getProtocol());
        Segment segment = paket.getSegment();
        if (segment instanceof TcpSegment) {
            TcpSegment tcp = (TcpSegment) segment;
            sb.append("\nTCP ").append(tcp.getQuellPort()).append(" > ").append(tcp.getZielPort())
                    .append(" seq=").append(tcp.getSeqNummer()).append(" ack=").append(tcp.getAckNummer())
                    .append(" flags=").append(flags(tcp)).append(" win=").append(tcp.getWindow())
                    .append(" off=").append(tcp.getDataOffset()).append(" urgp=").append(tcp.getUrgentPointer())
                    .append(" sum=").append(tcp.getPruefSumme());
        } else {
            // Every segment that is not TCP gets a UDP header line; len is appended only for an
            // actual UdpSegment.
            sb.append("\nUDP ").append(segment.getQuellPort()).append(" > ").append(segment.getZielPort())
                    .append(" sum=").append(segment.getPruefSumme());
            if (segment instanceof UdpSegment) {
                sb.append(" len=").append(((UdpSegment) segment).getLaenge());
            }
        }
        // The marker separates null data ("-") from empty data ("+" and an empty line), so
        // dekodieren can restore either. Because the data comes last, it may itself contain line
        // breaks.
        if (segment.getDaten() == null) {
            sb.append("\n-");
        } else {
            sb.append("\n+\n").append(segment.getDaten());
        }
        return sb.toString();
    }

    /**
     * One letter per set flag in the order U A P R S F, e.g. SYN with ACK gives "AS". No flags
     * gives "-", so the token is never empty and the space-separated line stays parseable.
     */
    private static String flags(TcpSegment tcp) {
        StringBuilder s = new StringBuilder();
        if (tcp.isUrg()) s.append('U');
        if (tcp.isAck()) s.append('A');
        if (tcp.isPush()) s.append('P');
        if (tcp.isRst()) s.append('R');
        if (tcp.isSyn()) s.append('S');
        if (tcp.isFin()) s.append('F');
        return s.length() == 0 ? "-" : s.toString();
    }

    /**
     * Collects key=value tokens from index erste onward. Tokens without '=' or starting with it
     * are skipped, and later duplicates win.
     */
    private static Map<String, String> werte(String[] token, int erste) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = erste; i < token.length; i++) {
            int e = token[i].indexOf('=');
            if (e > 0) {
                map.put(token[i].substring(0, e), token[i].substring(e + 1));
            }
        }
        return map;
    }

    /**
     * Any RuntimeException counts as unreadable and gives the default: a non-number, an
     * out-of-range value, or null text failing at trim.
     */
    private static int zahl(String text, int standard) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return standard;
        }
    }

    /**
     * Parses as long because sequence and acknowledgement numbers may exceed the int range;
     * unreadable text gives 0.
     */
    private static long gross(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Baut ein IP-Paket mit Segment aus seiner Textform wieder als Objekt auf. */
    static IpPaket dekodieren(String klartext) {
        // Limit 4 keeps everything after the marker line in z[3], including line breaks inside the
        // data.
        String[] z = klartext.split("\n", 4);
        String[] ip = z[0].split(" ");          // IP <sender> > <empf> ttl= proto=
        Map<String, String> ipWerte = werte(ip, 4);
        // proto and ttl default to 6 and 64 when the pair is missing or unreadable.
        IpPaket paket = new IpPaket(zahl(ipWerte.getOrDefault("proto", "6"), 6), -1);
        // Tokens 1 and 3 surround the ">" token. A first line with too few tokens throws here,
        // which beschreibung catches.
        paket.setSender(ip[1]);
        paket.setEmpfaenger(ip[3]);
        paket.setTtl(zahl(ipWerte.getOrDefault("ttl", "64"), 64));

        // Text with only one line makes z[1] throw, which also ends in beschreibung's catch.
        String[] tr = z[1].split(" ");          // TCP <src> > <dst> seq= ...
        Map<String, String> trWerte = werte(tr, 4);
        Segment segment;
        // Any header word other than TCP produces a UDP segment.
        if ("TCP".equals(tr[0])) {
            TcpSegment tcp = new TcpSegment();
            tcp.setSeqNummer(gross(trWerte.getOrDefault("seq", "0")));
            tcp.setAckNummer(gross(trWerte.getOrDefault("ack", "0")));
            String flags = trWerte.getOrDefault("flags", "-");
            // Each flag is found by its letter anywhere in the token, so letter order is
            // irrelevant and "-" sets none.
            tcp.setUrg(flags.indexOf('U') >= 0);
            tcp.setAck(flags.indexOf('A') >= 0);
            tcp.setPush(flags.indexOf('P') >= 0);
            tcp.setRst(flags.indexOf('R') >= 0);
            tcp.setSyn(flags.indexOf('S') >= 0);
            tcp.setFin(flags.indexOf('F') >= 0);
            tcp.setWindow(zahl(trWerte.getOrDefault("win", "0"), 0));
            tcp.setDataOffset(zahl(trWerte.getOrDefault("off", "0"), 0));
            tcp.setUrgentPointer(zahl(trWerte.getOrDefault("urgp", "0"), 0));
            segment = tcp;
        } else {
            UdpSegment udp = new UdpSegment();
            udp.setLaenge(zahl(trWerte.getOrDefault("len", "0"), 0));
            segment = udp;
        }
        // Ports come from tokens 1 and 3; unreadable values give 0, as does a missing checksum.
        segment.setQuellPort(zahl(tr[1], 0));
        segment.setZielPort(zahl(tr[3], 0));
        segment.setPruefSumme(zahl(trWerte.getOrDefault("sum", "0"), 0));
        // Data is set only after a "+" marker; a "+" without a further line gives an empty string.
        // "-" or no marker leaves the new segment's default.
        if (z.length > 2 && z[2].equals("+")) {
            segment.setDaten(z.length > 3 ? z[3] : "");
        }
        paket.setSegment(segment);
        return paket;
    }

    /** Öffentlicher Zugang zu {@link #dekodieren(String)}. */
    public static IpPaket paket(String wiresharkText) {
        // Exceptions from dekodieren reach the caller here, unlike in beschreibung.
        return dekodieren(wiresharkText);
    }

    /**
     * Klartext-Beschreibung des inneren Pakets für die VPN-Sitzungsanzeige;
     * bei nicht lesbarem Text wird dieser unverändert zurückgegeben.
     */
    public static String beschreibung(String paketText) {
        // Builds localized text: an IP line, then a port line naming TCP or UDP. For TCP, set SYN,
        // FIN, RST and ACK flags follow in parentheses; URG and PSH are not shown. Non-empty data
        // follows after a blank line. Any RuntimeException while decoding returns the input
        // unchanged.
        try {
            IpPaket paket = dekodieren(paketText);
            Segment segment = paket.getSegment();
            StringBuilder s = new StringBuilder();
            s.append(Texts.format("vpn.inner.ip", paket.getSender(), paket.getEmpfaenger()));
            if (segment instanceof TcpSegment) {
                TcpSegment tcp = (TcpSegment) segment;
                List<String> flags = new ArrayList<String>();
                if (tcp.isSyn()) flags.add("SYN");
                if (tcp.isFin()) flags.add("FIN");
                if (tcp.isRst()) flags.add("RST");
                if (tcp.isAck()) flags.add("ACK");
                s.append("\n").append(Texts.format("vpn.inner.port", "TCP",
                        String.valueOf(segment.getQuellPort()), String.valueOf(segment.getZielPort())));
                if (!flags.isEmpty()) {
                    s.append(" (").append(String.join(", ", flags)).append(")");
                }
            } else {
                s.append("\n").append(Texts.format("vpn.inner.port", "UDP",
                        String.valueOf(segment.getQuellPort()), String.valueOf(segment.getZielPort())));
            }
            if (segment.getDaten() != null && !segment.getDaten().isEmpty()) {
                s.append("\n\n").append(segment.getDaten());
            }
            return s.toString();
        } catch (RuntimeException e) {
            return paketText;
        }
    }

    /* ====================================================================== */
    /*  Klartext-Archiv der getunnelten Pakete                                 */
    /* ====================================================================== */

    /** Klartext eines getunnelten Pakets samt Zuordnungsdaten. */
    public static final class Klartext {
        public final String anzeige;
        /** Das innere IP-Paket in Textform. */
        public final String paket;
        /** {@code true}, wenn das Paket vom VPN-Client ausgeht, sonst vom Server. */
        public final boolean vonClient;
        /** VPN-Adresse, der das Paket zugeordnet ist. */
        public final String vpnAdresse;

        Klartext(String anzeige, String paket, boolean vonClient, String vpnAdresse) {
            this.anzeige = anzeige;
            this.paket = paket;
            this.vonClient = vonClient;
            this.vpnAdresse = vpnAdresse;
        }
    }

    /** Begrenztes Archiv (ältere Einträge werden ab dieser Menge verworfen). */
    private static final Map<String, Klartext> ARCHIV = Collections.synchronizedMap(
            new LinkedHashMap<String, Klartext>(256, 0.75f, false) {
                private static final long serialVersionUID = 1L;

                // Insertion order (access order false) means the earliest inserted entry is
                // dropped once a put pushes the size past 20000; reads do not refresh entries. The
                // synchronized wrapper makes each single call atomic.
                protected boolean removeEldestEntry(Map.Entry<String, Klartext> eintrag) {
                    return size() > 20000;
                }
            });

    /** Merkt sich einen getunnelten Inhalt unter seinem Schlüssel – der erste Eintrag gewinnt. */
    static void merken(String schluessel, Klartext klartext) {
        // putIfAbsent keeps the first Klartext per key, so a repeated key never overwrites it. A
        // key evicted from the archive can be stored again.
        ARCHIV.putIfAbsent(schluessel, klartext);
    }

    /** Liefert den gemerkten Klartext zu einem Datenblock-Schlüssel (oder {@code null}). */
    public static Klartext klartext(String schluessel) {
        // A null key returns null without touching the map; never-stored or evicted keys also give
        // null.
        return schluessel == null ? null : ARCHIV.get(schluessel);
    }

    /** Liegen beide IPv4-Adressen unter der Maske im selben Netz? */
    static boolean imNetz(String ipA, String ipB, String maske) {
        // Any null argument gives false instead of being passed to gleichesRechnernetz.
        return ipA != null && ipB != null && maske != null && VermittlungsProtokoll.gleichesRechnernetz(ipA, ipB, maske);
    }

    /* ====================================================================== */
    /*  Prozessweite Registrierung der VPN-Clients und -Server                 */
    /* ====================================================================== */

    private static final Map<InternetKnotenBetriebssystem, VpnClient> CLIENTS = new WeakHashMap<>();
    /**
     * Weak keys let an operating system object no longer referenced elsewhere drop out together
     * with its entry. WeakHashMap itself is unsynchronized, so every access goes through the
     * synchronized methods below.
     */
    private static final Map<InternetKnotenBetriebssystem, VpnServer> SERVER  = new WeakHashMap<>();
    /** Anzahl registrierter Clients und Server; bei 0 entfallen die Tunnel-Abfragen. */
    private static volatile int anzahl;

    /**
     * anzahl is recomputed from both map sizes, not incremented. Repeated registration of the same
     * node therefore cannot inflate it, and cleared weak entries are discounted at the next
     * recomputation.
     */
    static synchronized void clientAn(InternetKnotenBetriebssystem os, VpnClient client) {
        CLIENTS.put(os, client);
        anzahl = CLIENTS.size() + SERVER.size();
    }
    static synchronized void clientAus(InternetKnotenBetriebssystem os, VpnClient client) {
        // Removes only if this exact client is registered, so a stale client deregistering cannot
        // remove a newer one for the same node.
        if (CLIENTS.get(os) == client) {
            CLIENTS.remove(os);
        }
        anzahl = CLIENTS.size() + SERVER.size();
    }
    static synchronized void serverAn(InternetKnotenBetriebssystem os, VpnServer server) {
        SERVER.put(os, server);
        anzahl = CLIENTS.size() + SERVER.size();
    }

    static synchronized void serverAus(InternetKnotenBetriebssystem os, VpnServer server) {
        // Same identity check as for clients: only the registered server instance removes itself.
        if (SERVER.get(os) == server) {
            SERVER.remove(os);
        }
        anzahl = CLIENTS.size() + SERVER.size();
    }

    /** VPN-Client dieses Knotens (oder {@code null}). */
    public static synchronized VpnClient client(InternetKnotenBetriebssystem os) {
        return os == null ? null : CLIENTS.get(os);
    }

    /** VPN-Server dieses Knotens (oder {@code null}). */
    public static synchronized VpnServer server(InternetKnotenBetriebssystem os) {
        return os == null ? null : SERVER.get(os);
    }

    /**
     * Reicht ausgehenden Verkehr an den VPN-Client dieses Knotens weiter.
     * Gibt {@code true} zurück, sobald der Client das Paket übernommen hat.
     */
    public static boolean ausgehend(InternetKnotenBetriebssystem os, IpPaket paket) {
        // Reading the volatile count without locking skips the synchronized lookup while nothing
        // is registered. No client, or a client whose tunneln declines the packet, gives false.
        if (anzahl == 0 || os == null) {
            return false;
        }
        VpnClient client = client(os);
        return client != null && client.tunneln(paket);
    }

    /**
     * Reicht ein Paket an den VPN-Server dieses Knotens weiter.
     * Gibt {@code true} zurück, wenn der Server das Paket übernommen hat.
     */
    public static boolean eingehend(InternetKnotenBetriebssystem os, IpPaket paket) {
        // Same fast path as ausgehend, but asks the node's server through zurueck.
        if (anzahl == 0 || os == null) {
            return false;
        }
        VpnServer server = server(os);
        return server != null && server.zurueck(paket);
    }

    /** Adapter-Block des verbundenen VPN-Clients (für {@code ipconfig}). */
    public static String ipconfig(InternetKnotenBetriebssystem os) {
        // Returns an empty string when there is no client or it is not connected. Otherwise it
        // returns a block that opens and closes with a newline: the adapter line with the server
        // address, the VPN address with MASKE, and the tunnel network.
        VpnClient client = client(os);
        if (client == null || !client.istVerbunden()) {
            return "";
        }
        return "\n" + Texts.format("vpn.ipconfig.adapter", client.serverAdresse()) + "\n" + I18n.messages.getString("sw_terminal_msg4") + " " + client.vpnAdresse()
                + "\n" + I18n.messages.getString("sw_terminal_msg5") + " " + MASKE + "\n" + Texts.format("vpn.ipconfig.network", client.tunnelNetz()) + "\n";
    }

    /** Die Route des VPN-Clients als Zeile der Routing-Tabelle. */
    public static String route(InternetKnotenBetriebssystem os, BiFunction<Integer, String, String> pad) {
        // Empty when there is no connected client or tunnel network.
        VpnClient client = client(os);
        if (client == null || !client.istVerbunden() || client.tunnelNetz() == null) {
            return "";
        }
        String netz = client.tunnelNetz().substring(0, client.tunnelNetz().indexOf('/'));
        String maske = maske(zahl(client.tunnelNetz().substring(client.tunnelNetz().indexOf('/') + 1), 24));
        String[] spalten = { netz, maske, client.serverVpnAdresse(), client.vpnAdresse() };
        StringBuilder sb = new StringBuilder("| ");
        for (String s : spalten) {
            // Columns are network, mask, the server's VPN address and the client's VPN address.
            // pad receives 15 minus the value's length and " ", so each column is filled toward 15
            // characters before the " | " separator.
            sb.append(s).append(pad.apply(15 - s.length(), " ")).append(" | ");
        }
        return sb.append("(VPN)\n").toString();
    }

    /* ====================================================================== */
    /*  Netz-Hilfen                                                            */
    /* ====================================================================== */

    /** Netzadresse einer IPv4-Adresse unter einer Maske (oder {@code null}). */
    public static String netz(String ip, String maske) {
        long ipWert = IP.inetAton(ip), maskenWert = IP.inetAton(maske);
        return ipWert < 0 || maskenWert < 0 ? null : IP.inetNtoa(ipWert & maskenWert);
    }

    /** Präfixlänge (z. B. {@code 24}) einer IPv4-Maske. */
    public static int praefix(String maske) {
        long wert = IP.inetAton(maske);
        return wert < 0 ? 0 : Long.bitCount(wert);
    }

    /** Maske für einen Präfix ({@code 24 → "255.255.255.0"}). */
    public static String maske(int praefix) {
        // All-ones is shifted left by 32 minus the prefix and cut to 32 bits: 24 gives 0xFFFFFF00,
        // i.e. 255.255.255.0. Prefixes above 32 act as 32, and 0 or less gives 0.0.0.0.
        return IP.inetNtoa(praefix <= 0 ? 0 : (0xFFFFFFFFL << (32 - Math.min(32, praefix))) & 0xFFFFFFFFL);
    }

    /**
     * Zerlegt eine Netz-Angabe der Form {@code "A.B.C.D/n"} oder {@code "Netz Maske"}.
     * Liefert {@code {Netz, Maske}} bzw. {@code null} (ungültig).
     */
    public static String[] netzAus(String spezifikation) {
        if (spezifikation == null) {
            return null;
        }
        String spez = spezifikation.trim();
        String ip;
        String maske;
        // Slash form: the prefix must be a number from 0 to 32, otherwise null.
        if (spez.contains("/")) { // "A.B.C.D/n"
            ip = spez.substring(0, spez.indexOf('/')).trim();
            int praefix;
            try {
                praefix = Integer.parseInt(spez.substring(spez.indexOf('/') + 1).trim());
            } catch (RuntimeException e) {
                return null;
            }
            if (praefix < 0 || praefix > 32) {
                return null;
            }
            maske = Vpn.maske(praefix);
        } else { // "Netz Maske"
            // Otherwise the text is split at its first space, and the rest is checked with
            // IP.ipCheck, whose null result is treated as invalid.
            if (!spez.contains(" ")) {
                return null;
            }
            ip = spez.substring(0, spez.indexOf(' ')).trim();
            maske = IP.ipCheck(spez.substring(spez.indexOf(' ') + 1).trim());
        }
        if (IP.ipCheck(ip) == null || maske == null) {
            return null;
        }
        return new String[] { Vpn.netz(ip, maske), maske };
    }
}
