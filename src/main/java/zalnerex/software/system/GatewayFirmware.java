package zalnerex.software.system;

import java.util.LinkedList;

import zalnerex.software.nat.NatGateway;

/**
 * Firmware eines Heimrouters: leitet zwischen WAN (Karte 0) und LAN (Karte 1) weiter, mit NAT,
 * Firewall und Portweiterleitungen; mit einer SSID ist er zugleich WLAN-Access-Point.
 */
public class GatewayFirmware extends RouterBetriebssystem {

    private String ssid = "";
    /** Portweiterleitungen {Protokoll, Port aussen, IP innen, Port innen}. */
    private final LinkedList<String[]> staticNAT = new LinkedList<>();

    public GatewayFirmware() {
        super(new NatGateway());
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /** Dieselbe Firewall als Eigenschaft (zum Speichern ihrer Einstellungen). */
    public NatGateway getFirewall() {
        return (NatGateway) holeFirewall();
    }

    /** Die Portweiterleitungen (die Liste selbst; Zugriffe sperren sie). */
    public LinkedList<String[]> getStaticNAT() {
        return staticNAT;
    }

    /** Die Portweiterleitungen zum Speichern, je Zeile "Protokoll PortAussen IPInnen PortInnen". */
    public String getPortweiterleitungenText() {
        StringBuilder s = new StringBuilder();
        synchronized (staticNAT) {
            for (String[] w : staticNAT) s.append(String.join(" ", w)).append('\n');
        }
        return s.toString();
    }

    public void setPortweiterleitungenText(String text) {
        synchronized (staticNAT) {
            staticNAT.clear();
            for (String zeile : (text == null ? "" : text).split("\\r?\\n")) {
                String[] t = zeile.trim().split("\\s+");
                if (t.length >= 4) staticNAT.add(new String[] { t[0], t[1], t[2], t[3] });
            }
        }
    }
}
