package zalnerex.software.system;

import zalnerex.hardware.Port;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.software.netzzugangsschicht.EthernetFrame;

/** Betriebssystem oder Firmware eines Knotens. */
public abstract class SystemSoftware {

    private Knoten knoten;
    private volatile boolean gestartet;

    public Knoten getKnoten() {
        return knoten;
    }

    public void setKnoten(Knoten knoten) {
        this.knoten = knoten;
    }

    /** Beim Wechsel in die Simulation. */
    public void starten() {
        gestartet = true;
    }

    /** Beim Wechsel zurueck in den Entwurf. */
    public void beenden() {
        gestartet = false;
    }

    public boolean isStarted() {
        return gestartet;
    }

    /** Ein Frame ist an einem Port angekommen (im Netz-Strang; darf nicht blockieren). */
    public abstract void empfangen(Port port, EthernetFrame frame);
}
