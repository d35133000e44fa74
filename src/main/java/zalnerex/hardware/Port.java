package zalnerex.hardware;

import zalnerex.hardware.knoten.Knoten;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.system.SystemSoftware;

/**
 * Ein Anschluss eines Knotens, an dem hoechstens eine Verbindung steckt.
 */
public class Port {

    private final Knoten besitzer;
    private Verbindung verbindung;

    public Port(Knoten besitzer) {
        this.besitzer = besitzer;
    }

    public Knoten getBesitzer() {
        return besitzer;
    }

    public Verbindung getVerbindung() {
        return verbindung;
    }

    public void setVerbindung(Verbindung verbindung) {
        this.verbindung = verbindung;
    }

    public boolean isFrei() {
        return verbindung == null;
    }

    /** Gibt einen Frame auf die Leitung; ohne Verbindung geht er verloren. */
    public void senden(EthernetFrame frame) {
        Verbindung v = verbindung;
        if (v != null) {
            v.uebertragen(this, frame);
        }
    }

    /** Ein Frame ist angekommen; er geht an die Systemsoftware des Besitzers. */
    public void empfangen(EthernetFrame frame) {
        SystemSoftware system = besitzer == null ? null : besitzer.getSystemSoftware();
        if (system != null) {
            system.empfangen(this, frame);
        }
    }
}
