/*
 * Builds a network on the event thread with two computers, a switch, a router, a wireless
 * notebook, cables to the switch, addresses, gateway, DNS server, SSIDs and two documentation
 * items. It saves the network to a temporary file, adds project properties with ProjektSpeicher,
 * clears the scenario, loads the file again and compares a text description of everything before
 * and after. Saving the loaded network to a second file then checks that the stored properties
 * carry over. beschreibung defines what must survive, so every newly saved attribute needs a line
 * there.
 */
package zalnerex.rahmenprogramm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.netzwerksicht.GUIDocuItem;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.modern.lernpfad.ProjektSpeicher;
import zalnerex.software.system.Betriebssystem;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/** Ein Netz mit Dokumentation geht durch Speichern und Laden unveraendert. */
class ProjektTest {

    @Test
    void rundreise(@TempDir Path ordner) throws Exception {
        // @TempDir supplies a fresh folder per run that JUnit deletes afterwards.
        String datei = ordner.resolve("netz.fls").toString();
        String kopie = ordner.resolve("kopie.fls").toString();
        SwingUtilities.invokeAndWait(() -> {
            SzenarioVerwaltung sv = SzenarioVerwaltung.getInstance();
            GUIContainer gc = GUIContainer.getGUIContainer();
            sv.neu();
            GUIKnotenItem pc1 = gc.neuerKnoten(Rechner.class, 40, 40);
            GUIKnotenItem pc2 = gc.neuerKnoten(Rechner.class, 40, 200);
            GUIKnotenItem sw = gc.neuerKnoten(Switch.class, 240, 120);
            GUIKnotenItem router = gc.neuerKnoten(Vermittlungsrechner.class, 440, 120);
            GUIKnotenItem laptop = gc.neuerKnoten(Notebook.class, 240, 320);
            // Node names are numbered in creation order, so the second computer is "PC-2".
            assertEquals("PC-2", pc2.getKnoten().getName());
            gc.verbinden(pc1.getKnoten(), sw.getKnoten());
            gc.verbinden(pc2.getKnoten(), sw.getKnoten());
            gc.verbinden(router.getKnoten(), sw.getKnoten());
            ((Vermittlungsrechner) router.getKnoten()).getNetzwerkInterfaces().get(0).setIp("192.168.0.1");
            ((Vermittlungsrechner) router.getKnoten()).getNetzwerkInterfaces().get(1).setIp("10.0.0.1");
            ((InternetKnotenBetriebssystem) pc1.getKnoten().getSystemSoftware()).setStandardGateway("192.168.0.1");
            ((InternetKnotenBetriebssystem) pc2.getKnoten().getSystemSoftware()).setDNSServer("10.0.0.53");
            ((Switch) sw.getKnoten()).getSystemSoftware().setSSID("Schule");
            Betriebssystem bs = (Betriebssystem) laptop.getKnoten().getSystemSoftware();
            bs.setWireless(true);
            bs.setSsid("Schule");
            // After the notebook's wireless settings change, the assertion below requires a
            // wireless connection among the connections before saving, so the round trip covers
            // it.
            gc.wlanAktualisieren();
            gc.neuesDokuItem(GUIDocuItem.FLAECHE, 20, 20, 360, 260, "Schulnetz", null);
            gc.neuesDokuItem(GUIDocuItem.TEXTFELD, 30, 300, 180, 44, "192.168.0.0/24\nzweite Zeile", null);
            // The description is taken before saving and compared with the one after loading.
            String vorher = beschreibung(gc);
            assertTrue(gc.getVerbindungen().stream().anyMatch(v -> ((Kabel) v).getWireless()));

            try {
                sv.speichern(datei);
                Properties stand = new Properties();
                stand.setProperty("pfad", "standard");
                // Runs after speichern on the same file and must report success.
                assertTrue(ProjektSpeicher.schreiben(datei, stand));
                sv.neu();
                assertTrue(gc.getKnotenItems().isEmpty() && gc.getDocuItems().isEmpty());
                // A new scenario has no file path, which lets the check after loading show that
                // laden set it.
                assertNull(sv.holePfad());

                sv.laden(datei, true);
                assertEquals(vorher, beschreibung(gc));
                assertEquals(datei, sv.holePfad());
                sv.speichern(kopie);
            } catch (java.io.IOException fehler) {
                throw new AssertionError(fehler);
            }
            // The copy was written only by speichern after loading, so the property must have been
            // carried over from the loaded project.
            assertEquals("standard", ProjektSpeicher.lesen(kopie).getProperty("pfad"));
        });
    }

    /** Alles, was die Rundreise erhalten muss, als Text. */
    private static String beschreibung(GUIContainer gc) {
        // Lists node items in container order, so the load must keep that order and the label
        // positions. Each line holds class, name and location, then every interface's MAC, IP,
        // mask and gateway, the OS gateway and DNS server, wireless flag and SSID, and the
        // switch's SSID.
        StringBuilder s = new StringBuilder();
        for (GUIKnotenItem item : gc.getKnotenItems()) {
            Knoten k = item.getKnoten();
            s.append(k.getClass().getSimpleName()).append(' ').append(k.getName()).append(' ')
                    .append(item.getImageLabel().getLocation()).append('\n');
            if (k instanceof InternetKnoten) {
                for (NetzwerkInterface nic : ((InternetKnoten) k).getNetzwerkInterfaces()) {
                    s.append(' ').append(nic.getMac()).append(' ').append(nic.getIp()).append(' ')
                            .append(nic.getSubnetzMaske()).append(' ').append(nic.getGateway()).append('\n');
                }
                InternetKnotenBetriebssystem os = (InternetKnotenBetriebssystem) k.getSystemSoftware();
                s.append(' ').append(os.getStandardGateway()).append(' ').append(os.getDNSServer()).append('\n');
            }
            if (k.getSystemSoftware() instanceof Betriebssystem) {
                Betriebssystem bs = (Betriebssystem) k.getSystemSoftware();
                s.append(' ').append(bs.wireless()).append(' ').append(bs.getSsid()).append('\n');
            }
            if (k instanceof Switch) s.append(' ').append(((Switch) k).getSystemSoftware().getSSID()).append('\n');
        }
        // A TreeSet sorts the cable lines, so the order of connections does not matter, but the
        // order of the two ends within each cable does.
        TreeSet<String> kabel = new TreeSet<>();
        for (Verbindung v : gc.getVerbindungen()) {
            // Produces entries such as "PC-1-<switch name> false"; the flag is true only for a
            // wireless Kabel.
            kabel.add(v.getAnschluesse()[0].getBesitzer().getName() + "-" + v.getAnschluesse()[1].getBesitzer().getName()
                    + " " + (v instanceof Kabel && ((Kabel) v).getWireless()));
        }
        s.append(kabel).append('\n');
        for (GUIDocuItem d : gc.getDocuItems()) {
            // Each documentation item adds type, position, size, text and colour; multi-line text
            // is written with its line break as is.
            s.append(d.getType()).append(' ').append(d.getX()).append(',').append(d.getY()).append(' ')
                    .append(d.getWidth()).append('x').append(d.getHeight()).append(' ').append(d.getText())
                    .append(' ').append(d.getElement().getColor()).append('\n');
        }
        return s.toString();
    }
}
