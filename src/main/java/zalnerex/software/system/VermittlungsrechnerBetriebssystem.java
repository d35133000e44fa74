package zalnerex.software.system;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.vermittlungsschicht.IpPaket;

/** Betriebssystem eines Routers: leitet Pakete zwischen seinen Netzen weiter; mit Firewall. */
public class VermittlungsrechnerBetriebssystem extends InternetKnotenBetriebssystem {

    private final Firewall firewall = new Firewall();

    public VermittlungsrechnerBetriebssystem() {
        firewall.setSystemSoftware(this);
    }

    @Override
    public boolean leitetWeiter() {
        return true;
    }

    /** Die Firewall des Routers. */
    public Firewall holeFirewall() {
        return firewall;
    }

    /** Dieselbe Firewall als Eigenschaft (zum Speichern ihrer Einstellungen). */
    public Firewall getFirewall() {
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
