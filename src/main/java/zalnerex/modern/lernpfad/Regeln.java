/*
 * Holds the check rules of a step-by-step network exercise, keyed by task id ("1.1" … "11.12" and
 * "A1" … "A19"), and hands them out through regel, which fills the map on its first call by
 * running the twelve chapter methods. Each rule is a list of steps. A step either inspects the
 * current network through Netz or searches the event log through Ereignisse from a start time
 * onwards, and some rules also judge a typed answer through antwort. Locator methods find the
 * exercise's nodes by name and fall back to their expected addresses, and the chapter methods
 * combine these locators with Teile helpers and the address constants. Label tasks read the
 * documentation items of the GUI container by reflection and assign text fields to areas by their
 * position on screen.
 */
package zalnerex.modern.lernpfad;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.netzwerksicht.GUIDocuItem;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.modern.tls.Tls;
import zalnerex.software.Anwendung;
import zalnerex.software.clientserver.ServerAnwendung;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.dns.DNSServer;
import zalnerex.software.email.EmailAnwendung;
import zalnerex.software.email.EmailKonto;
import zalnerex.software.email.EmailServer;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.firewall.FirewallRule;
import zalnerex.software.rip.RIPRoute;
import zalnerex.software.rip.RIPTable;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.SwitchFirmware;
import zalnerex.software.vpn.Vpn;
import zalnerex.software.vpn.VpnServer;
import zalnerex.software.www.WebServer;

import java.awt.Rectangle;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prüfregeln für jede Aufgabe. Eine Aufgabe gilt als fertig, wenn alle ihre
 *  Schritte zutreffen. Die benutzten Werkzeuge stehen in {@link Netz} und
 *  {@link Ereignisse}. */
public final class Regeln {
    /** Feste Adressen des Übungsnetzes. */
    static final String MASKE = "255.255.255.0", SCHULNETZ = "192.168.10.0", PROVIDERNETZ = "203.0.113.0",
            RGGNETZ = "198.51.100.0", HEIMNETZ = "192.168.178.0";
    /**
     * R1_SCHULE and R2_PROVIDER are also the keys by which r1 and r2 pick their router, and
     * HEIM_WAN is the address heimrouter prefers. Changing one of these moves every related check
     * to another node, or to none.
     */
    static final String R1_SCHULE = "192.168.10.1", R1_PROVIDER = "203.0.113.1", R2_PROVIDER = "203.0.113.2",
            R2_RGG = "198.51.100.1", HEIM_WAN = "203.0.113.3", HEIM_LAN = "192.168.178.1",
            WEBSERVER = "192.168.10.10", SHOP = "198.51.100.80", BUERO = "198.51.100.30",
            DNS_SERVER = "203.0.113.53", DHCP_SERVER = "192.168.10.2", MAIL_SCHULE = "192.168.10.20",
            MAIL_RGG = "198.51.100.25", BLOG = "192.168.178.10", TABLET_IP = "192.168.178.50";
    /** Namen der Übungsdomänen. */
    static final String WWW_SCHULE = "www.berufsschule.example", WWW_SHOP = "www.ravensberger24.de",
            DOMAIN_SCHULE = "berufsschule.example", DOMAIN_RGG = "ravensberger24.de";

    /**
     * Maps a task id such as "2.5" or "A7" to its rule. The map stays empty until the first call
     * of regel and is written only through def.
     */
    private static final Map<String, Regel> REGELN = new HashMap<>();

    /**
     * Only static members; the class is never instantiated.
     */
    private Regeln() {}

    /**
     * Returns the rule for a task id, or null when no chapter defined that id; the first call
     * builds every rule at once.
     */
    public static Regel regel(String aufgabe) {
        // An empty map signals that nothing has been built yet. Each chapter defines at least one
        // rule, so after the first call the map is never empty again and the chapters do not run a
        // second time.
        if (REGELN.isEmpty()) {
            // Chapters run in numeric order, so chapter 10, whose method stands above chapter 9 in
            // this class, is still registered after it; as long as the ids are distinct, the order
            // has no effect.
            kapitel1(); kapitel2(); kapitel3(); kapitel4();
            kapitel5(); kapitel6(); kapitel7(); kapitel8();
            kapitel9(); kapitel10(); kapitel11(); kapitel12();
        }
        // HashMap.get yields null for an id that no def registered.
        return REGELN.get(aufgabe);
    }

    /**
     * HashMap.put replaces any earlier rule under the same id, so with a duplicated id only the
     * rule defined last is kept.
     */
    private static void def(String aufgabe, Regel r) { REGELN.put(aufgabe, r); }

    // ===============================================================
    // Sprachunabhängige Bausteine zum Suchen im Netz
    // ===============================================================

    /** Laptop N des Schulnetzes: nach Namen, sonst das Notebook mit der
     *  Adresse 192.168.10.1N. */
    static Knoten laptop(Netz netz, int nummer) {
        // A node named "Laptop-N" wins without any type check; only the address fallback below
        // demands a Notebook.
        Knoten knoten = netz.knoten("Laptop-" + nummer);
        // Laptop 4 may also go by the name "Lehrer-Laptop", which is tried only when no "Laptop-4"
        // exists.
        if (knoten == null && nummer == 4) {
            knoten = netz.knoten("Lehrer-Laptop");
        }
        if (knoten == null) {
            // The address is built by appending the digit, so number 3 gives 192.168.10.13. A node
            // found there counts only if it is a Notebook; otherwise the result stays null.
            Knoten nachIp = netz.mitIp("192.168.10.1" + nummer);
            if (nachIp instanceof Notebook) {
                knoten = nachIp;
            }
        }
        // May be null; every caller in this class either tests for null or passes the result to a
        // check that rejects null.
        return knoten;
    }

    /**
     * Collects laptops 1 to 4 in that order and leaves out those not found, so a list shorter than
     * four means a missing laptop; 7.3 relies on exactly this size.
     */
    static List<Knoten> schulLaptops(Netz netz) {
        List<Knoten> alle = new ArrayList<>();
        for (int nummer = 1; nummer <= 4; nummer++) {
            Knoten laptop = laptop(netz, nummer);
            if (laptop != null) {
                alle.add(laptop);
            }
        }
        return alle;
    }

    /** Ein PC unter seinem Namen; sonst der PC mit der Adresse des Dienstes. */
    static Knoten pc(Netz netz, String name, String ip) {
        // Resolution order: the named node if it is a Rechner, else the node holding the address
        // if that is a Rechner, else whatever the name lookup gave, which may be null or a node of
        // another kind.
        Knoten knoten = netz.knoten(name);
        if (knoten instanceof Rechner) {
            return knoten;
        }
        Knoten nachIp = netz.mitIp(ip);
        return nachIp instanceof Rechner ? nachIp : knoten;
    }

    /**
     * Found by name or by WEBSERVER through pc; every web-server check of chapters 3, 4 and 12
     * goes through this lookup.
     */
    static Knoten webserver(Netz netz) {
        return pc(netz, "Webserver", WEBSERVER);
    }

    static Knoten shop(Netz netz) {
        return pc(netz, "Shop", SHOP);
    }

    /** Büro-Laptop (kann es unter zwei Namen geben). */
    static Knoten buero(Netz netz) {
        // Both spellings of the name are accepted, with and without the umlaut; the address
        // fallback needs a Notebook at BUERO.
        Knoten knoten = netz.knoten("Büro-Laptop");
        if (knoten == null) {
            knoten = netz.knoten("Buero-Laptop");
        }
        if (knoten == null) {
            Knoten nachIp = netz.mitIp(BUERO);
            if (nachIp instanceof Notebook) {
                knoten = nachIp;
            }
        }
        return knoten;
    }

    /** Heim-Laptop, sonst der Knoten „Laptop“. */
    static Knoten heimLaptop(Netz netz) {
        // Falls back to a node named "Laptop" without any type or address check; returns null when
        // neither name exists.
        Knoten knoten = netz.knoten("Heim-Laptop");
        return knoten != null ? knoten : netz.knoten("Laptop");
    }

    static Knoten tablet(Netz netz) {
        // Only the exact name counts here, with no address fallback, so the tablet steps and the
        // firewall checks of chapter 10 find nothing if the tablet is renamed.
        return netz.knoten("Tablet");
    }

    /** Der Heimrouter an der Internet-Adresse 203.0.113.3, sonst der erste. */
    static Knoten heimrouter(Netz netz) {
        // Every entry from Netz.heimrouter is cast to Gateway, so that list must hold only Gateway
        // nodes; the first one whose WAN card carries HEIM_WAN is preferred.
        for (Knoten gateway : netz.heimrouter()) {
            if (HEIM_WAN.equals(((Gateway) gateway).holeWANInterface().getIp())) {
                return gateway;
            }
        }
        // Without a WAN match the first home router is used, or null when there is none; callers
        // that need a Gateway test with instanceof before casting.
        List<Knoten> alle = netz.heimrouter();
        return alle.isEmpty() ? null : alle.get(0);
    }

    /** Der Switch Schule nach Namen, sonst der Switch an Laptop-1. */
    static Knoten switchSchule(Netz netz) {
        // A node with this name that is not a Switch is ignored. The switch is then found through
        // the cable of Laptop-1 via netz.switchAn.
        Knoten namentlich = netz.knoten("Switch Schule");
        if (namentlich instanceof Switch) {
            return namentlich;
        }
        Knoten laptop = laptop(netz, 1);
        return laptop == null ? null : netz.switchAn(laptop);
    }

    /** Erster Switch, dessen Name den Hinweis (z. B. „provider“) enthält. */
    static Knoten switchMit(Netz netz, String hinweis) {
        for (Knoten schalter : netz.switches()) {
            // Both names pass through Netz.normal before the substring test, so the hint
            // "provider" finds a switch named "Switch Provider"; with several matches, the first
            // in netz.switches() wins.
            if (Netz.normal(schalter.getName()).contains(Netz.normal(hinweis))) {
                return schalter;
            }
        }
        return null;
    }

    /** Der Vermittlungsrechner mit der genannten Adresse an einer Karte. */
    static Knoten routerMit(Netz netz, String ip) {
        // netz.mitIp looks at any card, so a router matches through either of its interfaces; a
        // node at the address that is not a Vermittlungsrechner gives null.
        Knoten knoten = netz.mitIp(ip);
        return knoten instanceof Vermittlungsrechner ? knoten : null;
    }

    /**
     * R1 is identified only by its school-side address and R2 only by its provider-side address.
     * Names play no part, which lets 5.1 and 5.3 check the naming as a separate step.
     */
    static Knoten r1(Netz netz) { return routerMit(netz, R1_SCHULE); }

    static Knoten r2(Netz netz) { return routerMit(netz, R2_PROVIDER); }

    /** DNS-/DHCP-Server und die E-Mail-Server als PCs. */
    static Knoten dnsServer(Netz netz) { return pc(netz, "DNS-Server", DNS_SERVER); }

    static Knoten dhcpServerPc(Netz netz) { return pc(netz, "DHCP-Server", DHCP_SERVER); }

    static Knoten mailSchule(Netz netz) { return pc(netz, "Mailserver Schule", MAIL_SCHULE); }

    static Knoten mailRgg(Netz netz) { return pc(netz, "Mailserver RGG", MAIL_RGG); }

    static Knoten blog(Netz netz) { return pc(netz, "Blog-Server", BLOG); }

    // ===============================================================
    // Bau- und Konfigurationsprüfungen
    // ===============================================================

    /** Karte mit der genannten Adresse: richtige Maske und genau an dem
     *  Switch, an dem sie hängen soll. */
    static boolean karteAn(Netz netz, Knoten knoten, String ip, String maske, Knoten schalter) {
        // Netz.nic picks the card that carries this exact address. If the node has the address on
        // a card other than the one wired to the switch, the check fails.
        NetzwerkInterface karte = Netz.nic(knoten, ip);
        // The switch is compared by identity with the node at the other end of this card's cable,
        // so a null switch or a card connected elsewhere fails.
        return karte != null && maske.equals(karte.getSubnetzMaske())
                && schalter != null && netz.gegenueber(karte) == schalter;
    }

    /** Der Knoten hängt genau an diesem Switch. */
    static boolean amSwitch(Netz netz, Knoten knoten, Knoten schalter) {
        // Identity comparison with netz.switchAn, so a node reached through a second switch does
        // not count as attached.
        return knoten != null && schalter != null && netz.switchAn(knoten) == schalter;
    }

    /** Der Knoten ist per WLAN an diesem Switch. */
    static boolean imWlan(Netz netz, Knoten knoten, Knoten schalter) {
        // All three must hold: attached to this switch, and both Netz.wlan and Netz.perWlan true
        // for the node; a cable to the right switch alone is not enough.
        return amSwitch(netz, knoten, schalter) && Netz.wlan(knoten) && Netz.perWlan(knoten);
    }

    /** Adresse liegt im /24-Netz. */
    static boolean inNetz(String ip, String netzAdresse) {
        return Netz.gleichesNetz(ip, netzAdresse, MASKE);
    }

    /** Knoten liegt im Schulnetz. */
    static boolean schulGeraet(Netz netz, Knoten knoten) {
        // Judges the node by the single address Netz.ip reports for it.
        return knoten != null && inNetz(Netz.ip(knoten), SCHULNETZ);
    }

    /** Knoten liegt im Heimnetz. */
    static boolean heimGeraet(Knoten knoten) {
        return knoten != null && inNetz(Netz.ip(knoten), HEIMNETZ);
    }

    // ===============================================================
    // Prüfungen gegen den Laufverlauf
    // ===============================================================

    /** Der Knoten führte seit {@code seit} einen dieser Befehle aus. */
    static boolean befehl(Ereignisse ereignisse, long seit, Knoten knoten, String... namen) {
        // Any one of the given names counts, so callers can list both spellings of a command; only
        // BEFEHL events of this node from seit on are considered.
        return knoten != null && ereignisse.gibt(Ereignis.Art.BEFEHL, seit,
                e -> e.knoten == knoten && List.of(namen).contains(e.name));
    }

    /** Der Befehl wurde mit dem bestimmten Wert ausgeführt – egal, welche
     *  Namenform verwendet wurde (z. B. traceroute/tracert). */
    static Ereignis befehlMit(Ereignisse ereignisse, long seit, Knoten knoten, String wert, String... namen) {
        // Returns the matching event itself rather than a flag, or null when the node is missing
        // or no event matches; 5.8 only tests it for null.
        if (knoten == null) {
            return null;
        }
        return ereignisse.letztes(Ereignis.Art.BEFEHL, seit, e -> e.knoten == knoten
                && List.of(namen).contains(e.name) && e.werte.contains(wert));
    }

    /** Der Knoten hat seit {@code seit} Daten ausgetauscht. */
    static boolean fenster(Ereignisse ereignisse, long seit, Knoten knoten) {
        // Any DATENAUSTAUSCH event of the node passes; what the window showed is not examined.
        return knoten != null && ereignisse.gibt(Ereignis.Art.DATENAUSTAUSCH, seit,
                e -> e.knoten == knoten);
    }

    /** Eine Ping-Antwort von genau dem Ziel zum Knoten. */
    static boolean pingOk(Ereignisse ereignisse, long seit, Knoten knoten, String ziel) {
        // The target must equal the given address string exactly; a reply from another host does
        // not count.
        return knoten != null && ereignisse.gibt(Ereignis.Art.PING_ANTWORT, seit,
                e -> e.knoten == knoten && e.ziel.equals(ziel));
    }

    /** Eine erfolgreiche HTTP-Antwort des Ziels; optional muss die Seite
     *  den gewünschten Inhalt haben. */
    static boolean http(Ereignisse ereignisse, long seit, Knoten knoten, String ziel, int port,
            Predicate<Ereignis> inhalt) {
        // Only status 200 on exactly this port counts, so plain HTTP and Tls.PORT are checked
        // separately; a null inhalt accepts any page.
        return knoten != null && ereignisse.gibt(Ereignis.Art.HTTP, seit,
                e -> e.knoten == knoten && e.ziel.equals(ziel) && e.port == port
                        && e.status == 200 && (inhalt == null || inhalt.test(e)));
    }

    /** Die Antwort enthält das Stichwort (unabhängig von Groß-/Kleinschreibung). */
    static boolean seiteMit(Ereignis e, String stichwort) {
        // Both sides are lowercased with the German locale, so "Blog" matches a page containing
        // "MEIN BLOG".
        return e.inhalt.toString().toLowerCase(Locale.GERMAN).contains(stichwort.toLowerCase(Locale.GERMAN));
    }

    /** Eine Seite ohne Pfad oder mit Startseiten-Pfad. */
    static boolean startseite(Ereignis e) {
        // Accepts "/", an empty path or "/index.html" in any case; a request for "/kontakt.html"
        // is not a start page.
        return e.pfad.equals("/") || e.pfad.equalsIgnoreCase("/index.html") || e.pfad.isEmpty();
    }

    /** Der DNS-Server hat den Namen aufgelöst (optional zu der Adresse). */
    static boolean dnsAntwort(Ereignisse ereignisse, long seit, Knoten knoten, String name, String ip) {
        return knoten != null && ereignisse.gibt(Ereignis.Art.DNS, seit,
                e -> e.knoten == knoten && e.werte.stream().anyMatch(
                        wert -> wert.startsWith(name + " ") && (ip == null || wert.endsWith(" " + ip))));
    }

    /** Der Knoten hat seine Adresse vom DHCP-Server bekommen. */
    static boolean dhcpAck(Ereignisse ereignisse, long seit, Knoten knoten) {
        // Events are matched by the MAC in the first value of a DHCPACK, compared ignoring case,
        // not by the event's node, so an ACK logged anywhere for this MAC counts.
        String mac = Netz.mac(knoten);
        return knoten != null && ereignisse.gibt(Ereignis.Art.DHCP, seit,
                e -> e.name.equals("DHCPACK") && e.werte.size() > 0
                        && e.werte.get(0).equalsIgnoreCase(mac));
    }

    /** Eine Mail ging an den Server (optional von diesem Absenderserver,
     *  mit diesem Absender und an diesen Empfänger). */
    static boolean smtp(Ereignisse ereignisse, long seit, String server, String von,
            String absender, String empfaenger) {
        // Null parameters act as wildcards. werte holds the sender first and the recipients after
        // it, so a mail to two addresses passes for either recipient. Example: smtp(e, s,
        // MAIL_RGG, MAIL_SCHULE, null, null) accepts any mail the school server handed to the RGG
        // server.
        return ereignisse.gibt(Ereignis.Art.SMTP, seit, e -> e.ziel.equals(server)
                && (von == null || e.quelle.equals(von))
                && (absender == null || e.werte.size() > 0 && e.werte.get(0).equals(absender))
                && (empfaenger == null || e.werte.subList(1, e.werte.size()).contains(empfaenger)));
    }

    /**
     * Uses the same filter as smtp but returns the event found by erstes, so callers can use its
     * zeit as a start time, as 9.8 does.
     */
    static Ereignis smtpEreignis(Ereignisse ereignisse, long seit, String server, String von,
            String absender, String empfaenger) {
        return ereignisse.erstes(Ereignis.Art.SMTP, seit, e -> e.ziel.equals(server)
                && (von == null || e.quelle.equals(von))
                && (absender == null || e.werte.size() > 0 && e.werte.get(0).equals(absender))
                && (empfaenger == null || e.werte.subList(1, e.werte.size()).contains(empfaenger)));
    }

    // ===============================================================
    // Texteingaben lesen (Ausgaben der Befehle)
    // ===============================================================

    /** Nur die Ziffern einer Eingabe. */
    static String nurZiffern(String text) {
        // Example: "Port: 8080/tcp" gives "8080".
        return text.replaceAll("[^0-9]", "");
    }

    /** Alle Zahlengruppen einer Eingabe in Lesereihenfolge, ohne führende
     *  Nullen. */
    static List<String> zahlen(String text) {
        // Each run of digits becomes one entry, with leading zeros removed. The lookahead keeps a
        // last digit, so "Port 04 und 000" gives ["4", "0"].
        List<String> gruppen = new ArrayList<>();
        Matcher treffer = Pattern.compile("\\d+").matcher(text);
        while (treffer.find()) {
            gruppen.add(treffer.group().replaceFirst("^0+(?=\\d)", ""));
        }
        return gruppen;
    }

    /** Hardware-Adresse ohne Trennzeichen, in Großbuchstaben. */
    static String mac(String mac) {
        // Uppercases first, then drops everything except hex digits, so "00:1a-2B" and "001A2B"
        // become the same string.
        return mac.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
    }

    /** Die Eingabe nennt genau eine Adresse, und zwar diese. */
    static boolean ipAntwort(String text, String ip) {
        // Passes only when Netz.adressen finds exactly one address and it is this one. A text that
        // also names the gateway has two addresses and fails.
        List<String> adressen = Netz.adressen(text);
        return adressen.size() == 1 && adressen.get(0).equals(ip);
    }

    /** Die Eingabe darf nur eine Adresse aus dem Bereich zeigen, die der
     *  Client tatsächlich hatte. */
    static boolean dhcpAntwort(Ereignisse ereignisse, Knoten knoten, String text, String ab, String bis) {
        // Without a node nothing can match, so the answer is rejected.
        if (knoten == null) {
            return false;
        }
        List<String> adressen = new ArrayList<>();
        // The candidates are the node's current address plus the quelle of each of its ipconfig
        // command events from time 0. An answer copied from an earlier ipconfig output therefore
        // still counts after the address has changed.
        adressen.add(Netz.ip(knoten));
        for (Ereignis e : ereignisse.finde(Ereignis.Art.BEFEHL, 0,
                e -> e.knoten == knoten && e.name.equals("ipconfig"))) {
            adressen.add(e.quelle);
        }
        for (String ip : adressen) {
            if (Netz.imBereich(ip, ab, bis) && ipAntwort(text, ip)) {
                return true;
            }
        }
        return false;
    }

    // ===============================================================
    // Etikettprüfung für die Dokumentationsaufgaben
    // ===============================================================

    /** Beschreibung dessen, was in der Bereichsfläche eines Knotens steht
     *  (für die Rückmeldung, wenn das Etikett noch fehlt). */
    static String etikettText(Knoten knoten) {
        // Builds a readable list of the labels the area around the node currently has, used as
        // feedback; the area is the one bereichFeld chooses.
        GUIDocuItem bereich = bereichFeld(knoten);
        if (bereich == null) {
            return Teile.t("noch keine Fläche um den Switch dieses Netzes", "no field around the switch of this network yet");
        }
        // The area's own text comes first in the list, ahead of the text fields placed inside it.
        String eigener = bereich.getText();
        List<String> teile = new ArrayList<>();
        if (eigener != null && !eigener.isBlank()) {
            teile.add("„" + eigener.trim() + "“");
        }
        // Only the area's rectangle decides which text fields belong to it, the same rule etikett
        // applies.
        Rectangle fuss = new Rectangle(bereich.getX(), bereich.getY(),
                bereich.getWidth(), bereich.getHeight());
        for (GUIDocuItem feld : textfelder()) {
            // A text field is placed by a point on its left part: its x plus half of at most 60
            // pixels, at its vertical middle. A field at x 100 with width 300 is judged at x 130,
            // so a long label that starts inside the area counts even if it runs out of it.
            double mitte = feld.getX() + Math.min(feld.getWidth(), 60) / 2.0;
            if (fuss.contains(mitte, feld.getY() + feld.getHeight() / 2.0)
                    && feld.getText() != null && !feld.getText().isBlank()) {
                // Runs of white space are squeezed to one space, so a label over several lines
                // reads as one phrase in the feedback.
                teile.add("„" + feld.getText().trim().replaceAll("\\s+", " ") + "“");
            }
        }
        // Several labels are joined with commas; with none, a fixed sentence in the current
        // language comes from Teile.t.
        return teile.isEmpty() ? Teile.t("die Fläche hat noch kein Etikett", "the field has no label yet")
                : String.join(", ", teile);
    }

    /** Überschriften der Startseiten-Dateien des Simulators (de/en). */
    private static List<String> startseitenUeberschriften;

    /**
     * Compares the text with the h1 headings of the German and English start page resources.
     */
    static boolean startseitenUeberschrift(String text) {
        // The headings are read once and cached in the static field; null means they have not been
        // loaded yet.
        if (startseitenUeberschriften == null) {
            List<String> liste = new ArrayList<>();
            // Both language versions are read, so a heading in either language is recognised.
            for (String datei : new String[] {"index.html", "index_en.html"}) {
                try (InputStream in = Regeln.class.getResourceAsStream(
                        "/zalnerex/modern/web/startseite/" + datei)) {
                    // A missing resource yields null from getResourceAsStream and is skipped, and
                    // read errors are caught, so the list may hold zero, one or two headings.
                    if (in != null) {
                        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        // Both the stored headings and the tested text are trimmed and lowercased
                        // with Locale.ROOT, so case and surrounding spaces do not matter.
                        liste.add(Netz.h1(html).trim().toLowerCase(Locale.ROOT));
                    }
                } catch (Exception nichtGefunden) {
                    // ohne lesbare Datei fehlt nur diese Überschrift
                }
            }
            // The list is stored even when empty, so a missing resource is not read again on later
            // calls.
            startseitenUeberschriften = liste;
        }
        return startseitenUeberschriften.contains(text.trim().toLowerCase(Locale.ROOT));
    }

    // Knoten, die mehrere Aufgaben ansprechen.
    private static final Teile.G L1 = Teile.g("Laptop-1", n -> laptop(n, 1));
    private static final Teile.G L2 = Teile.g("Laptop-2", n -> laptop(n, 2));
    private static final Teile.G L3 = Teile.g("Laptop-3", n -> laptop(n, 3));
    private static final Teile.G L4 = Teile.g("Laptop-4", n -> laptop(n, 4));
    /**
     * Where both a German and an English label are given, mailserver and konto show how the two
     * are used: the de label goes into German step texts and the en label into English ones. These
     * locators fall back to addresses, unlike the ones nur builds.
     */
    private static final Teile.G WS = Teile.g("Webserver", "Web server", Regeln::webserver);
    private static final Teile.G SHOPG = Teile.g("Shop", Regeln::shop);
    private static final Teile.G BUE = Teile.g("Büro-Laptop", "Office laptop", Regeln::buero);
    /**
     * R1G resolves through r1, so 5.1 can check the router's name while the router is already
     * found by its address.
     */
    private static final Teile.G R1G = Teile.g("R1 Router Schule", "R1 School router", Regeln::r1);
    private static final Teile.G DNSG = Teile.g("DNS-Server", "DNS server", Regeln::dnsServer);
    private static final Teile.G DHCPG = Teile.g("DHCP-Server", "DHCP server", Regeln::dhcpServerPc);
    /**
     * HR resolves through heimrouter and so prefers the router whose WAN card has HEIM_WAN.
     */
    private static final Teile.G HR = Teile.g("Heimrouter", "Home router", Regeln::heimrouter);
    private static final Teile.G HEIML = Teile.g("Heim-Laptop", "Home laptop", Regeln::heimLaptop);
    private static final Teile.G TAB = Teile.g("Tablet", Regeln::tablet);
    private static final Teile.G MS = Teile.g("Mailserver Schule", "School mail server", Regeln::mailSchule);
    private static final Teile.G MR = Teile.g("Mailserver RGG", "RGG mail server", Regeln::mailRgg);
    /**
     * Unlike blog(), which goes through pc, a named node that is no Rechner is skipped, and the
     * node at BLOG is returned whatever its kind.
     */
    private static final Teile.G BLOGG = Teile.g("Blog-Server", "Blog server", n -> {
        Knoten namentlich = n.knoten("Blog-Server");
        return namentlich instanceof Rechner ? namentlich : n.mitIp(BLOG);
    });
    /**
     * INTRA and VPNS resolve through pc, while HO accepts only a Notebook with the exact name
     * "Homeoffice-Laptop".
     */
    private static final Teile.G INTRA = Teile.g("Intranet", Regeln::intranet);
    private static final Teile.G VPNS = Teile.g("VPN-Server", "VPN server", Regeln::vpnServer);
    private static final Teile.G HO = Teile.g("Homeoffice-Laptop", "Home office laptop", Regeln::homeoffice);

    /** Ein Knoten, der unter genau seinem Namen nachgeschlagen wird. */
    private static Teile.G nur(String de) {
        // Looks a node up only by this exact name, with no address fallback, for steps where the
        // name itself is part of the task; the same name serves both languages.
        return nur(de, de);
    }

    private static Teile.G nur(String de, String en) {
        return Teile.g(de, en, n -> n.knoten(de));
    }

    /** Bequemere Schreibweise für Schrittlisten. */
    private static Regel regel(List<Schritt> schritte) {
        // Turns the list built by mailserver into the array Regel.schritte takes, keeping the step
        // order.
        return Regel.schritte(schritte.toArray(new Schritt[0]));
    }

    // ===============================================================
    // Kapitel 1 – Zwei Laptops
    // ===============================================================

    private static Schritt stehtMitNamen(Teile.G ref, Class<? extends Knoten> art, String name) {
        // Reuses both texts of the Teile.da step for this reference and type, but replaces its
        // check: the node must be of the given class and Netz.heisst must accept the name.
        Schritt grundteil = Teile.da(ref, art);
        // The .ist function returns the node's current name in quotes, or null when the reference
        // finds nothing, so a misspelt name shows up in the feedback.
        return Schritt.z(grundteil.text(false), grundteil.text(true),
                n -> art.isInstance(ref.in(n)) && Netz.heisst(ref.in(n), name))
                .ist(n -> ref.in(n) == null ? null : "„" + ref.in(n).getName() + "“");
    }

    /**
     * Chapter 1: two laptops joined by one cable, tasks 1.1 to 1.7.
     */
    private static void kapitel1() {
        // These references use the exact names, so 1.3 needs the laptops named as in the task,
        // while 1.1 finds Laptop-1 through L1 by its address as well.
        Teile.G laptop1 = nur("Laptop-1"), laptop2 = nur("Laptop-2");
        def("1.1", Regel.schritte(Teile.da(L1, Notebook.class), Teile.da(laptop2, Notebook.class)));
        // Laptop-1 is found with fallback and Laptop-2 only by name; n.verbunden decides whether a
        // direct cable joins them.
        def("1.2", Regel.schritte(Schritt.z(
                "Laptop-1 und Laptop-2 direkt mit einem Kabel verbinden",
                "Connect Laptop-1 and Laptop-2 directly with a cable",
                n -> n.verbunden(laptop(n, 1), n.knoten("Laptop-2")))));
        def("1.3", Regel.schritte(Teile.adresse(laptop1, "192.168.10.11"),
                Teile.adresse(laptop2, "192.168.10.12")));
        def("1.4", Regel.schritte(Teile.installiert(L1, Netz.TERMINAL)));
        def("1.5", Regel.schritte(Teile.tippt(L1, "ipconfig", "ipconfig")));
        // The first step needs both laptops but checks only Laptop-2's address; its .ist function
        // returns that current address, or null when Laptop-2 is missing.
        def("1.6", Regel.schritte(
                Schritt.z("Laptop-2: IPv4-Adresse 192.168.10.12 eintragen",
                        "Laptop-2: enter the IPv4 address 192.168.10.12",
                        n -> laptop(n, 1) != null && laptop(n, 2) != null
                                && Netz.ip(laptop(n, 2)).equals("192.168.10.12"))
                        .ist(n -> laptop(n, 2) == null ? null : Netz.ip(laptop(n, 2))),
                Teile.pingt(L1, "192.168.10.12")));
        // The second step accepts any ping reply logged for Laptop-1 since s, whatever its target.
        def("1.7", Regel.schritte(Teile.austausch(L1),
                Schritt.n("Laptop-1: Laptop-2 noch einmal anpingen (`ping 192.168.10.12`)",
                        "Laptop-1: ping Laptop-2 once more (`ping 192.168.10.12`)",
                        (n, e, s) -> e.gibt(Ereignis.Art.PING_ANTWORT, s,
                                a -> a.knoten == laptop(n, 1)))));
    }

    // ===============================================================
    // Kapitel 2 – Switch
    // ===============================================================

    private static void kapitel2() {
        // Here the switch is found only by name; 2.4 uses switchSchule, which also accepts the
        // switch on Laptop-1's cable.
        Function<Netz, Knoten> schulSwitch = n -> n.knoten("Switch Schule");
        Teile.G laptop3 = nur("Laptop-3"), laptop4 = nur("Laptop-4");
        // Both laptops must exist for the first step; with one of them deleted, the step fails
        // even though no cable remains.
        def("2.1", Regel.schritte(
                Schritt.z("Das Kabel zwischen Laptop-1 und Laptop-2 entfernen "
                                + "(Rechtsklick auf einen der Laptops)",
                        "Remove the cable between Laptop-1 and Laptop-2 "
                                + "(right-click one of the laptops)",
                        n -> laptop(n, 1) != null && laptop(n, 2) != null
                                && !n.verbunden(laptop(n, 1), laptop(n, 2))),
                Teile.da(nur("Switch Schule", "School switch"), Switch.class)));
        def("2.2", Regel.schritte(
                Teile.anSwitch(L1, "Switch Schule", "School switch", schulSwitch),
                Teile.anSwitch(L2, "Switch Schule", "School switch", schulSwitch)));
        // Laptops 3 and 4 are referenced by their exact names, so each must be created, addressed
        // and wired under that name.
        def("2.3", Regel.schritte(
                Teile.da(laptop3, Notebook.class),
                Teile.adresse(laptop3, "192.168.10.13"),
                Teile.anSwitch(laptop3, "Switch Schule", "School switch", schulSwitch),
                Teile.da(laptop4, Notebook.class),
                Teile.adresse(laptop4, "192.168.10.14"),
                Teile.anSwitch(laptop4, "Switch Schule", "School switch", schulSwitch)));
        def("2.4", Regel.schritte(
                Teile.anSwitch(L1, "Switch Schule", "School switch", Regeln::switchSchule),
                Teile.anSwitch(L4, "Switch Schule", "School switch", Regeln::switchSchule),
                Teile.pingt(L1, "192.168.10.14")));
        // The answer passes when it equals Laptop-4's MAC after mac() has removed separators and
        // case, so forms with dashes, colons or no separators are all accepted.
        def("2.5", Regel.schritte(Teile.tippt(L1, "arp", "arp")).antwort((n, e, a) ->
                laptop(n, 4) != null && mac(a).equals(mac(Netz.mac(laptop(n, 4))))));
        // The step is met by a SAT event of the school switch since s; the typed answer is then
        // compared with that switch's table.
        def("2.6", Regel.schritte(
                Schritt.n("In der Simulation den Switch Schule anklicken, sodass "
                                + "seine Tabelle aufgeht (vorher von Laptop-1 aus pingen)",
                        "Click the School switch in the simulation so that its table "
                                + "opens (ping from Laptop-1 before)",
                        (n, e, s) -> e.gibt(Ereignis.Art.SAT, s,
                                a -> a.knoten == switchSchule(n)))).antwort((n, e, a) -> {
            // Without a Switch, or without Laptop-4, there is no reference port and the answer
            // fails.
            Knoten schalter = switchSchule(n), vierterLaptop = laptop(n, 4);
            if (!(schalter instanceof Switch) || vierterLaptop == null) {
                return false;
            }
            // The port comes from the switch table first; only when the MAC is not in the table is
            // it taken from the wiring through n.switchAnschluss.
            String anschluss = satAnschluss((Switch) schalter, Netz.mac(vierterLaptop));
            if (anschluss == null) {
                anschluss = String.valueOf(n.switchAnschluss((Switch) schalter, vierterLaptop));
            }
            // The answer must contain exactly one number, equal to the port: "Port 3" passes for
            // port 3, while "Port 3 von 8" fails because two numbers are found.
            List<String> zahlen = zahlen(a);
            return zahlen.size() == 1 && zahlen.get(0).equals(anschluss);
        }));
        // 2.7 only asks that Laptop-1's data exchange window was opened.
        def("2.7", Regel.schritte(Teile.austausch(L1)));
        // The label must contain the network with its prefix; mitNetz accepts spaces around the
        // slash but not a missing /24.
        def("2.8", Regel.schritte(
                Teile.flaeche("Schulnetz", "school network", Regeln::switchSchule),
                Teile.mitEtikett("Oben links in die Fläche das Etikett „Schulnetz "
                                + "192.168.10.0/24“ schreiben (Klick auf das +) – "
                                + "wichtig ist das /24",
                        "Write the label “School network 192.168.10.0/24” at the top "
                                + "left of the field (click the +) – the /24 matters",
                        Regeln::switchSchule,
                        mitNetz(SCHULNETZ + "/24"))));
    }

    /** Anschluss, an dem dieser Switch die Adresse laut seiner Tabelle (SAT)
     *  gelernt hat; {@code null}, wenn unbekannt. */
    static String satAnschluss(Switch schalter, String mac) {
        // Any RuntimeException while reading the table is treated as an unknown port, including
        // the ClassCastException raised when the system software is no SwitchFirmware.
        try {
            for (Vector<String> zeile :
                    ((SwitchFirmware) schalter.getSystemSoftware()).holeSAT()) {
                // Rows need at least two columns: the MAC in the first, compared after normalising
                // with mac(), and the port in the second.
                if (zeile.size() > 1 && mac(zeile.get(0)).equals(mac(mac))) {
                    // The first number group of the port column is used, so "Port 3" yields "3"; a
                    // column without digits yields null.
                    List<String> anschluss = zahlen(zeile.get(1));
                    return anschluss.isEmpty() ? null : anschluss.get(0);
                }
            }
        } catch (RuntimeException nichtLesbar) {
            // Tabelle nicht lesbar: Anschluss unbekannt
        }
        return null;
    }

    // ===============================================================
    // Kapitel 3 – Ein Webserver
    // ===============================================================

    private static void kapitel3() {
        // The exact name is needed in 3.1; later steps use WS, which also finds the web server by
        // its address.
        Teile.G webserverG = nur("Webserver", "Web server");
        def("3.1", Regel.schritte(
                Teile.da(webserverG, Rechner.class),
                Teile.adresse(webserverG, WEBSERVER),
                Teile.anSwitch(webserverG, "Switch Schule", "School switch",
                        Regeln::switchSchule)));
        // Installed and running are separate steps, both on the web server found by name or by
        // address.
        def("3.2", Regel.schritte(
                Teile.installiert(WS, Netz.WEBSERVER),
                Teile.laeuft(WS, Netz.WEBSERVER)));
        // Laptop-2 must fetch a start page from the web server on the HTTP port with status 200; a
        // request for another path does not count.
        def("3.3", Regel.schritte(
                Teile.installiert(L2, Netz.WEBBROWSER),
                seite("Laptop-2: im Webbrowser http://192.168.10.10 aufrufen – "
                                + "die Startseite muss erscheinen",
                        "Laptop-2: open http://192.168.10.10 in the web browser – "
                                + "the start page must appear",
                        (n, e, s) -> http(e, s, laptop(n, 2), WEBSERVER, WebServer.HTTP_PORT, Regeln::startseite))));
        def("3.4", Regel.schritte(Teile.eigeneUeberschrift(WS)));
        // Both 3.4 and 3.5 begin with Teile.eigeneUeberschrift; 3.5 then needs a page load that
        // shows the same heading as the file.
        def("3.5", Regel.schritte(
                Teile.eigeneUeberschrift(WS),
                seite("Laptop-2: die Seite http://192.168.10.10 im Webbrowser neu "
                                + "laden – deine Überschrift muss erscheinen",
                        "Laptop-2: reload the page http://192.168.10.10 in the web "
                                + "browser – your heading must appear",
                        (n, e, s) -> {
                            // The heading is read from the file at check time. If the file is
                            // edited after the reload, the logged response no longer matches until
                            // the page is loaded again.
                            String ueberschrift = Netz.h1(Netz.datei(webserver(n),
                                    "webserver/index.html"));
                            // A response passes when it is a start page and its h1 equals the
                            // file's heading exactly.
                            return http(e, s, laptop(n, 2), WEBSERVER, WebServer.HTTP_PORT,
                                    a -> startseite(a)
                                            && Netz.h1(a.inhalt.toString()).equals(ueberschrift));
                        })));
        def("3.6", Regel.schritte(
                Schritt.z("Webserver: mit dem Text-Editor die Datei "
                                + "`webserver/kontakt.html` anlegen („Speichern unter“), "
                                + "mit einer Überschrift (`<h1>`) und einem Satz",
                        "Web server: create the file `webserver/kontakt.html` with the "
                                + "text editor (“Save as”), with a heading (`<h1>`) and a sentence",
                        n -> {
                            String inhalt = Netz.datei(webserver(n), "webserver/kontakt.html");
                            // The page text must be more than 10 characters longer than the
                            // heading: a heading of 7 characters needs a text of at least 18, so a
                            // lone h1 fails.
                            return inhalt != null && !Netz.h1(inhalt).isEmpty()
                                    && Netz.text(inhalt).length() > Netz.h1(inhalt).length() + 10;
                        }),
                Schritt.z("Webserver: auf der Startseite `webserver/index.html` einen "
                                + "Link zur Kontaktseite einbauen, z. B. "
                                + "`<a href=\"kontakt.html\">Kontakt</a>`",
                        "Web server: add a link to the contact page on the start page "
                                + "`webserver/index.html`, e.g. `<a href=\"kontakt.html\">Contact</a>`",
                        n -> {
                            String startseite = Netz.datei(webserver(n), "webserver/index.html");
                            // Lowercasing makes the match case-insensitive, and (?s) lets the
                            // pattern span line breaks. The link may be quoted or not and may
                            // start with "./" or "/": <a HREF='./Kontakt.html'> matches, while
                            // "seiten/kontakt.html" does not.
                            return startseite != null && startseite.toLowerCase(Locale.ROOT)
                                    .matches("(?s).*href\\s*=\\s*[\"']?(\\./|/)?kontakt\\.html.*");
                        }),
                seite("Laptop-2: die Kontaktseite im Webbrowser aufrufen "
                                + "(über den Link auf der Startseite)",
                        "Laptop-2: open the contact page in the web browser (with the "
                                + "link on the start page)",
                        (n, e, s) -> http(e, s, laptop(n, 2), WEBSERVER, WebServer.HTTP_PORT,
                                a -> a.pfad.toLowerCase(Locale.ROOT).endsWith("kontakt.html")))));
        // Only a 404 for a path containing "gibtsnicht" counts, and the answer must contain the
        // number 404 and no other number.
        def("3.7", Regel.schritte(
                seite("Laptop-2: im Webbrowser http://192.168.10.10/gibtsnicht.html aufrufen",
                        "Laptop-2: open http://192.168.10.10/gibtsnicht.html in the web "
                                + "browser",
                        (n, e, s) -> laptop(n, 2) != null && e.gibt(Ereignis.Art.HTTP, s,
                                a -> a.knoten == laptop(n, 2) && a.ziel.equals(WEBSERVER)
                                        && a.status == 404 && a.pfad.contains("gibtsnicht")))
        ).antwort((n, e, a) -> zahlen(a).equals(List.of("404"))));
        // A TCP_VERBUNDEN event from Laptop-2 to the web server counts, with no condition on port
        // or status.
        def("3.8", Regel.schritte(
                Teile.austausch(L2),
                seite("Laptop-2: die Seite des Webservers noch einmal aufrufen",
                        "Laptop-2: open the page of the web server once more",
                        (n, e, s) -> e.gibt(Ereignis.Art.TCP_VERBUNDEN, s,
                                a -> a.knoten == laptop(n, 2) && a.ziel.equals(WEBSERVER)))));
    }

    // ===============================================================
    // Kapitel 4 – Verschlüsseln
    // ===============================================================

    static WebServer webserverProgramm(Netz netz) {
        // Returns null when the web server node or its program is missing, or when the installed
        // program is no WebServer.
        Anwendung programm = Netz.software(webserver(netz), Netz.WEBSERVER);
        return programm instanceof WebServer ? (WebServer) programm : null;
    }

    /** Der Webserver läuft mit HTTPS, nicht selbst signiert, und das
     *  Zertifikat nennt alle diese Namen. */
    static boolean httpsOk(Netz netz, String... namen) {
        WebServer ws = webserverProgramm(netz);
        // All of these must hold: HTTPS on, not self-signed, and the program running; a missing
        // program fails at once.
        if (ws == null || !ws.isHttps() || ws.isSelbstSigniert() || !ws.isAktiv()) {
            return false;
        }
        // The names come from Tls.namen. Each wanted name is lowercased before the lookup;
        // addresses are unaffected by this.
        List<String> zertifikat = Tls.namen(ws.getZertifikatNamen(), null);
        for (String name : namen) {
            if (!zertifikat.contains(name.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /** Anmeldung im /intern/-Bereich gelungen (de/en). */
    static boolean angemeldet(Ereignis e) {
        // The path must end with "/anmelden", and the page must contain the German or the English
        // signed-in marker in any case.
        return e.pfad.toLowerCase(Locale.ROOT).endsWith("/anmelden")
                && (seiteMit(e, "Angemeldet als") || seiteMit(e, "Signed in as"));
    }

    /** Ein Textfeld liegt direkt neben dem Knoten und erfüllt die Prüfung. */
    static boolean textNeben(Knoten knoten, Predicate<String> prüfung) {
        // The node's image bounds are taken from its GUI item. If several items belong to the
        // node, the last one wins; without one, the check fails.
        java.awt.Rectangle knotenFuss = null;
        for (GUIKnotenItem item : GUIContainer.getGUIContainer().getKnotenItems()) {
            if (item.getKnoten() == knoten) {
                knotenFuss = item.getImageLabel().getBounds();
            }
        }
        if (knotenFuss == null) {
            return false;
        }
        for (GUIDocuItem feld : textfelder()) {
            java.awt.Rectangle f = new java.awt.Rectangle(feld.getX(), feld.getY(),
                    feld.getWidth(), feld.getHeight());
            // The gaps are the distances between the two rectangles on each axis, 0 where they
            // overlap: a node spanning x 100 to 164 and a field starting at x 250 give lückeX 86.
            double lückeX = Math.max(0, Math.max(f.x - (knotenFuss.x + knotenFuss.width),
                    knotenFuss.x - (f.x + f.width)));
            double lückeY = Math.max(0, Math.max(f.y - (knotenFuss.y + knotenFuss.height),
                    knotenFuss.y - (f.y + f.height)));
            // The straight-line gap must be at most 150 pixels. With lückeX 86 and lückeY 0 the
            // field counts; with 120 and 120, a gap of about 170, it does not.
            if (Math.hypot(lückeX, lückeY) <= 150 && prüfung.test(feld.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chapter 4: login over plain HTTP, then HTTPS at the school web server, the self-signed
     * warning and a documentation label.
     */
    private static void kapitel4() {
        // The login is checked on the plain HTTP port only; 4.5 repeats it on Tls.PORT.
        def("4.1", Regel.schritte(seite(
                "Laptop-1: im Webbrowser http://192.168.10.10/intern/ öffnen und "
                        + "mit Name anna und Passwort Schulfest anmelden",
                "Laptop-1: open http://192.168.10.10/intern/ in the web browser and "
                        + "sign in with the name anna and the password Schulfest",
                (n, e, s) -> http(e, s, laptop(n, 1), WEBSERVER, WebServer.HTTP_PORT, Regeln::angemeldet))));
        def("4.2", Regel.schritte(Teile.austausch(L1)));
        // The HTTPS setup is split into four steps so that each missing setting is reported on its
        // own. The certificate step compares the exact address, which has no case.
        def("4.3", Regel.schritte(
                Schritt.z("Webserver: im Fenster des Programms „Webserver“ den "
                                + "Haken „HTTPS anbieten (Port 443)“ setzen",
                        "Web server: set the tick “Offer HTTPS (port 443)” in the "
                                + "window of the program “Webserver”",
                        n -> webserverProgramm(n) != null && webserverProgramm(n).isHttps()),
                Schritt.z("Webserver: bei „Zertifikat für“ die Adresse 192.168.10.10 eintragen",
                        "Web server: enter the address 192.168.10.10 at “Certificate for”",
                        n -> webserverProgramm(n) != null && Tls.namen(
                                webserverProgramm(n).getZertifikatNamen(), null).contains(WEBSERVER))
                        .ist(Regeln::zertifikatNamen),
                Schritt.z("Webserver: bei „Selbst signiert“ darf kein Haken sein",
                        "Web server: “Self-signed” must not be ticked",
                        n -> webserverProgramm(n) != null && !webserverProgramm(n).isSelbstSigniert()),
                Schritt.z("Webserver: das Programm „Webserver“ muss gestartet sein",
                        "Web server: the program “Webserver” must be started",
                        n -> webserverProgramm(n) != null && webserverProgramm(n).isAktiv())));
        // httpsSteht repeats the 4.3 conditions, so undoing the web server settings later also
        // undoes 4.4.
        def("4.4", Regel.schritte(httpsSteht(),
                seite("Laptop-1: im Webbrowser https://192.168.10.10/intern/ "
                                + "aufrufen (mit dem „s“ in https)",
                        "Laptop-1: open https://192.168.10.10/intern/ in the web "
                                + "browser (with the “s” in https)",
                        (n, e, s) -> http(e, s, laptop(n, 1), WEBSERVER, Tls.PORT,
                                a -> a.pfad.toLowerCase(Locale.ROOT).startsWith("/intern")))));
        // Needs the HTTPS setup, a login over Tls.PORT and Laptop-1's exchange window.
        def("4.5", Regel.schritte(
                httpsSteht(),
                seite("Laptop-1: über https://192.168.10.10/intern/ noch einmal als "
                                + "anna anmelden",
                        "Laptop-1: sign in as anna once more at "
                                + "https://192.168.10.10/intern/",
                        (n, e, s) -> http(e, s, laptop(n, 1), WEBSERVER, Tls.PORT, Regeln::angemeldet)),
                Teile.austausch(L1)));
        // Met by a TLS Alert that Laptop-2 logged as sent towards the web server; the rule is
        // marked with uebergang.
        def("4.6", Regel.schritte(seite(
                "Am Webserver den Haken „Selbst signiert“ setzen, dann auf "
                        + "Laptop-2 https://192.168.10.10 aufrufen – der Browser "
                        + "muss warnen",
                "Tick “Self-signed” at the web server, then open "
                        + "https://192.168.10.10 on Laptop-2 – the browser must warn",
                (n, e, s) -> laptop(n, 2) != null && e.gibt(Ereignis.Art.TLS, s, a ->
                        a.knoten == laptop(n, 2) && a.ziel.equals(WEBSERVER)
                                && "Alert".equals(a.name) && "gesendet".equals(a.typ)))
        ).uebergang());
        // The first step is the full httpsOk for WEBSERVER; the page step accepts any status-200
        // response on the TLS port.
        def("4.7", Regel.schritte(
                Schritt.z("Webserver: den Haken „Selbst signiert“ wieder herausnehmen "
                                + "(HTTPS bleibt an, Zertifikat für 192.168.10.10)",
                        "Web server: remove the tick “Self-signed” again (HTTPS stays on, "
                                + "certificate for 192.168.10.10)",
                        n -> httpsOk(n, WEBSERVER)),
                Schritt.z("Webserver: den Haken „HTTP anbieten (Port 80)“ herausnehmen",
                        "Web server: remove the tick “Offer HTTP (port 80)”",
                        n -> webserverProgramm(n) != null && !webserverProgramm(n).isHttp()),
                seite("Laptop-2: https://192.168.10.10 aufrufen – die Seite muss "
                                + "laden",
                        "Laptop-2: open https://192.168.10.10 – the page must load",
                        (n, e, s) -> http(e, s, laptop(n, 2), WEBSERVER, Tls.PORT, null))));
        // One text field near the web server must contain both "https", in any case, and "443".
        def("4.8", Regel.schritte(Schritt.z(
                "Im Dokumentationsmodus direkt neben den Webserver ein Textfeld "
                        + "„HTTPS, Port 443“ legen",
                "In the documentation mode, put a text field “HTTPS, port 443” right "
                        + "next to the web server",
                n -> textNeben(webserver(n), text -> text.toLowerCase(Locale.ROOT).contains("https")
                        && text.contains("443")))));
    }

    // ===============================================================
    // Kapitel 5 – Zwei Netze
    // ===============================================================

    static boolean ripAn(Knoten knoten) {
        // A missing node, or one without an operating system, counts as RIP off.
        InternetKnotenBetriebssystem os = knoten == null ? null : Netz.bs(knoten);
        return os != null && os.isRipEnabled();
    }

    /** Beide Vermittlungsrechner nutzen automatisches Routing (RIP). */
    private static boolean ripOk(Netz netz) {
        // Both routers are found by their addresses, so a missing router makes this false.
        return ripAn(r1(netz)) && ripAn(r2(netz));
    }

    /** Hops laut der RIP-Tabelle eines Vermittlungsrechners zum Netz, oder -1. */
    static int ripHops(Knoten knoten, String netzAdresse) {
        // Returns -1 when the node is missing, has RIP off or has no table, so 5.6 can fall back
        // to a default.
        InternetKnotenBetriebssystem os = knoten == null ? null : Netz.bs(knoten);
        RIPTable tabelle = os == null || !os.isRipEnabled() ? null : os.getRIPTable();
        if (tabelle == null) {
            return -1;
        }
        // Iteration holds the table's monitor, so it does not interleave with code that changes
        // the routes while holding the same lock.
        synchronized (tabelle) {
            for (RIPRoute route : tabelle.routes) {
                // The first route to the network wins. 16 hops is RIP's value for an unreachable
                // network, so such routes are skipped.
                if (netzAdresse.equals(route.getNetAddress()) && route.hops < 16) {
                    return route.hops;
                }
            }
        }
        return -1;
    }

    private static void kapitel5() {
        // Both switches are found by a part of their name, so any name containing the hint
        // qualifies.
        Function<Netz, Knoten> providerSwitch = n -> switchMit(n, "provider");
        Function<Netz, Knoten> rggSwitch = n -> switchMit(n, "rgg");
        // R2 is found through R2_PROVIDER, so this reference works before the router is renamed.
        Teile.G r2Rgg = Teile.g("R2 Router RGG", "R2 RGG router", Regeln::r2);
        // R1's existence is proven by its school-side address alone. Naming and each card are
        // separate steps, and the last step's .ist lists the current cards.
        def("5.1", Regel.schritte(
                Schritt.z("Switch mit dem Namen „Switch Provider“ aufstellen",
                        "Add a switch named “Provider switch”",
                        n -> Netz.heisst(providerSwitch.apply(n), "Switch Provider")),
                Schritt.z("Vermittlungsrechner mit zwei Schnittstellen aufstellen "
                                + "und einer Karte die IPv4-Adresse 192.168.10.1 geben",
                        "Add a router with two interfaces and give one card the IPv4 "
                                + "address 192.168.10.1",
                        n -> r1(n) != null),
                Teile.name("Den Vermittlungsrechner „R1 Router Schule“ nennen",
                        "Name the router “R1 School router”",
                        R1G, "R1 Router Schule"),
                Schritt.z("R1: die Karte 192.168.10.1 (Netzmaske 255.255.255.0) "
                                + "mit dem Switch Schule verbinden",
                        "R1: connect the card 192.168.10.1 (netmask 255.255.255.0) "
                                + "to the School switch",
                        n -> karteAn(n, r1(n), R1_SCHULE, MASKE, switchSchule(n))),
                Schritt.z("R1: der anderen Karte 203.0.113.1 (Netzmaske 255.255.255.0) "
                                + "geben und sie mit dem Switch Provider verbinden",
                        "R1: give the other card 203.0.113.1 (netmask 255.255.255.0) "
                                + "and connect it to the Provider switch",
                        n -> karteAn(n, r1(n), R1_PROVIDER, MASKE, providerSwitch.apply(n)))
                        .ist(n -> karten(r1(n)))));
        // Every host in the school network must use R1_SCHULE as its gateway; one wrong host fails
        // the step at once.
        def("5.2", Regel.schritte(Schritt.z(
                "Bei allen Geräten im Schulnetz (Laptop-1 bis Laptop-4 und Webserver) "
                        + "das Gateway 192.168.10.1 eintragen",
                "Enter the gateway 192.168.10.1 at all devices of the school network "
                        + "(Laptop-1 to Laptop-4 and the web server)",
                n -> {
                    int zaehler = 0;
                    // Hosts outside the school network are skipped, so the count covers only
                    // school devices.
                    for (Knoten knoten : n.hosts()) {
                        if (!inNetz(Netz.ip(knoten), SCHULNETZ)) {
                            continue;
                        }
                        if (!R1_SCHULE.equals(Netz.gateway(knoten))) {
                            return false;
                        }
                        zaehler++;
                    }
                    // At least five matching hosts are needed, and the node found by webserver()
                    // must also have this gateway, whether or not its address put it into the
                    // count.
                    return zaehler >= 5 && R1_SCHULE.equals(Netz.gateway(webserver(n)));
                }).ist(n -> {
            // Names every school host whose gateway is still wrong; returns null when none is
            // left.
            List<String> lücke = new ArrayList<>();
            for (Knoten knoten : n.hosts()) {
                if (inNetz(Netz.ip(knoten), SCHULNETZ) && !R1_SCHULE.equals(Netz.gateway(knoten))) {
                    lücke.add(knoten.getName());
                }
            }
            return lücke.isEmpty() ? null
                    : Teile.t("es fehlt noch bei: ", "still missing at: ") + String.join(", ", lücke);
        })));
        // Besides R2 and its cards, this task also places the shop and the office laptop, each
        // with name, address, gateway R2_RGG and switch.
        def("5.3", Regel.schritte(
                Schritt.z("Switch mit dem Namen „Switch RGG“ aufstellen",
                        "Add a switch named “RGG switch”",
                        n -> Netz.heisst(rggSwitch.apply(n), "Switch RGG")),
                Schritt.z("Zweiten Vermittlungsrechner mit zwei Schnittstellen aufstellen "
                                + "und einer Karte die IPv4-Adresse 203.0.113.2 geben",
                        "Add a second router with two interfaces and give one card the "
                                + "IPv4 address 203.0.113.2",
                        n -> r2(n) != null),
                Teile.name("Diesen Vermittlungsrechner „R2 Router RGG“ nennen",
                        "Name this router “R2 RGG router”",
                        r2Rgg, "R2 Router RGG"),
                Schritt.z("R2: die Karte 203.0.113.2 (Netzmaske 255.255.255.0) mit dem Switch "
                                + "Provider verbinden",
                        "R2: connect the card 203.0.113.2 (netmask 255.255.255.0) to the "
                                + "Provider switch",
                        n -> karteAn(n, r2(n), R2_PROVIDER, MASKE, providerSwitch.apply(n))),
                Schritt.z("R2: der anderen Karte 198.51.100.1 (Netzmaske 255.255.255.0) geben "
                                + "und sie mit dem Switch RGG verbinden",
                        "R2: give the other card 198.51.100.1 (netmask 255.255.255.0) and "
                                + "connect it to the RGG switch",
                        n -> karteAn(n, r2(n), R2_RGG, MASKE, rggSwitch.apply(n)))
                        .ist(n -> karten(r2(n))),
                stehtMitNamen(SHOPG, Rechner.class, "Shop"),
                Teile.adresse(SHOPG, SHOP),
                Teile.gateway(SHOPG, R2_RGG),
                Teile.anSwitch(SHOPG, "Switch RGG", "RGG switch", rggSwitch),
                stehtMitNamen(BUE, Notebook.class, "Büro-Laptop"),
                Teile.adresse(BUE, BUERO),
                Teile.gateway(BUE, R2_RGG),
                Teile.anSwitch(BUE, "Switch RGG", "RGG switch", rggSwitch)));
        // The heading check lowercases the h1 of the shop's start page and searches it for the
        // shop name, so other wording around the name is allowed.
        def("5.4", Regel.schritte(
                Teile.installiert(SHOPG, Netz.WEBSERVER),
                Schritt.z("Shop: mit dem Text-Editor in `webserver/index.html` die "
                                + "Überschrift in „Ravensberger24 – Getränke online“ "
                                + "ändern und speichern",
                        "Shop: with the text editor, change the heading in "
                                + "`webserver/index.html` to “Ravensberger24 – Drinks online” "
                                + "and save",
                        n -> Netz.h1(Netz.datei(shop(n), "webserver/index.html"))
                                .toLowerCase(Locale.ROOT).contains("ravensberger24"))
                        .ist(n -> shop(n) == null ? null
                                : "„" + Netz.h1(Netz.datei(shop(n), "webserver/index.html")) + "“"),
                Teile.laeuft(SHOPG, Netz.WEBSERVER)));
        // The ping must stay unanswered; the rule is marked with uebergang.
        def("5.5", Regel.schritte(seite(
                "Laptop-1: `ping 198.51.100.80` eingeben und abwarten – es kommt "
                        + "noch keine Antwort",
                "Laptop-1: type `ping 198.51.100.80` and wait – no reply comes yet",
                (n, e, s) -> laptop(n, 1) != null && e.gibt(Ereignis.Art.PING_OHNE_ANTWORT, s,
                        a -> a.knoten == laptop(n, 1) && a.ziel.equals(SHOP)))
        ).uebergang());
        def("5.6", Regel.schritte(
                Schritt.z("R1 Router Schule: im Entwurfsmodus das Häkchen "
                                + "„Automatisches Routing“ setzen (Reiter „Allgemein“)",
                        "R1 School router: set the tick “Automatic routing” in the "
                                + "design mode (tab “General”)",
                        n -> ripAn(r1(n))),
                Schritt.z("R2 Router RGG: das Häkchen „Automatisches Routing“ setzen",
                        "R2 RGG router: set the tick “Automatic routing”",
                        n -> ripAn(r2(n))),
                seite("In der Simulation im Webbrowser eines Schul-Laptops "
                                + "(Laptop-2) die Seite http://192.168.10.1/routes öffnen",
                        "In the simulation, open the page http://192.168.10.1/routes "
                                + "in the web browser of a school laptop (Laptop-2)",
                        (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s, a ->
                                schulGeraet(n, a.knoten)
                                        && (a.ziel.equals(R1_SCHULE) || a.ziel.equals(R1_PROVIDER))
                                        && a.pfad.startsWith("/routes") && a.status == 200))
        ).antwort((n, e, a) -> {
            // The answer must be exactly R1's hop count to the RGG network; when no RIP route is
            // known, 1 is expected. So "1 Hop" passes, "Hop 2" does not.
            int hops = ripHops(r1(n), RGGNETZ);
            return zahlen(a).equals(List.of(String.valueOf(hops >= 0 ? hops : 1)));
        }));
        // Three steps: RIP on both routers, a reply to Laptop-1's ping of the shop, and Laptop-2
        // loading a page that contains the shop name.
        def("5.7", Regel.schritte(
                Schritt.z("Bei R1 und bei R2 ist das Häkchen „Automatisches Routing“ "
                                + "gesetzt",
                        "The tick “Automatic routing” is set at R1 and at R2",
                        Regeln::ripOk),
                Teile.pingt(L1, SHOP),
                seite("Laptop-2: im Webbrowser http://198.51.100.80 aufrufen – "
                                + "die Shop-Seite muss erscheinen",
                        "Laptop-2: open http://198.51.100.80 in the web browser – "
                                + "the shop page must appear",
                        (n, e, s) -> http(e, s, laptop(n, 2), SHOP, WebServer.HTTP_PORT,
                                a -> seiteMit(a, "Ravensberger24")))));
        // Either spelling of the command counts, as long as the shop address is among its values.
        def("5.8", Regel.schritte(seite(
                "Laptop-1: in der Befehlszeile `traceroute 198.51.100.80` eingeben",
                "Laptop-1: type `traceroute 198.51.100.80` in the command line",
                (n, e, s) -> befehlMit(e, s, laptop(n, 1), SHOP, "traceroute", "tracert") != null)
        ).antwort((n, e, a) -> {
            List<String> adressen = Netz.adressen(a);
            // The answer must name exactly the two router hops, R1's school address and R2's
            // provider address; adding the shop address makes three and fails.
            return adressen.contains(R1_SCHULE) && adressen.contains(R2_PROVIDER)
                    && adressen.size() == 2;
        }));
        // The last step looks at the shop side: a ping the shop received from Laptop-1's current
        // address.
        def("5.9", Regel.schritte(
                Teile.austausch(L1), Teile.austausch(SHOPG),
                seite("Laptop-1: den Shop noch einmal anpingen (`ping 198.51.100.80`)",
                        "Laptop-1: ping the shop once more (`ping 198.51.100.80`)",
                        (n, e, s) -> e.gibt(Ereignis.Art.PING_EMPFANGEN, s,
                                a -> a.knoten == shop(n) && laptop(n, 1) != null
                                        && a.quelle.equals(Netz.ip(laptop(n, 1)))))));
        // Each network needs its own area around its switch and a label with the network address
        // and /24.
        def("5.10", Regel.schritte(
                Teile.flaeche("Providernetz", "provider network", providerSwitch),
                Teile.mitEtikett("Providernetz: Etikett mit Name und Netzadresse mit "
                                + "/24, zum Beispiel „Providernetz 203.0.113.0/24“",
                        "Provider network: label with its name and network address with "
                                + "/24, for example “Provider network 203.0.113.0/24”",
                        providerSwitch, mitNetz(PROVIDERNETZ + "/24")),
                Teile.flaeche("RGG-Netz", "RGG network", rggSwitch),
                Teile.mitEtikett("RGG-Netz: Etikett mit Name und Netzadresse mit /24, "
                                + "zum Beispiel „RGG-Netz 198.51.100.0/24“",
                        "RGG network: label with its name and network address with /24, "
                                + "for example “RGG network 198.51.100.0/24”",
                        rggSwitch, mitNetz(RGGNETZ + "/24"))));
        // The login must use the TLS port; the exchange window of R1 is the second step.
        def("5.11", Regel.schritte(
                seite("Büro-Laptop: im Webbrowser über https://192.168.10.10/intern/ "
                                + "als anna anmelden",
                        "Office laptop: sign in as anna at https://192.168.10.10/intern/ "
                                + "in the web browser",
                        (n, e, s) -> http(e, s, buero(n), WEBSERVER, Tls.PORT, Regeln::angemeldet)),
                Teile.austausch(R1G)));
    }

    /**
     * Lists every card as "ip / mask".
     */
    private static String karten(Knoten knoten) {
        List<String> zeilen = new ArrayList<>();
        for (NetzwerkInterface karte : Netz.nics(knoten)) {
            zeilen.add(karte.getIp() + " / " + karte.getSubnetzMaske());
        }
        // Returns null for a node without cards, so the .ist text shows nothing.
        return zeilen.isEmpty() ? null : Teile.t("Karten: ", "cards: ") + String.join("; ", zeilen);
    }

    // ===============================================================
    // Kapitel 6 – DNS
    // ===============================================================

    private static void kapitel6() {
        // Like BLOGG: a named node that is no Rechner is skipped, and the node at DNS_SERVER is
        // taken whatever its kind.
        Teile.G dnsG = Teile.g("DNS-Server", "DNS server", n -> {
            Knoten namentlich = n.knoten("DNS-Server");
            return namentlich instanceof Rechner ? namentlich : n.mitIp(DNS_SERVER);
        });
        // Cabling is checked against the provider switch found by name part, as in 5.1.
        def("6.1", Regel.schritte(
                stehtMitNamen(dnsG, Rechner.class, "DNS-Server"),
                Teile.adresse(dnsG, DNS_SERVER),
                Teile.gateway(dnsG, R1_PROVIDER),
                Teile.anSwitch(dnsG, "Switch Provider", "Provider switch",
                        n -> switchMit(n, "provider")),
                Teile.installiert(dnsG, Netz.DNSSERVER)));
        // eintrag builds each record step; the server itself is found through dnsServer.
        def("6.2", Regel.schritte(
                eintrag("DNS-Server: A-Eintrag für www.berufsschule.example mit der "
                                + "Adresse des Webservers der Schule anlegen",
                        "DNS server: add an A record for www.berufsschule.example "
                                + "with the address of the school web server",
                        "A", WWW_SCHULE, WEBSERVER),
                eintrag("DNS-Server: A-Eintrag für www.ravensberger24.de mit der "
                                + "Adresse des Shops anlegen",
                        "DNS server: add an A record for www.ravensberger24.de "
                                + "with the address of the shop",
                        "A", WWW_SHOP, SHOP),
                Teile.laeuft(DNSG, Netz.DNSSERVER)));
        // Each of the five devices needs DNS_SERVER as its DNS server, one step per device.
        def("6.3", Regel.schritte(
                Teile.dns(L1, DNS_SERVER), Teile.dns(L2, DNS_SERVER),
                Teile.dns(L3, DNS_SERVER), Teile.dns(L4, DNS_SERVER),
                Teile.dns(BUE, DNS_SERVER)));
        // Both must hold: an nslookup command by Laptop-1, and a DNS answer to it with the shop's
        // name and address.
        def("6.4", Regel.schritte(seite(
                "Laptop-1: in der Befehlszeile `nslookup www.ravensberger24.de` "
                        + "eingeben – der DNS-Server muss antworten",
                "Laptop-1: type `nslookup www.ravensberger24.de` in the command line "
                        + "– the DNS server must answer",
                (n, e, s) -> befehl(e, s, laptop(n, 1), "nslookup")
                        && dnsAntwort(e, s, laptop(n, 1), WWW_SHOP, SHOP))));
        // The host name must start with the shop name, which allows a port suffix. For the office
        // laptop a TCP connection on the TLS port is enough, since the browser still warns at this
        // point.
        def("6.5", Regel.schritte(
                seite("Laptop-2: im Webbrowser http://www.ravensberger24.de "
                                + "öffnen – die Shop-Seite muss erscheinen",
                        "Laptop-2: open http://www.ravensberger24.de in the web "
                                + "browser – the shop page must appear",
                        (n, e, s) -> dnsAntwort(e, s, laptop(n, 2), WWW_SHOP, SHOP)
                                && http(e, s, laptop(n, 2), SHOP, WebServer.HTTP_PORT,
                                a -> a.host.startsWith(WWW_SHOP))),
                seite("Büro-Laptop: im Webbrowser https://www.berufsschule.example "
                                + "aufrufen (der Browser warnt noch)",
                        "Office laptop: open https://www.berufsschule.example in the "
                                + "web browser (the browser still warns)",
                        (n, e, s) -> dnsAntwort(e, s, buero(n), WWW_SCHULE, WEBSERVER)
                                && e.gibt(Ereignis.Art.TCP_VERBUNDEN, s,
                                a -> a.knoten == buero(n) && a.ziel.equals(WEBSERVER)
                                        && a.port == Tls.PORT))));
        // Any DNS_ANFRAGE event of Laptop-2 since s proves the query was in the exchange.
        def("6.6", Regel.schritte(
                Teile.austausch(L2),
                seite("Laptop-2: eine Website über ihren Namen aufrufen, sodass eine "
                                + "DNS-Anfrage im Datenaustausch steht",
                        "Laptop-2: open a website by its name so that a DNS query is "
                                + "in the data exchange",
                        (n, e, s) -> e.gibt(Ereignis.Art.DNS_ANFRAGE, s,
                                a -> a.knoten == laptop(n, 2)))));
        // The certificate must name both domain forms; the address itself is not required in this
        // step.
        def("6.7", Regel.schritte(
                Schritt.z("Webserver der Schule: bei „Zertifikat für“ zusätzlich "
                                + "www.berufsschule.example und berufsschule.example "
                                + "eintragen (mit Kommas getrennt)",
                        "School web server: also enter www.berufsschule.example and "
                                + "berufsschule.example at “Certificate for” (separated by commas)",
                        n -> httpsOk(n, WWW_SCHULE, DOMAIN_SCHULE))
                        .ist(Regeln::zertifikatNamen),
                seite("Büro-Laptop: https://www.berufsschule.example neu laden – "
                                + "jetzt ohne Warnung",
                        "Office laptop: reload https://www.berufsschule.example – "
                                + "now without a warning",
                        (n, e, s) -> http(e, s, buero(n), WEBSERVER, Tls.PORT,
                                a -> a.host.startsWith(WWW_SCHULE)))));
        def("6.8", Regel.schritte(
                eintrag("Dafür sorgen, dass der DNS-Server auch den Namen "
                                + "berufsschule.example (ohne www) kennt",
                        "Make sure the DNS server also knows the name "
                                + "berufsschule.example (without www)",
                        "A", DOMAIN_SCHULE, WEBSERVER),
                seite("In einem Webbrowser https://berufsschule.example öffnen – "
                                + "die Schulseite muss erscheinen",
                        "Open https://berufsschule.example in a web browser – "
                                + "the school page must appear",
                        (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s, a ->
                                a.ziel.equals(WEBSERVER) && a.status == 200
                                        && a.host.replaceFirst(":\\d+$", "")
                                        .equals(DOMAIN_SCHULE)))));
    }

    /** Der DHCP-Server ist eingerichtet wie in Aufgabe 7.1. */
    private static boolean dhcpSchuleOk(Netz netz) {
        // Repeats all conditions of 7.1 as one boolean for later tasks; any failing part makes it
        // false.
        Knoten knoten = dhcpServerPc(netz);
        // The server PC must hold DHCP_SERVER with the /24 mask according to Netz.fest, and it
        // must sit in the segment of the school switch.
        if (!(knoten instanceof Rechner) || !Netz.fest(knoten, DHCP_SERVER, MASKE)
                || !netz.segment(switchSchule(netz)).contains(knoten)) {
            return false;
        }
        // A server that is missing or not active fails before its range is read.
        DHCPServer server = Netz.dhcpServer(knoten);
        if (server == null || !server.isAktiv()) {
            return false;
        }
        String ab = server.getUntergrenze(), bis = server.getObergrenze();
        // Both limits must lie in the school network, the lower at .50 or above and the upper at
        // .254 or below, with at least 30 addresses: .50 to .79 holds 30 and passes, .50 to .78
        // holds 29 and fails.
        return inNetz(ab, SCHULNETZ) && inNetz(bis, SCHULNETZ)
                && Netz.wert(ab) >= Netz.wert("192.168.10.50")
                && Netz.wert(bis) <= Netz.wert("192.168.10.254")
                && Netz.wert(bis) - Netz.wert(ab) + 1 >= 30
                && R1_SCHULE.equals(server.determineGatewayip())
                && DNS_SERVER.equals(server.determineDnsserverip())
                && MASKE.equals(server.getSubnetzmaske());
    }

    /** Der Laptop hat seine Werte vom DHCP-Server des Schulnetzes
     *  bekommen und hält sich daran. */
    private static boolean dhcpAdresseOk(Netz netz, Knoten laptop) {
        // Checks one laptop against the school DHCP server: DHCP mode, an address it may have, and
        // the handed-out gateway and DNS server.
        Knoten dhcpPc = dhcpServerPc(netz);
        DHCPServer server = Netz.dhcpServer(dhcpPc);
        if (server == null || laptop == null) {
            return false;
        }
        String ip = Netz.ip(laptop);
        // A null result means the DHCP server has no static assignment for this laptop's MAC.
        String statisch = Netz.statischeZuweisung(dhcpPc, Netz.mac(laptop));
        // A static assignment, if present, must match the address exactly; otherwise the address
        // only has to lie in the server's range.
        boolean imBereich = statisch != null ? statisch.equals(ip)
                : Netz.imBereich(ip, server.getUntergrenze(), server.getObergrenze());
        return Netz.dhcp(laptop) && imBereich && R1_SCHULE.equals(Netz.gateway(laptop))
                && DNS_SERVER.equals(Netz.dns(laptop));
    }

    /** Ein Schritt zum DHCP-Server des Knotens, optional mit Anzeige des Werts. */
    private static Schritt dhcp(Function<Netz, Knoten> knoten, String de, String en,
            Predicate<DHCPServer> bedingung, Function<DHCPServer, String> anzeige) {
        // The check and the shown value both look up the server again through the locator; a node
        // without a DHCP server fails and shows nothing.
        return Schritt.z(de, en, netz -> {
            DHCPServer server = Netz.dhcpServer(knoten.apply(netz));
            return server != null && bedingung.test(server);
        }).ist(netz -> {
            DHCPServer server = Netz.dhcpServer(knoten.apply(netz));
            // A null anzeige means the step shows no value.
            return server != null && anzeige != null ? anzeige.apply(server) : null;
        });
    }

    // ===============================================================
    // Kapitel 7 – DHCP
    // ===============================================================

    private static void kapitel7() {
        // One locator shared by all 7.1 steps, so every step looks at the same PC.
        Function<Netz, Knoten> dhcpPc = Regeln::dhcpServerPc;
        // The 7.1 steps test the same conditions as dhcpSchuleOk, but one at a time, so each
        // missing setting is reported with its current value.
        def("7.1", Regel.schritte(
                stehtMitNamen(DHCPG, Rechner.class, "DHCP-Server"),
                Teile.adresse(DHCPG, DHCP_SERVER),
                Schritt.z("DHCP-Server mit einem Kabel an den Switch Schule anschließen",
                        "Connect the DHCP server to the School switch with a cable",
                        n -> dhcpPc.apply(n) != null
                                && n.segment(switchSchule(n)).contains(dhcpPc.apply(n))),
                dhcp(dhcpPc, "DHCP-Server: Knopf „DHCP-Server einrichten“ – "
                                + "Adressbereich für mindestens 30 Laptops im Schulnetz, "
                                + "ab 192.168.10.50 (darunter ist reserviert)",
                        "DHCP server: button “DHCP server setup” – an address range for "
                                + "at least 30 laptops in the school network, from "
                                + "192.168.10.50 on (below is reserved)",
                        s -> inNetz(s.getUntergrenze(), SCHULNETZ)
                                && inNetz(s.getObergrenze(), SCHULNETZ)
                                && Netz.wert(s.getUntergrenze()) >= Netz.wert("192.168.10.50")
                                && Netz.wert(s.getObergrenze()) <= Netz.wert("192.168.10.254")
                                && Netz.wert(s.getObergrenze()) - Netz.wert(s.getUntergrenze()) + 1 >= 30,
                        s -> s.getUntergrenze() + " – " + s.getObergrenze()),
                dhcp(dhcpPc, "DHCP-Server: die Netzmaske 255.255.255.0 verteilen",
                        "DHCP server: hand out the netmask 255.255.255.0",
                        s -> MASKE.equals(s.getSubnetzmaske()), DHCPServer::getSubnetzmaske),
                dhcp(dhcpPc, "DHCP-Server: Damit die Laptops ins Internet kommen, "
                                + "muss er ihnen das Gateway des Schulnetzes mitgeben "
                                + "(er nimmt das Gateway seines eigenen PCs)",
                        "DHCP server: for the way to the Internet it must hand out the "
                                + "gateway of the school network (it takes the gateway of "
                                + "its own PC)",
                        s -> R1_SCHULE.equals(s.determineGatewayip()),
                        s -> Teile.oder(s.determineGatewayip(), "kein Gateway", "no gateway")),
                dhcp(dhcpPc, "DHCP-Server: Damit die Laptops Namen auflösen können, "
                                + "muss er ihnen den DNS-Server mitgeben (er nimmt den "
                                + "DNS-Server seines eigenen PCs)",
                        "DHCP server: for names it must hand out the DNS server (it "
                                + "takes the DNS server of its own PC)",
                        s -> DNS_SERVER.equals(s.determineDnsserverip()),
                        s -> Teile.oder(s.determineDnsserverip(), "kein DNS-Server", "no DNS server")),
                dhcp(dhcpPc, "DHCP-Server: das Häkchen „DHCP aktivieren“ setzen",
                        "DHCP server: set the tick “Activate DHCP”",
                        ServerAnwendung::isAktiv, null)));
        // Each school laptop must be switched to DHCP, one step per laptop.
        def("7.2", Regel.schritte(
                Teile.dhcpAn(L1), Teile.dhcpAn(L2), Teile.dhcpAn(L3), Teile.dhcpAn(L4)));
        // 7.3 combines the full server check, the state of all four laptops, DHCPACK events and an
        // ipconfig command.
        def("7.3", Regel.schritte(
                Schritt.z("Der DHCP-Server ist eingerichtet wie in Aufgabe 7.1",
                        "The DHCP server is set up as in task 7.1",
                        Regeln::dhcpSchuleOk),
                Schritt.z("Die Simulation starten und warten, bis alle vier "
                                + "Schul-Laptops ihre Einstellungen vom DHCP-Server "
                                + "haben",
                        "Start the simulation and wait until all four school laptops "
                                + "have their settings from the DHCP server",
                        n -> {
                            List<Knoten> laptops = schulLaptops(n);
                            // All four laptops must be found and each must pass dhcpAdresseOk;
                            // three correct laptops and a missing fourth still fail.
                            return laptops.size() == 4 && laptops.stream()
                                    .allMatch(l -> dhcpAdresseOk(n, l));
                        }).frei().ist(n -> {
            // Lists the laptops that still fail, each with its name and current address.
            List<String> offen = new ArrayList<>();
            for (Knoten knoten : schulLaptops(n)) {
                if (!dhcpAdresseOk(n, knoten)) {
                    offen.add(knoten.getName() + " " + Netz.ip(knoten));
                }
            }
            return offen.isEmpty() ? null
                    : Teile.t("noch nicht: ", "not yet: ") + String.join(", ", offen);
        }),
                Schritt.n("Jeder der vier Laptops hat seine Adresse beim Start der "
                                + "Simulation vom DHCP-Server geholt (sonst die "
                                + "Simulation neu starten)",
                        "Each of the four laptops fetched its address from the DHCP "
                                + "server at the start of the simulation (otherwise "
                                + "restart the simulation)",
                        (n, e, s) -> schulLaptops(n).stream()
                                .allMatch(l -> dhcpAck(e, 0, l))),
                Schritt.n("Auf einem der Schul-Laptops in der Befehlszeile `ipconfig` "
                                + "eingeben",
                        "Type `ipconfig` in the command line of one of the school laptops",
                        (n, e, s) -> schulLaptops(n).stream()
                                .anyMatch(l -> befehl(e, s, l, "ipconfig")))));
        // Shared by 7.4 and 7.5: a data exchange window of any school laptop since s, plus a
        // DHCPDISCOVER from any client since time 0.
        Regel.Nachweis dhcpImAustausch = (n, e, s) -> schulLaptops(n).stream()
                .anyMatch(l -> fenster(e, s, l))
                && e.gibt(Ereignis.Art.DHCP, 0, a -> a.name.equals("DHCPDISCOVER"));
        def("7.4", Regel.schritte(Schritt.n(
                "Datenaustausch eines Schul-Laptops öffnen und seine DHCP-Nachrichten "
                        + "suchen (stehen dort keine, die Simulation neu starten)",
                "Open the data exchange of a school laptop and look for its DHCP "
                        + "messages (if there are none, restart the simulation)",
                dhcpImAustausch)));
        def("7.5", Regel.schritte(Schritt.n(
                "Datenaustausch eines Schul-Laptops öffnen und seine DHCP-Nachrichten "
                        + "suchen (stehen dort keine, die Simulation neu starten)",
                "Open the data exchange of a school laptop and look for its DHCP "
                        + "messages (if there are none, restart the simulation)",
                dhcpImAustausch)).antwort((n, e, a) -> ipAntwort(a, "0.0.0.0")));
        def("7.6", Regel.schritte(
                Schritt.z("DHCP-Server, Reiter „Statische Adresszuweisung“: der "
                                + "MAC-Adresse von Laptop-4 eine Adresse ab "
                                + "192.168.10.50 zuweisen",
                        "DHCP server, tab “Static Address Assignment”: assign an "
                                + "address from 192.168.10.50 on to the MAC address of Laptop-4",
                        n -> {
                            String ip = Netz.statischeZuweisung(dhcpServerPc(n),
                                    Netz.mac(laptop(n, 4)));
                            // The static address must lie between .50 and .254, and Laptop-4 must
                            // exist.
                            return laptop(n, 4) != null && ip != null
                                    && Netz.imBereich(ip, "192.168.10.50", "192.168.10.254");
                        }).ist(n -> {
                    Knoten l4 = laptop(n, 4);
                    if (l4 == null) {
                        return null;
                    }
                    // Shows "MAC → address", or says that no assignment exists for the MAC.
                    String ip = Netz.statischeZuweisung(dhcpServerPc(n), Netz.mac(l4));
                    return ip == null ? Teile.t("keine Zuweisung für die MAC-Adresse " + Netz.mac(l4),
                            "no assignment for the MAC address " + Netz.mac(l4))
                            : Netz.mac(l4) + " → " + ip;
                }),
                Schritt.z("Die zugewiesene Adresse muss frei sein: Kein anderes "
                                + "Gerät darf sie haben",
                        "The assigned address must be free: no other device may have it",
                        n -> {
                            Knoten l4 = laptop(n, 4);
                            String ip = Netz.statischeZuweisung(dhcpServerPc(n), Netz.mac(l4));
                            if (l4 == null || ip == null) {
                                return false;
                            }
                            // Any other node with a card holding the assigned address makes the
                            // step fail; Laptop-4 itself is excluded.
                            for (Knoten knoten : n.knoten()) {
                                if (knoten != l4 && Netz.nic(knoten, ip) != null) {
                                    return false;
                                }
                            }
                            return true;
                        }),
                Schritt.z("Laptop-4 bleibt auf „DHCP zur Konfiguration verwenden“",
                        "Laptop-4 stays at “Use DHCP for configuration”",
                        n -> Netz.dhcp(laptop(n, 4))),
                Schritt.z("Kurz in den Entwurfsmodus und wieder in die Simulation "
                                + "wechseln – Laptop-4 holt sich dann die zugewiesene "
                                + "Adresse",
                        "Switch to the design mode and back to the simulation – Laptop-4 "
                                + "then fetches the assigned address",
                        n -> {
                            Knoten l4 = laptop(n, 4);
                            String ip = Netz.statischeZuweisung(dhcpServerPc(n), Netz.mac(l4));
                            // Met once Laptop-4's current address equals its static assignment;
                            // the value shown is that current address.
                            return l4 != null && ip != null && ip.equals(Netz.ip(l4));
                        }).ist(n -> laptop(n, 4) == null ? null : Netz.ip(laptop(n, 4)))));
        // The laptop must be in DHCP mode, pass dhcpAdresseOk and load the shop by name over plain
        // HTTP.
        def("7.7", Regel.schritte(seite(
                "Auf einem Schul-Laptop, der seine Einstellungen per DHCP bekommen "
                        + "hat, im Webbrowser www.ravensberger24.de öffnen",
                "On a school laptop that got its settings by DHCP, open "
                        + "www.ravensberger24.de in the web browser",
                (n, e, s) -> schulLaptops(n).stream().anyMatch(l ->
                        Netz.dhcp(l) && dhcpAdresseOk(n, l)
                                && http(e, s, l, SHOP, WebServer.HTTP_PORT,
                                a -> a.host.startsWith(WWW_SHOP))))));
        def("7.8", Regel.schritte(Schritt.z(
                "Im Dokumentationsmodus ein Textfeld mit dem Adressbereich deines "
                        + "DHCP-Servers in die Fläche des Schulnetzes legen (beide "
                        + "Grenzen als vollständige IPv4-Adressen)",
                "In the documentation mode, put a text field with the address range "
                        + "of your DHCP server into the field of the school network "
                        + "(both limits as complete IPv4 addresses)",
                n -> {
                    DHCPServer server = Netz.dhcpServer(dhcpServerPc(n));
                    // Both limits must be valid addresses, and the label must name both as full
                    // addresses; extra text is allowed.
                    return server != null && Netz.gueltig(server.getUntergrenze())
                            && Netz.gueltig(server.getObergrenze())
                            && etikett(switchSchule(n), mitAdressen(server.getUntergrenze(),
                            server.getObergrenze()));
                }).ist(n -> etikettText(switchSchule(n)))));
    }

    // ===============================================================
    // Kapitel 8 – Zuhause ins Internet
    // ===============================================================

    /** Der Switch am LAN-Anschluss des Heimrouters. */
    private static Knoten heimSwitch(Netz netz) {
        // Follows the cable from the LAN card of the home router; null when there is no home
        // router of type Gateway.
        Knoten router = heimrouter(netz);
        return router instanceof Gateway ? netz.gegenueber(((Gateway) router).holeLANInterface()) : null;
    }

    /** Ein Schritt zum Heimrouter, optional mit Anzeige des Werts. */
    private static Schritt heimKarte(String de, String en, BiPredicate<Netz, Gateway> bedingung,
            Function<Gateway, String> anzeige) {
        // The router is looked up again on each call; without a Gateway the step fails and shows
        // nothing.
        return Schritt.z(de, en,
                netz -> heimrouter(netz) instanceof Gateway && bedingung.test(netz, (Gateway) heimrouter(netz)))
                .ist(netz -> heimrouter(netz) instanceof Gateway && anzeige != null
                        ? anzeige.apply((Gateway) heimrouter(netz)) : null);
    }

    private static void kapitel8() {
        Function<Netz, Knoten> heimRouter = Regeln::heimrouter;
        // Each card setting of the home router is its own step. The gateway step accepts the value
        // on the WAN card or via Netz.gateway, and the home switch is found only through the LAN
        // cable.
        def("8.1", Regel.schritte(
                Schritt.z("Heimrouter aufstellen",
                        "Add a home router",
                        n -> heimrouter(n) instanceof Gateway),
                heimKarte("Heimrouter, WAN: IPv4-Adresse 203.0.113.3 und Netzmaske "
                                + "255.255.255.0 eintragen",
                        "Home router, WAN: enter the IPv4 address 203.0.113.3 and the "
                                + "netmask 255.255.255.0",
                        (n, g) -> HEIM_WAN.equals(g.holeWANInterface().getIp())
                                && MASKE.equals(g.holeWANInterface().getSubnetzMaske()),
                        g -> g.holeWANInterface().getIp() + " / "
                                + g.holeWANInterface().getSubnetzMaske()),
                heimKarte("Heimrouter: Gateway 203.0.113.1 eintragen",
                        "Home router: enter the gateway 203.0.113.1",
                        (n, g) -> R1_PROVIDER.equals(g.holeWANInterface().getGateway())
                                || R1_PROVIDER.equals(Netz.gateway(g)),
                        g -> Teile.oder(Netz.gateway(g), "leer", "empty")),
                heimKarte("Heimrouter: den WAN-Anschluss mit dem Switch Provider verbinden",
                        "Home router: connect the WAN port to the Provider switch",
                        (n, g) -> n.gegenueber(g.holeWANInterface()) == switchMit(n, "provider"),
                        null),
                heimKarte("Heimrouter, LAN: IPv4-Adresse 192.168.178.1 und Netzmaske "
                                + "255.255.255.0 eintragen",
                        "Home router, LAN: enter the IPv4 address 192.168.178.1 and the "
                                + "netmask 255.255.255.0",
                        (n, g) -> HEIM_LAN.equals(g.holeLANInterface().getIp())
                                && MASKE.equals(g.holeLANInterface().getSubnetzMaske()),
                        g -> g.holeLANInterface().getIp() + " / "
                                + g.holeLANInterface().getSubnetzMaske()),
                Schritt.z("Switch mit dem Namen „Switch Heimnetz“ aufstellen und mit "
                                + "dem LAN-Anschluss des Heimrouters verbinden",
                        "Add a switch named “Home switch” and connect it to the LAN "
                                + "port of the home router",
                        n -> heimSwitch(n) instanceof Switch
                                && Netz.heisst(heimSwitch(n), "Switch Heimnetz"))
                        .ist(n -> heimSwitch(n) == null ? null
                                : "„" + heimSwitch(n).getName() + "“")));
        // The range limits must be exactly these strings; the DNS server is read from the DHCP
        // server on the home router.
        def("8.2", Regel.schritte(
                dhcp(heimRouter, "Heimrouter: Knopf „DHCP-Server einrichten“ (beim "
                                + "LAN-Anschluss) – Adress-Untergrenze 192.168.178.100 "
                                + "eintragen",
                        "Home router: button “DHCP server setup” (at the LAN port) – "
                                + "enter the lower address limit 192.168.178.100",
                        s -> "192.168.178.100".equals(s.getUntergrenze()),
                        DHCPServer::getUntergrenze),
                dhcp(heimRouter, "Heimrouter: Adress-Obergrenze 192.168.178.150 eintragen",
                        "Home router: enter the upper address limit 192.168.178.150",
                        s -> "192.168.178.150".equals(s.getObergrenze()),
                        DHCPServer::getObergrenze),
                dhcp(heimRouter, "Heimrouter: im DHCP-Server den DNS-Server 203.0.113.53 "
                                + "eintragen",
                        "Home router: enter the DNS server 203.0.113.53 in the DHCP server",
                        s -> DNS_SERVER.equals(s.determineDnsserverip()),
                        s -> Teile.oder(s.determineDnsserverip(), "leer", "empty")),
                dhcp(heimRouter, "Heimrouter: das Häkchen „DHCP aktivieren“ setzen",
                        "Home router: set the tick “Activate DHCP”",
                        ServerAnwendung::isAktiv, null)));
        // The SSID is compared through Netz.gleich; both devices need WLAN to the home switch plus
        // DHCP mode.
        def("8.3", Regel.schritte(
                Schritt.z("Switch Heimnetz: bei „Name WLAN (SSID)“ Heim-WLAN eintragen",
                        "Home switch: enter Home-WiFi at “Name Wi-Fi (SSID)”",
                        n -> heimSwitch(n) instanceof Switch
                                && Netz.gleich(Netz.ssid(heimSwitch(n)), "Heim-WLAN"))
                        .ist(n -> heimSwitch(n) == null ? null
                                : "„" + Netz.ssid(heimSwitch(n)) + "“"),
                stehtMitNamen(HEIML, Notebook.class, "Heim-Laptop"),
                Schritt.z("Heim-Laptop: in den Einstellungen „Drahtlos (WLAN)“ "
                                + "wählen und darunter Heim-WLAN (ein Kabel vorher löschen)",
                        "Home laptop: choose “Wireless (Wi-Fi)” in the settings and "
                                + "Home-WiFi below it (delete a cable first)",
                        n -> imWlan(n, heimLaptop(n), heimSwitch(n))),
                Teile.dhcpAn(HEIML),
                stehtMitNamen(TAB, Notebook.class, "Tablet"),
                Schritt.z("Tablet: in den Einstellungen „Drahtlos (WLAN)“ wählen "
                                + "und darunter Heim-WLAN (ein Kabel vorher löschen)",
                        "Tablet: choose “Wireless (Wi-Fi)” in the settings and Home-WiFi "
                                + "below it (delete a cable first)",
                        n -> imWlan(n, tablet(n), heimSwitch(n))),
                Teile.dhcpAn(TAB)));
        // The typed answer is compared with the home laptop's addresses in .100 to .150 through
        // dhcpAntwort.
        def("8.4", Regel.schritte(Teile.tippt(HEIML, "ipconfig", "ipconfig")).antwort(
                (n, e, a) -> dhcpAntwort(e, heimLaptop(n), a,
                        "192.168.178.100", "192.168.178.150")));
        // Either a home device got the shop page, or the shop logged an HTTP request from
        // HEIM_WAN; the second case covers requests that reach the shop with the router's address
        // after NAT.
        def("8.5", Regel.schritte(seite(
                "Heim-Laptop: den Webbrowser installieren und www.ravensberger24.de öffnen",
                "Home laptop: install the web browser and open www.ravensberger24.de",
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s, a -> heimGeraet(a.knoten)
                        && a.ziel.equals(SHOP) && a.port == WebServer.HTTP_PORT && a.status == 200
                        && seiteMit(a, "Ravensberger24"))
                        || shop(n) != null && e.gibt(Ereignis.Art.HTTP_ANFRAGE, s,
                        a -> a.knoten == shop(n) && a.quelle.equals(HEIM_WAN) && a.port == WebServer.HTTP_PORT))));
        // The answer must be exactly HEIM_WAN, the source address the shop sees.
        def("8.6", Regel.schritte(
                Teile.austausch(SHOPG),
                seite("Heim-Laptop: den Shop noch einmal aufrufen",
                        "Home laptop: open the shop once more",
                        (n, e, s) -> e.gibt(Ereignis.Art.HTTP_ANFRAGE, s,
                                a -> a.knoten == shop(n) && a.quelle.equals(HEIM_WAN)))
        ).antwort((n, e, a) -> ipAntwort(a, HEIM_WAN)));
        // Any NAT event of the home router since s counts.
        def("8.7", Regel.schritte(seite(
                "In der Simulation den Heimrouter anklicken, sodass seine "
                        + "NAT-Tabelle aufgeht – sie muss einen Eintrag haben "
                        + "(sonst den Shop noch einmal aufrufen)",
                "Click the home router in the simulation so that its NAT table opens "
                        + "– it must have an entry (otherwise open the shop once more)",
                (n, e, s) -> e.gibt(Ereignis.Art.NAT, s, a -> a.knoten == heimrouter(n)))));
        // Met by an unanswered ping from a school device to any address in the home network; the
        // rule is marked with uebergang.
        def("8.8", Regel.schritte(seite(
                "Laptop-1: den Heim-Laptop anpingen (`ping` mit seiner Adresse "
                        + "192.168.178.…) und abwarten",
                "Laptop-1: ping the home laptop (`ping` with its address 192.168.178.…) "
                        + "and wait",
                (n, e, s) -> e.gibt(Ereignis.Art.PING_OHNE_ANTWORT, s,
                        a -> schulGeraet(n, a.knoten) && inNetz(a.ziel, HEIMNETZ)))
        ).uebergang());
        def("8.9", Regel.schritte(
                Teile.flaeche("Heimnetz", "home network", Regeln::heimSwitch),
                Teile.mitEtikett("Etikett mit Name und Netzadresse mit /24, zum "
                                + "Beispiel „Heimnetz 192.168.178.0/24“",
                        "Label with the name and the network address with /24, for "
                                + "example “Home network 192.168.178.0/24”",
                        Regeln::heimSwitch, mitNetz(HEIMNETZ + "/24")),
                Teile.mitEtikett("Darunter ein Textfeld mit dem Hinweis „privat, "
                                + "hinter NAT“",
                        "Below it a text field with the note “private, behind NAT”",
                        Regeln::heimSwitch, t -> {
                            // A null text counts as empty; lowercased, it must contain "nat" or
                            // "privat", so either word alone passes.
                            String kleingeschrieben = t == null ? "" : t.toLowerCase(Locale.GERMAN);
                            return kleingeschrieben.contains("nat") || kleingeschrieben.contains("privat");
                        })));
    }

    /** Am Heimrouter gibt es die Portfreigabe TCP 8080 → 192.168.178.10:80. */
    private static boolean portfreigabeOk(Netz netz) {
        // Each forwarding row is read as protocol, outer port, inner address and inner port; null
        // rows and rows with fewer than four fields are skipped.
        for (String[] regel : Netz.portfreigaben(heimrouter(netz))) {
            // The protocol may be written "TCP" in any case, or as 6, the IP protocol number of
            // TCP. Values are trimmed, so " 8080" passes.
            if (regel != null && regel.length >= 4
                    && ("TCP".equalsIgnoreCase(regel[0].trim()) || "6".equals(regel[0].trim()))
                    && "8080".equals(regel[1].trim()) && BLOG.equals(regel[2].trim())
                    && "80".equals(regel[3].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a status-200 page from HEIM_WAN port 8080 that contains "blog", requested by a node
     * outside the home network, so the request went through the forwarding.
     */
    private static boolean blogVonAussen(Netz netz, Ereignisse ereignisse, long seit) {
        return ereignisse.gibt(Ereignis.Art.HTTP, seit,
                e -> e.ziel.equals(HEIM_WAN) && e.port == 8080 && e.status == 200
                        && !heimGeraet(e.knoten) && seiteMit(e, "blog"));
    }

    /** Nummer der ersten Firewall-Regel, die TCP 80 vom Tablet zum Shop
     *  trifft, falls sie verwirft; sonst -1. */
    static int sperrRegel(Netz netz) {
        // Walks the home router's rules in order, since the first match decides. The first rule
        // matching the tablet, the shop and TCP 80 gives its 1-based number if it drops, and -1 if
        // it accepts.
        Firewall fw = Netz.firewall(heimrouter(netz));
        if (fw == null) {
            return -1;
        }
        Vector<FirewallRule> regeln = fw.getRuleset();
        for (int i = 0; i < regeln.size(); i++) {
            FirewallRule r = regeln.get(i);
            // An empty or null source matches any source; otherwise the tablet address is tested
            // against the rule's network and mask.
            boolean srcPasst = r.srcIP == null || r.srcIP.isEmpty()
                    || Netz.gleichesNetz(TABLET_IP, r.srcIP, r.srcMask);
            boolean destPasst = r.destIP == null || r.destIP.isEmpty()
                    || Netz.gleichesNetz(SHOP, r.destIP, r.destMask);
            // JEDES is the wildcard for protocol and port, so a rule without them matches the web
            // traffic too.
            boolean protoPasst = r.protocol == FirewallRule.JEDES || r.protocol == FirewallRule.TCP;
            boolean portPasst = r.port == FirewallRule.JEDES || r.port == WebServer.HTTP_PORT;
            if (srcPasst && destPasst && protoPasst && portPasst) {
                return r.action == FirewallRule.VERWERFEN ? i + 1 : -1;
            }
        }
        return -1;
    }

    // ===============================================================
    // Kapitel 10 – Blog und Portfreigabe
    // ===============================================================

    private static void kapitel10() {
        // 10.1 sets up the blog server in the home network with address, gateway, switch, web
        // server and a heading that contains "blog".
        def("10.1", Regel.schritte(
                stehtMitNamen(BLOGG, Rechner.class, "Blog-Server"),
                Schritt.z("Blog-Server: feste IPv4-Adresse 192.168.178.10 und "
                                + "Netzmaske 255.255.255.0 – von Hand eintragen oder als "
                                + "statische Zuweisung im DHCP-Server des Heimrouters "
                                + "(dann die Simulation starten)",
                        "Blog server: fixed IPv4 address 192.168.178.10 and netmask "
                                + "255.255.255.0 – enter it by hand or as a static "
                                + "assignment in the DHCP server of the home router "
                                + "(then start the simulation)",
                        n -> {
                            Knoten blog = BLOGG.in(n);
                            // Two ways pass: a fixed address via Netz.fest, or DHCP mode where the
                            // current address, the mask and the home router's static assignment
                            // for the blog's MAC match BLOG and MASKE.
                            return Netz.fest(blog, BLOG, MASKE)
                                    || blog != null && Netz.dhcp(blog) && BLOG.equals(Netz.ip(blog))
                                    && MASKE.equals(Netz.maske(blog))
                                    && BLOG.equals(Netz.statischeZuweisung(heimrouter(n), Netz.mac(blog)));
                        }).ist(n -> BLOGG.in(n) == null ? null
                        : Netz.ip(BLOGG.in(n)) + " / " + Netz.maske(BLOGG.in(n))),
                Teile.gateway(BLOGG, HEIM_LAN),
                Teile.anSwitch(BLOGG, "Switch Heimnetz", "Home switch", Regeln::heimSwitch),
                Teile.installiert(BLOGG, Netz.WEBSERVER),
                Schritt.z("Blog-Server: mit dem Text-Editor in `webserver/index.html` "
                                + "die Überschrift in „Mein Blog“ ändern und speichern",
                        "Blog server: with the text editor, change the heading in "
                                + "`webserver/index.html` to “My blog” and save",
                        n -> Netz.h1(Netz.datei(BLOGG.in(n), "webserver/index.html"))
                                .toLowerCase(Locale.GERMAN).contains("blog"))
                        .ist(n -> BLOGG.in(n) == null ? null : "„"
                                + Netz.h1(Netz.datei(BLOGG.in(n), "webserver/index.html")) + "“"),
                Teile.laeuft(BLOGG, Netz.WEBSERVER)));
        // An unanswered SYN from a school device to HEIM_WAN port 8080 counts; the rule is marked
        // with uebergang.
        def("10.2", Regel.schritte(seite(
                "Auf einem Schul-Laptop im Webbrowser http://203.0.113.3:8080 aufrufen "
                        + "und abwarten – es kommt keine Seite",
                "On a school laptop, open http://203.0.113.3:8080 in the web browser "
                        + "and wait – no page comes",
                (n, e, s) -> e.gibt(Ereignis.Art.SYN_OHNE_ANTWORT, s,
                        a -> schulGeraet(n, a.knoten) && a.ziel.equals(HEIM_WAN)
                                && a.port == 8080))
        ).uebergang());
        // The state step's .ist lists the current forwardings through freigaben.
        def("10.3", Regel.schritte(
                Schritt.z("Heimrouter: eine Portfreigabe eintragen – Protokoll TCP, "
                                + "Port außen 8080, an den Blog-Server 192.168.178.10, "
                                + "Port innen 80",
                        "Home router: add a port forwarding – protocol TCP, outside "
                                + "port 8080, to the blog server 192.168.178.10, inside port 80",
                        Regeln::portfreigabeOk)
                        .ist(Regeln::freigaben),
                seite("Auf einem Schul-Laptop http://203.0.113.3:8080 öffnen – das "
                                + "Blog muss erscheinen",
                        "On a school laptop, open http://203.0.113.3:8080 – the blog "
                                + "must appear",
                        Regeln::blogVonAussen)));
        // The tablet needs the static assignment, DHCP mode and, once the simulation runs, the
        // assigned address.
        def("10.4", Regel.schritte(
                Schritt.z("Heimrouter, „DHCP-Server einrichten“, Reiter „Statische "
                                + "Adresszuweisung“: der MAC-Adresse des Tablets die "
                                + "Adresse 192.168.178.50 zuweisen",
                        "Home router, “DHCP server setup”, tab “Static Address "
                                + "Assignment”: assign the address 192.168.178.50 to the "
                                + "MAC address of the tablet",
                        n -> tablet(n) != null
                                && TABLET_IP.equals(Netz.statischeZuweisung(heimrouter(n),
                                Netz.mac(tablet(n)))))
                        .ist(n -> {
                            Knoten tab = tablet(n);
                            if (tab == null) {
                                return null;
                            }
                            // Shows "MAC → address", or says that no assignment exists for the
                            // tablet's MAC.
                            String ip = Netz.statischeZuweisung(heimrouter(n), Netz.mac(tab));
                            return ip == null ? Teile.t("keine Zuweisung für die MAC-Adresse " + Netz.mac(tab),
                                    "no assignment for the MAC address " + Netz.mac(tab))
                                    : Netz.mac(tab) + " → " + ip;
                        }),
                Teile.dhcpAn(TAB),
                Schritt.z("Die Simulation (neu) starten – das Tablet holt sich dann "
                                + "die Adresse 192.168.178.50",
                        "(Re)start the simulation – the tablet then fetches the "
                                + "address 192.168.178.50",
                        n -> tablet(n) != null && TABLET_IP.equals(Netz.ip(tablet(n))))
                        .ist(n -> tablet(n) == null ? null : Netz.ip(tablet(n)))));
        // The firewall step checks only activation. Test 1 needs a DHCPACK for the tablet since s,
        // and Test 3 an unanswered SYN to the shop on port 80.
        def("10.5", Regel.schritte(
                Teile.installiert(TAB, Netz.WEBBROWSER),
                Schritt.z("Heimrouter: in „Firewall einrichten“ die Standardaktion "
                                + "auf „akzeptieren (Blacklist)“ stellen, eine Regel "
                                + "anlegen, die dem Tablet (192.168.178.50, Maske "
                                + "255.255.255.255) TCP-Port 80 zum Shop verwirft, und "
                                + "„Firewall aktivieren“ ankreuzen",
                        "Home router: in “Firewall settings” set the default action to "
                                + "“accept (blacklist)”, add a rule that drops TCP port 80 "
                                + "from the tablet (192.168.178.50, mask 255.255.255.255) "
                                + "to the shop, and tick “Activate firewall”",
                        n -> Netz.firewall(heimrouter(n)) != null
                                && Netz.firewall(heimrouter(n)).isActivated())
                        .ist(n -> Teile.t("die Firewall ist nicht aktiviert", "the firewall is not activated")),
                Schritt.n("Test 1: Das Tablet bekommt nach dem Start der Simulation "
                                + "weiter seine Adresse 192.168.178.50. (Wenn nicht: "
                                + "Die Standardaktion „verwerfen“ sperrt auch DHCP.)",
                        "Test 1: after the start of the simulation the tablet still "
                                + "gets its address 192.168.178.50. (If not: the default "
                                + "action “drop” blocks DHCP as well.)",
                        (n, e, s) -> TABLET_IP.equals(Netz.ip(tablet(n)))
                                && dhcpAck(e, s, tablet(n))),
                Schritt.n("Test 2: Tablet – im Webbrowser https://www.berufsschule.example "
                                + "öffnen, die Schulseite muss erscheinen",
                        "Test 2: tablet – open https://www.berufsschule.example in the "
                                + "web browser, the school page must appear",
                        (n, e, s) -> http(e, s, tablet(n), WEBSERVER, Tls.PORT, null)),
                Schritt.n("Test 3: Tablet – den Shop aufrufen (www.ravensberger24.de) "
                                + "und abwarten: Es darf keine Seite kommen",
                        "Test 3: tablet – open the shop (www.ravensberger24.de) and wait: "
                                + "no page may come",
                        (n, e, s) -> e.gibt(Ereignis.Art.SYN_OHNE_ANTWORT, s,
                                a -> a.knoten == tablet(n) && a.ziel.equals(SHOP)
                                        && a.port == WebServer.HTTP_PORT)),
                Schritt.n("Test 4: Heim-Laptop – den Shop öffnen, die Seite muss "
                                + "erscheinen",
                        "Test 4: home laptop – open the shop, the page must appear",
                        (n, e, s) -> http(e, s, heimLaptop(n), SHOP, WebServer.HTTP_PORT, null)),
                Schritt.n("Test 5: Schul-Laptop – das Blog unter http://203.0.113.3:8080 "
                                + "öffnen",
                        "Test 5: school laptop – open the blog at http://203.0.113.3:8080",
                        Regeln::blogVonAussen)));
        // The log page must be loaded from a home device at HEIM_LAN, with "log" in the path.
        def("10.6", Regel.schritte(
                seite("Heim-Laptop: im Webbrowser die Verwaltungsseite des Heimrouters "
                                + "öffnen (http://192.168.178.1) und dort das Log aufrufen",
                        "Home laptop: open the admin page of the home router in the web "
                                + "browser (http://192.168.178.1) and go to the log there",
                        (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s,
                                a -> heimGeraet(a.knoten) && a.ziel.equals(HEIM_LAN)
                                        && a.status == 200 && a.pfad.toLowerCase(Locale.ROOT).contains("log"))
                )).antwort((n, e, a) -> {
            // The answer must name only the number of the dropping rule; without such a rule,
            // nummer is -1 and no answer passes.
            int nummer = sperrRegel(n);
            return nummer > 0 && zahlen(a).equals(List.of(String.valueOf(nummer)));
        }));
    }

    // ===============================================================
    // Kapitel 9 – Mails
    // ===============================================================

    /** Der E-Mail-Server hat ein Konto mit diesem Benutzernamen. */
    static boolean hatKonto(EmailServer server, String benutzername) {
        // Account names are compared ignoring case; a RuntimeException while reading the list
        // counts as no account.
        try {
            for (EmailKonto konto : server.getListeBenutzerkonten()) {
                if (benutzername.equalsIgnoreCase(konto.getBenutzername())) {
                    return true;
                }
            }
        } catch (RuntimeException kaputt) {
            // ohne lesbare Kontenliste keine Bestätigung
        }
        return false;
    }

    /** Das E-Mail-Programm hat ein Konto mit dieser Adresse und diesem
     *  Server für SMTP und IMAP. */
    private static boolean programmOk(Knoten knoten, String adresse, String server) {
        // Fails when the node has no mail program of type EmailAnwendung.
        Anwendung programm = Netz.software(knoten, Netz.EMAILPROGRAMM);
        if (!(programm instanceof EmailAnwendung)) {
            return false;
        }
        Map<String, EmailKonto> konten = ((EmailAnwendung) programm).holeKontoListe();
        // With no accounts loaded yet, laden is called and the list is read again; a null after
        // that fails.
        if (konten == null || konten.isEmpty()) {
            ((EmailAnwendung) programm).laden();
            konten = ((EmailAnwendung) programm).holeKontoListe();
        }
        if (konten == null) {
            return false;
        }
        for (EmailKonto konto : konten.values()) {
            // The address is trimmed and compared ignoring case; the values of getSmtpserver and
            // getPop3server must both name the server through Netz.name.
            if (adresse.equalsIgnoreCase(String.valueOf(konto.getEmailAdresse()).trim())
                    && server.equalsIgnoreCase(Netz.name(konto.getSmtpserver()))
                    && server.equalsIgnoreCase(Netz.name(konto.getPop3server()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chapter 9: mail servers, DNS A and MX records, mail programs and the path of mails between
     * the two domains.
     */
    private static void kapitel9() {
        String annaAdresse = "anna@" + DOMAIN_SCHULE, ben = "ben@" + DOMAIN_SCHULE;
        String verkauf = "verkauf@" + DOMAIN_RGG;
        // The mail host names are "mail." plus the domain; the records in 9.3 and the accounts in
        // 9.5 all use them.
        String mxSchule = "mail." + DOMAIN_SCHULE, mxRgg = "mail." + DOMAIN_RGG;
        // mailserver builds the school server's steps with two accounts; the RGG server gets one.
        def("9.1", regel(mailserver(MS, "Mailserver Schule", MAIL_SCHULE, R1_SCHULE,
                "Switch Schule", "School switch", Regeln::switchSchule, DOMAIN_SCHULE,
                "anna", "ben")));
        def("9.2", regel(mailserver(MR, "Mailserver RGG", MAIL_RGG, R2_RGG,
                "Switch RGG", "RGG switch", n -> switchMit(n, "rgg"), DOMAIN_RGG, "verkauf")));
        // Four records: two A records for the mail hosts and two MX records, each pointing its
        // domain to its host.
        def("9.3", Regel.schritte(
                eintrag("DNS-Server: einen A-Eintrag anlegen, der dem Namen "
                                + mxSchule + " die Adresse des Mailservers der Schule gibt",
                        "DNS server: add an A record that gives the name " + mxSchule
                        + " the address of the school mail server", "A", mxSchule, MAIL_SCHULE),
                eintrag("DNS-Server: einen A-Eintrag anlegen, der dem Namen "
                                + mxRgg + " die Adresse des Mailservers der RGG gibt",
                        "DNS server: add an A record that gives the name " + mxRgg
                        + " the address of the RGG mail server", "A", mxRgg, MAIL_RGG),
                eintrag("DNS-Server: im Reiter „Mailaustausch (MX)“ eintragen, dass "
                                + mxSchule + " die Mails der Domain " + DOMAIN_SCHULE
                                + " annimmt",
                        "DNS server: enter in the tab “Mail Exchange (MX)” that "
                        + mxSchule + " takes the mails of the domain " + DOMAIN_SCHULE,
                        "MX", DOMAIN_SCHULE, mxSchule),
                eintrag("DNS-Server: im Reiter „Mailaustausch (MX)“ eintragen, dass "
                                + mxRgg + " die Mails der Domain " + DOMAIN_RGG
                                + " annimmt",
                        "DNS server: enter in the tab “Mail Exchange (MX)” that " + mxRgg
                        + " takes the mails of the domain " + DOMAIN_RGG,
                        "MX", DOMAIN_RGG, mxRgg)));
        // The command is host with the RGG domain; the second step needs a DNS value that starts
        // with that domain and " MX ".
        def("9.4", Regel.schritte(
                Teile.tippt(L1, "host " + DOMAIN_RGG, "host"),
                Schritt.n("Die Antwort des DNS-Servers muss den MX-Eintrag von "
                                + DOMAIN_RGG + " nennen (fehlt er, Aufgabe 9.3 und den "
                                + "DNS-Server von Laptop-1 prüfen)",
                        "The answer of the DNS server must name the MX record of "
                        + DOMAIN_RGG + " (if it is missing, check task 9.3 and the "
                        + "DNS server of Laptop-1)",
                        (n, e, s) -> e.gibt(Ereignis.Art.DNS, s, a ->
                                a.knoten == laptop(n, 1)
                                        && a.werte.stream().anyMatch(
                                        w -> w.startsWith(DOMAIN_RGG + " MX "))))));
        // The school account goes on Laptop-1 with the school mail host, and the sales account on
        // the office laptop with the RGG mail host.
        def("9.5", Regel.schritte(
                Teile.installiert(L1, Netz.EMAILPROGRAMM),
                konto(L1, annaAdresse, mxSchule),
                Teile.installiert(BUE, Netz.EMAILPROGRAMM),
                konto(BUE, verkauf, mxRgg)));
        // Only the school server's SMTP log is checked, with no required relaying server, so a
        // mail submitted directly by Laptop-1 passes.
        def("9.6", Regel.schritte(
                Schritt.n("Laptop-1: im E-Mail-Programm eine Mail an " + ben
                                + " schreiben und senden",
                        "Laptop-1: write a mail to " + ben + " in the email program "
                                + "and send it",
                        (n, e, s) -> smtp(e, s, MAIL_SCHULE, null, annaAdresse, ben))));
        // The first step accepts the mail either when it reached the school server or when the RGG
        // server received it from MAIL_SCHULE.
        def("9.7", Regel.schritte(
                Schritt.n("Laptop-1: im E-Mail-Programm eine Mail an " + verkauf
                                + " schreiben und senden",
                        "Laptop-1: write a mail to " + verkauf + " in the email program "
                                + "and send it",
                        (n, e, s) -> smtp(e, s, MAIL_SCHULE, null, annaAdresse, verkauf)
                                || smtp(e, s, MAIL_RGG, MAIL_SCHULE, annaAdresse, verkauf)),
                Schritt.n("Der Mailserver der Schule muss die Mail an den "
                                + "Mailserver der RGG weitergeben. Kommt sie dort nicht "
                                + "an: Kennt der PC „Mailserver Schule“ einen "
                                + "DNS-Server, und gibt es den MX-Eintrag für "
                                + DOMAIN_RGG + "?",
                        "The school mail server must pass the mail on to the RGG mail "
                                + "server. If it does not arrive there: does the computer "
                                + "“School mail server” know a DNS server, and is there an "
                                + "MX record for " + DOMAIN_RGG + "?",
                        (n, e, s) -> smtp(e, s, MAIL_RGG, MAIL_SCHULE, annaAdresse, verkauf))));
        // The reply counts once the school server logged an SMTP event from MAIL_RGG, with the
        // sales address as sender and the school address as recipient.
        Regel.Nachweis eingegangen = (n, e, s) ->
                smtpEreignis(e, s, MAIL_SCHULE, MAIL_RGG, verkauf, annaAdresse) != null;
        // Three steps: the office fetches, replies, then the home laptop fetches.
        def("9.8", Regel.schritte(
                Schritt.n("Büro-Laptop: im E-Mail-Programm die Mails abrufen – die "
                                + "Bestellung aus 9.7 liegt im Postfach verkauf",
                        "Office laptop: fetch the mails in the email program – the order "
                                + "from 9.7 is in the mailbox verkauf",
                        (n, e, s) -> {
                            // The fetch must reach MAIL_RGG as FETCH for verkauf and come from the
                            // office laptop, matched by node or by its address.
                            Knoten ziel = buero(n);
                            return ziel != null && e.gibt(Ereignis.Art.IMAP, s,
                                    a -> a.ziel.equals(MAIL_RGG) && a.typ.equals("FETCH")
                                            && a.name.equals("verkauf") && kommtVon(a, ziel));
                        }),
                Schritt.n("Büro-Laptop: auf die Bestellung antworten – die "
                                + "Auftragsbestätigung geht an " + annaAdresse
                                + " und muss beim Mailserver der Schule ankommen",
                        "Office laptop: reply to the order – the confirmation goes to "
                                + annaAdresse + " and must arrive at the school mail server",
                        eingegangen),
                Schritt.n("Heim-Laptop: das E-Mail-Programm installieren, Annas Konto "
                                + "einrichten (wie auf Laptop-1) und die Mails abrufen, "
                                + "nachdem die Bestätigung angekommen ist",
                        "Home laptop: install the email program, set up Anna's account "
                                + "(as on Laptop-1) and fetch the mails after the "
                                + "confirmation has arrived",
                        (n, e, s) -> {
                            Ereignis bestaetigt = smtpEreignis(e, s, MAIL_SCHULE, MAIL_RGG, verkauf, annaAdresse);
                            // Only fetches after the confirmation's zeit count, and they must come
                            // from HEIM_WAN, the address the school server sees for the home
                            // laptop.
                            return bestaetigt != null && e.gibt(Ereignis.Art.IMAP,
                                    bestaetigt.zeit, a -> a.ziel.equals(MAIL_SCHULE)
                                            && a.typ.equals("FETCH") && a.name.equals("anna")
                                            && a.quelle.equals(HEIM_WAN));
                        })));
        def("9.9", Regel.schritte(Teile.tippt(MS, "netstat", "netstat")).antwort(
                (n, e, a) -> {
                    List<String> ports = zahlen(a);
                    // Exactly two numbers must appear, 25 and 143, in any order; a third number
                    // fails.
                    return ports.size() == 2 && ports.contains("25") && ports.contains("143");
                }));
        // The delete must appear as an EXPUNGE for the school account at the school mail server.
        def("9.10", Regel.schritte(
                Schritt.n("Heim-Laptop: im E-Mail-Programm die Auftragsbestätigung "
                                + "anklicken und „E-Mail löschen“ wählen",
                        "Home laptop: click the confirmation in the email program and "
                                + "choose “Delete email”",
                        (n, e, s) -> e.gibt(Ereignis.Art.IMAP, s,
                                a -> a.ziel.equals(MAIL_SCHULE) && a.typ.equals("EXPUNGE")
                                        && a.name.equals("anna"))),
                Schritt.n("Laptop-1: danach die Mails noch einmal abrufen",
                        "Laptop-1: fetch the mails once more afterwards",
                        (n, e, s) -> {
                            Ereignis geloescht = e.erstes(Ereignis.Art.IMAP, s,
                                    a -> a.ziel.equals(MAIL_SCHULE) && a.typ.equals("EXPUNGE")
                                            && a.name.equals("anna"));
                            Knoten laptop1 = laptop(n, 1);
                            // The second fetch must follow the first EXPUNGE in time and come from
                            // Laptop-1 as a LOGIN or FETCH.
                            return geloescht != null && laptop1 != null
                                    && e.gibt(Ereignis.Art.IMAP, geloescht.zeit,
                                    a -> a.ziel.equals(MAIL_SCHULE) && a.name.equals("anna")
                                            && kommtVon(a, laptop1)
                                            && (a.typ.equals("LOGIN") || a.typ.equals("FETCH")));
                        })));
    }

    /**
     * Builds the common steps of 9.1 and 9.2: node with name, address, gateway, DNS, cabling,
     * program, mail domain, one step per account, and finally the running server.
     */
    private static List<Schritt> mailserver(Teile.G server, String name, String ip, String gateway,
                                            String switchName, String switchEn, Function<Netz, Knoten> schalter,
                                            String domain, String... konten) {
        List<Schritt> schritte = new ArrayList<>();
        schritte.add(stehtMitNamen(server, Rechner.class, name));
        schritte.add(Teile.adresse(server, ip));
        schritte.add(Teile.gateway(server, gateway));
        schritte.add(Teile.dns(server, DNS_SERVER));
        // Cabling is checked by membership in n.segment of the switch, not by a direct cable.
        schritte.add(Schritt.z(
                server.de + " mit einem Kabel an den " + switchName + " anschließen",
                "Connect " + server.en + " to the " + switchEn + " with a cable",
                n -> schalter.apply(n) != null && n.segment(schalter.apply(n)).contains(server.in(n))));
        schritte.add(Teile.installiert(server, Netz.EMAILSERVER));
        // The domain is compared trimmed and ignoring case; String.valueOf turns a null domain
        // into the text "null", which does not match.
        schritte.add(Schritt.z(
                server.de + ": im E-Mail-Server die Maildomain " + domain
                        + " eintragen (geht nur bei angehaltenem Server)",
                server.en + ": enter the mail domain " + domain + " in the email server "
                        + "(only while the server is stopped)",
                n -> mailProgramm(server.in(n)) != null && domain.equalsIgnoreCase(
                        String.valueOf(mailProgramm(server.in(n)).getMailDomain()).trim()))
                .ist(n -> mailProgramm(server.in(n)) == null ? null
                        : String.valueOf(mailProgramm(server.in(n)).getMailDomain())));
        // One step per account name, in the order given.
        for (String konto : konten) {
            schritte.add(Schritt.z(
                    server.de + ": im E-Mail-Server das Konto " + konto + " anlegen",
                    server.en + ": add the account " + konto + " in the email server",
                    n -> mailProgramm(server.in(n)) != null && hatKonto(mailProgramm(server.in(n)), konto)));
        }
        // Starting comes last, after the domain step, which its text says works only while the
        // server is stopped.
        schritte.add(Schritt.z(
                server.de + ": den E-Mail-Server starten",
                server.en + ": start the email server",
                n -> mailProgramm(server.in(n)) != null && mailProgramm(server.in(n)).isAktiv()));
        return schritte;
    }

    /**
     * Null when the node is missing or its mail server software is no EmailServer.
     */
    private static EmailServer mailProgramm(Knoten server) {
        Anwendung programm = Netz.software(server, Netz.EMAILSERVER);
        return programm instanceof EmailServer ? (EmailServer) programm : null;
    }

    /**
     * The step texts use the reference's de and en labels; programmOk decides the step.
     */
    private static Schritt konto(Teile.G programm, String adresse, String server) {
        return Schritt.z(
                programm.de + ": im E-Mail-Programm das Konto " + adresse
                        + " einrichten, als SMTP- und IMAP-Server jeweils " + server,
                programm.en + ": set up the account " + adresse + " in the email "
                        + "program, with " + server + " as SMTP and as IMAP server",
                n -> programmOk(programm.in(n), adresse, server));
    }

    /**
     * Met when the DNS server's records for this name and type include the wanted value; the shown
     * text lists all current values, or says that none exists.
     */
    private static Schritt eintrag(String de, String en, String typ, String name, String wert) {
        return Schritt.z(de, en,
                n -> Netz.record(dnsServer(n), name, typ).contains(wert))
                .ist(n -> {
                    List<String> werte = Netz.record(dnsServer(n), name, typ);
                    return werte.isEmpty() ? Teile.t("kein " + typ + "-Eintrag für " + name,
                            "no " + typ + " record for " + name)
                            : name + " → " + String.join(", ", werte);
                });
    }

    // ===============================================================
    // Kapitel 11 – Vier Büros
    // ===============================================================

    /** Die vier Netze des Übungsnetzes. */
    static final String[] NETZE = {SCHULNETZ, PROVIDERNETZ, RGGNETZ, HEIMNETZ};

    /** Intranet-Server der RGG. */
    static final String INTRANET = "198.51.100.40";

    /** VPN-Server der RGG und das festgelegte Passwort (Aufgabe 11.7). */
    static final String VPN_SERVER = "198.51.100.10";

    /**
     * Compared case-sensitively in vpnServerOk and in 11.7, while the user name is compared
     * ignoring case.
     */
    static final String VPN_PASSWORT = "Homeoffice";

    /** Ein weiterer Vermittlungsrechner (außer R1 und R2) mit einer Karte am
     *  Switch Provider und einer Karte in ein eigenes Netz, das Lager;
     *  siehe {@link #lager}. */
    static final class Lager {
        Knoten router;
        NetzwerkInterface karte; // die Lager-Karte
        Set<Knoten> segment; // Geräte am Lager-Switch
        /**
         * Network address and mask of the Lager card, used by lagerGeraet and netzplanOk.
         */
        String netz, maske;
    }

    /**
     * Returns the first router other than R1 and R2 that has a card in the provider network wired
     * to the provider switch and another card with a valid address wired to any switch; null when
     * there is none.
     */
    static Lager lager(Netz netz) {
        Knoten r1 = r1(netz), r2 = r2(netz),
                providerSwitch = switchMit(netz, "provider");
        // Routers are tried in netz.router() order, and the first with both kinds of card wins.
        for (Knoten router : netz.router()) {
            if (router == r1 || router == r2) {
                continue;
            }
            NetzwerkInterface providerKarte = null, lagerKarte = null;
            for (NetzwerkInterface karte : Netz.nics(router)) {
                if (inNetz(karte.getIp(), PROVIDERNETZ) && netz.gegenueber(karte) == providerSwitch) {
                    providerKarte = karte;
                } else if (Netz.gueltig(karte.getIp()) && netz.gegenueber(karte) instanceof Switch) {
                    lagerKarte = karte;
                }
            }
            if (providerKarte != null && lagerKarte != null) {
                Lager lager = new Lager();
                lager.router = router;
                lager.karte = lagerKarte;
                lager.maske = lagerKarte.getSubnetzMaske();
                // The network address is derived from the Lager card's address and mask.
                lager.netz = Netz.netzadresse(lagerKarte.getIp(), lager.maske);
                // The segment is that of the switch at the end of the Lager card's cable.
                lager.segment = netz.segment(netz.gegenueber(lagerKarte));
                return lager;
            }
        }
        return null;
    }

    /** Adresse liegt in einem der vier Netze (geprüft mit der kleineren der
     *  Masken: der angegebenen oder /24). */
    static boolean ueberschneidet(String ip, String maske) {
        String kleinereMaske = Netz.wert(maske) < Netz.wert(MASKE) ? maske : MASKE;
        for (String netz : NETZE) {
            if (Netz.gleichesNetz(ip, netz, kleinereMaske)) {
                return true;
            }
        }
        return false;
    }

    /** Geräte-Adresse liegt im Lager-Teilnetz. */
    static boolean lagerGeraet(Lager lager, Knoten knoten) {
        // Both must hold: the device sits in the Lager switch segment, and its address lies in the
        // Lager network.
        return lager != null && knoten != null && lager.segment.contains(knoten)
                && Netz.gleichesNetz(Netz.ip(knoten), lager.netz, lager.maske);
    }

    static Knoten intranet(Netz netz) { return pc(netz, "Intranet", INTRANET); }

    static Knoten vpnServer(Netz netz) { return pc(netz, "VPN-Server", VPN_SERVER); }

    /**
     * Only a Notebook with this exact name counts; there is no address fallback.
     */
    static Knoten homeoffice(Netz netz) {
        Knoten heim = netz.knoten("Homeoffice-Laptop");
        return heim instanceof Notebook ? heim : null;
    }

    // ===============================================================
    // Kapitel 11 – Die RGG-Büros
    // ===============================================================

    /** Die aktive Firewall verwirft diese Verbindung. */
    static boolean verworfen(Firewall fw, String von, String nach, int protokoll, int ziel) {
        // Only an active firewall can drop traffic; sperrt on its own ignores activation.
        return fw != null && fw.isActivated() && sperrt(fw, von, nach, protokoll, ziel);
    }

    /** Die Firewall-Regeln sperren dieses Paar – egal, ob die Firewall
     *  gerade aktiv ist oder nicht. Ohne Treffer entscheidet die
     *  Standardaktion (0 = verwerfen). */
    static boolean sperrt(Firewall fw, String von, String nach, int protokoll, int ziel) {
        if (fw == null) {
            return false;
        }
        // Rules are tried in list order, and the first rule matching all four fields decides;
        // empty address fields and JEDES act as wildcards.
        for (FirewallRule regel : fw.getRuleset()) {
            boolean vonPasst = regel.srcIP == null || regel.srcIP.isEmpty()
                    || Netz.gleichesNetz(von, regel.srcIP, regel.srcMask);
            boolean nachPasst = regel.destIP == null || regel.destIP.isEmpty()
                    || Netz.gleichesNetz(nach, regel.destIP, regel.destMask);
            boolean protoPasst = regel.protocol == FirewallRule.JEDES || regel.protocol == protokoll;
            boolean portPasst = regel.port == FirewallRule.JEDES || regel.port == ziel;
            if (vonPasst && nachPasst && protoPasst && portPasst) {
                return regel.action == FirewallRule.VERWERFEN;
            }
        }
        // When no rule matches, the default policy decides, so a drop default also blocks the
        // paths rggFirewallOk wants open.
        return fw.getDefaultPolicy() == FirewallRule.VERWERFEN;
    }

    /** Firewall an R2 wie in Aufgabe 11.5: Intranet und IMAP von außen
     *  verworfen, der Rest bleibt offen. */
    static boolean rggFirewallOk(Netz netz) {
        // Intranet HTTP and RGG IMAP from the home WAN must be dropped while the shop, SMTP from
        // the school, the VPN and DNS replies pass, all with the firewall active.
        Firewall fw = Netz.firewall(r2(netz));
        return fw != null && fw.isActivated()
                && verworfen(fw, HEIM_WAN, INTRANET, FirewallRule.TCP, WebServer.HTTP_PORT)                 // Regel 1
                && verworfen(fw, HEIM_WAN, MAIL_RGG, FirewallRule.TCP, EmailServer.IMAP_PORT)               // Regel 2
                // die übrigen Verbindungen funktionieren weiter:
                && !verworfen(fw, HEIM_WAN, SHOP, FirewallRule.TCP, WebServer.HTTP_PORT)
                && !verworfen(fw, MAIL_SCHULE, MAIL_RGG, FirewallRule.TCP, EmailServer.SMTP_PORT)
                && !verworfen(fw, HEIM_WAN, VPN_SERVER, FirewallRule.UDP, Vpn.PORT)
                && !verworfen(fw, DNS_SERVER, BUERO, FirewallRule.UDP, DNSServer.PORT);
    }

    /** Eine IMAP-Sitzung am Mailserver der RGG von dieser Adresse mit diesem Namen. */
    static boolean imapVon(Ereignisse ereignisse, long seit, String von, String name, String... typen) {
        // Only IMAP events at MAIL_RGG count. The source address must match exactly, the account
        // name ignoring case, and the type must be one of those given.
        return ereignisse.gibt(Ereignis.Art.IMAP, seit, a -> a.ziel.equals(MAIL_RGG)
                && a.quelle.equals(von) && a.name.equalsIgnoreCase(name)
                && List.of(typen).contains(a.typ));
    }

    static Ereignis vpnZugang(Ereignisse ereignisse, long seit, Knoten knoten) {
        if (knoten == null) {
            return null;
        }
        // Looks for a VPN Accept that this node received; vpnErster uses the same filter through
        // erstes.
        return ereignisse.letztes(Ereignis.Art.VPN, seit,
                e -> e.knoten == knoten && "Accept".equals(e.name) && "empfangen".equals(e.typ));
    }

    /**
     * The full check of 11.7 as one boolean: fixed address, gateway R2_RGG, RGG switch, name, VPN
     * program, account, tunnel network and running state.
     */
    static boolean vpnServerOk(Netz netz) {
        Knoten knoten = vpnServer(netz);
        if (!(knoten instanceof Rechner) || !Netz.fest(knoten, VPN_SERVER, MASKE)
                || !R2_RGG.equals(Netz.gateway(knoten))
                || !amSwitch(netz, knoten, switchMit(netz, "RGG")) || !Netz.heisst(knoten, "VPN-Server")) {
            return false;
        }
        Anwendung programm = Netz.software(knoten, Netz.VPNSERVER);
        if (!(programm instanceof VpnServer)) {
            return false;
        }
        VpnServer vpn = (VpnServer) programm;
        // The shared network comes as network and mask in positions 0 and 1; both the intranet and
        // the RGG mail server must lie in it.
        String[] netzmaske = vpn.freigegebenesNetz();
        boolean konto = false;
        // Any entry with the user verkauf, in any case, and the exact password sets konto; the
        // loop goes on over all entries.
        for (Map.Entry<String, String> eintrag : vpn.konten().entrySet()) {
            konto |= eintrag.getKey().equalsIgnoreCase("verkauf")
                    && eintrag.getValue().equals(VPN_PASSWORT);
        }
        return vpn.isAktiv() && konto
                && Netz.gleichesNetz(INTRANET, netzmaske[0], netzmaske[1])
                && Netz.gleichesNetz(MAIL_RGG, netzmaske[0], netzmaske[1]);
    }

    /** Der VPN-Client hat sich seit {@code seit} verbunden. */
    private static Schritt vpnVerbunden() {
        // Uses vpnErster from s, so any successful connect since the step began counts.
        return Schritt.n(
                "Homeoffice-Laptop: mit dem VPN-Client verbinden (nach jedem "
                        + "Neustart der Simulation neu) – er muss „Verbunden“ melden",
                "Home office laptop: connect with the VPN client (anew after every "
                        + "restart of the simulation) – it must report “Connected”",
                (n, e, s) -> vpnErster(e, s, homeoffice(n)) != null);
    }

    /** Ein Schritt zum Programm VPN-Server, optional mit Anzeige des Werts. */
    private static Schritt vpn(String de, String en, Predicate<VpnServer> bedingung,
                               Function<VpnServer, String> ansicht) {
        // Looks up the VPN server program again on each call; a node without a VpnServer fails and
        // shows nothing.
        return Schritt.z(de, en, netz -> {
            Anwendung programm = Netz.software(vpnServer(netz), Netz.VPNSERVER);
            return programm instanceof VpnServer && bedingung.test((VpnServer) programm);
        }).ist(netz -> {
            Anwendung programm = Netz.software(vpnServer(netz), Netz.VPNSERVER);
            return programm instanceof VpnServer && ansicht != null
                    ? ansicht.apply((VpnServer) programm) : null;
        });
    }

    /** Nach dem Verbinden hat der Homeoffice-Laptop den IMAP-Port des
     *  Mailservers erreicht, und der Mailserver sah die Anmeldung von der
     *  Adresse des VPN-Servers. */
    private static boolean vpnMailsDirekt(Netz netz, Ereignisse ereignisse, long seit) {
        Knoten heim = homeoffice(netz), server = vpnServer(netz);
        Ereignis zugang = vpnErster(ereignisse, seit, heim);
        // After the first Accept since s, the log must show a TCP connection from the home office
        // laptop to the RGG IMAP port and an IMAP LOGIN or FETCH from the VPN server's address.
        return zugang != null && server != null
                && ereignisse.gibt(Ereignis.Art.TCP_VERBUNDEN, zugang.zeit,
                a -> a.knoten == heim && a.ziel.equals(MAIL_RGG) && a.port == EmailServer.IMAP_PORT)
                && imapVon(ereignisse, zugang.zeit, Netz.ip(server), "verkauf", "LOGIN", "FETCH");
    }

    /** Nach dem Verbinden wurden die Mails des Verkaufs über den VPN-Server
     *  abgerufen. */
    static boolean vpnMails(Netz netz, Ereignisse ereignisse, long seit) {
        // Like vpnMailsDirekt but without the TCP condition: only the login from the VPN server's
        // address must follow the connect.
        Knoten heim = homeoffice(netz), server = vpnServer(netz);
        Ereignis zugang = vpnErster(ereignisse, seit, heim);
        return zugang != null && server != null
                && imapVon(ereignisse, zugang.zeit, Netz.ip(server), "verkauf", "LOGIN", "FETCH");
    }

    /**
     * Chapter 11: intranet, office and home office access, the R2 firewall and the VPN.
     */
    private static void kapitel11() {
        String verkauf = "verkauf@" + DOMAIN_RGG;
        Function<Netz, Knoten> rggSwitch = n -> switchMit(n, "RGG");
        // Sets up the intranet server with name, address, gateway, switch and web server, plus two
        // content checks on its start page.
        def("11.1", Regel.schritte(
                stehtMitNamen(INTRA, Rechner.class, "Intranet"),
                Teile.adresse(INTRA, INTRANET),
                Teile.gateway(INTRA, R2_RGG),
                Teile.anSwitch(INTRA, "Switch RGG", "RGG switch", rggSwitch),
                Teile.installiert(INTRA, Netz.WEBSERVER),
                Schritt.z("Intranet: mit dem Text-Editor in `webserver/index.html` die "
                                + "Überschrift in „Lager der RGG“ ändern",
                        "Intranet: with the text editor, change the heading in "
                                + "`webserver/index.html` to “RGG warehouse”",
                        n -> {
                            // The whole file is lowercased before the h1 is taken, so "Lager" or
                            // "warehouse" passes in any case; a missing file becomes the text
                            // "null".
                            String überschrift = Netz.h1(String.valueOf(Netz.datei(
                                    intranet(n), "webserver/index.html")).toLowerCase(Locale.GERMAN));
                            return überschrift.contains("lager") || überschrift.contains("warehouse");
                        }).ist(n -> intranet(n) == null ? null
                        : "„" + Netz.h1(Netz.datei(intranet(n), "webserver/index.html")) + "“"),
                Schritt.z("Intranet: unter die Überschrift den Absatz "
                                + "`<p>Apfelschorle: 120 Kisten</p>` schreiben und speichern",
                        "Intranet: write the paragraph `<p>Sparkling apple juice: 120 "
                                + "crates</p>` below the heading and save",
                        n -> {
                            // The word may appear anywhere in the file, not only below the
                            // heading.
                            String inhalt = String.valueOf(Netz.datei(intranet(n),
                                    "webserver/index.html")).toLowerCase(Locale.GERMAN);
                            return inhalt.contains("apfelschorle") || inhalt.contains("apple");
                        }),
                Teile.laeuft(INTRA, Netz.WEBSERVER)));
        // The office laptop must reach the intranet and log in to IMAP from BUERO.
        def("11.2", Regel.schritte(
                seite("Büro-Laptop: im Webbrowser die Lager-Seite "
                                + "http://198.51.100.40 öffnen",
                        "Office laptop: open the warehouse page http://198.51.100.40 "
                                + "in the web browser",
                        (n, e, s) -> http(e, s, buero(n), INTRANET, WebServer.HTTP_PORT, null)),
                seite("Büro-Laptop: im E-Mail-Programm die Mails des Verkaufs abrufen",
                        "Office laptop: fetch the mails of the sales account in the "
                                + "email program",
                        (n, e, s) -> imapVon(e, s, BUERO, "verkauf", "LOGIN", "FETCH"))));
        // The home office laptop needs WLAN, DHCP mode, an address in the home network, a browser,
        // a mail program and the sales account.
        def("11.3", Regel.schritte(
                Teile.da(HO, Notebook.class),
                Schritt.z("Homeoffice-Laptop: in den Einstellungen „Drahtlos (WLAN)“ "
                                + "wählen und darunter Heim-WLAN",
                        "Home office laptop: choose “Wireless (Wi-Fi)” in the settings "
                                + "and Home-WiFi below it",
                        n -> imWlan(n, homeoffice(n), heimSwitch(n))),
                Teile.dhcpAn(HO),
                Schritt.z("Die Simulation starten – der Homeoffice-Laptop bekommt "
                                + "dann eine Adresse aus dem Heimnetz (192.168.178.…)",
                        "Start the simulation – the home office laptop then gets an "
                                + "address of the home network (192.168.178.…)",
                        n -> homeoffice(n) != null && inNetz(Netz.ip(homeoffice(n)), HEIMNETZ))
                        .ist(n -> homeoffice(n) == null ? null : Netz.ip(homeoffice(n))),
                Teile.installiert(HO, Netz.WEBBROWSER),
                Teile.installiert(HO, Netz.EMAILPROGRAMM),
                konto(HO, verkauf, "mail." + DOMAIN_RGG)));
        // Met while the home office laptop can still reach the intranet over plain HTTP; the rule
        // is marked with uebergang.
        def("11.4", Regel.schritte(seite(
                "Homeoffice-Laptop: im Webbrowser http://198.51.100.40 öffnen",
                "Home office laptop: open http://198.51.100.40 in the web browser",
                (n, e, s) -> http(e, s, homeoffice(n), INTRANET, WebServer.HTTP_PORT, null))
        ).uebergang());
        // These steps use sperrt, which ignores activation, so the rules can be checked before the
        // firewall is switched on; the last step then requires activation.
        def("11.5", Regel.schritte(
                Schritt.z("R2 Router RGG, „Firewall einrichten“: Regel 1 anlegen – "
                                + "Ziel-IPv4 198.51.100.40, Netzmaske 255.255.255.255, "
                                + "Protokoll TCP, Port leer, Aktion verwerfen",
                        "R2 RGG router, “Firewall settings”: add rule 1 – dest. IPv4 "
                                + "198.51.100.40, netmask 255.255.255.255, protocol TCP, "
                                + "port empty, action drop",
                        n -> Netz.firewall(r2(n)) != null
                                && sperrt(Netz.firewall(r2(n)), HEIM_WAN, INTRANET, FirewallRule.TCP, WebServer.HTTP_PORT)),
                Schritt.z("R2: Regel 2 anlegen – Ziel-IPv4 198.51.100.25, Netzmaske "
                                + "255.255.255.255, Protokoll TCP, Port 143, Aktion verwerfen",
                        "R2: add rule 2 – dest. IPv4 198.51.100.25, netmask "
                                + "255.255.255.255, protocol TCP, port 143, action drop",
                        n -> Netz.firewall(r2(n)) != null
                                && sperrt(Netz.firewall(r2(n)), HEIM_WAN, MAIL_RGG, FirewallRule.TCP, EmailServer.IMAP_PORT)),
                Schritt.z("R2: die Standardaktion auf „akzeptieren (Blacklist)“ "
                                + "stellen – der Shop, Mails an die RGG, das VPN und "
                                + "DNS-Antworten müssen offen bleiben",
                        "R2: set the default action to “accept (blacklist)” – the shop, "
                                + "mails to the RGG, the VPN and DNS answers must stay open",
                        n -> {
                            // Passes when none of the four open paths is blocked; .ist lists the
                            // blocked ones through zuViel.
                            Firewall fw = Netz.firewall(r2(n));
                            return fw != null && !sperrt(fw, HEIM_WAN, SHOP, FirewallRule.TCP, WebServer.HTTP_PORT)
                                    && !sperrt(fw, MAIL_SCHULE, MAIL_RGG, FirewallRule.TCP, EmailServer.SMTP_PORT)
                                    && !sperrt(fw, HEIM_WAN, VPN_SERVER, FirewallRule.UDP, Vpn.PORT)
                                    && !sperrt(fw, DNS_SERVER, BUERO, FirewallRule.UDP, DNSServer.PORT);
                        }).ist(Regeln::zuViel),
                Schritt.z("R2: den Haken „Firewall aktivieren“ setzen",
                        "R2: tick “Activate firewall”",
                        n -> Netz.firewall(r2(n)) != null && Netz.firewall(r2(n)).isActivated())));
        // Requires the full rggFirewallOk, then an unanswered SYN from the home office laptop to
        // the intranet or the RGG mail server, and the office laptop still reaching the intranet.
        def("11.6", Regel.schritte(
                Schritt.z("Die Firewall an R2 ist eingerichtet wie in Aufgabe 11.5",
                        "The firewall at R2 is set up as in task 11.5",
                        Regeln::rggFirewallOk),
                seite("Homeoffice-Laptop: die Lager-Seite http://198.51.100.40 "
                                + "öffnen oder die Mails abrufen und abwarten – es "
                                + "kommt nichts mehr",
                        "Home office laptop: open the warehouse page http://198.51.100.40 "
                                + "or fetch the mails and wait – nothing comes any more",
                        (n, e, s) -> homeoffice(n) != null && e.gibt(Ereignis.Art.SYN_OHNE_ANTWORT, s,
                                a -> a.knoten == homeoffice(n)
                                        && (a.ziel.equals(INTRANET) || a.ziel.equals(MAIL_RGG)))),
                seite("Büro-Laptop: die Lager-Seite http://198.51.100.40 öffnen – "
                                + "dort klappt es weiter",
                        "Office laptop: open the warehouse page http://198.51.100.40 – "
                                + "there it still works",
                        (n, e, s) -> http(e, s, buero(n), INTRANET, WebServer.HTTP_PORT, null))
        ).uebergang());
        // Mirrors vpnServerOk step by step, so each missing setting is reported on its own.
        def("11.7", Regel.schritte(
                stehtMitNamen(VPNS, Rechner.class, "VPN-Server"),
                Teile.adresse(VPNS, VPN_SERVER),
                Teile.gateway(VPNS, R2_RGG),
                Teile.anSwitch(VPNS, "Switch RGG", "RGG switch", rggSwitch),
                Teile.installiert(VPNS, Netz.VPNSERVER),
                vpn("VPN-Server: im Programm den Benutzer verkauf mit dem Passwort "
                                + "Homeoffice anlegen (Groß- und Kleinschreibung zählt)",
                        "VPN server: add the user verkauf with the password Homeoffice "
                                + "in the program (upper and lower case matter)",
                        s -> {
                            boolean gefunden = false;
                            for (Map.Entry<String, String> e : s.konten().entrySet()) {
                                gefunden |= e.getKey().equalsIgnoreCase("verkauf")
                                        && e.getValue().equals(VPN_PASSWORT);
                            }
                            return gefunden;
                        }, null),
                vpn("VPN-Server: Das „Netz im Tunnel“ muss das Netz der RGG sein "
                                + "(" + RGGNETZ + " / " + MASKE + ")",
                        "VPN server: the “network in the tunnel” must be the network of "
                                + "the RGG (" + RGGNETZ + " / " + MASKE + ")",
                        s -> {
                            // Shows the tunnel's network and mask as stored.
                            String[] nm = s.freigegebenesNetz();
                            return Netz.gleichesNetz(INTRANET, nm[0], nm[1])
                                    && Netz.gleichesNetz(MAIL_RGG, nm[0], nm[1]);
                        }, s -> s.freigegebenesNetz()[0] + " / " + s.freigegebenesNetz()[1]),
                vpn("VPN-Server: auf „Starten“ klicken",
                        "VPN server: click “Start”",
                        VpnServer::isAktiv, null)));
        def("11.8", Regel.schritte(
                Teile.installiert(HO, Netz.VPNCLIENT),
                Schritt.n("Homeoffice-Laptop: im VPN-Client den Server 198.51.100.10, "
                                + "den Benutzer verkauf und das Passwort Homeoffice "
                                + "eintragen und verbinden – er muss „Verbunden“ melden",
                        "Home office laptop: enter the server 198.51.100.10, the user "
                                + "verkauf and the password Homeoffice in the VPN client "
                                + "and connect – it must report “Connected”",
                        (n, e, s) -> vpnZugang(e, s, homeoffice(n)) != null)
        ).antwort((n, e, a) -> {
            // The answer is compared with the first value of the Accept event that letztes finds
            // from time 0; an event without values fails.
            Ereignis zugang = vpnZugang(e, 0, homeoffice(n));
            return zugang != null && !zugang.werte.isEmpty() && ipAntwort(a, zugang.werte.get(0));
        }));
        // 11.9 needs the connection, then mails fetched as vpnMailsDirekt checks them.
        def("11.9", Regel.schritte(
                vpnVerbunden(),
                Schritt.n("Homeoffice-Laptop: bei verbundenem VPN im E-Mail-Programm "
                                + "die Mails des Verkaufs abrufen",
                        "Home office laptop: with the VPN connected, fetch the mails of "
                                + "the sales account in the email program",
                        Regeln::vpnMailsDirekt)));
        def("11.10", Regel.schritte(
                vpnVerbunden(),
                Schritt.n("Homeoffice-Laptop: bei verbundenem VPN im Webbrowser die "
                                + "Lager-Seite http://198.51.100.40 öffnen",
                        "Home office laptop: with the VPN connected, open the warehouse "
                                + "page http://198.51.100.40 in the web browser",
                        (n, e, s) -> {
                            // The intranet page must load after the time of the VPN access.
                            Ereignis zugang = vpnErster(e, s, homeoffice(n));
                            return zugang != null && http(e, zugang.zeit,
                                    homeoffice(n), INTRANET, WebServer.HTTP_PORT, null);
                        })
        ).antwort((n, e, a) -> {
            // The answer must name exactly the VPN server's current address.
            Knoten server = vpnServer(n);
            return server != null && ipAntwort(a, Netz.ip(server));
        }));
        // 11.11 only asks for the home router's exchange window.
        def("11.11", Regel.schritte(Teile.austausch(HR)));
        // Like 4.8: one text field near the VPN server.
        def("11.12", Regel.schritte(Schritt.z(
                "Im Dokumentationsmodus ein Textfeld mit dem Text „VPN, UDP 1194“ "
                        + "direkt neben den VPN-Server legen",
                "In the documentation mode, put a text field with the text “VPN, UDP "
                        + "1194” right next to the VPN server",
                n -> textNeben(vpnServer(n), text -> {
                    // The text is lowercased, and both "vpn" and "1194" are required.
                    String kleingeschrieben = text.toLowerCase(Locale.ROOT);
                    return kleingeschrieben.contains("vpn") && kleingeschrieben.contains("1194");
                }))));
    }

    // ===============================================================
    // Kapitel 12 – Fehler suchen
    // ===============================================================

    private static void kapitel12() {
        // Prefixes the test texts of A1, A6 and A10, whose checks read settings handed out by
        // DHCP.
        String neustartDe = "die Simulation neu starten (kurz in den Entwurfsmodus und zurück), dann ";
        String neustartEn = "restart the simulation (switch to the design mode and back), then ";
        // A1: der DHCP-Server der Schule verteilt das Gateway 192.168.10.1
        def("A1", stoerung(
                netz -> {
                    // A1 is repaired once the school DHCP server hands out R1_SCHULE; the test
                    // then needs a DNS event of a school laptop in DHCP mode.
                    DHCPServer server = Netz.dhcpServer(dhcpServerPc(netz));
                    return server != null && R1_SCHULE.equals(server.determineGatewayip());
                },
                neustartDe + "auf einem Schul-Laptop eine Website über ihren Namen öffnen, "
                        + "zum Beispiel www.ravensberger24.de",
                neustartEn + "open a website by its name on a school laptop, for "
                        + "example www.ravensberger24.de",
                (n, e, s) -> e.gibt(Ereignis.Art.DNS, s,
                        a -> schulLaptops(n).contains(a.knoten) && Netz.dhcp(a.knoten))));
        // A2: R2 nutzt automatisches Routing
        def("A2", stoerung(
                netz -> ripAn(r2(netz)),
                "von einem Schul-Laptop den Shop anpingen (`ping 198.51.100.80`) oder "
                        + "die Shop-Seite öffnen",
                "ping the shop from a school laptop (`ping 198.51.100.80`) or open the shop page",
                (n, e, s) -> e.gibt(Ereignis.Art.PING_ANTWORT, s,
                        a -> schulGeraet(n, a.knoten) && inNetz(a.ziel, RGGNETZ))
                        || e.gibt(Ereignis.Art.TCP_VERBUNDEN, s,
                        a -> schulGeraet(n, a.knoten) && inNetz(a.ziel, RGGNETZ))));
        // A3: der Webserver des Shops läuft
        def("A3", stoerung(
                netz -> Netz.laeuft(shop(netz), Netz.WEBSERVER),
                "die Shop-Seite in einem Webbrowser öffnen",
                "open the shop page in a web browser",
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s,
                        a -> a.ziel.equals(SHOP) && a.status == 200)));
        // A4: der DNS-Server kennt nur die richtige Adresse des Shops
        def("A4", stoerung(
                netz -> {
                    // A4 needs an A record for the shop in which every value is SHOP, so an extra
                    // wrong value still fails.
                    List<String> werte = Netz.record(dnsServer(netz), WWW_SHOP, "A");
                    return !werte.isEmpty() && werte.stream().allMatch(SHOP::equals);
                },
                "die Shop-Seite über www.ravensberger24.de öffnen",
                "open the shop page at www.ravensberger24.de",
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s, a -> a.ziel.equals(SHOP)
                        && a.status == 200 && a.host.startsWith(WWW_SHOP))));
        // A5: der MX-Eintrag für die RGG stimmt
        def("A5", stoerung(
                netz -> Netz.record(dnsServer(netz), DOMAIN_RGG, "MX").contains("mail." + DOMAIN_RGG),
                "von Annas Konto eine Mail an verkauf@" + DOMAIN_RGG
                        + " senden – sie muss beim Mailserver der RGG ankommen",
                "send a mail from Anna's account to verkauf@" + DOMAIN_RGG
                        + " – it must arrive at the RGG mail server",
                (n, e, s) -> smtp(e, s, MAIL_RGG, MAIL_SCHULE, null, null)));
        // A6: der DHCP-Server des Heimrouters verteilt den DNS-Server
        def("A6", stoerung(
                netz -> {
                    // A6: the home router's DHCP server must hand out DNS_SERVER; a DNS event of a
                    // home device proves it.
                    DHCPServer server = Netz.dhcpServer(heimrouter(netz));
                    return server != null && DNS_SERVER.equals(server.determineDnsserverip());
                },
                neustartDe + "auf dem Heim-Laptop eine Website über ihren Namen öffnen",
                neustartEn + "open a website by its name on the home laptop",
                (n, e, s) -> e.gibt(Ereignis.Art.DNS, s, a -> heimGeraet(a.knoten))));
        // A7: die Portfreigabe stimmt
        def("A7", stoerung(
                Regeln::portfreigabeOk,
                "das Blog von einem Schul-Laptop aus unter http://203.0.113.3:8080 öffnen",
                "open the blog at http://203.0.113.3:8080 from a school laptop",
                Regeln::blogVonAussen));
        // A8: der Shop muss für den Heim-Laptop wieder gehen, für das Tablet nicht
        def("A8", Regel.schritte(
                Schritt.n("Die Ursache finden und beheben, dann auf dem Heim-Laptop "
                                + "die Shop-Seite öffnen – sie muss wieder erscheinen",
                        "Find the cause and fix it, then open the shop page on "
                                + "the home laptop – it must appear again",
                        (n, e, s) -> http(e, s, heimLaptop(n), SHOP, WebServer.HTTP_PORT, null)),
                Schritt.n("Für das Tablet soll der Shop gesperrt bleiben: dort die "
                                + "Shop-Seite aufrufen und abwarten – es darf keine "
                                + "Seite kommen",
                        "For the tablet the shop is to stay blocked: open the "
                                + "shop page there and wait – no page may come",
                        (n, e, s) -> e.gibt(Ereignis.Art.SYN_OHNE_ANTWORT, s,
                                a -> a.knoten == tablet(n) && a.ziel.equals(SHOP)
                                        && a.port == WebServer.HTTP_PORT))));
        // A9: der E-Mail-Server der Schule läuft
        def("A9", stoerung(
                netz -> {
                    // A9: the school mail server program must be an EmailServer and running; any
                    // IMAP event to it passes.
                    Anwendung server = Netz.software(mailSchule(netz),
                            Netz.EMAILSERVER);
                    return server instanceof EmailServer && ((EmailServer) server).isAktiv();
                },
                "Annas Mails abrufen (auf Laptop-1 oder auf dem Heim-Laptop)",
                "fetch Anna's mails (on Laptop-1 or on the home laptop)",
                (n, e, s) -> e.gibt(Ereignis.Art.IMAP, s, a -> a.ziel.equals(MAIL_SCHULE))));
        // A10: Laptop-3 nutzt DHCP
        def("A10", stoerung(
                netz -> Netz.dhcp(laptop(netz, 3)),
                neustartDe + "auf Laptop-3 eine Website über ihren Namen öffnen",
                neustartEn + "open a website by its name on Laptop-3",
                (n, e, s) -> e.gibt(Ereignis.Art.DNS, s, a -> a.knoten == laptop(n, 3))));
        // A11: der Webserver bietet HTTPS an und läuft
        def("A11", stoerung(
                netz -> {
                    // A11: HTTPS on and the program running; the test needs a status 200 on the
                    // TLS port.
                    WebServer server = webserverProgramm(netz);
                    return server != null && server.isHttps() && server.isAktiv();
                },
                "die Schulseite über https://" + WWW_SCHULE + " öffnen",
                "open the school page at https://" + WWW_SCHULE,
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s, a -> a.ziel.equals(WEBSERVER)
                        && a.port == Tls.PORT && a.status == 200)));
        // A12: das Zertifikat des Webservers stimmt
        def("A12", stoerung(
                netz -> httpsOk(netz, WEBSERVER),
                "die Schulseite über https://" + WWW_SCHULE + " neu laden – der "
                        + "Browser darf nicht mehr warnen",
                "reload the school page at https://" + WWW_SCHULE + " – the browser "
                        + "must not warn any more",
                (n, e, s) -> {
                    // erst nach der letzten Warnung zählen
                    Ereignis warnung = e.letztes(Ereignis.Art.TLS, s,
                            a -> "Alert".equals(a.name) && a.ziel.equals(WEBSERVER));
                    // Only responses after the last warning count: an alert at zeit 5000 moves the
                    // start to 5001, and without an alert s stays the start.
                    long ab = warnung == null ? s : warnung.zeit + 1;
                    return e.gibt(Ereignis.Art.HTTP, ab, a -> a.ziel.equals(WEBSERVER)
                            && a.port == Tls.PORT && a.status == 200 && a.host.startsWith(WWW_SCHULE));
                }));
        // A13: der VPN-Server ist eingerichtet wie in Aufgabe 11.7
        String vpnDe = "auf dem Homeoffice-Laptop den VPN-Client verbinden und die "
                + "Mails des Verkaufs abrufen";
        String vpnEn = "connect the VPN client on the home office laptop and fetch the "
                + "mails of the sales account";
        // A13 and A15 share the test text and vpnMails as proof; A13 checks the whole VPN server
        // setup, A15 only that it runs.
        def("A13", stoerung(
                Regeln::vpnServerOk, vpnDe, vpnEn, Regeln::vpnMails));
        // A14: die Firewall an R2 ist eingerichtet wie in Aufgabe 11.5
        def("A14", stoerung(
                Regeln::rggFirewallOk,
                "die Shop-Seite von einem Schul-Laptop oder von zu Hause aus öffnen",
                "open the shop page from a school laptop or from home",
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s, a -> a.ziel.equals(SHOP)
                        && a.status == 200 && (schulGeraet(n, a.knoten) || heimGeraet(a.knoten)))));
        // A15: der VPN-Server läuft
        def("A15", stoerung(
                netz -> Netz.laeuft(vpnServer(netz), Netz.VPNSERVER),
                vpnDe, vpnEn, Regeln::vpnMails));
        // A16: das Intranet hat seine feste Adresse und Maske
        def("A16", stoerung(
                netz -> Netz.fest(intranet(netz), INTRANET, MASKE),
                "auf dem Büro-Laptop die Lager-Seite http://198.51.100.40 öffnen",
                "open the warehouse page http://198.51.100.40 on the office laptop",
                (n, e, s) -> http(e, s, buero(n), INTRANET, WebServer.HTTP_PORT, null)));
        // A17: das Mailkonto am Büro-Laptop stimmt
        def("A17", stoerung(
                netz -> programmOk(buero(netz), "verkauf@" + DOMAIN_RGG, "mail." + DOMAIN_RGG),
                "auf dem Büro-Laptop die Mails des Verkaufs abrufen",
                "fetch the mails of the sales account on the office laptop",
                (n, e, s) -> imapVon(e, s, BUERO, "verkauf", "LOGIN", "FETCH")));
        // A18: der Webserver des Blog-Servers läuft
        def("A18", stoerung(
                netz -> Netz.laeuft(blog(netz), Netz.WEBSERVER),
                "das Blog öffnen – im Heimnetz unter http://192.168.178.10 oder von "
                        + "außen unter http://203.0.113.3:8080",
                "open the blog – in the home network at http://192.168.178.10 or from "
                        + "outside at http://203.0.113.3:8080",
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s,
                        a -> a.status == 200 && (a.ziel.equals(BLOG)
                                || a.ziel.equals(HEIM_WAN) && a.port == 8080)
                                && seiteMit(a, "blog"))));
        // A19: der Webserver hängt am Switch Schule
        def("A19", stoerung(
                netz -> amSwitch(netz, webserver(netz), switchSchule(netz)),
                "die Schulseite in einem Webbrowser öffnen",
                "open the school page in a web browser",
                (n, e, s) -> e.gibt(Ereignis.Art.HTTP, s,
                        a -> a.ziel.equals(WEBSERVER) && a.status == 200)));
    }

    /** Störungsaufgabe: erst muss der reparierte Zustand stimmen, dann der Test. */
    private static Regel stoerung(Regel.Zustand ueberprueft, String anstoss, String anstossEn, Regel.Nachweis steht) {
        // Builds the two-step rule of a fault task: first the repaired state, then a test whose
        // text is the prefix plus the given instruction.
        return Regel.schritte(
                Schritt.z("Die Ursache finden und beheben",
                        "Find the cause and fix it", ueberprueft),
                Schritt.n("Danach testen: " + anstoss,
                        "Then test: " + anstossEn, steht));
    }

    /** Ein Schritt, der im Laufverlauf nachgewiesen wird. */
    private static Schritt seite(String de, String en, Regel.Nachweis nachweis) {
        // Thin wrapper that keeps log-based steps readable in the chapters.
        return Schritt.n(de, en, nachweis);
    }

    /** Voraussetzung: HTTPS am Webserver wie in Aufgabe 4.3. */
    private static Schritt httpsSteht() {
        // The same condition as the first step of 4.7; it is repeated at the start of 4.4 and 4.5.
        return Schritt.z("Die Verschlüsselung am Webserver ist eingerichtet wie in "
                        + "Aufgabe 4.3 (HTTPS an, Zertifikat für " + WEBSERVER
                        + ", nicht selbst signiert)",
                "The encryption of the web server is set up as in task 4.3 (HTTPS "
                        + "on, certificate for " + WEBSERVER + ", not self-signed)",
                n -> httpsOk(n, WEBSERVER));
    }

    /** Die Namen, auf die das Zertifikat des Webservers läuft. */
    private static String zertifikatNamen(Netz netz) {
        // Null when there is no web server program, so nothing is shown.
        WebServer server = webserverProgramm(netz);
        if (server == null) {
            return null;
        }
        List<String> namen = Tls.namen(server.getZertifikatNamen(), null);
        // An empty list from Tls.namen yields a fixed sentence; otherwise the names are joined by
        // commas.
        return namen.isEmpty() ? Teile.t("das Feld ist leer", "the field is empty")
                : String.join(", ", namen);
    }

    /** Textfelder des Dokumentationsmodus (Typ 2) mit Text. */
    @SuppressWarnings("unchecked")
    public static List<GUIDocuItem> textfelder() {
        List<GUIDocuItem> felder = new ArrayList<>();
        try {
            // Reads the private docuItems field of the GUI container by reflection; any failure,
            // such as a missing field, leaves the list empty.
            Field docuItems = GUIContainer.class.getDeclaredField("docuItems");
            docuItems.setAccessible(true);
            // Iterates over a copy, so changes to the container's list during the loop do not
            // affect it.
            for (GUIDocuItem item : new ArrayList<>(
                    (List<GUIDocuItem>) docuItems.get(GUIContainer.getGUIContainer()))) {
                // Type 2 marks text fields. Entries with null text are left out, so callers may
                // use getText without a null check.
                if (item.getType() == 2 && item.getText() != null) {
                    felder.add(item);
                }
            }
        } catch (Exception nichtLesbar) {
            // ohne Zugriff bleibt die Liste leer
        }
        return felder;
    }

    /** Alle fünf Netze (mit dem Lager) tragen ein Etikett mit ihrer Netzadresse. */
    private static boolean netzplanOk(Netz netz) {
        // Each of the five networks needs a label that names its network address; the Lager
        // network is found through lager, and without it the check fails.
        Lager lager = lager(netz);
        if (lager == null) {
            return false;
        }
        // Keyed by network address and mapped to the switch whose area must carry the label.
        Map<String, Knoten> netze = new HashMap<>();
        netze.put(SCHULNETZ, switchSchule(netz));
        netze.put(PROVIDERNETZ, switchMit(netz, "provider"));
        netze.put(RGGNETZ, switchMit(netz, "rgg"));
        netze.put(HEIMNETZ, heimSwitch(netz));
        // If the Lager network equals one of the four addresses, this put replaces that entry.
        netze.put(lager.netz, netz.gegenueber(lager.karte));
        for (Map.Entry<String, Knoten> eintrag : netze.entrySet()) {
            // mitAdressen needs only the plain address, without /24.
            if (!etikett(eintrag.getValue(), mitAdressen(eintrag.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** Der Text nennt alle diese Adressen. */
    static Predicate<String> mitAdressen(String... adressen) {
        // Extra addresses in the text are allowed, but Netz.adressen must find every listed one.
        return text -> Netz.adressen(text).containsAll(Arrays.asList(adressen));
    }

    /** Der Text nennt alle diese Netze (z. B. „192.168.10.0/24“), auch mit
     *  Leerzeichen um den Schrägstrich, aber nicht als Teil einer längeren Zahl. */
    static Predicate<String> mitNetz(String... netze) {
        return text -> {
            if (text == null) {
                return false;
            }
            String ohneLuecken = text.replaceAll("\\s*/\\s*", "/");
            for (String netzMitPraefix : netze) {
                if (!Pattern.compile("(?<![\\d.])" + Pattern.quote(netzMitPraefix) + "(?!\\d)")
                        .matcher(ohneLuecken).find()) {
                    return false;
                }
            }
            return true;
        };
    }

    /** Flächen des Dokumentationsmodus (Typ 1). */
    @SuppressWarnings("unchecked")
    public static List<GUIDocuItem> flaechen() {
        // Uses the same reflective read as textfelder.
        List<GUIDocuItem> felder = new ArrayList<>();
        try {
            Field docuItems = GUIContainer.class.getDeclaredField("docuItems");
            docuItems.setAccessible(true);
            for (GUIDocuItem item : new ArrayList<>(
                    (List<GUIDocuItem>) docuItems.get(GUIContainer.getGUIContainer()))) {
                // Type 1 marks areas; unlike textfelder, this keeps entries without text.
                if (item.getType() == 1) {
                    felder.add(item);
                }
            }
        } catch (Exception nichtLesbar) {
            // ohne Zugriff bleibt die Liste leer
        }
        return felder;
    }

    /** Die Fläche um den Knoten oder ein Textfeld darin erfüllt die Prüfung. */
    static boolean etikett(Knoten knoten, Predicate<String> prüfung) {
        // Checks the area's own text first, then any text field whose reference point lies in the
        // area.
        GUIDocuItem bereich = bereichFeld(knoten);
        if (bereich == null) {
            return false;
        }
        String eigener = bereich.getText();
        if (eigener != null && prüfung.test(eigener)) {
            return true;
        }
        Rectangle fuss = new Rectangle(bereich.getX(), bereich.getY(),
                bereich.getWidth(), bereich.getHeight());
        for (GUIDocuItem feld : textfelder()) {
            // Uses the same placement rule as etikettText.
            double mitte = feld.getX() + Math.min(feld.getWidth(), 60) / 2.0;
            if (fuss.contains(mitte, feld.getY() + feld.getHeight() / 2.0) && prüfung.test(feld.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rectangle of the area bereichFeld chooses, or null.
     */
    static java.awt.Rectangle bereich(Knoten knoten) {
        GUIDocuItem bereich = bereichFeld(knoten);
        return bereich == null ? null : new java.awt.Rectangle(bereich.getX(), bereich.getY(),
                bereich.getWidth(), bereich.getHeight());
    }

    /** Kleinste Fläche, die die Mitte des Bildes des Knotens enthält. */
    static GUIDocuItem bereichFeld(Knoten knoten) {
        // A missing node has no area.
        if (knoten == null) {
            return null;
        }
        java.awt.Rectangle bild = null;
        // The last GUI item for the node gives the image bounds; without one there is no area.
        for (GUIKnotenItem item : GUIContainer.getGUIContainer().getKnotenItems()) {
            if (item.getKnoten() == knoten) {
                bild = item.getImageLabel().getBounds();
            }
        }
        if (bild == null) {
            return null;
        }
        java.awt.Rectangle bester = null;
        GUIDocuItem bestesFeld = null;
        for (GUIDocuItem feld : flaechen()) {
            java.awt.Rectangle rund = new java.awt.Rectangle(feld.getX(), feld.getY(),
                    feld.getWidth(), feld.getHeight());
            // The smallest area that contains the image's centre wins. Sizes are multiplied as
            // long so large rectangles do not overflow int, and with equal sizes the first area
            // found stays.
            if (rund.contains(bild.getCenterX(), bild.getCenterY())
                    && (bester == null || (long) rund.width * rund.height
                        < (long) bester.width * bester.height)) {
                bester = rund;
                bestesFeld = feld;
            }
        }
        return bestesFeld;
    }

    /** Kommt das Paket von diesem Gerät – oder, wo keine Gegenstelle
     *  bekannt ist, zumindest von dessen Adresse? */
    static boolean kommtVon(Ereignis ereignis, Knoten knoten) {
        // Identity of the peer node when it is known; otherwise the source address must equal the
        // node's address.
        return ereignis.gegenstelle == knoten
                || (ereignis.gegenstelle == null && ereignis.quelle.equals(Netz.ip(knoten)));
    }

    /** Die Portfreigaben des Heimrouters als Text. */
    private static String freigaben(Netz netz) {
        List<String> freigaben = new ArrayList<>();
        for (String[] regel : Netz.portfreigaben(heimrouter(netz))) {
            // Rows shorter than four fields are left out; each kept row shows as "protocol outer →
            // ip:inner".
            if (regel != null && regel.length >= 4) {
                freigaben.add(regel[0].trim() + " " + regel[1].trim() + " → "
                        + regel[2].trim() + ":" + regel[3].trim());
            }
        }
        return freigaben.isEmpty() ? Teile.t("noch keine Portfreigabe", "no port forwarding yet")
                : String.join("; ", freigaben);
    }

    static Ereignis vpnErster(Ereignisse ereignisse, long seit, Knoten knoten) {
        if (knoten == null) {
            return null;
        }
        // Same filter as vpnZugang but through erstes, so callers get a start time from which
        // later events are searched.
        return ereignisse.erstes(Ereignis.Art.VPN, seit,
                e -> e.knoten == knoten && "Accept".equals(e.name) && "empfangen".equals(e.typ));
    }

    /** Was die Firewall an R2 außerdem sperrt, obwohl es offen bleiben soll. */
    private static String zuViel(Netz netz) {
        // Null when R2 has no firewall.
        Firewall fw = Netz.firewall(r2(netz));
        if (fw == null) {
            return null;
        }
        List<String> sperren = new ArrayList<>();
        // Each of the four paths rggFirewallOk wants open is tested with sperrt and named if it is
        // blocked.
        if (sperrt(fw, HEIM_WAN, SHOP, FirewallRule.TCP, WebServer.HTTP_PORT)) {
            sperren.add(Teile.t("Shop (TCP 80)", "shop (TCP 80)"));
        }
        if (sperrt(fw, MAIL_SCHULE, MAIL_RGG, FirewallRule.TCP, EmailServer.SMTP_PORT)) {
            sperren.add(Teile.t("Mails an die RGG (TCP 25)", "mails to the RGG (TCP 25)"));
        }
        if (sperrt(fw, HEIM_WAN, VPN_SERVER, FirewallRule.UDP, Vpn.PORT)) {
            sperren.add("VPN (UDP 1194)");
        }
        if (sperrt(fw, DNS_SERVER, BUERO, FirewallRule.UDP, DNSServer.PORT)) {
            sperren.add(Teile.t("DNS-Antworten (UDP 53)", "DNS answers (UDP 53)"));
        }
        // Null when nothing extra is blocked.
        return sperren.isEmpty() ? null
                : Teile.t("gesperrt ist auch: ", "also blocked: ") + String.join(", ", sperren);
    }
}
