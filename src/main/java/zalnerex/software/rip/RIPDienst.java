/*
 * Runs RIP on its own thread: it binds UDP port 520, registers the directly connected networks,
 * sends a request on each valid card and then the whole table. The loop waits on the socket until
 * the next five-second deadline. Received requests get a reply on the matching card. Received
 * responses update the shared RIPTable and, if anything changed, trigger an immediate update on
 * every card. At each deadline the direct networks are refreshed, the table ages and the table is
 * sent again.
 */
package zalnerex.software.rip;

import java.util.ArrayList;
import java.util.List;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.Strang;
import zalnerex.software.dhcp.Rundruf;
import zalnerex.software.firewall.Netzadresse;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.UDPSocket;

/**
 * RIP eines Routers in der Simulation: sendet alle {@link #INTERVALL} ms und nach jeder Aenderung
 * seine Tabelle als Rundruf an UDP 520 ueber jede Karte (Split Horizon) und lernt aus den
 * Nachrichten der Nachbarn. Die Weiterleitungstabelle liest die gelernten Routen aus der Tabelle.
 */
public class RIPDienst {

    /** Abstand der regelmaessigen Nachrichten (ms). */
    public static final long INTERVALL = 5000;

    private final InternetKnotenBetriebssystem os;
    private final RIPTable tabelle;
    /**
     * starten and beenden only pass arbeiten to this thread and stop it; istAktuell ends the loop.
     */
    private final Strang strang = new Strang("RIP");

    public RIPDienst(InternetKnotenBetriebssystem os, RIPTable tabelle) {
        this.os = os;
        this.tabelle = tabelle;
    }

    public synchronized void starten() {
        strang.starten(this::arbeiten);
    }

    public synchronized void beenden() {
        strang.beenden();
    }

    private void arbeiten() {
        UDPSocket socket;
        try {
            // If the port is already bound, the thread ends at once without sending anything.
            socket = new UDPSocket(os, RIPTable.PORT);
        } catch (IllegalStateException belegt) {
            return;
        }
        try {
            // Direct networks go into the table before the first send, so even the first message
            // offers them.
            tabelle.direkteNetze(direkte(), System.currentTimeMillis());
            for (NetzwerkInterface nic : karten()) {
                Rundruf.senden(os, nic, nic.getIp(), RIPTable.PORT, RIPTable.PORT, RIPTable.anfrageText());
            }
            allenSenden();
            long naechste = System.currentTimeMillis() + INTERVALL;
            while (strang.istAktuell() && os.isStarted()) {
                long rest = naechste - System.currentTimeMillis();
                // Waits at most until the deadline. Example: naechste t0+5000 at time t0+3200
                // waits 1800 ms. With rest at 0 or below no receive happens, so the timer branch
                // runs.
                String text = rest > 0 ? socket.empfangen(rest) : null;
                long jetzt = System.currentTimeMillis();
                if (text != null) {
                    empfangen(socket.holeLetzteQuellIp(), text, jetzt);
                } else if (jetzt >= naechste) {
                    tabelle.direkteNetze(direkte(), jetzt);
                    tabelle.altern(jetzt);
                    allenSenden();
                    naechste = jetzt + INTERVALL;
                } else if (!os.isStarted()) {
                    break;
                }
            }
        } finally {
            // The socket is closed however the loop ends, freeing port 520 for a later start.
            socket.schliessen();
        }
    }

    private void empfangen(String sender, String text, long jetzt) {
        NetzwerkInterface nic = karteZu(sender);
        // Senders outside every card's network, and this node's own broadcasts, are ignored.
        if (nic == null || os.holeIP().istEigeneAdresse(sender)) return;
        if (RIPTable.istAnfrage(text)) {
            senden(nic);
            return;
        }
        List<RIPRoute> angebot = RIPTable.ausAntwort(text);
        if (angebot == null) return;
        boolean geaendert = tabelle.direkteNetze(direkte(), jetzt);
        // A change in the direct networks or in the learned routes triggers an update on every
        // card.
        if (tabelle.aktualisieren(sender, nic.getIp(), angebot, jetzt) || geaendert) allenSenden();
    }

    private void allenSenden() {
        for (NetzwerkInterface nic : karten()) senden(nic);
    }

    private void senden(NetzwerkInterface nic) {
        // Each card gets its own offer, because angebot marks routes learned over that card as
        // unreachable.
        Rundruf.senden(os, nic, nic.getIp(), RIPTable.PORT, RIPTable.PORT, RIPTable.antwortText(tabelle.angebot(nic.getIp())));
    }

    /** Die Karten mit gueltiger Adresse. */
    private List<NetzwerkInterface> karten() {
        List<NetzwerkInterface> liste = new ArrayList<>();
        if (os.getKnoten() instanceof InternetKnoten) {
            for (NetzwerkInterface nic : ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces()) {
                if (Netzadresse.gueltig(nic.getIp()) && !"0.0.0.0".equals(nic.getIp())
                        && Netzadresse.gueltig(nic.getSubnetzMaske())) {
                    liste.add(nic);
                }
            }
        }
        return liste;
    }

    private List<String[]> direkte() {
        List<String[]> netze = new ArrayList<>();
        for (NetzwerkInterface nic : karten()) {
            // Each entry is {netz, maske, eigeneIp}, with the mask rebuilt from its numeric value
            // so keys compare consistently.
            netze.add(new String[] { Netzadresse.netz(nic.getIp(), nic.getSubnetzMaske()),
                    Netzadresse.text(Netzadresse.wert(nic.getSubnetzMaske())), nic.getIp() });
        }
        return netze;
    }

    /** Die Karte, in deren Netz der Absender liegt. */
    private NetzwerkInterface karteZu(String ip) {
        for (NetzwerkInterface nic : karten()) {
            // The first card whose network contains the sender wins.
            if (Netzadresse.gleichesNetz(nic.getIp(), ip, nic.getSubnetzMaske())) return nic;
        }
        return null;
    }
}
