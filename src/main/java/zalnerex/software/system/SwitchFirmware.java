package zalnerex.software.system;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zalnerex.hardware.Port;
import zalnerex.software.netzzugangsschicht.EthernetFrame;

/**
 * Firmware eines Switches: lernt aus den Absender-MACs, an welchem Port ein Geraet haengt
 * (Switch-Tabelle, SAT), und leitet Frames gezielt weiter; Broadcasts und unbekannte Ziele gehen
 * an alle anderen Ports. Mit einer SSID ist der Switch zugleich WLAN-Access-Point.
 */
public class SwitchFirmware extends SystemSoftware {

    private String ssid = "";
    private final Map<String, Port> sat = new LinkedHashMap<>();

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    /** Leert die Switch-Tabelle und startet. */
    @Override
    public void starten() {
        synchronized (sat) {
            sat.clear();
        }
        super.starten();
    }

    @Override
    public void beenden() {
        super.beenden();
        synchronized (sat) {
            sat.clear();
        }
    }

    /** Die Switch-Tabelle als Zeilen [MAC-Adresse, "Port n"] (n ab 1). */
    public Vector<Vector<String>> holeSAT() {
        Vector<Vector<String>> zeilen = new Vector<>();
        List<Port> ports = getKnoten() == null ? List.of() : getKnoten().holeAlleAnschluesse();
        synchronized (sat) {
            for (Map.Entry<String, Port> e : sat.entrySet()) {
                Vector<String> zeile = new Vector<>();
                zeile.add(e.getKey());
                zeile.add("Port " + (ports.indexOf(e.getValue()) + 1));
                zeilen.add(zeile);
            }
        }
        return zeilen;
    }

    @Override
    public void empfangen(Port port, EthernetFrame frame) {
        if (!isStarted() || getKnoten() == null) return;
        String ziel = frame.getZielMacAdresse() == null ? "" : frame.getZielMacAdresse().toUpperCase();
        Port zielPort;
        synchronized (sat) {
            if (frame.getQuellMacAdresse() != null && !EthernetFrame.BROADCAST.equalsIgnoreCase(frame.getQuellMacAdresse())) {
                sat.put(frame.getQuellMacAdresse().toUpperCase(), port);
            }
            zielPort = EthernetFrame.BROADCAST.equals(ziel) ? null : sat.get(ziel);
        }
        if (zielPort != null) {
            if (zielPort != port) zielPort.senden(frame);
            return;
        }
        for (Port p : getKnoten().holeAlleAnschluesse()) {
            if (p != port && !p.isFrei()) p.senden(frame);
        }
    }
}
