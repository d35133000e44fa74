package zalnerex.software.system;

import zalnerex.software.firewall.Firewall;

/** Betriebssystem eines Routers: leitet Pakete zwischen seinen Netzen weiter; mit Firewall. */
public class VermittlungsrechnerBetriebssystem extends RouterBetriebssystem {

    public VermittlungsrechnerBetriebssystem() {
        super(new Firewall());
    }

    /** Dieselbe Firewall als Eigenschaft (zum Speichern ihrer Einstellungen). */
    public Firewall getFirewall() {
        return holeFirewall();
    }
}
