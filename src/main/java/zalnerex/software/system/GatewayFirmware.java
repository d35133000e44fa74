package zalnerex.software.system;

import java.util.LinkedList;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.nat.NatGateway;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Firmware eines Heimrouters: leitet zwischen WAN (Karte 0) und LAN (Karte 1) weiter, mit NAT,
 * Firewall und Portweiterleitungen; mit einer SSID ist er zugleich WLAN-Access-Point.
 */
public class GatewayFirmware extends InternetKnotenBetriebssystem {

    private String ssid = "";
    private final NatGateway nat = new NatGateway();
    /** Portweiterleitungen {Protokoll, Port aussen, IP innen, Port innen}. */
    private final LinkedList<String[]> staticNAT = new LinkedList<>();

    public GatewayFirmware() {
        nat.setSystemSoftware(this);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public boolean leitetWeiter() {
        return true;
    }

    /** Die Firewall mit NAT (ein {@link NatGateway}). */
    public Firewall holeFirewall() {
        return nat;
    }

    /** Dieselbe Firewall als Eigenschaft (zum Speichern ihrer Einstellungen). */
    public NatGateway getFirewall() {
        return nat;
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

    @Override
    public IpPaket filterEingang(IpPaket paket, NetzwerkInterface ein) {
        return nat.eingang(paket, ein);
    }

    @Override
    public IpPaket filterWeiterleitung(IpPaket paket, NetzwerkInterface ein, NetzwerkInterface aus) {
        return nat.weiterleitung(paket, ein, aus);
    }

    @Override
    public void starten() {
        nat.zuruecksetzen();
        super.starten();
    }
}
