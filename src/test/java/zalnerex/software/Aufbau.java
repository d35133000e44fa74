/*
 * Static helpers for tests that build networks from the model classes without the GUI: computers
 * and routers with configured interfaces, cables between free ports, starting and stopping system
 * software, and fetching a reply over TCP. The private constructor keeps the class from being
 * instantiated.
 */
package zalnerex.software;

import java.io.IOException;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;

/** Kleine Hilfen, um Testnetze aus den Modellklassen zu bauen. */
public final class Aufbau {

    private Aufbau() {
    }

    /** Rechner mit einer Karte im Netz /24, ohne Gateway. */
    public static Rechner rechner(String ip) {
        // Passes an empty gateway string.
        return rechner(ip, "");
    }

    static Rechner rechner(String ip, String gateway) {
        Rechner r = new Rechner();
        karte(r, 0, ip, gateway);
        return r;
    }

    /** Router mit zwei Karten; die erste Kabel-Verbindung geht an Karte 0. */
    static Vermittlungsrechner router(String ip0, String ip1) {
        Vermittlungsrechner r = new Vermittlungsrechner();
        karte(r, 0, ip0, "");
        karte(r, 1, ip1, "");
        return r;
    }

    static NetzwerkInterface karte(InternetKnoten k, int nr, String ip, String gateway) {
        NetzwerkInterface nic = k.getNetzwerkInterfaces().get(nr);
        nic.setIp(ip);
        nic.setSubnetzMaske("255.255.255.0");
        nic.setGateway(gateway);
        return nic;
    }

    static void kabel(Knoten a, Knoten b) {
        // Each call takes a fresh free port on both nodes, so repeated calls add further cables.
        new Kabel(a.holeFreienPort(), b.holeFreienPort());
    }

    static void starten(Knoten... knoten) {
        for (Knoten k : knoten) k.getSystemSoftware().starten();
    }

    static void beenden(Knoten... knoten) {
        for (Knoten k : knoten) k.getSystemSoftware().beenden();
    }

    static InternetKnotenBetriebssystem os(InternetKnoten k) {
        return (InternetKnotenBetriebssystem) k.getSystemSoftware();
    }

    /** Schickt "GET /" ueber TCP an ziel:port und gibt die Antwort (3 s Zeitgrenze). */
    static String abrufen(InternetKnoten von, String ziel, int port) throws IOException {
        TCPSocket s = new TCPSocket(os(von), ziel, port);
        s.verbinden();
        s.senden("GET /");
        // Waits up to 3000 ms for the reply before the socket is closed.
        String antwort = s.empfangen(3000);
        s.schliessen();
        return antwort;
    }

    static String mac(InternetKnoten k) {
        // MAC of the node's first interface, the one set up by karte with index 0.
        return k.getNetzwerkInterfaces().get(0).getMac();
    }
}
