/*
 * Translates addresses on a home router: packets forwarded from the LAN to the WAN card get the
 * WAN address as sender and an outer port taken from the NATTabelle. Packets arriving at the WAN
 * address are matched back to a table entry and rewritten to the inner address and port. Both
 * directions and any port forwardings share the one table. Outbound translation also ages the
 * table, at most once every ten seconds. Other packets arriving on the WAN card go to the base
 * firewall only if anDiesenKnoten accepts them, and are dropped otherwise.
 */
package zalnerex.software.nat;

import java.util.LinkedList;
import java.util.List;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IcmpPaket;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Firewall des Heimrouters mit Adressumsetzung (NAT): Pakete aus dem LAN ins WAN bekommen die
 * WAN-Adresse als Absender (und einen Port aussen), Antworten werden zurueckuebersetzt;
 * Portweiterleitungen ({@link GatewayFirmware#getStaticNAT()}) lassen Verbindungen von aussen
 * an einen Rechner im LAN. Unaufgeforderte Pakete von aussen an LAN-Adressen werden verworfen.
 * Bei ICMP-Echo steht die Kennung fuer den Port.
 */
public class NatGateway extends Firewall {

    /**
     * Outbound translation fills this table and reverse translation reads it; zuruecksetzen
     * empties it.
     */
    private final NATTabelle natTabelle = new NATTabelle();
    /**
     * Time in ms of the last table aging. It starts at 0, so the first outbound translation always
     * ages the table.
     */
    private volatile long gealtert;

    public NATTabelle getNATTable() {
        return natTabelle;
    }

    /**
     * Null when there is no system software or the node is not a Gateway; eingang then leaves
     * everything to the base firewall.
     */
    private Gateway gateway() {
        return getSystemSoftware() != null && getSystemSoftware().getKnoten() instanceof Gateway
                ? (Gateway) getSystemSoftware().getKnoten() : null;
    }

    /**
     * Port forwardings from GatewayFirmware; under any other system software this is an empty
     * list, so only learned entries can match.
     */
    private List<String[]> weiterleitungen() {
        return getSystemSoftware() instanceof GatewayFirmware ? ((GatewayFirmware) getSystemSoftware()).getStaticNAT()
                : new LinkedList<>();
    }

    @Override
    public IpPaket eingang(IpPaket paket, NetzwerkInterface ein) {
        Gateway g = gateway();
        // Only packets arriving on the WAN card are translated; LAN traffic goes straight to the
        // base firewall.
        if (g == null || ein != g.holeWANInterface()) return super.eingang(paket, ein);
        String ziel = paket.getEmpfaenger();
        if (ziel != null && ziel.equals(ein.getIp())) {
            // When reverse translation succeeds, the rewritten packet is returned without the base
            // firewall check. When it fails, the base firewall decides on the untranslated packet.
            return zurueck(paket, g.holeLANInterface()) ? paket : super.eingang(paket, ein);
        }
        return anDiesenKnoten(paket, ein) ? super.eingang(paket, ein) : null;
    }

    @Override
    public IpPaket weiterleitung(IpPaket paket, NetzwerkInterface ein, NetzwerkInterface aus) {
        // The filter sees the packet before translation, so it still carries the LAN sender and
        // port.
        if (!durchlassen(paket)) return null;
        Gateway g = gateway();
        // Only LAN-to-WAN forwarding is rewritten; forwarded packets in other directions pass
        // unchanged once durchlassen allows them.
        if (g != null && ein == g.holeLANInterface() && aus == g.holeWANInterface()) hinaus(paket, aus.getIp());
        return paket;
    }

    /** Uebersetzt ein Paket aus dem LAN: Absender wird die WAN-Adresse. */
    private void hinaus(IpPaket paket, String wanIp) {
        // Aging only happens here, so the table does not age while no outbound traffic flows.
        altern();
        NATEintrag e;
        if (paket instanceof IcmpPaket) {
            IcmpPaket icmp = (IcmpPaket) paket;
            // ICMP other than echo requests leaves this method unchanged and keeps its LAN sender.
            if (!icmp.isEchoRequest()) return;
            // For ICMP the echo identifier acts as the inner port, with target port 0 and no
            // forwarding list.
            e = natTabelle.ausgehend(IpPaket.ICMP, paket.getSender(), icmp.getKennung(), paket.getEmpfaenger(), 0, null);
            icmp.setKennung(e.getAussenPort());
        } else if (paket.getSegment() != null) {
            e = natTabelle.ausgehend(paket.getProtocol(), paket.getSender(), paket.getSegment().getQuellPort(),
                    paket.getEmpfaenger(), paket.getSegment().getZielPort(), weiterleitungen());
            paket.getSegment().setQuellPort(e.getAussenPort());
        } else {
            // IP packets that are neither ICMP nor carry a segment stay untranslated.
            return;
        }
        paket.setSender(wanIp);
        benachrichtigeBeobachter(e);
    }

    /** Uebersetzt ein Paket an die WAN-Adresse zurueck ins LAN; false, wenn kein Eintrag passt. */
    private boolean zurueck(IpPaket paket, NetzwerkInterface lan) {
        NATEintrag e = null;
        if (paket instanceof IcmpPaket) {
            IcmpPaket icmp = (IcmpPaket) paket;
            if (icmp.isEchoResponse()) {
                // Echo replies are matched by their identifier and by the replying host.
                e = natTabelle.eingehend(IpPaket.ICMP, icmp.getKennung(), paket.getSender(), 0, null);
            } else if (!icmp.isEchoRequest()) {
                // ICMP that is neither echo request nor echo reply is matched by its identifier as
                // outer port alone. An echo request to the WAN address keeps e null and returns
                // false.
                e = natTabelle.nachAussenPort(IpPaket.ICMP, icmp.getKennung());
            }
            if (e == null) return false;
            icmp.setKennung(e.getInnenPort());
        } else if (paket.getSegment() != null && (paket.getProtocol() == IpPaket.TCP || paket.getProtocol() == IpPaket.UDP)) {
            e = natTabelle.eingehend(paket.getProtocol(), paket.getSegment().getZielPort(), paket.getSender(),
                    paket.getSegment().getQuellPort(), weiterleitungen());
            // An entry whose inner address fails IP.ipCheck, or equals the router's own LAN
            // address, is not used for rewriting.
            if (e == null || IP.ipCheck(e.getInnenIp()) == null || e.getInnenIp().equals(lan.getIp())) return false;
            paket.getSegment().setZielPort(e.getInnenPort());
        } else {
            return false;
        }
        paket.setEmpfaenger(e.getInnenIp());
        benachrichtigeBeobachter(e);
        return true;
    }

    private void altern() {
        long jetzt = System.currentTimeMillis();
        // Example: gealtert 0 and an outbound packet at time t makes the table age and sets
        // gealtert to t. Another packet 4000 ms later skips aging.
        if (jetzt - gealtert > 10_000) {
            gealtert = jetzt;
            natTabelle.altern(NATTabelle.GUELTIG_MS);
        }
    }

    @Override
    public void zuruecksetzen() {
        super.zuruecksetzen();
        natTabelle.leeren();
    }
}
