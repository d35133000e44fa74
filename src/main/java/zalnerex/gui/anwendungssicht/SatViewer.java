package zalnerex.gui.anwendungssicht;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalnerex.hardware.knoten.Switch;
import zalnerex.rahmenprogramm.I18n;

/** Switch-Tabelle (SAT) eines Switches: gelernte MAC-Adressen mit ihrem Port; laufend nachgefuehrt. */
public class SatViewer extends Tabellenfenster<Switch> {

    private static final long serialVersionUID = 1L;
    private static final Map<Switch, SatViewer> OFFEN = new HashMap<>();

    private final Switch schalter;

    private SatViewer(Switch schalter) {
        super(OFFEN, schalter, new Object[] { I18n.messages.getString("satviewer_msg2"),
                I18n.messages.getString("satviewer_msg3") }, 380);
        this.schalter = schalter;
    }

    /** Zeigt die Tabelle des Switches (legt das Fenster beim ersten Mal an); im Ereignisfaden rufen. */
    public static SatViewer zeigen(Switch schalter) {
        return zeigen(OFFEN, schalter, SatViewer::new, I18n.messages.getString("satviewer_msg1") + " " + schalter.getName());
    }

    /** Schliesst alle Switch-Tabellen. */
    public static void alleSchliessen() {
        alleSchliessen(OFFEN);
    }

    public Switch getSwitch() {
        return schalter;
    }

    /** Die Tabelle aus der Firmware. */
    @Override
    protected List<? extends List<?>> zeilen() {
        return schalter.getSystemSoftware().holeSAT();
    }
}
