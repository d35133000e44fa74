/*
 * Serves DHCP for its node. A UDPDienst on port 67 hands each received text to bearbeiten, which
 * answers a DISCOVER with an OFFER, a REQUEST with an ACK or NAK, and forgets the lease on a
 * RELEASE. adresseFuer prefers a static assignment, then the address the MAC already holds, then
 * the lowest free one in the range, where frei rejects addresses held by another MAC, reserved for
 * another MAC or owned by the node itself. Replies are broadcast from the card whose network
 * contains the range and carry mask, gateway and DNS server, computed from the node when none is
 * configured. The vergeben map is guarded by the instance lock.
 */
package zalnerex.software.dhcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.clientserver.ServerAnwendung;
import zalnerex.software.firewall.Netzadresse;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.UDPDienst;

/**
 * DHCP-Server eines Rechners oder Heimrouters: vergibt Adressen aus dem Bereich
 * Untergrenze..Obergrenze (feste Zuordnungen gehen vor) mit Netzmaske, Gateway und DNS-Server.
 * Gateway und DNS-Server nimmt er vom eigenen Rechner (beim Router: die eigene Adresse im Netz
 * des Bereichs), wenn sie nicht eigens eingetragen sind. Nachrichten ueber UDP 67/68 als Rundruf.
 */
public class DHCPServer extends ServerAnwendung {

    /**
     * Range bounds as text; an empty value means not set, and the setters trim and turn null into
     * an empty string.
     */
    private String untergrenze = "";
    private String obergrenze = "";
    private String subnetzmaske = "";
    private String gateway = "";
    private String dnsServer = "";
    /**
     * A copy-on-write list, so lookups can iterate while the assignments are replaced or extended.
     */
    private final List<DHCPAddressAssignment> statisch = new CopyOnWriteArrayList<>();
    /** Vergebene Adressen: MAC (normal) -> IP. */
    private final Map<String, String> vergeben = new HashMap<>();
    /**
     * Owns the socket on port 67; dienstStarten and dienstBeenden only start and stop it.
     */
    private final UDPDienst dienst = new UDPDienst("DHCPServer");

    public String getUntergrenze() {
        return untergrenze;
    }

    public void setUntergrenze(String untergrenze) {
        this.untergrenze = untergrenze == null ? "" : untergrenze.trim();
    }

    public String getObergrenze() {
        return obergrenze;
    }

    public void setObergrenze(String obergrenze) {
        this.obergrenze = obergrenze == null ? "" : obergrenze.trim();
    }

    public String getSubnetzmaske() {
        return subnetzmaske;
    }

    public void setSubnetzmaske(String subnetzmaske) {
        this.subnetzmaske = subnetzmaske == null ? "" : subnetzmaske.trim();
    }

    /** Eigens eingetragenes Gateway; leer = vom Rechner. */
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway == null ? "" : gateway.trim();
    }

    /** Eigens eingetragener DNS-Server; leer = vom Rechner. */
    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer == null ? "" : dnsServer.trim();
    }

    /** Das Gateway, das Clients bekommen. */
    public String determineGatewayip() {
        if (!gateway.isEmpty()) return gateway;
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null) return "";
        // A forwarding node such as a router gives its own address on the range card; a plain host
        // passes on its own default gateway.
        if (os.leitetWeiter()) {
            NetzwerkInterface nic = bereichsKarte();
            return nic == null ? "" : nic.getIp();
        }
        return os.getStandardGateway() == null ? "" : os.getStandardGateway();
    }

    /** Der DNS-Server, den Clients bekommen. */
    public String determineDnsserverip() {
        if (!dnsServer.isEmpty()) return dnsServer;
        InternetKnotenBetriebssystem os = getSystemSoftware();
        return os == null || os.getDNSServer() == null ? "" : os.getDNSServer();
    }

    /** Die Netzmaske, die Clients bekommen (ohne Eintrag die der eigenen Karte). */
    public String bestimmeMaske() {
        // An empty or invalid configured mask falls back to the range card's mask, and without a
        // card to 255.255.255.0.
        if (Netzadresse.gueltig(subnetzmaske)) return subnetzmaske;
        NetzwerkInterface nic = bereichsKarte();
        return nic == null ? "255.255.255.0" : nic.getSubnetzMaske();
    }

    public List<DHCPAddressAssignment> holeStaticAssignedAddresses() {
        return statisch;
    }

    public void clearStaticAssignments() {
        statisch.clear();
    }

    public void addStaticAssignment(String mac, String ip) {
        // Entries with a blank MAC or IP are ignored.
        if (mac == null || mac.isBlank() || ip == null || ip.isBlank()) return;
        statisch.add(new DHCPAddressAssignment(mac, ip));
    }

    /** Die festen Zuordnungen zum Speichern, je Zeile "MAC IP". */
    public String getStatischText() {
        StringBuilder s = new StringBuilder();
        for (DHCPAddressAssignment z : statisch) s.append(z).append('\n');
        return s.toString();
    }

    public void setStatischText(String text) {
        List<DHCPAddressAssignment> neu = new ArrayList<>();
        for (String zeile : (text == null ? "" : text).split("\r?\n")) {
            String[] t = zeile.trim().split("\\s+");
            if (t.length >= 2) neu.add(new DHCPAddressAssignment(t[0], t[1]));
        }
        // The new list is built completely before the old one is cleared, so parsing never leaves
        // it half filled.
        statisch.clear();
        statisch.addAll(neu);
    }

    // ------------------------------------------------------------------ Vergabe

    /** Die Adresse fuer die MAC: feste Zuordnung, sonst die bisherige, sonst die erste freie; null = keine frei. */
    public synchronized String adresseFuer(String mac) {
        // Static assignments are checked before the range, so their address can lie outside it.
        for (DHCPAddressAssignment z : statisch) {
            if (z.passt(mac)) return z.getIp();
        }
        long von = Netzadresse.wert(untergrenze), bis = Netzadresse.wert(obergrenze);
        // A negative value from Netzadresse.wert counts as no address; a missing bound or a
        // reversed range means nothing can be given out.
        if (von < 0 || bis < von) return null;
        String bisher = vergeben.get(DHCPAddressAssignment.normal(mac));
        long b = Netzadresse.wert(bisher);
        // An existing lease is kept only if it is still inside the range and no other MAC holds or
        // reserves it.
        if (b >= von && b <= bis && frei(bisher, mac)) return bisher;
        // Scans upward from the lower bound. Example: range .10 to .12 with .10 held by another
        // MAC gives .11.
        for (long a = von; a <= bis; a++) {
            String ip = Netzadresse.text(a);
            if (frei(ip, mac)) return ip;
        }
        return null;
    }

    private boolean frei(String ip, String mac) {
        String eigene = DHCPAddressAssignment.normal(mac);
        for (Map.Entry<String, String> e : vergeben.entrySet()) {
            // An entry for the asking MAC itself does not block the address.
            if (e.getValue().equals(ip) && !e.getKey().equals(eigene)) return false;
        }
        for (DHCPAddressAssignment z : statisch) {
            if (z.getIp().equals(ip) && !z.passt(mac)) return false;
        }
        InternetKnotenBetriebssystem os = getSystemSoftware();
        // The node's own addresses are never handed out.
        return os == null || !os.holeIP().istEigeneAdresse(ip);
    }

    /** Die vergebenen Adressen (MAC -> IP, Kopie). */
    public synchronized Map<String, String> holeVergebene() {
        return new HashMap<>(vergeben);
    }

    /** Die Karte des Servers, in deren Netz der Bereich liegt (sonst die LAN-Karte eines Heimrouters oder die erste). */
    public NetzwerkInterface bereichsKarte() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null || !(os.getKnoten() instanceof InternetKnoten)) return null;
        List<NetzwerkInterface> nics = ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces();
        for (NetzwerkInterface nic : nics) {
            // The card whose network contains the lower bound of the range is chosen first.
            if (Netzadresse.gleichesNetz(nic.getIp(), untergrenze, nic.getSubnetzMaske())) return nic;
        }
        if (os.getKnoten() instanceof Gateway) return ((Gateway) os.getKnoten()).holeLANInterface();
        return nics.isEmpty() ? null : nics.get(0);
    }

    // ------------------------------------------------------------------ Dienst

    @Override
    protected synchronized void dienstStarten() {
        // Calling this while the service runs does nothing.
        if (dienst.laeuft() || getSystemSoftware() == null) return;
        try {
            // The handler ignores the socket argument and works only on the text.
            dienst.starten(getSystemSoftware(), DHCPNachricht.SERVER_PORT, (s, text) -> bearbeiten(text));
        } catch (IllegalStateException belegt) {
            benachrichtigeBeobachter(belegt);
        }
    }

    @Override
    protected synchronized void dienstBeenden() {
        dienst.beenden();
    }

    private void bearbeiten(String text) {
        DHCPNachricht n = DHCPNachricht.lesen(text);
        // Messages without a client MAC are ignored, since every answer and lease is keyed by it.
        if (n == null || n.hole("chaddr").isEmpty()) return;
        NetzwerkInterface nic = bereichsKarte();
        // Without a card there is no address to answer from, so no reply is sent.
        if (nic == null) return;
        String mac = n.hole("chaddr");
        if (n.getTyp().equals(DHCPNachricht.DISCOVER)) {
            String ip;
            // Choosing and recording the address under one lock keeps two DISCOVERs from being
            // offered the same address.
            synchronized (this) {
                ip = adresseFuer(mac);
                // das Angebot gilt bis zur Anfrage: gleichzeitige Clients bekommen verschiedene Adressen
                if (ip != null) vergeben.put(DHCPAddressAssignment.normal(mac), ip);
            }
            if (ip != null) antworten(nic, DHCPNachricht.OFFER, n, ip);
        } else if (n.getTyp().equals(DHCPNachricht.REQUEST)) {
            String server = n.hole("server");
            // A REQUEST that names another server is ignored; one without a server field is
            // accepted.
            if (!server.isEmpty() && !server.equals(nic.getIp())) return;
            // The address is chosen again; because the offer was recorded, it matches the
            // requested one while still free, otherwise a NAK follows.
            String ip = adresseFuer(mac);
            if (ip != null && ip.equals(n.hole("requested"))) {
                synchronized (this) {
                    vergeben.put(DHCPAddressAssignment.normal(mac), ip);
                }
                antworten(nic, DHCPNachricht.ACK, n, ip);
                // Observers receive the lease as "MAC -> IP".
                benachrichtigeBeobachter(mac + " -> " + ip);
            } else {
                antworten(nic, DHCPNachricht.NAK, n, null);
            }
        } else if (n.getTyp().equals(DHCPNachricht.RELEASE)) {
            synchronized (this) {
                // After a release the address counts as free for other clients.
                vergeben.remove(DHCPAddressAssignment.normal(mac));
            }
        }
    }

    private void antworten(NetzwerkInterface nic, String typ, DHCPNachricht anfrage, String ip) {
        DHCPNachricht a = new DHCPNachricht(typ).setze("xid", anfrage.hole("xid")).setze("chaddr", anfrage.hole("chaddr"));
        // A NAK carries only xid, chaddr and server, no address fields.
        if (ip != null) {
            a.setze("yiaddr", ip).setze("mask", bestimmeMaske()).setze("router", determineGatewayip())
                    .setze("dns", determineDnsserverip());
        }
        a.setze("server", nic.getIp());
        // Sent as a broadcast from the server's address on the range card to port 68, since the
        // client has no address yet.
        Rundruf.senden(getSystemSoftware(), nic, nic.getIp(), DHCPNachricht.SERVER_PORT, DHCPNachricht.CLIENT_PORT, a.toString());
    }
}
