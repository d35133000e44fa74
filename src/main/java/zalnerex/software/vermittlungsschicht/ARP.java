package zalnerex.software.vermittlungsschicht;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.Zeitgeber;

/**
 * ARP eines Knotens: die ARP-Tabelle (IP-Adresse zu MAC-Adresse), Anfragen und Antworten. Pakete an
 * eine noch unbekannte Adresse warten, bis die Antwort kommt; nach drei unbeantworteten Anfragen
 * werden sie verworfen.
 */
public class ARP {

    /** Anzahl der Anfragen, bevor ein Ziel als unerreichbar gilt. */
    public static final int VERSUCHE = 3;

    private final InternetKnotenBetriebssystem os;
    private final Map<String, String> tabelle = new LinkedHashMap<>();
    private final Map<String, Wartend> offen = new HashMap<>();

    /** Pakete, die auf die MAC-Adresse eines naechsten Hops warten. */
    private static final class Wartend {
        final NetzwerkInterface nic;
        final String ip;
        final List<IpPaket> pakete = new ArrayList<>();
        int versuche;

        Wartend(NetzwerkInterface nic, String ip) {
            this.nic = nic;
            this.ip = ip;
        }
    }

    public ARP(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    /** Die ARP-Tabelle als Zeilen {IP-Adresse, MAC-Adresse}. */
    public List<String[]> holeTabelle() {
        synchronized (os.sperre()) {
            List<String[]> zeilen = new ArrayList<>();
            for (Map.Entry<String, String> e : tabelle.entrySet()) {
                zeilen.add(new String[] { e.getKey(), e.getValue() });
            }
            return zeilen;
        }
    }

    /** Die bekannte MAC-Adresse zur IP-Adresse; null, wenn unbekannt. */
    public String holeMac(String ip) {
        synchronized (os.sperre()) {
            return tabelle.get(ip);
        }
    }

    /** Leert Tabelle und Warteschlangen (Start und Ende der Simulation). */
    public void leeren() {
        synchronized (os.sperre()) {
            tabelle.clear();
            offen.clear();
        }
    }

    /** Sendet das Paket an den naechsten Hop; fehlt dessen MAC-Adresse, wird sie erfragt. */
    void senden(IpPaket paket, NetzwerkInterface nic, String naechsterHop) {
        String mac = tabelle.get(naechsterHop);
        if (mac != null) {
            os.sendeFrame(nic, new EthernetFrame(paket, nic.getMac(), mac, EthernetFrame.IP));
            return;
        }
        Wartend wartend = offen.get(naechsterHop);
        if (wartend == null) {
            wartend = new Wartend(nic, naechsterHop);
            offen.put(naechsterHop, wartend);
            wartend.pakete.add(paket);
            anfragen(wartend);
        } else {
            wartend.pakete.add(paket);
        }
    }

    private void anfragen(Wartend wartend) {
        wartend.versuche++;
        ArpPaket anfrage = new ArpPaket(ArpPaket.ANFRAGE, wartend.nic.getMac(), wartend.nic.getIp(),
                "00:00:00:00:00:00", wartend.ip);
        os.sendeFrame(wartend.nic, new EthernetFrame(anfrage, wartend.nic.getMac(), EthernetFrame.BROADCAST,
                EthernetFrame.ARP));
        Zeitgeber.planen(() -> {
            synchronized (os.sperre()) {
                if (offen.get(wartend.ip) != wartend) return;
                if (wartend.versuche < VERSUCHE && os.isStarted()) {
                    anfragen(wartend);
                } else {
                    offen.remove(wartend.ip);
                    for (IpPaket p : wartend.pakete) os.holeIP().unzustellbar(p);
                }
            }
        }, wartezeit());
    }

    /** Wartezeit auf eine ARP-Antwort in Millisekunden. */
    public static long wartezeit() {
        return Math.max(100, Verbindung.holeRTT());
    }

    /** Eine ARP-Nachricht kam an der Karte an. */
    public void empfangen(ArpPaket arp, NetzwerkInterface nic) {
        synchronized (os.sperre()) {
            boolean anMich = arp.getZielIp() != null && arp.getZielIp().equals(nic.getIp());
            if (anMich || tabelle.containsKey(arp.getQuellIp())) {
                if (IP.ipCheck(arp.getQuellIp()) != null && !"0.0.0.0".equals(arp.getQuellIp())) {
                    tabelle.put(arp.getQuellIp(), arp.getQuellMac());
                }
            }
            if (arp.isAnfrage() && anMich) {
                ArpPaket antwort = new ArpPaket(ArpPaket.ANTWORT, nic.getMac(), nic.getIp(), arp.getQuellMac(),
                        arp.getQuellIp());
                os.sendeFrame(nic, new EthernetFrame(antwort, nic.getMac(), arp.getQuellMac(), EthernetFrame.ARP));
            }
            Wartend wartend = offen.get(arp.getQuellIp());
            if (wartend != null && tabelle.containsKey(arp.getQuellIp())) {
                offen.remove(arp.getQuellIp());
                for (IpPaket p : wartend.pakete) {
                    os.sendeFrame(wartend.nic, new EthernetFrame(p, wartend.nic.getMac(), arp.getQuellMac(),
                            EthernetFrame.IP));
                }
            }
        }
    }
}
