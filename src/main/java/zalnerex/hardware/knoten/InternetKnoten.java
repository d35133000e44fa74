/*
 * Keeps a node's network cards in creation order and derives its ports from them: one port per
 * card, in the same order. The lookups by MAC, IP or port each return the first match or null.
 */
package zalnerex.hardware.knoten;

import java.util.ArrayList;
import java.util.List;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;

/** Ein Geraet mit IP-Netzwerkkarten. */
public abstract class InternetKnoten extends Knoten {

    private final List<NetzwerkInterface> netzwerkInterfaces = new ArrayList<>();

    public List<NetzwerkInterface> getNetzwerkInterfaces() {
        // Returns the live list, so callers' changes affect the node directly.
        return netzwerkInterfaces;
    }

    public NetzwerkInterface hinzufuegenNetzwerkInterface() {
        NetzwerkInterface nic = new NetzwerkInterface(this);
        netzwerkInterfaces.add(nic);
        return nic;
    }

    public void entferneNetzwerkInterface(NetzwerkInterface nic) {
        netzwerkInterfaces.remove(nic);
    }

    public NetzwerkInterface getNetzwerkInterfaceByMac(String mac) {
        for (NetzwerkInterface nic : netzwerkInterfaces) {
            // MACs are compared ignoring case; IPs below are compared exactly as strings.
            if (nic.getMac().equalsIgnoreCase(mac)) return nic;
        }
        return null;
    }

    public NetzwerkInterface getNetzwerkInterfaceByIp(String ip) {
        for (NetzwerkInterface nic : netzwerkInterfaces) {
            if (nic.getIp().equals(ip)) return nic;
        }
        return null;
    }

    /** Die Netzwerkkarte, zu der der Port gehoert; null, wenn keine. */
    public NetzwerkInterface getNetzwerkInterface(Port port) {
        for (NetzwerkInterface nic : netzwerkInterfaces) {
            if (nic.getPort() == port) return nic;
        }
        return null;
    }

    @Override
    public List<Port> holeAlleAnschluesse() {
        // A new list is built on each call, so changing it does not add or remove cards.
        List<Port> ports = new ArrayList<>();
        for (NetzwerkInterface nic : netzwerkInterfaces) {
            ports.add(nic.getPort());
        }
        return ports;
    }
}
