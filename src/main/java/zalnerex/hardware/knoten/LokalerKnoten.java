package zalnerex.hardware.knoten;

import java.util.ArrayList;
import java.util.List;

import zalnerex.hardware.Port;

/** Ein Geraet der Netzzugangsschicht mit einfachen Anschluessen (ohne IP). */
public abstract class LokalerKnoten extends Knoten {

    private final List<Port> anschluesse = new ArrayList<>();

    public List<Port> getAnschluesse() {
        return anschluesse;
    }

    @Override
    public List<Port> holeAlleAnschluesse() {
        return anschluesse;
    }

    /** Ein freier Anschluss; sind alle belegt, kommt ein neuer hinzu. */
    @Override
    public Port holeFreienPort() {
        Port frei = super.holeFreienPort();
        if (frei == null) {
            frei = new Port(this);
            anschluesse.add(frei);
        }
        return frei;
    }
}
