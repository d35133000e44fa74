/*
 * A router node that starts with two network interfaces and one operating system linked back to
 * it. When every port is taken, it grows by adding another interface.
 */
package zalnerex.hardware.knoten;

import zalnerex.hardware.Port;
import zalnerex.software.system.VermittlungsrechnerBetriebssystem;

/** Ein Router mit mehreren Netzwerkkarten. */
public class Vermittlungsrechner extends InternetKnoten {

    private final VermittlungsrechnerBetriebssystem betriebssystem;

    public Vermittlungsrechner() {
        hinzufuegenNetzwerkInterface();
        hinzufuegenNetzwerkInterface();
        betriebssystem = new VermittlungsrechnerBetriebssystem();
        betriebssystem.setKnoten(this);
    }

    @Override
    public VermittlungsrechnerBetriebssystem getSystemSoftware() {
        return betriebssystem;
    }

    /** Ein freier Anschluss; sind alle belegt, kommt eine neue Netzwerkkarte hinzu. */
    @Override
    public Port holeFreienPort() {
        Port frei = super.holeFreienPort();
        // When the superclass finds no free port it returns null; a new interface is then added
        // and its port is returned.
        return frei != null ? frei : hinzufuegenNetzwerkInterface().getPort();
    }
}
