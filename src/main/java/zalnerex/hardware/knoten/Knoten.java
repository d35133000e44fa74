package zalnerex.hardware.knoten;

import java.util.List;

import zalnerex.hardware.Port;
import zalnerex.software.system.SystemSoftware;

/** Ein Geraet im Netz. */
public abstract class Knoten {

    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Die Systemsoftware (Betriebssystem oder Firmware) des Geraets. */
    public abstract SystemSoftware getSystemSoftware();

    /** Alle Anschluesse des Geraets, belegt oder frei. */
    public abstract List<Port> holeAlleAnschluesse();

    public boolean hasPort(Port port) {
        return holeAlleAnschluesse().contains(port);
    }

    /** Ein freier Anschluss fuer ein neues Kabel; null, wenn keiner frei ist. */
    public Port holeFreienPort() {
        for (Port p : holeAlleAnschluesse()) {
            if (p.isFrei()) return p;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
