package zalnerex.software.system;

/** Firmware eines Heimrouters; mit einer SSID ist er zugleich WLAN-Access-Point. */
public class GatewayFirmware extends InternetKnotenBetriebssystem {

    private String ssid = "";

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
