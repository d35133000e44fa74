package zalnerex.software.transportschicht;

import java.util.function.BiConsumer;

import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Ein Dienst an einem UDP-Port (DHCP-Server, DNS-Server): ein eigener Strang liest die ankommenden
 * Nachrichten und gibt jede an die Bearbeitung weiter, bis der Dienst beendet wird.
 */
public final class UDPDienst {

    private final String name;
    private volatile UDPSocket socket;
    private Thread strang;

    public UDPDienst(String name) {
        this.name = name;
    }

    /** Ob der Dienst gerade an seinem Port lauscht. */
    public boolean laeuft() {
        return socket != null;
    }

    /**
     * Oeffnet den Port und startet den Strang; die Bearbeitung bekommt den Socket (Absender, Antwort)
     * und den Text jeder Nachricht.
     *
     * @throws IllegalStateException wenn der Port belegt ist
     */
    public synchronized void starten(InternetKnotenBetriebssystem os, int port, BiConsumer<UDPSocket, String> bearbeitung) {
        UDPSocket s = new UDPSocket(os, port);
        socket = s;
        strang = new Thread(() -> bedienen(s, bearbeitung), name);
        strang.setDaemon(true);
        strang.start();
    }

    /** Schliesst den Port und unterbricht den Strang. */
    public synchronized void beenden() {
        UDPSocket s = socket;
        socket = null;
        if (s != null) s.schliessen();
        if (strang != null) strang.interrupt();
        strang = null;
    }

    private void bedienen(UDPSocket s, BiConsumer<UDPSocket, String> bearbeitung) {
        while (socket == s) {
            String text = s.empfangen(500);
            if (text != null) bearbeitung.accept(s, text);
        }
    }
}
