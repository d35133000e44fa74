/*
 * Gives every host exactly one network card and its own Betriebssystem, linked back to the host as
 * its system software.
 */
package zalnerex.hardware.knoten;

import zalnerex.software.system.Betriebssystem;

/** Ein Endgeraet mit einer Netzwerkkarte und einem Betriebssystem. */
public abstract class Host extends InternetKnoten {

    private final Betriebssystem betriebssystem;

    protected Host() {
        hinzufuegenNetzwerkInterface();
        betriebssystem = new Betriebssystem();
        betriebssystem.setKnoten(this);
    }

    @Override
    public Betriebssystem getSystemSoftware() {
        return betriebssystem;
    }
}
