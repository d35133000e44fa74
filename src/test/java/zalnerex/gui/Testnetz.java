/*
 * A small ready-made network for tests. Two PCs with addresses in the same /24 network are cabled
 * to one switch, and all three system softwares are started in the constructor. ping() checks
 * reachability from a to b, and beenden() stops all three again.
 */
package zalnerex.gui;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;

/** Zwei Rechner an einem Switch (192.168.0.10 und .11), gestartet. */
public final class Testnetz {

    /**
     * Field initialisers run before the constructor body, so a and b exist by the time the cables
     * are made.
     */
    public final Rechner a = rechner("PC-1", "192.168.0.10");
    public final Rechner b = rechner("PC-2", "192.168.0.11");
    public final Switch sw = new Switch();

    public Testnetz() {
        Verbindung.setzeVerzoegerung(1);
        sw.setName("Switch-1");
        // Each cable joins a free port of a PC to a free port of the switch.
        new Kabel(a.holeFreienPort(), sw.holeFreienPort());
        new Kabel(b.holeFreienPort(), sw.holeFreienPort());
        sw.getSystemSoftware().starten();
        a.getSystemSoftware().starten();
        b.getSystemSoftware().starten();
    }

    private static Rechner rechner(String name, String ip) {
        Rechner r = new Rechner();
        r.setName(name);
        NetzwerkInterface nic = r.getNetzwerkInterfaces().get(0);
        nic.setIp(ip);
        nic.setSubnetzMaske("255.255.255.0");
        return r;
    }

    public static String mac(Rechner r) {
        return r.getNetzwerkInterfaces().get(0).getMac();
    }

    /** Ein Ping von a an b ueber den Protokollstapel; true bei Antwort. */
    public boolean ping() {
        // The ping returns null when no answer comes.
        return a.getSystemSoftware().holeIcmp().ping("192.168.0.11", 64, 1, 2000) != null;
    }

    /**
     * Stops the three system softwares that the constructor started.
     */
    public void beenden() {
        a.getSystemSoftware().beenden();
        b.getSystemSoftware().beenden();
        sw.getSystemSoftware().beenden();
    }
}
