/*
 * Builds a switch node with eight ports of its own and one firmware object that is linked back to
 * this node and returned as its system software.
 */
package zalnerex.hardware.knoten;

import zalnerex.hardware.Port;
import zalnerex.software.system.SwitchFirmware;

/** Ein Switch; mit einer SSID ist er zugleich WLAN-Access-Point. */
public class Switch extends LokalerKnoten {

    private final SwitchFirmware firmware;

    public Switch() {
        for (int i = 0; i < 8; i++) {
            getAnschluesse().add(new Port(this));
        }
        firmware = new SwitchFirmware();
        firmware.setKnoten(this);
    }

    @Override
    public SwitchFirmware getSystemSoftware() {
        return firmware;
    }
}
