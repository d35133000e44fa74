/*
 * Builds a home router from two network cards and links a GatewayFirmware back to it as its system
 * software. The WAN and LAN accessors rely on the creation order: card 0 is WAN, card 1 is LAN.
 */
package zalnerex.hardware.knoten;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.software.system.GatewayFirmware;

/** Heimrouter mit einem WAN- und einem LAN-Anschluss. */
public class Gateway extends InternetKnoten {

    private final GatewayFirmware firmware;

    public Gateway() {
        hinzufuegenNetzwerkInterface();
        hinzufuegenNetzwerkInterface();
        firmware = new GatewayFirmware();
        firmware.setKnoten(this);
    }

    @Override
    public GatewayFirmware getSystemSoftware() {
        return firmware;
    }

    public NetzwerkInterface holeWANInterface() {
        return getNetzwerkInterfaces().get(0);
    }

    public NetzwerkInterface holeLANInterface() {
        return getNetzwerkInterfaces().get(1);
    }
}
