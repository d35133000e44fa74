package zalnerex.modern.lernpfad;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Host;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.LokalerKnoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.software.Anwendung;
import zalnerex.software.clientserver.ServerAnwendung;
import zalnerex.software.dhcp.DHCPAddressAssignment;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.dns.DNSServer;
import zalnerex.software.dns.ResourceRecord;
import zalnerex.software.email.EmailServer;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.system.Betriebssystem;
import zalnerex.software.system.Datei;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.SwitchFirmware;
import zalnerex.software.system.VermittlungsrechnerBetriebssystem;
import zalnerex.software.vpn.VpnServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lesezugriff auf den Netzaufbau der Simulation. Die Nachbarschaft wird aus
 *  der Verdrahtung gesammelt und deshalb einmal im Konstruktor aufgebaut; alle
 *  Abfragen laufen gegen dieses Netz auf echten Objektreferenzen. */
public final class Netz {

    /**
     * software() and hat() look installed apps up by these full class names.
     */
    public static final String WEBSERVER = "zalnerex.software.www.WebServer";
    public static final String WEBBROWSER = "zalnerex.software.www.WebBrowser";
    public static final String TERMINAL = "zalnerex.software.lokal.Terminal";
    public static final String TEXTEDITOR = "zalnerex.software.lokal.TextEditor";
    public static final String DNSSERVER = "zalnerex.software.dns.DNSServer";
    public static final String EMAILSERVER = "zalnerex.software.email.EmailServer";
    public static final String EMAILPROGRAMM = "zalnerex.software.email.EmailAnwendung";
    public static final String VPNSERVER = "zalnerex.software.vpn.VpnServer";
    public static final String VPNCLIENT = "zalnerex.software.vpn.VpnClient";

    /** Alle eingesetzten Ger\u00e4te. */
    private final List<Knoten> knoten = new ArrayList<>();

    /** Jeder belegte Port und das Ger\u00e4t, zu dem er geh\u00f6rt; verglichen wird
     *  \u00fcber die Objektidentit\u00e4t. */
    private final Map<Port, Knoten> portBesitzer = new IdentityHashMap<>();

    /** Nimmt den Aufbau so auf, wie er im Modell steht, und baut daraus die
     *  Nachbarschaft. */
    public Netz() {
        List<GUIKnotenItem> items;
        try {
            // The item list is copied once, so devices added or rewired later are not seen, and a
            // new Netz is needed to pick them up. If the GUI container cannot be reached, the
            // RuntimeException leaves the Netz with no devices rather than failing.
            items = new ArrayList<>(GUIContainer.getGUIContainer().getKnotenItems());
        } catch (RuntimeException kein_netz) {
            items = Collections.emptyList();
        }
        for (GUIKnotenItem item : items) {
            Knoten k = item.getKnoten();
            if (k == null) continue;
            knoten.add(k);
            // Network devices register only interfaces that already have a port, while local
            // devices register every connector. gegenueber can only name owners recorded here.
            if (k instanceof InternetKnoten) {
                for (NetzwerkInterface nic : ((InternetKnoten) k).getNetzwerkInterfaces()) {
                    if (nic.getPort() != null) portBesitzer.put(nic.getPort(), k);
                }
            } else if (k instanceof LokalerKnoten) {
                for (Port p : ((LokalerKnoten) k).getAnschluesse()) {
                    portBesitzer.put(p, k);
                }
            }
        }
    }

    /** Alle Ger\u00e4te, wie sie im Modell stehen. */
    public List<Knoten> knoten() {
        // This is the internal list itself, so changes made by a caller affect every later query.
        return knoten;
    }

    /** Findet ein Ger\u00e4t \u00fcber seinen Namen.
     *  <p>
     *  Namen werden vor dem Gleichheitsvergleich normalisiert (klein, ohne
     *  Leerzeichen/Bindestriche/Unterstriche, Umlaute ausgeschrieben). Zus\u00e4tzlich
     *  erkennt der Vergleich englische und deutsche Fassungen desselben Ger\u00e4ts
     *  als gleich (z.B. "Switch Schule" = "School switch"). Null, wenn das Ger\u00e4t
     *  nicht existiert. */
    public Knoten knoten(String name) {
        String wunsch = normal(name);
        // 1) exakter Treffer auf den normalisierten Namen.
        for (Knoten k : knoten) {
            if (normal(k.getName()).equals(wunsch)) return k;
        }
        // 2) derselbe Name in der anderen Sprache.
        String alt = NAMEN.get(wunsch);
        if (alt != null) {
            for (Knoten k : knoten) {
                if (normal(k.getName()).equals(alt)) return k;
            }
        }
        return null;
    }

    /** Fasst gleichwertige Geräte-Namen aus Deutsch und Englisch zusammen. Jeder
     *  Eintrag liegt in normalisierter Form vor und wird in beide Richtungen
     *  eingetragen; bereits vorhandene Schl\u00fcssel bleiben erhalten. */
    private static final Map<String, String> NAMEN = new HashMap<>();
    static {
        for (String[] paar : new String[][]{
                {"Switch Schule", "School switch"},
                {"R1 Router Schule", "R1 School router"},
                {"Switch Provider", "Provider switch"},
                {"R2 Router RGG", "R2 RGG router"},
                {"Switch RGG", "RGG switch"},
                {"Büro-Laptop", "Office laptop"},
                {"Heimrouter", "Home router"},
                {"Switch Heimnetz", "Home switch"},
                {"Heim-Laptop", "Home laptop"},
                {"Mailserver Schule", "School mail server"},
                {"Mailserver RGG", "RGG mail server"},
                {"Router Lager", "Warehouse router"},
                {"Switch Lager", "Warehouse switch"},
                {"DHCP-Server Lager", "Warehouse DHCP server"},
                {"Lager-Laptop-1", "Warehouse laptop 1"},
                {"Lager-Laptop-2", "Warehouse laptop 2"},
                {"Heim-WLAN", "Home-WiFi"},
                {"VPN-Server", "VPN server"},
                {"Homeoffice-Laptop", "Home office laptop"},
                {"Switch DNS-Anbieter", "DNS provider switch"},
                {"Lehrer-Laptop", "Teacher laptop"},
        }) {
            // putIfAbsent keeps the first pair when two names normalise to the same key. Lookups
            // follow one step only and never chain translations. This block must stay below the
            // declaration of NAMEN, or the map would not exist yet.
            NAMEN.putIfAbsent(normal(paar[0]), normal(paar[1]));
            NAMEN.putIfAbsent(normal(paar[1]), normal(paar[0]));
        }
    }

    /** Ob das Ger\u00e4t den angegebenen Namen tr\u00e4gt (Vergleich wie bei {@link #gleich}). */
    public static boolean heisst(Knoten k, String name) {
        return k != null && gleich(k.getName(), name);
    }

    /** Wahr bei gleicher normalisierter Schreibweise oder gleichem Namen in der
     *  anderen Sprache. Normalisiert wird vorher auf beiden Seiten, dann wird
     *  die Sprach-Tabelle befragt. */
    public static boolean gleich(String links, String rechts) {
        if (links == null || rechts == null) return false;
        String a = normal(links);
        String b = normal(rechts);
        // One direction is enough because NAMEN holds every pair both ways.
        return a.equals(b) || a.equals(NAMEN.get(b));
    }

    /** Ger\u00e4t, dessen (normalisierter) Name den Text enth\u00e4lt (z.B. "R1 Router
     *  Schule" enthält "router schule"). */
    public Knoten knotenMit(String teil) {
        String wunsch = normal(teil);
        for (Knoten k : knoten) {
            // The first device in model order whose normalised name contains the fragment is
            // returned.
            if (normal(k.getName()).contains(wunsch)) return k;
        }
        return null;
    }

    /** Bringt einen Namen auf eine einheitliche Form: Kleinbuchstaben, ohne
     *  Leerzeichen, Bindestriche und Unterstriche, Umlaute und "\u00df"
     *  ausgeschrieben. */
    public static String normal(String wert) {
        // Lower-casing comes first so capital umlauts are caught by the lower-case replacements.
        // For example, "Büro-Laptop" becomes "buerolaptop". Null becomes the empty text, not null.
        return wert == null ? "" : wert.toLowerCase(Locale.GERMAN)
                .replaceAll("[\\s\\-_]", "")
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("ß", "ss");
    }

    // ------------------------------------------------------------------
    // Eingesetzte Ger\u00e4te nach Art
    // ------------------------------------------------------------------

    /** Alle eingesetzten Endger\u00e4te. */
    public List<Host> hosts() {
        List<Host> liste = new ArrayList<>();
        // Each call builds a fresh list in model order.
        for (Knoten k : knoten) if (k instanceof Host) liste.add((Host) k);
        return liste;
    }

    /** Alle als Laptop eingesetzten Notebooks. */
    public List<Knoten> laptops() {
        List<Knoten> liste = new ArrayList<>();
        for (Knoten k : knoten) if (k instanceof Notebook) liste.add(k);
        return liste;
    }

    /** Alle als PC eingesetzten Rechner. */
    public List<Knoten> pcs() {
        List<Knoten> liste = new ArrayList<>();
        for (Knoten k : knoten) if (k instanceof Rechner) liste.add(k);
        return liste;
    }

    /** Alle Switche. */
    public List<Knoten> switches() {
        List<Knoten> liste = new ArrayList<>();
        for (Knoten k : knoten) if (k instanceof Switch) liste.add(k);
        return liste;
    }

    /** Alle als Vermittlung eingesetzten Router. */
    public List<Knoten> router() {
        List<Knoten> liste = new ArrayList<>();
        for (Knoten k : knoten) if (k instanceof Vermittlungsrechner) liste.add(k);
        return liste;
    }

    /** Alle Heimrouter (Gateways). */
    public List<Knoten> heimrouter() {
        List<Knoten> liste = new ArrayList<>();
        for (Knoten k : knoten) if (k instanceof Gateway) liste.add(k);
        return liste;
    }

    // ------------------------------------------------------------------
    // Schnittstellen
    // ------------------------------------------------------------------

    /** Ger\u00e4t, das eine Netzwerkschnittstelle mit genau dieser IP besitzt. */
    public Knoten mitIp(String ip) {
        for (Knoten k : knoten) if (nic(k, ip) != null) return k;
        return null;
    }

    /** Netzwerkschnittstelle des Ger\u00e4ts mit der gesuchten IP. Null, wenn das
     *  Ger\u00e4t keine Schnittstelle mit dieser Adresse besitzt. */
    public static NetzwerkInterface nic(Knoten k, String ip) {
        if (!(k instanceof InternetKnoten) || ip == null) return null;
        for (NetzwerkInterface nic : ((InternetKnoten) k).getNetzwerkInterfaces()) {
            // Only the requested address is trimmed; the interface address is compared as stored.
            if (ip.trim().equals(nic.getIp())) return nic;
        }
        return null;
    }

    /** Alle Netzwerkschnittstellen des Ger\u00e4ts. */
    public static List<NetzwerkInterface> nics(Knoten k) {
        return k instanceof InternetKnoten ? ((InternetKnoten) k).getNetzwerkInterfaces()
                                           : Collections.emptyList();
    }

    // ------------------------------------------------------------------
    // Betriebssystem
    // ------------------------------------------------------------------

    /** Betriebssystem des Ger\u00e4ts. Null, wenn es kein Internetknoten-Betriebssystem hat. */
    public static InternetKnotenBetriebssystem bs(Knoten k) {
        if (k == null || !(k.getSystemSoftware() instanceof InternetKnotenBetriebssystem)) return null;
        return (InternetKnotenBetriebssystem) k.getSystemSoftware();
    }

    /** IP-Adresse der ersten Netzwerkschnittstelle. */
    public static String ip(Knoten k) {
        List<NetzwerkInterface> nics = nics(k);
        // No interface gives the empty text, so callers never receive null here.
        return nics.isEmpty() ? "" : leer(nics.get(0).getIp());
    }

    /** Subnetzmaske der ersten Netzwerkschnittstelle. */
    public static String maske(Knoten k) {
        List<NetzwerkInterface> nics = nics(k);
        return nics.isEmpty() ? "" : leer(nics.get(0).getSubnetzMaske());
    }

    /** Standardgateway aus dem Betriebssystem. */
    public static String gateway(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        return bs == null ? "" : leer(bs.getStandardGateway());
    }

    /** Adresse des verwendeten DNS-Servers. */
    public static String dns(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        return bs == null ? "" : leer(bs.getDNSServer());
    }

    /** Ob das Betriebssystem des Ger\u00e4ts drahtlos arbeitet. */
    public static boolean wlan(Knoten k) {
        return k != null && k.getSystemSoftware() instanceof Betriebssystem
                && ((Betriebssystem) k.getSystemSoftware()).wireless();
    }

    /** WLAN-Name des Access Points bzw. des Ger\u00e4ts; null, wenn keiner bekannt ist. */
    public static String ssid(Knoten k) {
        // Switches with switch firmware are answered from the firmware, even when its SSID is
        // null.
        if (k instanceof Switch && k.getSystemSoftware() instanceof SwitchFirmware) {
            return ((SwitchFirmware) k.getSystemSoftware()).getSSID();
        }
        if (k != null && k.getSystemSoftware() instanceof Betriebssystem) {
            return ((Betriebssystem) k.getSystemSoftware()).getSsid();
        }
        return null;
    }

    /** Ob die erste Netzwerkschnittstelle in einer drahtlosen Verbindung sitzt. */
    public static boolean perWlan(Knoten k) {
        List<NetzwerkInterface> nics = nics(k);
        if (nics.isEmpty() || nics.get(0).getPort() == null) return false;
        Verbindung verbindung = nics.get(0).getPort().getVerbindung();
        // Only a Kabel marked as wireless counts; any other connection type is wired.
        return verbindung instanceof Kabel && ((Kabel) verbindung).getWireless();
    }

    /** Ob das Ger\u00e4t seine IP-Adresse per DHCP bezieht. */
    public static boolean dhcp(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        return bs != null && bs.isDHCPKonfiguration();
    }

    /** MAC-Adresse der ersten Netzwerkschnittstelle in Gro\u00dfschreibung. */
    public static String mac(Knoten k) {
        List<NetzwerkInterface> nics = nics(k);
        return nics.isEmpty() ? "" : leer(nics.get(0).getMac()).toUpperCase();
    }

    /** Ob das Ger\u00e4t ohne DHCP genau die erwartete feste Adresse und Maske auf der
     *  ersten Netzwerkschnittstelle nutzt. */
    public static boolean fest(Knoten k, String ip, String maske) {
        // ip and maske must not be null. They are compared against the trimmed values of the first
        // interface.
        return k != null && !dhcp(k) && ip.equals(ip(k)) && maske.equals(maske(k));
    }

    /** Null wird zum leeren Text, sonst wird der Wert getrimmt. */
    private static String leer(String wert) {
        return wert == null ? "" : wert.trim();
    }

    // ------------------------------------------------------------------
    // Verdrahtung
    // ------------------------------------------------------------------

    /** Ger\u00e4t, das am anderen Ende derselben Verbindung sitzt. Null ohne
     *  Verbindung oder bei unbekanntem Port-Besitzer. */
    public Knoten gegenueber(Port port) {
        if (port == null) return null;
        Verbindung verbindung = port.getVerbindung();
        if (verbindung == null || verbindung.getAnschluesse() == null) return null;
        for (Port ende : verbindung.getAnschluesse()) {
            // This returns the owner of the first other non-null end. Ends that belong to no
            // device in this snapshot yield null.
            if (ende != port && ende != null) return portBesitzer.get(ende);
        }
        return null;
    }

    /** Ger\u00e4t, das an der Verbindung dieser Netzwerkschnittstelle h\u00e4ngt. */
    public Knoten gegenueber(NetzwerkInterface nic) {
        return nic == null ? null : gegenueber(nic.getPort());
    }

    /** Ger\u00e4te, die direkt mit diesem Ger\u00e4t verbunden sind. Duplikate entstehen,
     *  wenn mehrere Schnittstellen zum selben Partner f\u00fchren. */
    public List<Knoten> nachbarn(Knoten k) {
        List<Knoten> liste = new ArrayList<>();
        if (k instanceof InternetKnoten) {
            for (NetzwerkInterface nic : ((InternetKnoten) k).getNetzwerkInterfaces()) {
                Knoten partner = gegenueber(nic);
                if (partner != null) liste.add(partner);
            }
        } else if (k instanceof LokalerKnoten) {
            for (Port anschluss : ((LokalerKnoten) k).getAnschluesse()) {
                Knoten partner = gegenueber(anschluss);
                if (partner != null) liste.add(partner);
            }
        }
        return liste;
    }

    /** Ob zwei Ger\u00e4te direkt miteinander verbunden sind. */
    public boolean verbunden(Knoten a, Knoten b) {
        // Duplicate entries from nachbarn do not matter here, because only presence is checked.
        return a != null && b != null && nachbarn(a).contains(b);
    }

    /** Breitensuche durch alle Ger\u00e4te, die ohne Router am selben Broadcast-
     *  Bereich h\u00e4ngen. */
    public Set<Knoten> segment(Knoten start) {
        // LinkedHashSet keeps breadth-first discovery order and makes every device enter the queue
        // at most once, so switch loops terminate.
        Set<Knoten> gefunden = new LinkedHashSet<>();
        Deque<Knoten> warteschlange = new ArrayDeque<>();
        warteschlange.add(start);
        gefunden.add(start);
        while (!warteschlange.isEmpty()) {
            Knoten aktuell = warteschlange.poll();
            // Au\u00dfer dem Start werden nur Switche weiter durchsucht.
            if (aktuell != start && !(aktuell instanceof Switch)) continue;
            for (Knoten nachbar : nachbarn(aktuell)) {
                if (gefunden.add(nachbar)) warteschlange.add(nachbar);
            }
        }
        return gefunden;
    }

    /** Nimmt das Segment von der Verbindung dieser Netzwerkschnittstelle auf. */
    public Set<Knoten> segment(NetzwerkInterface nic) {
        Knoten partner = gegenueber(nic);
        if (partner == null) return Collections.emptySet();
        // A partner that is not a switch is returned alone. The interface's own device appears
        // only when it is reached back through a switch.
        return partner instanceof Switch ? segment(partner) : new LinkedHashSet<>(List.of(partner));
    }

    /** Switch, an dem die Schnittstelle unmittelbar angeschlossen ist. */
    public Switch switchAn(NetzwerkInterface nic) {
        Knoten partner = gegenueber(nic);
        return partner instanceof Switch ? (Switch) partner : null;
    }

    /** Switch der ersten Schnittstelle eines Ger\u00e4ts. */
    public Switch switchAn(Knoten k) {
        List<NetzwerkInterface> nics = nics(k);
        return nics.isEmpty() ? null : switchAn(nics.get(0));
    }

    /** 1-basierte Port-Nummer, an der das Ger\u00e4t h\u00e4ngt; -1, wenn es dort nicht h\u00e4ngt. */
    public int switchAnschluss(Switch sw, Knoten k) {
        List<Port> anschluesse = sw.getAnschluesse();
        for (int i = 0; i < anschluesse.size(); i++) {
            // Devices are compared by reference. If the device hangs on several ports, the lowest
            // number is returned. sw must not be null.
            if (gegenueber(anschluesse.get(i)) == k) return i + 1;
        }
        return -1;
    }

    // ------------------------------------------------------------------
    // Installierte Software und Dienste
    // ------------------------------------------------------------------

    /** Software der angegebenen Klasse auf dem Ger\u00e4t. */
    public static Anwendung software(Knoten k, String klasse) {
        InternetKnotenBetriebssystem bs = bs(k);
        return bs == null ? null : bs.holeSoftware(klasse);
    }

    /** Ob die angegebene App auf dem Ger\u00e4t installiert ist. */
    public static boolean hat(Knoten k, String klasse) {
        return software(k, klasse) != null;
    }

    /** Ob eine installierte Dienst-Anwendung im Modell gestartet ist. */
    public static boolean laeuft(Knoten k, String klasse) {
        Anwendung app = software(k, klasse);
        // The first matching type decides. Applications of any other type count as not running.
        if (app instanceof ServerAnwendung) {
            return ((ServerAnwendung) app).isAktiv();
        } else if (app instanceof EmailServer) {
            return ((EmailServer) app).isAktiv();
        } else if (app instanceof DNSServer) {
            return ((DNSServer) app).isAktiv();
        } else if (app instanceof VpnServer) {
            return ((VpnServer) app).isAktiv();
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Virtuelles Dateisystem
    // ------------------------------------------------------------------

    /** Inhalt einer Datei unterhalb des Dateisystem-Wurzelpfads. Null, wenn sie
     *  fehlt oder das Ger\u00e4t kein passendes Betriebssystem besitzt. */
    public static String datei(Knoten k, String relativPfad) {
        InternetKnotenBetriebssystem bs = bs(k);
        if (bs == null) return null;
        Datei datei = bs.getDateisystem().holeDatei(
                bs.getDateisystem().holeRootPfad() + "/" + relativPfad);
        return datei == null ? null : datei.getDateiInhalt();
    }

    // ------------------------------------------------------------------
    // HTML
    // ------------------------------------------------------------------

    /** Text der ersten H1-\u00dcberschrift eines HTML-Texts ohne Tags. */
    public static String h1(String html) {
        if (html == null) return "";
        String klein = html.toLowerCase(Locale.ROOT);
        int start = klein.indexOf("<h1");
        if (start < 0) return "";
        int oeffnenEnde = klein.indexOf('>', start);
        int ende = klein.indexOf("</h1", oeffnenEnde);
        if (oeffnenEnde < 0 || ende < 0) return "";
        // Positions are searched in the lower-case copy but cut from the original, so the heading
        // keeps its case. For example, "<H1 class=x>Hallo <b>Welt</b></H1>" gives "Hallo Welt".
        String inhalt = html.substring(oeffnenEnde + 1, ende).replaceAll("<[^>]*>", "");
        return entities(inhalt).replaceAll("\\s+", " ").trim();
    }

    /** Normaler sichtbarer Text ohne Tags; Script-/Style-Inhalt wird ignoriert. */
    public static String text(String html) {
        if (html == null) return "";
        // (?is) makes the match case-insensitive and lets it span lines, and \1 makes the closing
        // tag match the opening one. Tags are replaced by a space so that words on either side do
        // not merge.
        String ohneCode = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ");
        return entities(ohneCode).replaceAll("\\s+", " ").trim();
    }

    private static String entities(String text) {
        // Only the listed entities are decoded; any other entity stays as literal text.
        return text.replace("&nbsp;", " ").replace("&ndash;", "–")
                .replace("&mdash;", "—").replace("&amp;", "&")
                .replace("&auml;", "ä").replace("&ouml;", "ö").replace("&uuml;", "ü")
                .replace("&Auml;", "Ä").replace("&Ouml;", "Ö").replace("&Uuml;", "Ü")
                .replace("&szlig;", "ß").replace("&middot;", "·")
                .replace("&#8211;", "–");
    }

    // ------------------------------------------------------------------
    // DNS
    // ------------------------------------------------------------------

    /** Normale Schreibweise eines DNS-Namens ohne nachfolgenden Root-Punkt. */
    public static String name(String wert) {
        if (wert == null) return "";
        String ergebnis = wert.trim().toLowerCase(Locale.ROOT);
        // Every trailing dot is removed, so "example.com." and "example.com" compare equal.
        while (ergebnis.endsWith(".")) {
            ergebnis = ergebnis.substring(0, ergebnis.length() - 1);
        }
        return ergebnis;
    }

    /** DNS-Eintr\u00e4ge des DNS-Servers auf dem Ger\u00e4t; leer, wenn keiner installiert ist. */
    public static List<ResourceRecord> records(Knoten k) {
        Anwendung anwendung = software(k, DNSSERVER);
        if (!(anwendung instanceof DNSServer)) return Collections.emptyList();
        try {
            return ((DNSServer) anwendung).holeResourceRecords();
        } catch (RuntimeException leerer_speicher) {
            return Collections.emptyList();
        }
    }

    /** Werte eines bestimmten Ressourcentyps f\u00fcr eine Domain auf diesem Server. */
    public static List<String> record(Knoten k, String domain, String type) {
        List<String> werte = new ArrayList<>();
        for (ResourceRecord eintrag : records(k)) {
            if (name(eintrag.getDomainname()).equals(name(domain))
                    && type.equalsIgnoreCase(eintrag.getType())) {
                // The record data passes through name() as well, so names come back lower-case and
                // without a trailing dot. type must not be null.
                werte.add(name(eintrag.getRdata()));
            }
        }
        return werte;
    }

    // ------------------------------------------------------------------
    // DHCP
    // ------------------------------------------------------------------

    /** DHCP-Server-App auf dem Ger\u00e4t. */
    public static DHCPServer dhcpServer(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        return bs == null ? null : bs.getDHCPServer();
    }

    /** Ob der DHCP-Server aktiv ist. */
    public static boolean dhcpAktiv(Knoten k) {
        DHCPServer server = dhcpServer(k);
        return server != null && server.isAktiv();
    }

    /** Feste Adresse eines MAC-Eintrags im DHCP-Server; null, wenn sie fehlt. */
    public static String statischeZuweisung(Knoten k, String mac) {
        DHCPServer server = dhcpServer(k);
        if (server == null || mac == null) return null;
        for (DHCPAddressAssignment zuweisung : server.holeStaticAssignedAddresses()) {
            // MACs are compared ignoring case, and the first matching entry wins.
            if (mac.equalsIgnoreCase(zuweisung.getMAC())) return zuweisung.getIp();
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Routingtabelle
    // ------------------------------------------------------------------

    /** Manuelle Routen als {Ziel, Maske, Schnittstelle, ...}. */
    public static List<String[]> routen(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        if (bs == null || bs.getWeiterleitungstabelle() == null) return Collections.emptyList();
        LinkedList<String[]> routen = bs.getWeiterleitungstabelle().getManuelleTabelle();
        return routen == null ? Collections.emptyList() : routen;
    }

    /** Ob eine manuelle Route das Ziel abdeckt: Das Ziel liegt im Netz der Route
     *  und deren Maske ist nicht l\u00e4nger als die gefragte, oder die Route hat die
     *  Maske 0.0.0.0. Die Schnittstelle wird nur gepr\u00fcft, wenn sie angegeben ist. */
    public static boolean route(Knoten k, String ziel, String maske, String schnittstelle) {
        for (String[] route : routen(k)) {
            if (route == null || route.length < 3) continue;
            String routenZiel = leer(route[0]);
            String routenMaske = leer(route[1]);
            String eintrag = leer(route[2]);
            boolean standardroute = "0.0.0.0".equals(routenMaske);
            boolean passt = (gueltig(routenZiel) && gueltig(routenMaske) && gueltig(ziel) && gueltig(maske)
                    && (gleichesNetz(ziel, routenZiel, routenMaske) && wert(routenMaske) <= wert(maske) || standardroute));
            if (passt && (schnittstelle == null || schnittstelle.equals(eintrag))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Firewall und NAT
    // ------------------------------------------------------------------

    /** Firewall der Vermittlung oder des Heimrouters. Null, sobald sie fehlt. */
    public static Firewall firewall(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        // Only gateway and router firmware carry a firewall; every other system gives null.
        if (bs instanceof GatewayFirmware) return ((GatewayFirmware) bs).holeFirewall();
        if (bs instanceof VermittlungsrechnerBetriebssystem) {
            return ((VermittlungsrechnerBetriebssystem) bs).holeFirewall();
        }
        return null;
    }

    /** Statische NAT-Freigaben des Heimrouters. */
    public static List<String[]> portfreigaben(Knoten k) {
        InternetKnotenBetriebssystem bs = bs(k);
        if (bs instanceof GatewayFirmware) {
            LinkedList<String[]> freigaben = ((GatewayFirmware) bs).getStaticNAT();
            return freigaben == null ? Collections.emptyList() : freigaben;
        }
        return Collections.emptyList();
    }

    // ------------------------------------------------------------------
    // Netzlogik
    // ------------------------------------------------------------------

    /** Ob die Zeichenkette eine g\u00fcltige vierteilige IPv4-Schreibweise hat. */
    public static boolean gueltig(String adresse) {
        if (adresse == null) return false;
        String[] teile = adresse.trim().split("\\.");
        if (teile.length != 4) return false;
        for (String teil : teile) {
            try {
                int wert = Integer.parseInt(teil);
                // Each of the four parts must parse as an integer from 0 to 255.
                if (wert < 0 || wert > 255) return false;
            } catch (NumberFormatException ungueltig) {
                return false;
            }
        }
        return true;
    }

    /** Adresse als Zahl von 0 bis 4.294.967.295; -1 bei ung\u00fcltiger Adresse. */
    public static long wert(String adresse) {
        if (!gueltig(adresse)) return -1;
        long ergebnis = 0;
        for (String teil : adresse.trim().split("\\.")) {
            ergebnis = ergebnis * 256 + Integer.parseInt(teil);
        }
        return ergebnis;
    }

    /** Ob zwei Adressen mit derselben Maske im selben Netz liegen. */
    public static boolean gleichesNetz(String a, String b, String maske) {
        if (!gueltig(a) || !gueltig(b) || !gueltig(maske)) return false;
        long m = wert(maske);
        return (wert(a) & m) == (wert(b) & m);
    }

    /** Netzadresse der gegebenen Adresse und Maske. */
    public static String netzadresse(String ip, String maske) {
        if (!gueltig(ip) || !gueltig(maske)) return "";
        long n = wert(ip) & wert(maske);
        return ((n >> 24) & 255) + "." + ((n >> 16) & 255) + "." + ((n >> 8) & 255) + "." + (n & 255);
    }

    /** Ob eine Adresse zwischen Start und Ende liegt. */
    public static boolean imBereich(String ip, String von, String bis) {
        long adresse = wert(ip);
        // An invalid von gives -1 and so sets no lower bound. An invalid bis gives -1, so no
        // address is in range.
        return adresse >= 0 && adresse >= wert(von) && adresse <= wert(bis);
    }

    /** Alle g\u00fcltigen IPv4-Adressen, die in einem Text vorkommen. */
    public static List<String> adressen(String text) {
        List<String> liste = new ArrayList<>();
        if (text == null) {
            return liste;
        }
        Matcher erkenner = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b").matcher(text);
        while (erkenner.find()) {
            if (gueltig(erkenner.group())) {
                liste.add(erkenner.group());
            }
        }
        return liste;
    }

    /** Z\u00e4hlt, wie oft jede g\u00fcltige IP au\u00dfer 0.0.0.0 auf den Schnittstellen vorkommt. */
    public Map<String, Integer> adressZaehlung() {
        Map<String, Integer> zaehlung = new HashMap<>();
        for (Knoten k : knoten) {
            for (NetzwerkInterface nic : nics(k)) {
                // The keys are the addresses as stored on the interfaces, and a count above 1
                // means the address is used more than once.
                if (gueltig(nic.getIp()) && !"0.0.0.0".equals(nic.getIp())) {
                    zaehlung.merge(nic.getIp(), 1, Integer::sum);
                }
            }
        }
        return zaehlung;
    }
}
