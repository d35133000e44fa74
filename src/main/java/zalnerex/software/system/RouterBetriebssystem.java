package zalnerex.software.system;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Betriebssystem eines Knotens, der Pakete zwischen seinen Netzen weiterleitet (Router, Heimrouter):
 * seine Firewall (beim Heimrouter mit NAT) prueft jedes ankommende und jedes weitergeleitete Paket
 * und beginnt mit jedem Start der Simulation neu.
 */
public abstract class RouterBetriebssystem extends InternetKnotenBetriebssystem {

    private final Firewall firewall;

    protected RouterBetriebssystem(Firewall firewall) {
        this.firewall = firewall;
        firewall.setSystemSoftware(this);
    }

    @Override
    public boolean leitetWeiter() {
        return true;
    }

    /** Die Firewall des Knotens (beim Heimrouter ein {@link zalnerex.software.nat.NatGateway}). */
    public Firewall holeFirewall() {
        return firewall;
    }

    @Override
    public IpPaket filterEingang(IpPaket paket, NetzwerkInterface ein) {
        return firewall.eingang(paket, ein);
    }

    @Override
    public IpPaket filterWeiterleitung(IpPaket paket, NetzwerkInterface ein, NetzwerkInterface aus) {
        return firewall.weiterleitung(paket, ein, aus);
    }

    @Override
    public void starten() {
        firewall.zuruecksetzen();
        super.starten();
    }
}
