package zalnerex.software.system;

/**
 * Firmware eines Heimrouters: leitet zwischen WAN (Karte 0) und LAN (Karte 1) weiter; mit einer
 * SSID ist er zugleich WLAN-Access-Point. NAT und Firewall setzen an den Haken
 * {@link #filterEingang} und {@link #filterWeiterleitung} an.
 */
public class GatewayFirmware extends InternetKnotenBetriebssystem {

    private String ssid = "";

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
}
