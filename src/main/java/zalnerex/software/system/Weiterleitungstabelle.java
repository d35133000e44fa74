package zalnerex.software.system;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.rip.RIPRoute;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.VermittlungsProtokoll;

/**
 * Die Weiterleitungstabelle (Routing-Tabelle) eines Knotens. Automatische Eintraege kommen aus den
 * Netzwerkkarten (ihr eigenes Netz) und dem Standardgateway; dazu die manuellen Eintraege. Jeder
 * Eintrag ist {Ziel, Maske, Schnittstelle (eigene IP), Gateway}; die Route mit der laengsten
 * passenden Maske gewinnt.
 */
public class Weiterleitungstabelle {

    /** Der Weg zu einem Ziel: ueber welche Karte an welchen naechsten Hop. */
    public static final class Route {
        public final NetzwerkInterface nic;
        public final String naechsterHop;

        Route(NetzwerkInterface nic, String naechsterHop) {
            this.nic = nic;
            this.naechsterHop = naechsterHop;
        }
    }

    private final InternetKnotenBetriebssystem os;
    private final LinkedList<String[]> manuell = new LinkedList<>();

    public Weiterleitungstabelle(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    /** Die manuellen Eintraege {Ziel, Maske, Schnittstelle, Gateway} (die Liste selbst). */
    public LinkedList<String[]> getManuelleTabelle() {
        return manuell;
    }

    public void hinzufuegen(String ziel, String maske, String schnittstelle, String gateway) {
        synchronized (manuell) {
            manuell.add(new String[] { ziel, maske, schnittstelle, gateway });
        }
    }

    public void entfernen(int index) {
        synchronized (manuell) {
            if (index >= 0 && index < manuell.size()) manuell.remove(index);
        }
    }

    /** Die manuellen Eintraege als Text, ein Eintrag je Zeile: "Ziel Maske Schnittstelle Gateway". */
    public String getEintraegeText() {
        StringBuilder s = new StringBuilder();
        synchronized (manuell) {
            for (String[] e : manuell) {
                s.append(String.join(" ", e)).append('\n');
            }
        }
        return s.toString();
    }

    public void setEintraegeText(String text) {
        synchronized (manuell) {
            manuell.clear();
            for (String zeile : (text == null ? "" : text).split("\\r?\\n")) {
                String[] teile = zeile.trim().split("\\s+");
                if (teile.length >= 4) manuell.add(new String[] { teile[0], teile[1], teile[2], teile[3] });
            }
        }
    }

    /**
     * Alle Eintraege: erst die der Netzwerkkarten, dann die manuellen, dann die per RIP gelernten,
     * zuletzt das Standardgateway. Jede Zeile ist {Ziel, Maske, Schnittstelle, Gateway, "auto",
     * "manuell" oder "rip"}.
     */
    public List<String[]> holeTabelle() {
        List<String[]> zeilen = new ArrayList<>();
        for (NetzwerkInterface nic : nics()) {
            if (gueltig(nic.getIp()) && IP.ipCheck(nic.getSubnetzMaske()) != null) {
                String netz = IP.inetNtoa(IP.inetAton(nic.getIp()) & IP.inetAton(nic.getSubnetzMaske()));
                zeilen.add(new String[] { netz, IP.ipCheck(nic.getSubnetzMaske()), nic.getIp(), nic.getIp(), "auto" });
            }
        }
        synchronized (manuell) {
            for (String[] e : manuell) {
                if (e != null && e.length >= 4) zeilen.add(new String[] { e[0], e[1], e[2], e[3], "manuell" });
            }
        }
        if (os.isRipEnabled() && os.isStarted()) {
            for (RIPRoute r : os.getRIPTable().gelernte()) {
                zeilen.add(new String[] { r.getNetAddress(), r.getNetMask(), r.getSchnittstelle(), r.getNextHop(), "rip" });
            }
        }
        String gateway = IP.ipCheck(os.getStandardGateway());
        if (gateway != null) {
            NetzwerkInterface nic = karteFuerGateway(gateway);
            if (nic != null) zeilen.add(new String[] { "0.0.0.0", "0.0.0.0", nic.getIp(), gateway, "auto" });
        }
        return zeilen;
    }

    /** Die Route zum Ziel; null, wenn keine passt. */
    public Route route(String ziel) {
        long zielWert = IP.inetAton(ziel);
        if (zielWert < 0) return null;
        Route beste = null;
        long besteMaske = -1;
        for (String[] e : holeTabelle()) {
            long netz = IP.inetAton(e[0]), maske = IP.inetAton(e[1]);
            if (netz < 0 || maske < 0 || (zielWert & maske) != (netz & maske) || maske <= besteMaske) continue;
            String gateway = IP.ipCheck(e[3]);
            NetzwerkInterface nic = karteMitIp(e[2]);
            if (nic == null && gateway != null) nic = karteFuerGateway(gateway);
            if (nic == null) continue;
            boolean direkt = gateway == null || gateway.equals(nic.getIp());
            beste = new Route(nic, direkt ? IP.ipCheck(ziel) : gateway);
            besteMaske = maske;
        }
        return beste;
    }

    private NetzwerkInterface karteMitIp(String ip) {
        String normal = IP.ipCheck(ip);
        for (NetzwerkInterface nic : nics()) {
            if (gueltig(nic.getIp()) && nic.getIp().equals(normal)) return nic;
        }
        return null;
    }

    /** Die Karte, in deren Netz das Gateway liegt (sonst die erste, die es als Gateway eingetragen hat). */
    private NetzwerkInterface karteFuerGateway(String gateway) {
        for (NetzwerkInterface nic : nics()) {
            if (gueltig(nic.getIp()) && VermittlungsProtokoll.gleichesRechnernetz(nic.getIp(), gateway, nic.getSubnetzMaske())) {
                return nic;
            }
        }
        for (NetzwerkInterface nic : nics()) {
            if (gueltig(nic.getIp()) && gateway.equals(IP.ipCheck(nic.getGateway()))) return nic;
        }
        return null;
    }

    private static boolean gueltig(String ip) {
        return IP.ipCheck(ip) != null && !"0.0.0.0".equals(IP.ipCheck(ip));
    }

    private List<NetzwerkInterface> nics() {
        return os.getKnoten() instanceof InternetKnoten ? ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces()
                : List.of();
    }
}
