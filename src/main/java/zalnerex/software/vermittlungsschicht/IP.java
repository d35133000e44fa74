package zalnerex.software.vermittlungsschicht;

import java.util.concurrent.atomic.AtomicLong;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.Weiterleitungstabelle;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.vpn.Vpn;

/**
 * Die IP-Schicht eines Knotens: senden (mit Wahl der Absenderadresse und Route), empfangen,
 * lokal zustellen und - bei Routern - weiterleiten mit TTL. Dazu die statischen Adresshilfen.
 * Alles laeuft unter der Sperre des Betriebssystems ({@link InternetKnotenBetriebssystem#sperre()}).
 */
public class IP extends VermittlungsProtokoll {

    public static final String BROADCAST = "255.255.255.255";
    public static final int STANDARD_TTL = 64;

    private static final AtomicLong IDS = new AtomicLong();

    private final InternetKnotenBetriebssystem os;

    public IP(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    // ------------------------------------------------------------------ Adresshilfen

    /** Die Adresse in Normalform (ohne fuehrende Nullen); null, wenn sie ungueltig ist. */
    public static String ipCheck(String ip) {
        long wert = inetAton(ip);
        return wert < 0 ? null : inetNtoa(wert);
    }

    /** Die Adresse als Zahl; -1, wenn sie ungueltig ist. */
    public static long inetAton(String ip) {
        if (ip == null) return -1;
        String[] teile = ip.trim().split("\\.", -1);
        if (teile.length != 4) return -1;
        long wert = 0;
        for (String teil : teile) {
            if (teil.isEmpty() || teil.length() > 3 || !teil.chars().allMatch(Character::isDigit)) return -1;
            int zahl = Integer.parseInt(teil);
            if (zahl > 255) return -1;
            wert = (wert << 8) | zahl;
        }
        return wert;
    }

    public static String inetNtoa(long wert) {
        return ((wert >> 24) & 0xFF) + "." + ((wert >> 16) & 0xFF) + "." + ((wert >> 8) & 0xFF) + "." + (wert & 0xFF);
    }

    /** Die Broadcast-Adresse des Netzes (etwa 192.168.0.255); null bei ungueltigen Angaben. */
    public static String broadcastAdresse(String ip, String maske) {
        long a = inetAton(ip), m = inetAton(maske);
        return a < 0 || m < 0 ? null : inetNtoa((a & m) | (~m & 0xFFFFFFFFL));
    }

    // ------------------------------------------------------------------ Senden

    /**
     * Sendet ein Segment als neues IP-Paket. Ohne Quelle waehlt die Route die Absenderadresse.
     * Das fertige Paket geht zuerst an {@link Vpn#ausgehend}; an 255.255.255.255 geht es an alle
     * Rechner der angeschlossenen Netze.
     */
    public void senden(String ziel, String quelle, int protokoll, int ttl, Segment segment) {
        IpPaket paket = new IpPaket(protokoll, IDS.incrementAndGet());
        paket.setEmpfaenger(ziel);
        paket.setSender(quelle);
        paket.setTtl(ttl);
        paket.setSegment(segment);
        sendenPaket(paket);
    }

    /** Sendet ein auf diesem Knoten erzeugtes Paket (auch ICMP); ohne Absender waehlt ihn die Route. */
    public void sendenPaket(IpPaket paket) {
        synchronized (os.sperre()) {
            String ziel = ipCheck(paket.getEmpfaenger());
            if (ziel == null) return;
            paket.setEmpfaenger(ziel);
            if (paket.getId() < 0) paket.setId(IDS.incrementAndGet());
            boolean automatisch = paket.getSender() == null;
            if (automatisch) paket.setSender(absenderFuer(ziel));
            if (Vpn.ausgehend(os, paket)) return;
            if (istEigeneAdresse(ziel) || ziel.startsWith("127.")) {
                zustellen(paket.kopie());
                return;
            }
            if (BROADCAST.equals(ziel)) {
                for (NetzwerkInterface nic : nics()) {
                    IpPaket kopie = paket.kopie();
                    if (automatisch) kopie.setSender(nic.getIp());
                    os.sendeFrame(nic, new EthernetFrame(kopie, nic.getMac(), EthernetFrame.BROADCAST, EthernetFrame.IP));
                }
                return;
            }
            Weiterleitungstabelle.Route route = os.getWeiterleitungstabelle().route(ziel);
            if (route != null) ausgeben(paket, route);
        }
    }

    /** Die Absenderadresse fuer ein Ziel: die der Karte, ueber die die Route fuehrt. */
    public String absenderFuer(String ziel) {
        Weiterleitungstabelle.Route route = BROADCAST.equals(ziel) ? null : os.getWeiterleitungstabelle().route(ziel);
        if (route != null) return route.nic.getIp();
        return nics().isEmpty() ? "0.0.0.0" : nics().get(0).getIp();
    }

    /** Ob es einen Weg zum Ziel gibt (eigene Adresse, Broadcast oder eine Route). */
    public boolean erreichbar(String ziel) {
        return ziel != null && (istEigeneAdresse(ziel) || ziel.startsWith("127.") || BROADCAST.equals(ziel)
                || os.getWeiterleitungstabelle().route(ziel) != null);
    }

    private void ausgeben(IpPaket paket, Weiterleitungstabelle.Route route) {
        NetzwerkInterface nic = route.nic;
        if (paket.getEmpfaenger().equals(broadcastAdresse(nic.getIp(), nic.getSubnetzMaske()))) {
            os.sendeFrame(nic, new EthernetFrame(paket, nic.getMac(), EthernetFrame.BROADCAST, EthernetFrame.IP));
        } else {
            os.holeArp().senden(paket, nic, route.naechsterHop);
        }
    }

    // ------------------------------------------------------------------ Empfangen

    /** Ein Paket kam an der Karte an (im Netz-Strang). */
    public void empfangen(IpPaket angekommen, NetzwerkInterface nic, boolean anMeineMac) {
        synchronized (os.sperre()) {
            IpPaket paket = angekommen.kopie();
            paket.setRcvNic(nic);
            paket = os.filterEingang(paket, nic);
            if (paket == null) return;
            String ziel = paket.getEmpfaenger();
            if (istEigeneAdresse(ziel) || BROADCAST.equals(ziel)
                    || ziel.equals(broadcastAdresse(nic.getIp(), nic.getSubnetzMaske()))
                    || anMeineMac && "0.0.0.0".equals(nic.getIp())) {
                zustellen(paket);
            } else if (os.leitetWeiter() && anMeineMac) {
                weiterleiten(paket, nic);
            }
        }
    }

    private void weiterleiten(IpPaket paket, NetzwerkInterface ein) {
        if (paket.getTtl() <= 1) {
            fehlerMelden(paket, IcmpPaket.ZEIT_UEBERSCHRITTEN, 0);
            return;
        }
        paket.setTtl(paket.getTtl() - 1);
        Weiterleitungstabelle.Route route = os.getWeiterleitungstabelle().route(paket.getEmpfaenger());
        if (route == null) {
            fehlerMelden(paket, IcmpPaket.UNERREICHBAR, 0);
            return;
        }
        paket = os.filterWeiterleitung(paket, ein, route.nic);
        if (paket != null) ausgeben(paket, route);
    }

    /**
     * Stellt ein Paket an diesen Knoten zu: zuerst {@link Vpn#eingehend}, dann an ICMP, TCP oder
     * UDP. Auch fuer Pakete, die aus einem VPN-Tunnel kommen.
     */
    public void zustellen(IpPaket paket) {
        synchronized (os.sperre()) {
            if (Vpn.eingehend(os, paket)) return;
            switch (paket.getProtocol()) {
                case IpPaket.ICMP:
                    if (paket instanceof IcmpPaket) os.holeIcmp().empfangen((IcmpPaket) paket);
                    break;
                case IpPaket.TCP:
                    if (paket.getSegment() != null) os.holeTcp().empfangen(paket);
                    break;
                case IpPaket.UDP:
                    if (paket.getSegment() != null) os.holeUdp().empfangen(paket);
                    break;
                default:
                    break;
            }
        }
    }

    /** ARP fand die Zieladresse nicht: weitergeleitete Pakete bekommen "Ziel unerreichbar". */
    void unzustellbar(IpPaket paket) {
        if (!istEigeneAdresse(paket.getSender())) fehlerMelden(paket, IcmpPaket.UNERREICHBAR, 1);
    }

    /** Meldet dem Absender per ICMP einen Fehler; nie als Antwort auf eine ICMP-Fehlermeldung. */
    private void fehlerMelden(IpPaket ausloeser, int typ, int code) {
        String an = ausloeser.getSender();
        if (an == null || "0.0.0.0".equals(an) || BROADCAST.equals(ausloeser.getEmpfaenger())) return;
        IcmpPaket fehler = new IcmpPaket(typ, code);
        if (ausloeser instanceof IcmpPaket) {
            IcmpPaket icmp = (IcmpPaket) ausloeser;
            if (!icmp.isEchoRequest()) return;
            fehler.setKennung(icmp.getKennung());
            fehler.setSeqNr(icmp.getSeqNr());
        }
        fehler.setEmpfaenger(an);
        sendenPaket(fehler);
    }

    // ------------------------------------------------------------------ Hilfen

    /** Ist die Adresse einer eigenen Netzwerkkarte? */
    public boolean istEigeneAdresse(String ip) {
        if (ip == null || "0.0.0.0".equals(ip)) return false;
        for (NetzwerkInterface nic : nics()) {
            if (ip.equals(nic.getIp())) return true;
        }
        return false;
    }

    private java.util.List<NetzwerkInterface> nics() {
        return os.getKnoten() instanceof InternetKnoten ? ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces()
                : java.util.List.of();
    }
}
