package zalnerex.software.system;

import zalnerex.hardware.Port;
import zalnerex.software.netzzugangsschicht.EthernetFrame;

/** Firmware eines Switches; mit einer SSID ist der Switch zugleich WLAN-Access-Point. */
public class SwitchFirmware extends SystemSoftware {

    private String ssid = "";

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public void empfangen(Port port, EthernetFrame frame) {
        // Das Weiterleiten kommt mit der Simulation.
    }
}
