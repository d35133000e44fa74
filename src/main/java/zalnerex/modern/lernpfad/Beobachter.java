/*
 * Turns Ethernet frames recorded by the Lauscher into learning-path events and adds them to
 * Ereignisse. Each call to tick reads only the log entries not seen before (leseLauscher), maps
 * each MAC key to its node and interface (karten), and sends every IP packet through
 * verarbeitePaket to the ICMP, UDP, VPN, TLS, HTTP, SMTP or IMAP handler. Requests that wait for a
 * reply are held in shared state: open pings and SYNs, HTTP requests and responses, and mail
 * sessions. They are keyed by node identity, addresses and ports and matched when the reply frame
 * arrives. While the simulation runs, overdue pings and SYNs become no-answer events and visible
 * NAT and satellite windows are reported. Once it stops, all pending state is cleared, which is
 * why tick reads the log before it checks timeouts.
 */
package zalnerex.modern.lernpfad;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.anwendungssicht.NatViewer;
import zalnerex.gui.anwendungssicht.SatViewer;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.dns.DNSNachricht;
import zalnerex.software.dns.Query;
import zalnerex.software.dns.ResourceRecord;
import zalnerex.software.email.EmailServer;
import zalnerex.software.nat.NatGateway;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.transportschicht.TcpSegment;
import zalnerex.software.vermittlungsschicht.IcmpPaket;
import zalnerex.software.vermittlungsschicht.IpPaket;
import zalnerex.software.vpn.Vpn;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Leitet aus den vom {@link Lauscher} protokollierten Frames Ereignisse des Lernpfads ab und legt
 * sie in den {@link Ereignisse} ab.
 * <p>
 * Der Lauscher bietet keinen Zugriff auf seinen Protokollspeicher; dieser wird deshalb per
 * Reflexion gelesen.
 * <p>
 * Außerdem meldet der Beobachter, solange die Fenster des NAT-Routers und des
 * Satellitenschalters sichtbar sind.
 */
public final class Beobachter {
    private final Ereignisse ereignisse;

    /**
     * List object last read for each Lauscher key, compared by identity so that a replaced list is
     * read again from its start.
     */
    private final Map<String, Object> letzteListen = new HashMap<>();
    /**
     * Number of entries already processed for each key; together with letzteListen it lets each
     * call read only the tail of a list.
     */
    private final Map<String, Integer> gelesenAnzahl = new HashMap<>();
    /**
     * Reflective handle to the Lauscher's frame store, looked up on the first read and reused
     * afterwards.
     */
    private Field datenEinheitenFeld;

    /** Gesendete Ping-Anfragen ohne Antwort. */
    private final List<Offen> offenePings = new ArrayList<>();
    /** Gesendete SYN ohne Antwort. */
    private final List<Offen> offeneSyns = new ArrayList<>();
    /** Gesendete HTTP-Anfragen je Verbindungsschlüssel, bis die Antwort beginnt. */
    private final Map<String, Ereignis> httpVorgaenge = new HashMap<>();
    /** HTTP-Antworten je Verbindungsschlüssel; weitere Segmente werden an den Inhalt angehängt. */
    private final Map<String, Ereignis> httpAntworten = new HashMap<>();
    /** Offene SMTP-/IMAP-Sitzungen je Verbindungsschlüssel und Protokoll. */
    private final Map<String, Sitzung> sitzungen = new HashMap<>();

    /** Zeitpunkt der letzten Meldung je Fenster-Art und Knoten. */
    private final Map<String, Long> fensterZuletzt = new HashMap<>();
    /**
     * Running flag from the previous tick; it allows one final read of the log in the tick where
     * the simulation has just stopped.
     */
    private boolean lief;

    public Beobachter(Ereignisse ereignisse) {
        this.ereignisse = ereignisse;
    }

    /**
     * Called repeatedly with the current running state. The order matters: the log is read before
     * pruefeZeitueberschreitungen, because a stopped tick clears all pending pings, SYNs and
     * sessions. Frames logged just before the stop can still match them this way. On the
     * transition from running to stopped (laeuft false, lief true) the log is read once more, then
     * cleared. On later stopped ticks nothing is read.
     */
    public void tick(boolean laeuft) {
        // One timestamp per tick, so the window checks and the timeout checks compare against the
        // same instant.
        long jetzt = System.currentTimeMillis();
        // Nach dem Anhalten einmal nachlesen, damit die letzten Pakete nicht verloren gehen.
        if (laeuft || lief) {
            leseLauscher();
        }
        if (laeuft) {
            pruefeFenster(jetzt);
        }
        pruefeZeitueberschreitungen(jetzt, laeuft);
        lief = laeuft;
    }

    /** Verarbeitet die seit dem letzten Aufruf neu protokollierten Frames. */
    @SuppressWarnings("unchecked")
    private void leseLauscher() {
        Lauscher lauscher = Lauscher.getLauscher();
        Map<String, LinkedList<Object[]>> datenEinheiten;
        try {
            if (datenEinheitenFeld == null) {
                // getDeclaredField with setAccessible lets the field be read whatever its access
                // modifier; the Field is cached so this lookup happens once.
                datenEinheitenFeld = Lauscher.class.getDeclaredField("datenEinheiten");
                datenEinheitenFeld.setAccessible(true);
            }
            datenEinheiten = (Map<String, LinkedList<Object[]>>) datenEinheitenFeld.get(lauscher);
        } catch (Exception e) {
            return; // Struktur geändert: leise aufgeben statt Simulation zu stören
        }
        List<String> namen;
        // The key set is copied while holding the map's monitor, so the loop below works on a
        // snapshot and not on the live key set.
        synchronized (datenEinheiten) {
            namen = new ArrayList<>(datenEinheiten.keySet());
        }
        Map<String, Object[]> karten = null;
        for (String name : namen) {
            LinkedList<Object[]> liste = datenEinheiten.get(name);
            if (liste == null) {
                continue;
            }
            List<Object[]> neu = new ArrayList<>();
            synchronized (liste) {
                // Example: the same list object now holds 7 entries and 5 were read before, so
                // auslassen is 5 and only entries 6 and 7 are collected. If the list object
                // changed, or shrank to 3 entries, auslassen falls back to 0 and all entries are
                // read.
                int auslassen = gelesenAnzahl.getOrDefault(name, 0);
                // Neue oder geschrumpfte Liste: von vorn lesen.
                if (letzteListen.get(name) != liste || auslassen > liste.size()) {
                    auslassen = 0;
                }
                int index = 0;
                for (Object[] eintrag : liste) {
                    if (index++ >= auslassen) {
                        neu.add(eintrag);
                    }
                }
                // Identity and size are recorded inside the same lock as the copy, so the next
                // call starts exactly after the entries collected here.
                letzteListen.put(name, liste);
                gelesenAnzahl.put(name, liste.size());
            }
            // Frames are evaluated outside the list lock, so the Lauscher is not held up while
            // events are built.
            if (neu.isEmpty()) {
                continue;
            }
            // The MAC map is built at most once per call and only when some list has new entries,
            // because it walks every node in the GUI.
            if (karten == null) {
                karten = karten(lauscher);
            }
            Object[] zuordnung = karten.get(name);
            // Entries whose key is not the MAC of a current interface are skipped, but they are
            // already counted as read, so they are not visited again.
            if (zuordnung == null) {
                continue;
            }
            Knoten knoten = (Knoten) zuordnung[0];
            NetzwerkInterface ni = (NetzwerkInterface) zuordnung[1];
            for (Object[] eintrag : neu) {
                try {
                    // Each log entry is expected to hold the timestamp at index 0 and the frame at
                    // index 1; a cast failure here is caught like any other RuntimeException.
                    verarbeite(knoten, ni, (Long) eintrag[0], (EthernetFrame) eintrag[1]);
                } catch (RuntimeException e) {
                    // ein Frame, der sich nicht lesen lässt, entwertet den Rest nicht
                }
            }
        }
    }

    /**
     * Ordnet jeder MAC-Adresse Knoten und Interface zu. Bekannte Einträge des Lauschers, die auf
     * andere Interface- oder Software-Objekte zeigen, werden dabei per Reflexion aktualisiert.
     */
    private Map<String, Object[]> karten(Lauscher lauscher) {
        Map<String, Object[]> ergebnis = new HashMap<>();
        // Every interface of every InternetKnoten on the canvas is entered under its MAC address
        // as a pair {node, interface}.
        for (GUIKnotenItem item : GUIContainer.getGUIContainer().getKnotenItems()) {
            Knoten knoten = item.getKnoten();
            if (knoten instanceof InternetKnoten) {
                for (NetzwerkInterface ni : ((InternetKnoten) knoten).getNetzwerkInterfaces()) {
                    ergebnis.put(ni.getMac(), new Object[] {knoten, ni});
                }
            }
        }
        try {
            Field interfaceFeld = Lauscher.class.getDeclaredField("InterfaceById");
            Field systemFeld = Lauscher.class.getDeclaredField("SystemSoftwareById");
            interfaceFeld.setAccessible(true);
            systemFeld.setAccessible(true);
            Map<String, Object> interfaces = (Map<String, Object>) interfaceFeld.get(lauscher);
            Map<String, Object> systemSoftware = (Map<String, Object>) systemFeld.get(lauscher);
            // Only MACs that are already present in both Lauscher maps are rewritten. When either
            // stored object differs from the current interface or system software, both maps are
            // updated together, keeping the two entries in step.
            for (Map.Entry<String, Object[]> entry : ergebnis.entrySet()) {
                Knoten knoten = (Knoten) entry.getValue()[0];
                if (!interfaces.containsKey(entry.getKey()) || !systemSoftware.containsKey(entry.getKey())) {
                    continue;
                }
                if (interfaces.get(entry.getKey()) != entry.getValue()[1]
                        || systemSoftware.get(entry.getKey()) != knoten.getSystemSoftware()) {
                    interfaces.put(entry.getKey(), entry.getValue()[1]);
                    systemSoftware.put(entry.getKey(), knoten.getSystemSoftware());
                }
            }
        } catch (Exception | LinkageError e) {
            // die Zuordnung im Lauscher bleibt dann unverändert
        }
        return ergebnis;
    }

    /** Übersetzt ein Frame an einem Kabel in Ereignisse. */
    private void verarbeite(Knoten knoten, NetzwerkInterface ni, long zeit, EthernetFrame frame) {
        if (!(frame.getDaten() instanceof IpPaket)) {
            return; // nur IP-Pakete werden ausgewertet
        }
        // The packet is judged from the point of view of this interface's IP address, so the same
        // frame seen at two nodes is evaluated once as sent and once as received.
        verarbeitePaket(knoten, ni.getIp(), zeit, (IpPaket) frame.getDaten());
    }

    /**
     * Übersetzt ein IP-Paket für den Rechner mit der Adresse {@code eigeneIp}. Aufgerufen mit der
     * Anschluss-IP bei physikalischen Frames und mit der VPN-Adresse für Pakete, die im Tunnel
     * ankommen.
     */
    private void verarbeitePaket(Knoten knoten, String eigeneIp, long zeit, IpPaket paket) {
        String sender = paket.getSender();
        String empfaenger = paket.getEmpfaenger();
        // ICMP packets carry no transport segment and are handled before the segment lookup.
        if (paket instanceof IcmpPaket) {
            icmp(knoten, eigeneIp, zeit, (IcmpPaket) paket);
            return;
        }
        Segment segment = paket.getSegment();
        if (segment == null) {
            return;
        }
        // Missing payload is treated as an empty string, so the text checks below need no null
        // test.
        String daten = segment.getDaten() == null ? "" : segment.getDaten();
        // VPN records travel as UDP, so this test must come before the general UDP branch, or they
        // would be handed to udp instead.
        if (paket.getProtocol() == IpPaket.UDP && Vpn.istRecord(daten)) {
            vpn(knoten, eigeneIp, zeit, sender, empfaenger, segment, daten);
            return;
        }
        if (paket.getProtocol() == IpPaket.UDP) {
            udp(knoten, eigeneIp, zeit, sender, empfaenger, segment, daten);
            return;
        }
        if (paket.getProtocol() != IpPaket.TCP || !(segment instanceof TcpSegment)) {
            return;
        }
        // Only traffic this address sends or receives is evaluated; packets merely passing through
        // the node are ignored.
        boolean gesendet = sender.equals(eigeneIp);
        boolean empfangen = empfaenger.equals(eigeneIp);
        if (!gesendet && !empfangen) {
            return;
        }
        TcpSegment tcp = (TcpSegment) segment;
        int quellPort = tcp.getQuellPort();
        int zielPort = tcp.getZielPort();
        // Sent SYN without ACK: any earlier entry with the same key is removed first, so a
        // repeated SYN leaves one pending entry carrying the newest send time. The stored port is
        // the target port.
        if (tcp.isSyn() && !tcp.isAck() && gesendet) {
            String schl = schluessel(knoten, sender, quellPort, empfaenger, zielPort);
            offeneSyns.removeIf(o -> o.schluessel.equals(schl));
            Offen offen = new Offen(schl, knoten, sender, empfaenger, zeit);
            offen.port = zielPort;
            offeneSyns.add(offen);
        } else if (tcp.isSyn() && tcp.isAck() && empfangen) {
            // The key is built with sender and receiver swapped, so it equals the key stored for
            // the SYN. Example: SYN from A:5000 to B:80 is stored as "id|A:5000|B:80"; the SYN-ACK
            // from B:80 to A:5000 gives schluessel(knoten, A, 5000, B, 80), which is the same
            // string.
            String schl = schluessel(knoten, empfaenger, zielPort, sender, quellPort);
            for (Iterator<Offen> it = offeneSyns.iterator(); it.hasNext();) {
                if (it.next().schluessel.equals(schl)) {
                    it.remove();
                    Ereignis e = new Ereignis(Ereignis.Art.TCP_VERBUNDEN, knoten, zeit);
                    e.quelle = empfaenger;
                    e.ziel = sender;
                    // The reported port is the peer's port, that is, the port the own SYN was
                    // aimed at.
                    e.port = quellPort;
                    ereignisse.add(e);
                }
            }
        } else if (tcp.isRst() && empfangen) {
            // RST auf ein eigenes SYN: die Verbindung wurde abgelehnt
            String schl = schluessel(knoten, empfaenger, zielPort, sender, quellPort);
            for (Iterator<Offen> it = offeneSyns.iterator(); it.hasNext();) {
                Offen offen = it.next();
                if (offen.schluessel.equals(schl)) {
                    it.remove();
                    // A RST turns the pending SYN into a no-answer event at once, instead of
                    // waiting for the timeout in pruefeZeitueberschreitungen.
                    synOhneAntwort(offen, zeit);
                }
            }
        }
        // Segments without payload, such as plain handshake segments, end here; only segments
        // carrying data reach the application handlers.
        if (daten.isEmpty()) {
            return;
        }
        // The application is chosen by well-known port on either side, tested in the order SMTP,
        // IMAP, TLS. Any other TCP payload goes to http, which itself ignores data that is neither
        // a request, a response start nor a continuation of a known response.
        if (zielPort == EmailServer.SMTP_PORT || quellPort == EmailServer.SMTP_PORT) {
            smtp(knoten, eigeneIp, zeit, sender, quellPort, empfaenger, zielPort, daten);
        } else if (zielPort == EmailServer.IMAP_PORT || quellPort == EmailServer.IMAP_PORT) {
            imap(knoten, eigeneIp, zeit, sender, quellPort, empfaenger, zielPort, daten);
        } else if (zielPort == Tls.PORT || quellPort == Tls.PORT) {
            // tls and http receive the direction as a flag, while smtp and imap work out direction
            // from the ports and need the own address to find the server side.
            tls(knoten, gesendet, zeit, sender, quellPort, empfaenger, zielPort, daten);
        } else {
            http(knoten, gesendet, zeit, sender, quellPort, empfaenger, zielPort, daten);
        }
    }

    /** ICMP: Echo-Anfragen merken; Antworten, abgelaufene TTL und Unerreichbarkeit melden. */
    private void icmp(Knoten knoten, String eigeneIp, long zeit, IcmpPaket icmp) {
        String sender = icmp.getSender();
        String empfaenger = icmp.getEmpfaenger();
        if (icmp.isEchoRequest() && sender.equals(eigeneIp)) {
            // Echo requests to an address ending in ".255" are not tracked, so they never produce
            // a no-answer event.
            if (empfaenger.endsWith(".255")) {
                return;
            }
            // The key includes the sequence number, so several pings to the same target are
            // tracked separately.
            Offen offen = new Offen(knoten.hashCode() + "|" + sender + "|" + empfaenger + "|"
                    + icmp.getSeqNr(), knoten, sender, empfaenger, zeit);
            offen.seq = icmp.getSeqNr();
            offenePings.add(offen);
        } else if (icmp.isEchoRequest() && empfaenger.equals(eigeneIp)) {
            Ereignis e = new Ereignis(Ereignis.Art.PING_EMPFANGEN, knoten, zeit);
            e.quelle = sender;
            e.ziel = empfaenger;
            ereignisse.add(e);
        } else if (icmp.isEchoResponse() && empfaenger.equals(eigeneIp)) {
            // The reply removes the pending entry with the same node, target and sequence number.
            // The PING_ANTWORT event is added even when no pending entry matched.
            for (Iterator<Offen> it = offenePings.iterator(); it.hasNext();) {
                Offen offen = it.next();
                if (offen.knoten == knoten && offen.ziel.equals(sender) && offen.seq == icmp.getSeqNr()) {
                    it.remove();
                }
            }
            Ereignis e = new Ereignis(Ereignis.Art.PING_ANTWORT, knoten, zeit);
            e.quelle = empfaenger;
            e.ziel = sender;
            ereignisse.add(e);
        } else if (icmp.getIcmpType() == IcmpPaket.ZEIT_UEBERSCHRITTEN && empfaenger.equals(eigeneIp)) {
            // Matched by node and sequence number only, not by target, because this message comes
            // from the host that reports the expired TTL, not from the ping target.
            offenePings.removeIf(o -> o.knoten == knoten && o.seq == icmp.getSeqNr());
            Ereignis e = new Ereignis(Ereignis.Art.ZEIT_ABGELAUFEN, knoten, zeit);
            e.quelle = sender;
            e.ziel = empfaenger;
            ereignisse.add(e);
        } else if (icmp.getIcmpType() == IcmpPaket.UNERREICHBAR && empfaenger.equals(eigeneIp)) {
            // Unreachable turns the matching pending ping into a PING_OHNE_ANTWORT event stamped
            // with this packet's time; no separate unreachable event is created.
            for (Iterator<Offen> it = offenePings.iterator(); it.hasNext();) {
                Offen offen = it.next();
                if (offen.knoten == knoten && offen.seq == icmp.getSeqNr()) {
                    it.remove();
                    pingOhneAntwort(offen, zeit);
                }
            }
        }
    }

    /** UDP: DNS-Anfragen und -Antworten sowie DHCP-Nachrichten. */
    private void udp(Knoten knoten, String eigeneIp, long zeit, String sender, String empfaenger, Segment segment,
            String daten) {
        // DNS messages are recognised by their text fields; text that fails to parse as a
        // DNSNachricht is skipped without an event.
        if (daten.contains("ID=") && daten.contains("QR=") && daten.contains("RCODE=")) {
            DNSNachricht nachricht;
            try {
                nachricht = new DNSNachricht(daten);
            } catch (RuntimeException e) {
                return;
            }
            // Response (QR 1) at the own address: quelle is the own address, ziel the answering
            // server, and port that server's source port. Name and type come from the first query,
            // and each answer record becomes one "name TYPE data" entry in werte.
            if (nachricht.getQueryResponse() == 1 && empfaenger.equals(eigeneIp)) {
                Ereignis e = new Ereignis(Ereignis.Art.DNS, knoten, zeit);
                e.quelle = empfaenger;
                e.ziel = sender;
                e.port = segment.getQuellPort();
                LinkedList<Query> anfragen = nachricht.holeQueries();
                if (anfragen != null && !anfragen.isEmpty()) {
                    e.name = Netz.name(anfragen.getFirst().holeDomainname());
                    e.typ = String.valueOf(anfragen.getFirst().holeTyp()).toUpperCase();
                }
                for (ResourceRecord rr : nachricht.holeAntwortResourceRecords()) {
                    e.werte.add(Netz.name(rr.getDomainname()) + " " + String.valueOf(rr.getType()).toUpperCase()
                            + " " + Netz.name(rr.getRdata()));
                }
                ereignisse.add(e);
            } else if (nachricht.getQueryResponse() == 0 && sender.equals(eigeneIp)) {
                // Query (QR 0) sent by the own address; typ is fixed to "UDP" here, while
                // responses carry the record type instead.
                Ereignis e = new Ereignis(Ereignis.Art.DNS_ANFRAGE, knoten, zeit);
                e.quelle = sender;
                e.ziel = empfaenger;
                e.port = segment.getZielPort();
                e.typ = "UDP";
                LinkedList<Query> anfragen = nachricht.holeQueries();
                if (anfragen != null && !anfragen.isEmpty()) {
                    e.name = Netz.name(anfragen.getFirst().holeDomainname());
                }
                ereignisse.add(e);
            }
        } else if (daten.startsWith("DHCP")) {
            // Textformat: Nachrichtentyp, danach Paare aus Schlüssel und Wert
            String[] teile = daten.split("[\n=]");
            Map<String, String> felder = new HashMap<>();
            for (int i = 1; i + 1 < teile.length; i += 2) {
                felder.put(teile[i].trim(), teile[i + 1].trim());
            }
            Ereignis e = new Ereignis(Ereignis.Art.DHCP, knoten, zeit);
            e.quelle = sender;
            e.ziel = empfaenger;
            e.name = teile[0].trim().toUpperCase();
            // Missing fields give empty strings, so werte always holds two entries: chaddr in
            // upper case, then yiaddr.
            e.werte.add(felder.getOrDefault("chaddr", "").toUpperCase());
            e.werte.add(felder.getOrDefault("yiaddr", ""));
            ereignisse.add(e);
        }
    }

    /**
     * VPN am eigenen Rechner: Steuermeldungen werden als Ereignis gemeldet, Datenpakete ausgepackt
     * und wie Pakete an der VPN-Adresse ausgewertet.
     */
    private void vpn(Knoten knoten, String eigeneIp, long zeit, String sender, String empfaenger,
            Segment segment, String daten) {
        // Only records at the own end of the tunnel count; traffic merely passing through the node
        // is ignored.
        boolean gesendet = sender.equals(eigeneIp);
        boolean empfangen = empfaenger.equals(eigeneIp);
        if (!gesendet && !empfangen) {
            return;
        }
        String art = Vpn.art(daten);
        Vpn.Klartext klartext = Vpn.klartext(daten);
        // Every record whose kind is not "Data" is reported as a VPN event with its direction. The
        // VPN address is added to werte when the decoded plaintext carries one.
        if (!"Data".equals(art)) {
            Ereignis e = new Ereignis(Ereignis.Art.VPN, knoten, zeit);
            e.quelle = sender;
            e.ziel = empfaenger;
            e.port = Vpn.PORT;
            e.name = art;
            e.typ = gesendet ? "gesendet" : "empfangen";
            if (klartext != null && klartext.vpnAdresse != null) {
                e.werte.add(klartext.vpnAdresse);
            }
            ereignisse.add(e);
            return;
        }
        // Data records are evaluated only when the decoded plaintext has both an inner packet and
        // a VPN address.
        if (klartext == null || klartext.paket == null || klartext.vpnAdresse == null) {
            return;
        }
        // nur die eigene Hälfte des Tunnels beschreiben: ausgehend Client→Server, eingehend umgekehrt
        if ((gesendet && klartext.vonClient) || (empfangen && !klartext.vonClient)) {
            try {
                // Recursive call with the VPN address as the own address, so the inner packet is
                // judged as sent or received by the tunnel address. It then passes through the
                // same TCP, UDP and ICMP handling.
                verarbeitePaket(knoten, klartext.vpnAdresse, zeit, Vpn.paket(klartext.paket));
            } catch (RuntimeException ignoriert) {
                // ein nicht lesbares Paket wird übersprungen
            }
        }
    }

    /**
     * TLS: Handshake als Ereignis, Anwendungsdaten über den Nebenkanal ({@link Tls#klartext}) als
     * HTTP-Ereignis beschrieben.
     */
    private void tls(Knoten knoten, boolean gesendet, long zeit, String sender, int quellPort, String empfaenger,
            int zielPort, String daten) {
        String art = Tls.art(daten);
        // A missing kind or "Application Data" is not reported as TLS. Only side-channel plaintext
        // whose teil is 1 is passed to http; any other value produces nothing.
        if (art == null || art.startsWith("Application Data")) {
            Tls.Klartext klartext = Tls.klartext(daten);
            if (klartext != null && klartext.teil == 1) {
                http(knoten, gesendet, zeit, sender, quellPort, empfaenger, zielPort, klartext.text);
            }
            return;
        }
        Ereignis e = new Ereignis(Ereignis.Art.TLS, knoten, zeit);
        e.quelle = sender;
        e.ziel = empfaenger;
        e.port = zielPort;
        // The event name is the kind up to the first space or '+'. Example: "A+B C" gives "A".
        e.name = art.split("[ +]")[0];
        e.typ = gesendet ? "gesendet" : "empfangen";
        if (art.startsWith("ServerHello")) {
            // Namen aus der vierten Zeile, nach dem ersten ": "
            String[] zeilen = daten.split("\n");
            if (zeilen.length > 3 && zeilen[3].contains(": ")) {
                // Example: a fourth line "x: One, Two" yields the entries "one" and "two".
                for (String name : zeilen[3].substring(zeilen[3].indexOf(": ") + 2).split(",")) {
                    e.werte.add(name.trim().toLowerCase());
                }
            }
        }
        ereignisse.add(e);
    }

    /** HTTP: Anfrage als Ereignis, Antwort als zweites Ereignis mit Status und Körper. */
    private void http(Knoten knoten, boolean gesendet, long zeit, String sender, int quellPort, String empfaenger,
            int zielPort, String daten) {
        if (!daten.startsWith("GET ") && !daten.startsWith("POST ")) {
            // Outgoing data that is not a request is ignored; responses are evaluated only at the
            // client that receives them.
            if (gesendet) {
                return;
            }
            // The key is built from the client's view (own address and port first), so it equals
            // the key stored when the request was sent.
            String schl = schluessel(knoten, empfaenger, zielPort, sender, quellPort);
            if (daten.startsWith("HTTP/")) {
                // Die gemerkte Anfrage wird zur Antwort; weitere Segmente werden an ihren Inhalt angehängt.
                Ereignis vorgang = httpVorgaenge.remove(schl);
                if (vorgang == null) {
                    return;
                }
                // The status is the second token. Example: "HTTP/1.1 200 OK" gives kopf[1] = "200"
                // and status 200; a token that is not a number gives status 0.
                String[] kopf = daten.split("[ \r\n]", 3);
                try {
                    vorgang.status = Integer.parseInt(kopf[1].trim());
                } catch (RuntimeException e) {
                    vorgang.status = 0;
                }
                int grenze = daten.indexOf("\n\n");
                int grenzeDoppelt = daten.indexOf("\r\n\r\n");
                // The body starts after the first CRLF CRLF if there is one, otherwise after the
                // first LF LF, otherwise it is empty. Example: "HTTP/1.1 200 OK\r\n\r\nHi" finds
                // CRLF CRLF at index 15, so leerzeile is 19 and the body is "Hi".
                int leerzeile = grenzeDoppelt >= 0 ? grenzeDoppelt + 4 : grenze >= 0 ? grenze + 2 : daten.length();
                vorgang.inhalt.append(daten.substring(Math.min(leerzeile, daten.length())));
                // The event takes the time of the response, not of the request.
                vorgang.zeit = zeit;
                // The same object is kept under the connection key, so later segments of this
                // response append to its inhalt; entries stay until the stopped tick clears all
                // state.
                httpAntworten.put(schl, vorgang);
                ereignisse.add(vorgang);
            } else {
                // Folgesegment einer Antwort: begrenzt an den Inhalt anhängen
                Ereignis antwort = httpAntworten.get(schl);
                // Appending stops once the content has reached 400000 characters; the segment that
                // crosses that length is still appended whole.
                if (antwort != null && antwort.inhalt.length() < 400000) {
                    antwort.inhalt.append(daten);
                }
            }
        } else {
            // The path is the second token of the start line, or "/" if there is none. The Host
            // header is matched case-insensitively, and the last one found wins, in lower case.
            String[] zeilen = daten.split("\r?\n");
            String[] startzeile = zeilen[0].split(" ");
            String pfad = startzeile.length > 1 ? startzeile[1] : "/";
            String host = "";
            for (String zeile : zeilen) {
                if (zeile.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = zeile.substring(5).trim().toLowerCase();
                }
            }
            // An own request is held until its response arrives; a request received by this
            // address is reported at once.
            if (gesendet) {
                // Eigene Anfrage: erst mit der Antwort melden.
                Ereignis vorgang = new Ereignis(Ereignis.Art.HTTP, knoten, zeit);
                vorgang.quelle = sender;
                vorgang.ziel = empfaenger;
                vorgang.port = zielPort;
                vorgang.pfad = pfad;
                vorgang.host = host;
                httpVorgaenge.put(schluessel(knoten, sender, quellPort, empfaenger, zielPort), vorgang);
            } else {
                Ereignis e = new Ereignis(Ereignis.Art.HTTP_ANFRAGE, knoten, zeit);
                e.quelle = sender;
                e.ziel = empfaenger;
                e.port = zielPort;
                e.pfad = pfad;
                e.host = host;
                ereignisse.add(e);
            }
        }
    }

    /** SMTP: je Sitzung Absender und Empfänger sammeln (gesendeter Port 25), Annahme melden. */
    private void smtp(Knoten knoten, String eigeneIp, long zeit, String sender, int quellPort, String empfaenger,
            int zielPort, String daten) {
        // Data sent to the SMTP port counts as a client command, and everything else as a server
        // reply.
        boolean gesendet = zielPort == EmailServer.SMTP_PORT;
        String client = gesendet ? sender : empfaenger;
        String server = gesendet ? empfaenger : sender;
        // Sessions are evaluated only at the server's own node, so each mail exchange is reported
        // once.
        if (!server.equals(eigeneIp)) {
            return;
        }
        // The key includes the client port, so parallel sessions from one client stay apart.
        String schl = "smtp|" + schluessel(knoten, client, gesendet ? quellPort : zielPort, server, EmailServer.SMTP_PORT);
        Sitzung sitzung = sitzungen.computeIfAbsent(schl, s -> new Sitzung());
        if (gesendet) {
            String zeile = daten.trim();
            if (sitzung.zustand == 2) {
                // Während des Mailinhalts werden keine Befehle ausgewertet.
                return;
            }
            // MAIL FROM starts a new transaction and clears the recipients collected so far.
            if (zeile.regionMatches(true, 0, "MAIL FROM", 0, 9)) {
                sitzung.von = adresse(zeile);
                sitzung.an.clear();
            } else if (zeile.regionMatches(true, 0, "RCPT TO", 0, 7)) {
                sitzung.an.add(adresse(zeile));
            } else if (zeile.equalsIgnoreCase("DATA")) {
                sitzung.zustand = 1;
            }
        } else if (sitzung.zustand == 1 && daten.startsWith("354")) {
            sitzung.zustand = 2; // Mailinhalt folgt
        } else if (sitzung.zustand == 2 && daten.startsWith("250")) {
            Ereignis e = new Ereignis(Ereignis.Art.SMTP, knoten, zeit);
            e.quelle = client;
            e.ziel = server;
            e.port = EmailServer.SMTP_PORT;
            e.werte.add(sitzung.von);
            e.werte.addAll(sitzung.an);
            ereignisse.add(e);
            sitzung.zustand = 0;
            sitzung.an.clear();
        } else if (sitzung.zustand != 0) {
            sitzung.zustand = 0; // DATA oder Mailinhalt abgelehnt
        }
    }

    /**
     * Tag, optional UID, command and rest. Example: "a1 UID FETCH 1:* BODY[]" gives group 1 "a1",
     * group 2 "FETCH" and group 3 "1:* BODY[]".
     */
    private static final Pattern IMAP_BEFEHL = Pattern.compile("^(\\S+)\\s+(?:UID\\s+)?(\\S+)\\s*(.*)$");
    /**
     * Multiline mode makes ^ match at each line start, so every untagged FETCH response line
     * counts once.
     */
    private static final Pattern IMAP_FETCH = Pattern.compile("(?m)^\\* \\d+ FETCH \\(");

    /** IMAP: erfolgreiche LOGIN-, FETCH- und EXPUNGE-Befehle am Server melden. */
    private void imap(Knoten knoten, String eigeneIp, long zeit, String sender, int quellPort, String empfaenger,
            int zielPort, String daten) {
        boolean gesendet = zielPort == EmailServer.IMAP_PORT;
        String client = gesendet ? sender : empfaenger;
        String server = gesendet ? empfaenger : sender;
        if (!server.equals(eigeneIp)) {
            return;
        }
        String schl = "imap|" + schluessel(knoten, client, gesendet ? quellPort : zielPort, server, EmailServer.IMAP_PORT);
        Sitzung sitzung = sitzungen.computeIfAbsent(schl, s -> new Sitzung());
        String zeile = daten.trim();
        if (gesendet) {
            // Only the first line of client data is matched. The state is reset for every command,
            // so only the server reply that directly follows a LOGIN, FETCH or EXPUNGE is
            // evaluated.
            Matcher m = IMAP_BEFEHL.matcher(zeile.split("\n", 2)[0]);
            sitzung.zustand = 0;
            if (m.matches()) {
                String befehl = m.group(2).toUpperCase(Locale.ROOT);
                if (befehl.equals("LOGIN")) {
                    // Quotes are removed and the first argument, in lower case, is kept as the
                    // account. Example: LOGIN "User" pw gives "user".
                    String[] teile = m.group(3).trim().replace("\"", "").split("\\s+");
                    sitzung.von = teile.length > 0 ? teile[0].toLowerCase() : "";
                    sitzung.zustand = 4;
                } else if (befehl.equals("FETCH")) {
                    sitzung.zustand = 3;
                } else if (befehl.equals("EXPUNGE")) {
                    sitzung.zustand = 5;
                }
            }
        } else if (sitzung.zustand == 4) {
            if (zeile.contains(" OK LOGIN")) {
                ereignisse.add(imapEreignis(knoten, zeit, client, server, sitzung.von, "LOGIN", 0));
            }
            sitzung.zustand = 0;
        } else if (sitzung.zustand == 5) {
            int anzahl = 0;
            // Each reply line of the form "* n EXPUNGE" counts as one removed message; nothing is
            // reported when there are none.
            for (String rohzeile : zeile.split("\n")) {
                if (rohzeile.matches("\\* \\d+ EXPUNGE.*")) {
                    anzahl++;
                }
            }
            if (anzahl > 0) {
                ereignisse.add(imapEreignis(knoten, zeit, client, server, sitzung.von, "EXPUNGE", anzahl));
            }
            sitzung.zustand = 0;
        } else if (sitzung.zustand == 3) {
            Matcher m = IMAP_FETCH.matcher(zeile);
            int anzahl = 0;
            while (m.find()) {
                anzahl++;
            }
            // FETCH is reported only when the reply contains "BODY[]". Example: two lines starting
            // "* n FETCH (" give a count of 2.
            if (anzahl > 0 && zeile.contains("BODY[]")) {
                ereignisse.add(imapEreignis(knoten, zeit, client, server, sitzung.von, "FETCH", anzahl));
            }
            sitzung.zustand = 0;
        }
    }

    /**
     * The event's port field carries the message count (0 for LOGIN), name the account, typ the
     * command, and gegenstelle the client's node looked up by IP.
     */
    private static Ereignis imapEreignis(Knoten knoten, long zeit, String client, String server, String konto,
            String befehl, int anzahl) {
        Ereignis e = new Ereignis(Ereignis.Art.IMAP, knoten, zeit);
        e.gegenstelle = knotenMitIp(client);
        e.quelle = client;
        e.ziel = server;
        e.port = anzahl;
        e.name = konto == null ? "" : konto;
        e.typ = befehl;
        return e;
    }

    /** Knoten mit der angegebenen Anschluss-IP (null, wenn es keine Knoten-IP ist oder der Netzrahmen fehlt). */
    static Knoten knotenMitIp(String ip) {
        try {
            // Returns the first node with an interface carrying this IP; a RuntimeException during
            // the scan, for example from a null ip, also yields null.
            for (GUIKnotenItem item : GUIContainer.getGUIContainer().getKnotenItems()) {
                Knoten knoten = item.getKnoten();
                if (knoten instanceof InternetKnoten) {
                    for (NetzwerkInterface ni : ((InternetKnoten) knoten).getNetzwerkInterfaces()) {
                        if (ip.equals(ni.getIp())) {
                            return knoten;
                        }
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The text between angle brackets is preferred; otherwise the text after the first ':' is
     * used. Without a ':', indexOf gives -1 and the whole line is kept. Example: "MAIL FROM:<X@Y>"
     * gives "x@y".
     */
    private static String adresse(String zeile) {
        int auf = zeile.indexOf('<');
        int zu = zeile.indexOf('>');
        return (auf >= 0 && zu > auf ? zeile.substring(auf + 1, zu) : zeile.substring(zeile.indexOf(':') + 1)).trim()
                .toLowerCase();
    }

    /** Meldet unbeantwortete Pings und SYN; im Stillstand wird alles Offene verworfen. */
    private void pruefeZeitueberschreitungen(long jetzt, boolean laeuft) {
        // When stopped, all pending requests and sessions are dropped without events, so nothing
        // is reported as unanswered across a stop.
        if (!laeuft) {
            offenePings.clear();
            offeneSyns.clear();
            httpVorgaenge.clear();
            httpAntworten.clear();
            sitzungen.clear();
            return;
        }
        // The limit is the larger of 9000 and four times holeRTT(). Example: 3000 gives 12000,
        // while 1000 gives 9000.
        long grenze = Math.max(9000L, 4L * Verbindung.holeRTT());
        for (Iterator<Offen> it = offenePings.iterator(); it.hasNext();) {
            Offen offen = it.next();
            if (jetzt - offen.zeit > grenze) {
                it.remove();
                // The no-answer event carries the time the request was sent, not the time the
                // timeout was noticed.
                pingOhneAntwort(offen, offen.zeit);
            }
        }
        for (Iterator<Offen> it = offeneSyns.iterator(); it.hasNext();) {
            Offen offen = it.next();
            if (jetzt - offen.zeit > grenze) {
                it.remove();
                synOhneAntwort(offen, offen.zeit);
            }
        }
        // Anfragen, deren Antwort nicht in Sicht kommt, verschwinden leise.
        httpVorgaenge.values().removeIf(e -> jetzt - e.zeit > 10L * grenze);
    }

    private void pingOhneAntwort(Offen offen, long zeit) {
        Ereignis e = new Ereignis(Ereignis.Art.PING_OHNE_ANTWORT, offen.knoten, zeit);
        e.quelle = offen.quelle;
        e.ziel = offen.ziel;
        ereignisse.add(e);
    }

    private void synOhneAntwort(Offen offen, long zeit) {
        Ereignis e = new Ereignis(Ereignis.Art.SYN_OHNE_ANTWORT, offen.knoten, zeit);
        e.quelle = offen.quelle;
        e.ziel = offen.ziel;
        e.port = offen.port;
        ereignisse.add(e);
    }

    /** Meldet sichtbare Fenster des Satellitenschalters und des NAT-Routers. */
    private void pruefeFenster(long jetzt) {
        // Called only while running; each showing viewer window is reported on every tick and
        // throttled in fenster.
        for (Window fenster : Window.getWindows()) {
            if (!fenster.isShowing()) {
                continue;
            }
            if (fenster instanceof SatViewer) {
                fenster(Ereignis.Art.SAT, ((SatViewer) fenster).getSwitch(), jetzt);
            } else if (fenster instanceof NatViewer) {
                Gateway gateway = ((NatViewer) fenster).getGateway();
                // A NAT window is reported only when its gateway has at least one dynamic NAT
                // entry.
                if (natEintraege(gateway) > 0) {
                    fenster(Ereignis.Art.NAT, gateway, jetzt);
                }
            }
        }
    }

    /** Anzahl der dynamischen NAT-Einträge des Gateways oder 0. */
    static int natEintraege(Gateway gateway) {
        try {
            // Any failure in this cast and lookup chain, such as a ClassCastException or
            // NullPointerException, ends in the catch and yields 0.
            return ((NatGateway) ((GatewayFirmware) gateway.getSystemSoftware()).holeFirewall()).getNATTable()
                    .getDynamicNATTable().size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Throttles window reports per window kind and node identity. With no report for more than
     * 2000 ms a new event is added; otherwise the existing one is refreshed. Example: ticks at 0,
     * 500 and 1000 add once and then refresh; the next sighting at 4000 adds a new event.
     */
    void fenster(Ereignis.Art art, Knoten knoten, long jetzt) {
        if (knoten == null) {
            return;
        }
        String schl = art + "|" + System.identityHashCode(knoten);
        Long zuletzt = fensterZuletzt.get(schl);
        if (zuletzt == null || jetzt - zuletzt > 2000) {
            ereignisse.add(new Ereignis(art, knoten, jetzt)); // neu geöffnet
        } else {
            ereignisse.auffrischen(art, knoten, jetzt); // weiterhin offen: bestehendes Ereignis auffrischen
        }
        fensterZuletzt.put(schl, jetzt);
    }

    private static String schluessel(Knoten knoten, String ip, int port, String gegen, int gegenPort) {
        // The node part is its identity hash code, so connections with equal addresses and ports
        // at different node objects get different keys. Example: "123|A:5000|B:80".
        return System.identityHashCode(knoten) + "|" + ip + ":" + port + "|" + gegen + ":" + gegenPort;
    }

    /**
     * A request awaiting an answer: zeit is the send time checked against the timeout; seq is set
     * for pings and port for SYNs.
     */
    private static final class Offen {
        final String schluessel;
        final Knoten knoten;
        final String quelle;
        final String ziel;
        final long zeit;
        int seq;
        int port;

        Offen(String schluessel, Knoten knoten, String quelle, String ziel, long zeit) {
            this.schluessel = schluessel;
            this.knoten = knoten;
            this.quelle = quelle;
            this.ziel = ziel;
            this.zeit = zeit;
        }
    }

    /**
     * Sitzungszustand. SMTP: 0 bereit, 1 DATA gesendet, 2 Mailinhalt läuft. IMAP: 3 FETCH, 4 LOGIN,
     * 5 EXPUNGE offen.
     */
    private static final class Sitzung {
        int zustand;
        /**
         * SMTP: the envelope sender of the current transaction; IMAP: the account named in the
         * last LOGIN.
         */
        String von = "";
        /**
         * SMTP recipients collected from RCPT TO; cleared on MAIL FROM and after an accepted mail.
         */
        final List<String> an = new ArrayList<>();
    }
}
