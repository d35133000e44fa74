package zalnerex.software.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.Anwendung;
import zalnerex.software.netzzugangsschicht.EthernetFrame;

/** Betriebssystem eines Knotens mit IP: Einstellungen, Dateisystem und installierte Software. */
public class InternetKnotenBetriebssystem extends SystemSoftware {

    private String dnsServer = "";
    private boolean dhcpKonfiguration;
    private boolean ripEnabled;
    private final Dateisystem dateisystem = new Dateisystem();
    private final Map<String, Anwendung> software = new LinkedHashMap<>();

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

    public void setRipEnabled(boolean ripEnabled) {
        this.ripEnabled = ripEnabled;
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
            if (isStarted()) app.starten();
        }
        return app;
    }

    public synchronized boolean entferneSoftware(String klassenname) {
        Anwendung app = software.remove(klassenname);
        if (app != null) app.beenden();
        return app != null;
    }

    /** Die installierte Anwendung der Klasse; null, wenn sie fehlt. */
    public synchronized Anwendung holeSoftware(String klassenname) {
        return software.get(klassenname);
    }

    public synchronized List<Anwendung> holeInstallierteSoftware() {
        return new ArrayList<>(software.values());
    }

    @Override
    public void starten() {
        super.starten();
        for (Anwendung app : holeInstallierteSoftware()) {
            app.starten();
        }
    }

    @Override
    public void beenden() {
        for (Anwendung app : holeInstallierteSoftware()) {
            app.beenden();
        }
        super.beenden();
    }

    @Override
    public void empfangen(Port port, EthernetFrame frame) {
        // Der Protokollstapel kommt mit der Simulation.
    }
}
