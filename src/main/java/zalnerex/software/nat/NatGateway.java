package zalnerex.software.nat;

import zalnerex.software.firewall.Firewall;

/** Firewall des Heimrouters mit Adressumsetzung (NAT) zwischen LAN und WAN. */
public class NatGateway extends Firewall {

    private final NATTabelle natTabelle = new NATTabelle();

    public NATTabelle getNATTable() {
        return natTabelle;
    }
}
