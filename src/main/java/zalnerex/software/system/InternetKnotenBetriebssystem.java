package zalnerex.software.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.Anwendung;
import zalnerex.software.dhcp.DHCPClient;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.dns.Resolver;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.rip.RIPDienst;
import zalnerex.software.rip.RIPTable;
import zalnerex.software.transportschicht.TCP;
import zalnerex.software.transportschicht.UDP;
import zalnerex.software.vermittlungsschicht.ARP;
import zalnerex.software.vermittlungsschicht.ArpPaket;
import zalnerex.software.vermittlungsschicht.ICMP;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Betriebssystem eines Knotens mit IP: Einstellungen, Dateisystem, installierte Software und der
 * Protokollstapel (Ethernet, ARP, IP mit ICMP und Weiterleitungstabelle, TCP, UDP). Der Stapel
 * arbeitet unter einer Sperre je Knoten ({@link #sperre()}); Frames kommen im Netz-Strang an.
 */
public class InternetKnotenBetriebssystem extends SystemSoftware {

    private String dnsServer = "";
    private boolean dhcpKonfiguration;
    private boolean ripEnabled;
    private final Dateisystem dateisystem = new Dateisystem();
    private final Map<String, Anwendung> software = new LinkedHashMap<>();

    private final Object sperre = new Object();
    private final Weiterleitungstabelle weiterleitungstabelle = new Weiterleitungstabelle(this);
    private final ARP arp = new ARP(this);
    private final IP ip = new IP(this);
    private final ICMP icmp = new ICMP(this);
    private final TCP tcp = new TCP(this);
    private final UDP udp = new UDP(this);

    private DHCPServer dhcpServer;
    private final RIPTable ripTabelle = new RIPTable();
    private RIPDienst ripDienst;
    private DHCPClient dhcpClient;
    /** Eine auf diesem Rechner installierte Firewall (prueft ankommende Pakete). */
    private volatile Firewall eigeneFirewall;

    private List<NetzwerkInterface> nics() {
        return getKnoten() instanceof InternetKnoten
                ? ((InternetKnoten) getKnoten()).getNetzwerkInterfaces() : List.of();
    }

    /** Das Standardgateway: das der ersten Netzwerkkarte, die eines hat. */
    public String getStandardGateway() {
        for (NetzwerkInterface nic : nics()) {
            if (nic.getGateway() != null && !nic.getGateway().isEmpty()) return nic.getGateway();
        }
        return "";
    }

    /** Setzt das Gateway der ersten Netzwerkkarte. */
    public void setStandardGateway(String gateway) {
        if (!nics().isEmpty()) nics().get(0).setGateway(gateway);
    }

    public String getDNSServer() {
        return dnsServer;
    }

    public void setDNSServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public boolean isDHCPKonfiguration() {
        return dhcpKonfiguration;
    }

    public void setDHCPKonfiguration(boolean dhcpKonfiguration) {
        this.dhcpKonfiguration = dhcpKonfiguration;
    }

    public boolean isRipEnabled() {
        return ripEnabled;
    }

    /** Schaltet RIP ein oder aus; in der Simulation startet oder stoppt es sofort. */
    public void setRipEnabled(boolean ripEnabled) {
        this.ripEnabled = ripEnabled;
        if (isStarted()) ripUmschalten();
    }

    /** Die RIP-Tabelle (gelernte und direkte Netze). */
    public RIPTable getRIPTable() {
        return ripTabelle;
    }

    /** Der DHCP-Server dieses Rechners; wird beim ersten Aufruf angelegt (ausgeschaltet). */
    public synchronized DHCPServer getDHCPServer() {
        if (dhcpServer == null) {
            dhcpServer = new DHCPServer();
            dhcpServer.setSystemSoftware(this);
            if (isStarted()) dhcpServer.starten();
        }
        return dhcpServer;
    }

    private synchronized void ripUmschalten() {
        if (ripDienst != null) ripDienst.beenden();
        ripDienst = null;
        ripTabelle.leeren();
        if (ripEnabled && leitetWeiter() && isStarted()) {
            ripDienst = new RIPDienst(this, ripTabelle);
            ripDienst.starten();
        }
    }

    /** Startet DHCP-Server, RIP und den DHCP-Client (nach Stapel und Anwendungen). */
    private synchronized void diensteStarten() {
        if (dhcpServer != null) dhcpServer.starten();
        ripUmschalten();
        if (dhcpKonfiguration) {
            dhcpClient = new DHCPClient(this);
            dhcpClient.starten();
        }
    }

    private synchronized void diensteBeenden() {
        if (dhcpClient != null) dhcpClient.beenden();
        dhcpClient = null;
        if (ripDienst != null) ripDienst.beenden();
        ripDienst = null;
        if (dhcpServer != null) dhcpServer.beenden();
    }

    /** IP-Adresse der ersten Netzwerkkarte. */
    public String primaryIPAdresse() {
        return nics().get(0).getIp();
    }

    public String primarySubnetzMaske() {
        return nics().get(0).getSubnetzMaske();
    }

    public String primaryMACAdresse() {
        return nics().get(0).getMac();
    }

    public Dateisystem getDateisystem() {
        return dateisystem;
    }

    /** Installiert die Anwendung der Klasse; eine schon installierte bleibt. */
    public synchronized Anwendung installiereSoftware(String klassenname) {
        Anwendung app = software.get(klassenname);
        if (app == null) {
            try {
                app = (Anwendung) Class.forName(klassenname).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException fehler) {
                return null;
            }
            app.setSystemSoftware(this);
            software.put(klassenname, app);
            if (app instanceof Firewall) eigeneFirewall = (Firewall) app;
            if (isStarted()) app.starten();
        }
        return app;
    }

    public synchronized boolean entferneSoftware(String klassenname) {
        Anwendung app = software.remove(klassenname);
        if (app != null) app.beenden();
        if (app == eigeneFirewall) eigeneFirewall = null;
        return app != null;
    }

    /** Die installierte Anwendung der Klasse; null, wenn sie fehlt. */
    public synchronized Anwendung holeSoftware(String klassenname) {
        return software.get(klassenname);
    }

    public synchronized List<Anwendung> holeInstallierteSoftware() {
        return new ArrayList<>(software.values());
    }

    // ------------------------------------------------------------------ Protokollstapel

    /** Die Sperre des Protokollstapels dieses Knotens. */
    public Object sperre() {
        return sperre;
    }

    public IP holeIP() {
        return ip;
    }

    public ARP holeArp() {
        return arp;
    }

    public ICMP holeIcmp() {
        return icmp;
    }

    public TCP holeTcp() {
        return tcp;
    }

    public UDP holeUdp() {
        return udp;
    }

    public Weiterleitungstabelle getWeiterleitungstabelle() {
        return weiterleitungstabelle;
    }

    /**
     * Loest einen Rechnernamen oder eine IP-Adresse auf: eine IP-Adresse ergibt sich selbst, ein
     * Name per DNS-Anfrage an {@link #getDNSServer()} (blockiert bis zur Antwort oder Zeitgrenze).
     * Null, wenn der Name unbekannt ist.
     */
    public String aufloesen(String hostOderIp) {
        String ip = IP.ipCheck(hostOderIp);
        return ip != null ? ip : Resolver.aufloesen(this, hostOderIp);
    }

    /** Der Mailserver (Name laut MX-Eintrag) einer Domain; null, wenn keiner bekannt ist. */
    public String aufloesenMX(String domain) {
        return Resolver.aufloesenMX(this, domain);
    }

    /** Ob dieser Knoten Pakete zwischen seinen Netzen weiterleitet (Router); Endgeraete nicht. */
    public boolean leitetWeiter() {
        return false;
    }

    /**
     * Haken fuer NAT und Firewall: jedes an einer Karte angekommene IP-Paket (eine eigene Kopie),
     * bevor entschieden wird, ob es zugestellt oder weitergeleitet wird. Das Ergebnis wird
     * weiterverarbeitet (etwa mit umgeschriebenem Ziel); null verwirft das Paket. Ohne
     * Ueberschreiben prueft hier eine auf dem Rechner installierte Firewall.
     */
    public IpPaket filterEingang(IpPaket paket, NetzwerkInterface ein) {
        Firewall fw = eigeneFirewall;
        return fw == null ? paket : fw.eingang(paket, ein);
    }

    /**
     * Haken fuer NAT und Firewall im Weiterleitungsweg: das Paket (TTL schon verringert), die
     * Karte, an der es ankam, und die, ueber die es hinausgeht. Das Ergebnis wird gesendet
     * (etwa mit umgeschriebenem Absender); null verwirft das Paket.
     */
    public IpPaket filterWeiterleitung(IpPaket paket, NetzwerkInterface ein, NetzwerkInterface aus) {
        return paket;
    }

    /** Gibt einen Frame ueber die Karte aus (nur in der Simulation); der Lauscher zeichnet ihn auf. */
    public void sendeFrame(NetzwerkInterface nic, EthernetFrame frame) {
        if (!isStarted()) return;
        Lauscher.getLauscher().addDatenEinheit(nic, this, frame);
        nic.getPort().senden(frame);
    }

    /** Startet den Protokollstapel, dann die Anwendungen. */
    @Override
    public void starten() {
        arp.leeren();
        tcp.starten();
        udp.starten();
        super.starten();
        for (Anwendung app : holeInstallierteSoftware()) {
            app.starten();
        }
        diensteStarten();
    }

    @Override
    public void beenden() {
        for (Anwendung app : holeInstallierteSoftware()) {
            app.beenden();
        }
        diensteBeenden();
        super.beenden();
        tcp.beenden();
        udp.beenden();
        icmp.beenden();
        arp.leeren();
    }

    /** Ein Frame kam an einem Port an: nur an die eigene MAC oder Broadcast, dann ARP oder IP. */
    @Override
    public void empfangen(Port port, EthernetFrame frame) {
        if (!isStarted() || !(getKnoten() instanceof InternetKnoten)) return;
        NetzwerkInterface nic = ((InternetKnoten) getKnoten()).getNetzwerkInterface(port);
        if (nic == null) return;
        boolean anMich = nic.getMac().equalsIgnoreCase(frame.getZielMacAdresse());
        if (!anMich && !EthernetFrame.BROADCAST.equalsIgnoreCase(frame.getZielMacAdresse())) return;
        Lauscher.getLauscher().addDatenEinheit(nic, this, frame);
        if (frame.getDaten() instanceof ArpPaket) {
            arp.empfangen((ArpPaket) frame.getDaten(), nic);
        } else if (frame.getDaten() instanceof IpPaket) {
            ip.empfangen((IpPaket) frame.getDaten(), nic, anMich);
        }
    }
}
