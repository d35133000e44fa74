/*
 * Holds the checkable rules for the standard starting network, which has three /24 networks
 * (school, RGG and DNS provider) joined by one router, for chapters 1–7 and appendix tasks A1–A9
 * and B1–B3. The first call to regel fills the REGELN map by running every kapitel method once,
 * and each of them registers its tasks through def. A rule is usually a list of steps: Schritt.z
 * steps test the current network state, and Schritt.n steps look for recorded events from a start
 * time onward. Some rules also check a typed answer. Device lookups try the expected name first
 * and then fall back to the expected address and type, so most steps still find a renamed device.
 * Event helpers mostly pass through to Regeln, while bestellung chains events so that each one
 * must follow the previous one in time.
 */
package zalnerex.modern.lernpfad;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.netzwerksicht.GUIDocuItem;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.software.Anwendung;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.email.EmailAnwendung;
import zalnerex.software.email.EmailKonto;
import zalnerex.software.email.EmailServer;
import zalnerex.software.www.WebServer;

import java.awt.Rectangle;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die überprüfbaren Regeln zum Standard-Startnetz für die Kapitel 1–7 sowie die Aufgaben A1–A9
 * und B1–B3 des Anhangs.
 */
public final class RegelnStandard {

    // Fallkonstanten des Standard-Startnetzes.
    static final String MASKE = "255.255.255.0";
    static final String SCHULNETZ = "192.168.0.0";
    static final String RGGNETZ = "192.168.1.0";
    static final String DNSNETZ = "192.168.2.0";
    /**
     * One card address per network, all on the single router. routerOk and the karte steps look
     * them up as exact strings.
     */
    static final String ROUTER_SCHULE = "192.168.0.1";
    static final String ROUTER_RGG = "192.168.1.1";
    static final String ROUTER_DNS = "192.168.2.1";
    /**
     * Fixed server addresses. pc and buero use them as the fallback lookup when a device is not
     * found under its expected name.
     */
    static final String WEBSERVER = "192.168.0.14";
    static final String MAIL_SCHULE = "192.168.0.15";
    static final String DHCP_SERVER = "192.168.0.16";
    static final String SHOP = "192.168.1.10";
    static final String BUERO = "192.168.1.11";
    static final String MAIL_RGG = "192.168.1.12";
    static final String DNS_SERVER = "192.168.2.10";
    /**
     * Bounds of the DHCP range. dhcpOk and the 7.2 steps compare them to the server's values as
     * exact strings, without parsing them as addresses.
     */
    static final String DHCP_VON = "192.168.0.100";
    static final String DHCP_BIS = "192.168.0.150";
    /**
     * Address of Laptop-4 (later the teacher laptop). It is the fallback lookup address for
     * laptop(n, 4), a ping target in 2.3 and 2.7, and the static DHCP assignment expected in 7.5
     * and 7.6.
     */
    static final String LEHRER = "192.168.0.13";
    /** In Aufgabe 2.6 benutzte Adresse aus einem anderen Netz. */
    static final String ANDERES_NETZ = "192.168.5.13";

    /**
     * The www names must resolve by A record to WEBSERVER and SHOP. The mail hosts are built in
     * kapitel6 as "mail." plus the domain.
     */
    static final String WWW_SCHULE = "www.berufsschule.example";
    static final String WWW_SHOP = "www.ravensberger24.de";
    static final String DOMAIN_SCHULE = "berufsschule.example";
    static final String DOMAIN_RGG = "ravensberger24.de";
    /**
     * No router card may keep this address: routerOk rejects the router if any card still carries
     * it.
     */
    static final String ZALNEREX_VORGABE = "192.168.0.10";

    /**
     * Maps a task number such as "1.3" or "A1" to its rule. It is filled only inside regel, under
     * the class lock.
     */
    private static final Map<String, Regel> REGELN = new HashMap<>();

    /**
     * Private, because the class offers only static members.
     */
    private RegelnStandard() {
    }

    /** Die Regel zur Aufgabennummer (zum Beispiel „1.3"), oder {@code null}. */
    public static synchronized Regel regel(String nummer) {
        // The map is filled only while it is empty, so the chapter methods run once and later
        // calls only look up. An unknown number yields null from the map.
        if (REGELN.isEmpty()) {
            kapitel1();
            kapitel2();
            kapitel3();
            kapitel4();
            kapitel5();
            kapitel6();
            kapitel7();
            kapitel8();
        }
        return REGELN.get(nummer);
    }

    /**
     * A second def with the same number replaces the earlier rule.
     */
    private static void def(String nummer, Regel regel) {
        REGELN.put(nummer, regel);
    }

    // ----- gemeinsame Bausteine -----------------------------------------------------------------------------------

    /** Der Lehrer-Laptop: erst unter dem Namen „Lehrer-Laptop", sonst Laptop-4. */
    static Knoten lehrerLaptop(Netz netz) {
        // A name match is taken whatever its type. Otherwise the laptop(n, 4) fallback finds it,
        // so the device is found both before and after the rename in task 7.5.
        Knoten knoten = netz.knoten("Lehrer-Laptop");
        return knoten != null ? knoten : laptop(netz, 4);
    }

    /** Laptop-{@code nummer}, sonst das Notebook mit der Adresse 192.168.0.(9 + {@code nummer}). */
    static Knoten laptop(Netz netz, int nummer) {
        Knoten knoten = netz.knoten("Laptop-" + nummer);
        if (knoten == null) {
            Knoten kandidat = netz.mitIp("192.168.0." + (9 + nummer));
            if (kandidat instanceof Notebook) {
                knoten = kandidat;
            }
        }
        return knoten;
    }

    /** Die vier Schul-Laptops vom Standard-Startnetz; der vierte ist der Lehrer-Laptop. */
    static List<Knoten> schulLaptops(Netz netz) {
        // Laptops that cannot be found are skipped, so the list can hold fewer than four entries.
        // A2 uses it to accept a ping answer on any school laptop.
        List<Knoten> liste = new ArrayList<>();
        for (int nummer = 1; nummer <= 4; nummer++) {
            Knoten knoten = (nummer == 4) ? lehrerLaptop(netz) : laptop(netz, nummer);
            if (knoten != null) {
                liste.add(knoten);
            }
        }
        return liste;
    }

    /** Einer der aufgestellten Rechner, zuerst unter seinem Namen, sonst unter seiner eingetragenen IP. */
    static Knoten pc(Netz netz, String name, String ip) {
        // A name match counts only if it is a Rechner; otherwise a Rechner holding the address is
        // taken. If neither exists, the name match is returned even when it has another type, or
        // null, so later type checks can report that device.
        Knoten knoten = netz.knoten(name);
        if (knoten instanceof Rechner) {
            return knoten;
        }
        Knoten kandidat = netz.mitIp(ip);
        return (kandidat instanceof Rechner) ? kandidat : knoten;
    }

    static Knoten webserver(Netz netz) {
        return pc(netz, "Webserver", WEBSERVER);
    }

    static Knoten shop(Netz netz) {
        return pc(netz, "Shop", SHOP);
    }

    static Knoten buero(Netz netz) {
        // Unlike pc, a name match of any type is kept, while the address fallback accepts only a
        // Notebook.
        Knoten knoten = netz.knoten("Büro-Laptop");
        if (knoten == null) {
            Knoten kandidat = netz.mitIp(BUERO);
            knoten = (kandidat instanceof Notebook) ? kandidat : null;
        }
        return knoten;
    }

    static Knoten dnsServer(Netz netz) {
        return pc(netz, "DNS-Server", DNS_SERVER);
    }

    static Knoten dhcpServerPc(Netz netz) {
        return pc(netz, "DHCP-Server", DHCP_SERVER);
    }

    static Knoten mailSchule(Netz netz) {
        return pc(netz, "Mailserver Schule", MAIL_SCHULE);
    }

    static Knoten mailRgg(Netz netz) {
        return pc(netz, "Mailserver RGG", MAIL_RGG);
    }

    static Knoten switchSchule(Netz netz) {
        // Without a switch named "Switch Schule", the switch that Laptop-1 is plugged into is
        // taken. That result is not type-checked here.
        Knoten knoten = netz.knoten("Switch Schule");
        if (knoten instanceof Switch) {
            return knoten;
        }
        Knoten laptop1 = laptop(netz, 1);
        return (laptop1 == null) ? null : netz.switchAn(laptop1);
    }

    /** Der Switch des Netzes hinter der Karte {@code routerIp}. */
    static Knoten netzSwitch(Netz netz, String name, String routerIp) {
        // The fallback follows the cable from the router card that carries routerIp, and only a
        // Switch at the other end counts. Example: switchRgg looks behind card 192.168.1.1.
        Knoten knoten = netz.knoten(name);
        if (knoten instanceof Switch) {
            return knoten;
        }
        Knoten router = router(netz);
        Knoten gegenueber = (router == null) ? null : netz.gegenueber(Netz.nic(router, routerIp));
        return (gegenueber instanceof Switch) ? gegenueber : null;
    }

    static Knoten switchRgg(Netz netz) {
        return netzSwitch(netz, "Switch RGG", ROUTER_RGG);
    }

    static Knoten switchDns(Netz netz) {
        return netzSwitch(netz, "Switch DNS-Anbieter", ROUTER_DNS);
    }

    static Knoten router(Netz netz) {
        Knoten knoten = netz.knoten("Router");
        if (knoten instanceof Vermittlungsrechner) {
            return knoten;
        }
        Knoten kandidat = netz.mitIp(ROUTER_SCHULE);
        return (kandidat instanceof Vermittlungsrechner) ? kandidat : null;
    }

    // ----- allgemeine Prüflogik -----------------------------------------------------------------------------------

    /** Die Karte trägt die Adresse und hängt am erwarteten Switch. */
    static boolean karteAn(Netz netz, Knoten knoten, String ip, Knoten switchKnoten) {
        // All four conditions must hold: the card exists, its mask matches exactly as a string,
        // the switch was found, and the node across the cable is that same switch object.
        NetzwerkInterface karte = Netz.nic(knoten, ip);
        return karte != null
                && MASKE.equals(karte.getSubnetzMaske())
                && switchKnoten != null
                && netz.gegenueber(karte) == switchKnoten;
    }

    /** Das Gerät steckt an genau diesem Switch. */
    static boolean amSwitch(Netz netz, Knoten knoten, Knoten switchKnoten) {
        // Compares the switch the device hangs on with switchKnoten by identity. It is false when
        // either of them is null.
        return knoten != null && switchKnoten != null && netz.switchAn(knoten) == switchKnoten;
    }

    /** {@code ip} liegt im Netz von {@code netzIp} (Maske 255.255.255.0). */
    static boolean inNetz(String ip, String netzIp) {
        return Netz.gleichesNetz(ip, netzIp, MASKE);
    }

    static boolean schulGeraet(Knoten knoten) {
        return knoten != null && inNetz(Netz.ip(knoten), SCHULNETZ);
    }

    /**
     * Das Gerät hat die geforderte Adresse mit Maske 255.255.255.0 fest eingetragen und das
     * geforderte Gateway.
     */
    static boolean fest(Knoten knoten, String ip, String gateway) {
        // The address and the mask must be set by hand, and the gateway must equal the argument
        // exactly. gateway is dereferenced, so it must not be null.
        return Netz.fest(knoten, ip, MASKE) && gateway.equals(Netz.gateway(knoten));
    }

    // ----- die Ereignisse, die dafür gelten müssen ----------------------------------------------------------------

    static boolean befehl(Ereignisse ereignisse, long nach, Knoten knoten, String... erwartet) {
        // These wrappers pass their arguments on to Regeln unchanged. nach is the start time
        // handed to the event search.
        return Regeln.befehl(ereignisse, nach, knoten, erwartet);
    }

    static boolean fenster(Ereignisse ereignisse, long nach, Knoten knoten) {
        return Regeln.fenster(ereignisse, nach, knoten);
    }

    static boolean pingOk(Ereignisse ereignisse, long nach, Knoten quelle, String ziel) {
        return Regeln.pingOk(ereignisse, nach, quelle, ziel);
    }

    /** Der letzte Befehl `ping` von {@code quelle} an {@code ziel} nach {@code nach}, der die {@code extra}-Prüfung trifft. */
    static Ereignis ping(Ereignisse ereignisse, long nach, Knoten quelle, String ziel,
                         Predicate<Ereignis> extra) {
        // A null quelle yields null without searching. A match needs a BEFEHL event named "ping"
        // on exactly that node whose values contain ziel; a null extra adds no condition, and the
        // latest match is returned.
        return (quelle == null) ? null : ereignisse.letztes(Ereignis.Art.BEFEHL, nach,
                e -> e.knoten == quelle && e.name.equals("ping") && e.werte.contains(ziel)
                        && (extra == null || extra.test(e)));
    }

    /** {@code quelle} hat {@code server} erfolgreich über HTTP angefragt. */
    static boolean http(Ereignisse ereignisse, long nach, Knoten quelle, String server,
                        Predicate<Ereignis> extra) {
        // Fixes the port to the web server's HTTP port, so requests on other ports do not count.
        return Regeln.http(ereignisse, nach, quelle, server, WebServer.HTTP_PORT, extra);
    }

    static boolean dnsAntwort(Ereignisse ereignisse, long nach, Knoten quelle, String domain, String ip) {
        return Regeln.dnsAntwort(ereignisse, nach, quelle, domain, ip);
    }

    static boolean smtp(Ereignisse ereignisse, long nach, String server, String vonServer, String absender,
                        String empfaenger) {
        return Regeln.smtp(ereignisse, nach, server, vonServer, absender, empfaenger);
    }

    static Ereignis smtpEreignis(Ereignisse ereignisse, long nach, String server, String vonServer,
                                 String absender, String empfaenger) {
        return Regeln.smtpEreignis(ereignisse, nach, server, vonServer, absender, empfaenger);
    }

    /** {@code knoten} hat die Mails von {@code server} für {@code postfach} abgerufen. */
    static Ereignis abruf(Ereignisse ereignisse, long nach, String server, String postfach, Knoten knoten) {
        // Returns the earliest IMAP FETCH to server for postfach (mailbox compared
        // case-insensitively). The client is matched by node identity, or, when the event names no
        // node, by its source address equal to knoten's address.
        return (knoten == null) ? null : ereignisse.erstes(Ereignis.Art.IMAP, nach,
                e -> e.ziel.equals(server) && e.typ.equals("FETCH")
                        && e.name.equalsIgnoreCase(postfach)
                        && (e.gegenstelle == knoten
                        || (e.gegenstelle == null && e.quelle.equals(Netz.ip(knoten)))));
    }

    // ----- wiederkehrende Teile der Kapitel-Regeln ----------------------------------------------------------------

    private static final Teile.G L1 = Teile.g("Laptop-1", n -> laptop(n, 1));
    private static final Teile.G L2 = Teile.g("Laptop-2", n -> laptop(n, 2));
    private static final Teile.G L3 = Teile.g("Laptop-3", n -> laptop(n, 3));
    private static final Teile.G L4 = Teile.g("Laptop-4", n -> laptop(n, 4));
    /**
     * Entries from here on use the fallback lookups, so they still find devices that are renamed
     * or found only by address, unlike entries built with nur.
     */
    private static final Teile.G LEHRERG =
            Teile.g("Lehrer-Laptop", "Teacher laptop", RegelnStandard::lehrerLaptop);
    private static final Teile.G WS =
            Teile.g("Webserver", "Web server", RegelnStandard::webserver);
    private static final Teile.G SH =
            Teile.g("Shop", RegelnStandard::shop);
    private static final Teile.G BUE =
            Teile.g("Büro-Laptop", "Office laptop", RegelnStandard::buero);
    private static final Teile.G DNSG =
            Teile.g("DNS-Server", "DNS server", RegelnStandard::dnsServer);

    /** Ein Gerät, das nur unter seinem Namen gesucht wird. */
    private static Teile.G nur(String name, String en) {
        // Looks up by name only, with no address fallback. A device with the right address but
        // another name is not found.
        return Teile.g(name, en, n -> n.knoten(name));
    }

    private static Teile.G nur(String name) {
        return nur(name, name);
    }

    /** Auf dem DNS-Server steht der Eintrag {@code typ} für {@code domain} mit {@code ip}. */
    private static Schritt eintrag(String typ, String domain, String ip) {
        // A typ of "MX" selects the MX wording and tab, and any other typ gets the A wording. The
        // step passes if the record list contains ip, even with other entries present. In the MX
        // calls the "ip" is a host name such as mail.berufsschule.example. ist shows all current
        // targets, or a note that no record exists.
        boolean mx = "MX".equals(typ);
        return Schritt.z("DNS-Server: " + (mx ? "MX-Eintrag " : "A-Eintrag ") + domain + " → " + ip
                        + " anlegen (Reiter „" + (mx ? "Mailaustausch (MX)" : "Adressen (A)") + "“)",
                "DNS server: add the " + typ + " record " + domain + " → " + ip,
                n -> Netz.record(dnsServer(n), domain, typ).contains(ip))
                .ist(n -> { List<String> ziele = Netz.record(dnsServer(n), domain, typ);
                    return ziele.isEmpty() ? Teile.t("kein Eintrag für " + domain, "no record for " + domain)
                            : domain + " → " + String.join(", ", ziele); });
    }

    /** Der E-Mail-Server, den der Knoten installiert hat, sonst {@code null}. */
    private static EmailServer mailProgramm(Knoten knoten) {
        // null when the node has no email server installed, or when the installed program is not
        // an EmailServer.
        Anwendung a = Netz.software(knoten, Netz.EMAILSERVER);
        return (a instanceof EmailServer) ? (EmailServer) a : null;
    }

    /** Die Schritte, mit denen ein E-Mail-Server aufgestellt, angeschlossen, eingerichtet und gestartet wird. */
    private static List<Schritt> mailserver(Teile.G ziel, String ip, String gateway, String switchName,
                                            String switchEn, Function<Netz, Knoten> switchFn, String maildomain,
                                            String... konten) {
        // Steps in this order: place, address, gateway, DNS server, cable, install, mail domain,
        // one step per account in the given order, start. Example: 6.1 passes one account and so
        // gets nine steps.
        List<Schritt> schritte = new ArrayList<>();
        schritte.add(Teile.da(ziel, Rechner.class));
        schritte.add(Teile.adresse(ziel, ip));
        schritte.add(Teile.gateway(ziel, gateway));
        schritte.add(Teile.dns(ziel, DNS_SERVER));
        // The cable check asks whether the node is in the switch's segment, as reported by
        // n.segment; it does not test a cable directly.
        schritte.add(Schritt.z(ziel.de + " mit einem Kabel an den " + switchName + " anschließen",
                "Connect " + ziel.en + " to the " + switchEn + " with a cable",
                n -> switchFn.apply(n) != null && n.segment(switchFn.apply(n)).contains(ziel.in(n))));
        schritte.add(Teile.installiert(ziel, Netz.EMAILSERVER));
        // The domain is compared case-insensitively after trimming. String.valueOf turns a null
        // domain into the text "null", which does not equal a real domain.
        schritte.add(Schritt.z(ziel.de + ": im E-Mail-Server die Maildomain " + maildomain
                        + " eintragen (geht nur bei angehaltenem Server)",
                ziel.en + ": enter the mail domain " + maildomain
                        + " in the email server (only while the server is stopped)",
                n -> mailProgramm(ziel.in(n)) != null
                        && maildomain.equalsIgnoreCase(String.valueOf(mailProgramm(ziel.in(n)).getMailDomain()).trim()))
                .ist(n -> mailProgramm(ziel.in(n)) == null ? null
                        : String.valueOf(mailProgramm(ziel.in(n)).getMailDomain())));
        // One step per account; Regeln.hatKonto decides whether the server holds it.
        for (String konto : konten) {
            schritte.add(Schritt.z(ziel.de + ": im E-Mail-Server das Konto " + konto + " anlegen",
                    ziel.en + ": add the account " + konto + " in the email server",
                    n -> mailProgramm(ziel.in(n)) != null && Regeln.hatKonto(mailProgramm(ziel.in(n)), konto)));
        }
        schritte.add(Schritt.z(ziel.de + ": den E-Mail-Server starten",
                ziel.en + ": start the email server",
                n -> mailProgramm(ziel.in(n)) != null && mailProgramm(ziel.in(n)).isAktiv()));
        return schritte;
    }

    /**
     * Turns the list built by mailserver into the array that Regel.schritte takes.
     */
    private static Regel regel(List<Schritt> schritte) {
        return Regel.schritte(schritte.toArray(new Schritt[0]));
    }

    /** Eine Störungsaufgabe: die Ursache beheben, danach mit einem Nachweis testen. */
    private static Regel stoerung(Regel.Zustand kaputt, String wiePruefen, String howToCheck,
                                  Regel.Nachweis wirkt) {
        // Two steps: a state check that holds once the fault is fixed, then a proof from events
        // that the fix works.
        return Regel.schritte(
                Schritt.z("Die Ursache finden und beheben",
                        "Find the cause and fix it", kaputt),
                Schritt.n("Danach testen: " + wiePruefen,
                        "Then test: " + howToCheck, wirkt));
    }

    // ===== Kapitel 1: Laptops verbinden ================================================================================

    private static void kapitel1() {
        // Tasks 1.1–1.3 use name-only lookups; 1.4 onward use L1 and L2 with their fallbacks.
        Teile.G nurL1 = nur("Laptop-1");
        Teile.G nurL2 = nur("Laptop-2");

        def("1.1", Regel.schritte(Teile.da(nurL1, Notebook.class), Teile.da(nurL2, Notebook.class)));

        def("1.2", Regel.schritte(
                Schritt.z("Laptop-1 und Laptop-2 mit einem Kabel verbinden",
                        "Connect Laptop-1 and Laptop-2 with a cable",
                        n -> n.verbunden(n.knoten("Laptop-1"), n.knoten("Laptop-2")))));

        def("1.3", Regel.schritte(
                Teile.adresse(nurL1, "192.168.0.10"),
                Teile.adresse(nurL2, "192.168.0.11")));

        def("1.4", Regel.schritte(
                Teile.adresse(L2, "192.168.0.11"),
                Teile.installiert(L1, Netz.TERMINAL).frei(),
                Teile.pingt(L1, "192.168.0.11")));

        def("1.5", Regel.schritte(Teile.pingt(L1, "192.168.0.11")));

        // The second step needs any PING_ANTWORT on Laptop-1 from the step start onward; the ping
        // target is not checked.
        def("1.6", Regel.schritte(
                Teile.austausch(L1),
                Schritt.n("Laptop-1: Laptop-2 noch einmal anpingen (`ping 192.168.0.11`)",
                        "Laptop-1: ping Laptop-2 once more (`ping 192.168.0.11`)",
                        (n, e, s) -> e.gibt(Ereignis.Art.PING_ANTWORT, s, x -> x.knoten == laptop(n, 1)))));

        def("1.7", Regel.schritte(
                Schritt.n("Das Kabel im Entwurfsmodus löschen, dann in der Simulation auf Laptop-1"
                        + " `ping 192.168.0.11` eingeben",
                        "Delete the cable in the design mode, then type `ping 192.168.0.11` on"
                                + " Laptop-1 in the simulation",
                        (n, e, s) -> {
                            // Either a ping command with port 0 or a ping that got no answer
                            // counts. Both searches start at time 0, so they also find commands
                            // typed before this task.
                            Knoten laptop1 = laptop(n, 1);
                            return (ping(e, 0, laptop1, "192.168.0.11", x -> x.port == 0) != null)
                                    || e.gibt(Ereignis.Art.PING_OHNE_ANTWORT, 0,
                                    x -> x.knoten == laptop1 && x.ziel.equals("192.168.0.11"));
                        }),
                Schritt.z("Danach Laptop-1 und Laptop-2 wieder mit einem Kabel verbinden",
                        "Afterwards connect Laptop-1 and Laptop-2 with a cable again",
                        n -> n.verbunden(laptop(n, 1), laptop(n, 2))).frei()
                        .danach()));
    }

    // ===== Kapitel 2: Ein Schulnetz =====================================================================================

    private static void kapitel2() {
        // The school switch is found by name only in 2.1 and 2.2, while 2.3 uses switchSchule with
        // its fallback.
        Function<Netz, Knoten> SW = n -> n.knoten("Switch Schule");
        Teile.G nurL3 = nur("Laptop-3");
        Teile.G nurL4 = nur("Laptop-4");

        def("2.1", Regel.schritte(
                Schritt.z("Das Kabel zwischen Laptop-1 und Laptop-2 löschen (Rechtsklick auf einen"
                                + " der Laptops)",
                        "Delete the cable between Laptop-1 and Laptop-2 (right-click one of the laptops)",
                        n -> !n.verbunden(laptop(n, 1), laptop(n, 2))),
                Teile.da(nur("Switch Schule", "School switch"), Switch.class),
                Teile.anSwitch(L1, "Switch Schule", "School switch", SW),
                Teile.anSwitch(L2, "Switch Schule", "School switch", SW)));

        def("2.2", Regel.schritte(
                Teile.da(nurL3, Notebook.class),
                Teile.adresse(nurL3, "192.168.0.12"),
                Teile.anSwitch(nurL3, "Switch Schule", "School switch", SW),
                Teile.da(nurL4, Notebook.class),
                Teile.adresse(nurL4, LEHRER),
                Teile.anSwitch(nurL4, "Switch Schule", "School switch", SW)));

        def("2.3", Regel.schritte(
                Teile.anSwitch(L1, "Switch Schule", "School switch", RegelnStandard::switchSchule),
                Teile.anSwitch(L4, "Switch Schule", "School switch", RegelnStandard::switchSchule),
                Teile.adresse(L4, LEHRER),
                Teile.pingt(L1, LEHRER)));

        // Both the answer and Laptop-4's MAC address pass through Regeln.mac, so the comparison
        // depends on its normalising rather than on how the MAC was typed.
        def("2.4", Regel.zustand(n -> laptop(n, 4) != null)
                .antwort((n, e, a) -> laptop(n, 4) != null
                        && Regeln.mac(a).equals(Regeln.mac(Netz.mac(laptop(n, 4))))));

        def("2.5", Regel.schritte(
                Schritt.n("In der Simulation den Switch Schule anklicken, sodass seine Liste"
                                + " aufgeht (vorher von Laptop-1 aus pingen)",
                        "Click the School switch in the simulation so that its list opens"
                                + " (ping from Laptop-1 before)",
                        (n, e, s) -> e.gibt(Ereignis.Art.SAT, s, x -> x.knoten == switchSchule(n))))
                .antwort((n, e, a) -> {
                    // The expected port is the one the switch's table holds for Laptop-4's MAC. If
                    // there is none, the physical port from switchAnschluss is used. The answer
                    // must contain exactly one number: if the port is 3, "Anschluss 3" passes and
                    // "3 oder 4" fails.
                    Knoten sw = switchSchule(n);
                    Knoten laptop4 = laptop(n, 4);
                    if (!(sw instanceof Switch) || laptop4 == null) {
                        return false;
                    }
                    String port = Regeln.satAnschluss((Switch) sw, Netz.mac(laptop4));
                    if (port == null) {
                        port = String.valueOf(n.switchAnschluss((Switch) sw, laptop4));
                    }
                    List<String> zahlen = Regeln.zahlen(a);
                    return zahlen.size() == 1 && zahlen.get(0).equals(port);
                }));

        // The first step reads Laptop-4 by name only, because its address is being changed to
        // ANDERES_NETZ. The ping step accepts either the command or a ping without answer, from
        // the step start onward.
        def("2.6", Regel.schritte(
                Schritt.z("Laptop-4: im Entwurfsmodus die IPv4-Adresse " + ANDERES_NETZ + " eintragen",
                        "Laptop-4: enter the IPv4 address " + ANDERES_NETZ + " in the design mode",
                        n -> ANDERES_NETZ.equals(Netz.ip(n.knoten("Laptop-4"))))
                        .ist(n -> (n.knoten("Laptop-4") == null) ? null
                                : Netz.ip(n.knoten("Laptop-4"))),
                Schritt.n("Laptop-1: in der Simulation `ping " + ANDERES_NETZ + "` eingeben",
                        "Laptop-1: type `ping " + ANDERES_NETZ + "` in the simulation",
                        (n, e, s) -> (ping(e, s, laptop(n, 1), ANDERES_NETZ, null) != null)
                                || e.gibt(Ereignis.Art.PING_OHNE_ANTWORT, s,
                                x -> x.knoten == laptop(n, 1) && x.ziel.equals(ANDERES_NETZ)))).uebergang());

        // The first step searches from time 0, so the 2.6 experiment counts even if it was done
        // before this task began.
        def("2.7", Regel.schritte(
                Schritt.n("Zuerst das Experiment aus Aufgabe 2.6 machen (`ping " + ANDERES_NETZ
                        + "` auf Laptop-1)",
                        "First do the experiment of task 2.6 (`ping " + ANDERES_NETZ + "` on Laptop-1)",
                        (n, e, s) -> ping(e, 0, laptop(n, 1), ANDERES_NETZ, null) != null),
                Teile.adresse(L4, LEHRER),
                Teile.anSwitch(L4, "Switch Schule", "School switch", RegelnStandard::switchSchule),
                Schritt.n("Laptop-1: nach dem Experiment `ping " + LEHRER + "` eingeben –"
                                + " Laptop-4 muss wieder antworten (Simulation neu starten)",
                        "Laptop-1: after the experiment type `ping " + LEHRER + "` – Laptop-4 must"
                                + " answer again (restart the simulation)",
                        (n, e, s) -> {
                            // The successful ping must come after both the step start and the
                            // experiment; Math.max picks the later time. Example: with s=500 and
                            // alt.zeit=800, only pings after 800 count.
                            Ereignis alt = ping(e, 0, laptop(n, 1), ANDERES_NETZ, null);
                            return alt != null && pingOk(e, Math.max(s, alt.zeit), laptop(n, 1), LEHRER);
                        })));

        // The area and the label are tied to the school switch; Regeln.mitAdressen requires the
        // network address in the label text.
        def("2.8", Regel.schritte(
                Teile.flaeche("Schulnetz", "school network", RegelnStandard::switchSchule),
                Teile.mitEtikett("Oben links in die Fläche das Etikett „Schulnetz " + SCHULNETZ
                                + "“ schreiben (Klick auf das +)",
                        "Write the label “School network " + SCHULNETZ + "” at the top left of the"
                                + " field (click the +)",
                        RegelnStandard::switchSchule, Regeln.mitAdressen(SCHULNETZ))));
    }

    // ===== Kapitel 3: Ein Webserver ========================================================================================

    /** Die Absätze eines Inhalts als Text, jeder auf eine Zeile gebracht. */
    static List<String> absaetze(String html) {
        // The pattern ignores case, lets "." match line breaks, and allows "<p>" or "<p" followed
        // by whitespace and attributes, so "<pre>" does not match. The lazy group ends at the
        // first "</p>". Example: "<p class=x>Hallo\n  Welt</p>" gives "Hallo Welt". Empty
        // paragraphs are dropped, and null HTML gives an empty list.
        List<String> ergebnis = new ArrayList<>();
        if (html == null) {
            return ergebnis;
        }
        Matcher m = Pattern.compile("(?is)<p(?:\\s[^>]*)?>(.*?)</p>").matcher(html);
        while (m.find()) {
            String text = Netz.text(m.group(1)).replaceAll("\\s+", " ").trim();
            if (!text.isEmpty()) {
                ergebnis.add(text);
            }
        }
        return ergebnis;
    }

    /**
     * Cache for startseitenAbsaetze. It stays null until the first call and is guarded by that
     * method's lock.
     */
    private static List<String> startseitenAbsaetze;

    /** Die Absätze der festen Seiten „index.html" und „index_en.html" – nicht vom Nutzer geschrieben. */
    static synchronized List<String> startseitenAbsaetze() {
        // Each template is read once from the classpath. A missing or unreadable template adds
        // nothing, and the cache is set even if empty, so there is no later retry.
        if (startseitenAbsaetze == null) {
            List<String> alle = new ArrayList<>();
            for (String datei : new String[]{"index.html", "index_en.html"}) {
                try (InputStream in = RegelnStandard.class
                        .getResourceAsStream("/zalnerex/modern/web/startseite/" + datei)) {
                    if (in != null) {
                        alle.addAll(absaetze(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                } catch (Exception ignorieren) {
                    // Vorlage nicht lesbar: ihre Absätze fehlen dann in der Liste
                }
            }
            startseitenAbsaetze = alle;
        }
        return startseitenAbsaetze;
    }

    /** Der erste Absatz mit mindestens fünf Zeichen, der nicht auf den festen Startseiten steht. */
    static String eigenerAbsatz(String html) {
        // Paragraphs shorter than five characters and paragraphs from the shipped start pages are
        // skipped, so an unchanged page yields null. Example: "<p>Hallo</p>" qualifies unless a
        // template contains it, while "<p>Hi</p>" is too short.
        for (String absatz : absaetze(html)) {
            if (absatz.length() >= 5 && !startseitenAbsaetze().contains(absatz)) {
                return absatz;
            }
        }
        return null;
    }

    private static void kapitel3() {
        Teile.G nurWS = nur("Webserver", "Web server");

        def("3.1", Regel.schritte(
                Teile.da(nurWS, Rechner.class),
                Teile.adresse(nurWS, WEBSERVER),
                Teile.anSwitch(nurWS, "Switch Schule", "School switch", RegelnStandard::switchSchule)));

        def("3.2", Regel.schritte(
                Teile.installiert(WS, Netz.WEBSERVER),
                Teile.laeuft(WS, Netz.WEBSERVER)));

        // Regeln::startseite filters the HTTP responses, so only a response accepted as the start
        // page passes.
        def("3.3", Regel.schritte(
                Teile.installiert(L2, Netz.WEBBROWSER),
                Schritt.n("Laptop-2: im Webbrowser http://" + WEBSERVER + " aufrufen –"
                                + " die Startseite muss erscheinen",
                        "Laptop-2: open http://" + WEBSERVER + " in the web browser –"
                                + " the start page must appear",
                        (n, e, s) -> http(e, s, laptop(n, 2), WEBSERVER, Regeln::startseite))));

        def("3.4", Regel.schritte(Teile.eigeneUeberschrift(WS)));

        def("3.5", Regel.schritte(
                Schritt.z("Webserver: in `webserver/index.html` unter die Überschrift einen eigenen"
                                + " Absatz schreiben (`<p>…</p>`) und speichern",
                        "Web server: write a paragraph of your own below the heading in"
                                + " `webserver/index.html` (`<p>…</p>`) and save",
                        n -> eigenerAbsatz(Netz.datei(webserver(n), "webserver/index.html")) != null),
                Schritt.n("Laptop-2: die Seite http://" + WEBSERVER + " im Webbrowser neu laden –"
                                + " dein Absatz muss erscheinen",
                        "Laptop-2: reload the page http://" + WEBSERVER + " in the web browser –"
                                + " your paragraph must appear",
                        (n, e, s) -> {
                            // The paragraph is read from the file again at each check. If the file
                            // is edited after the reload, the response no longer contains the new
                            // paragraph until the page is loaded again.
                            String absatz = eigenerAbsatz(Netz.datei(webserver(n), "webserver/index.html"));
                            return absatz != null && http(e, s, laptop(n, 2), WEBSERVER, x ->
                                    Regeln.startseite(x) && absaetze(x.inhalt.toString()).contains(absatz));
                        })));

        // 3.6 needs only a TCP_VERBUNDEN event from Laptop-2 to the web server address, while 3.7
        // needs a full HTTP response.
        def("3.6", Regel.schritte(
                Teile.austausch(L2),
                Schritt.n("Laptop-2: die Seite http://" + WEBSERVER + " noch einmal aufrufen",
                        "Laptop-2: open the page http://" + WEBSERVER + " once more",
                        (n, e, s) -> e.gibt(Ereignis.Art.TCP_VERBUNDEN, s,
                                x -> x.knoten == laptop(n, 2) && x.ziel.equals(WEBSERVER)))));

        def("3.7", Regel.schritte(
                Teile.austausch(L2),
                Schritt.n("Laptop-2: die Seite des Webservers aufrufen, sodass die HTTP-Antwort im"
                                + " Datenaustausch steht",
                        "Laptop-2: open the page of the web server so that the HTTP response is"
                                + " in the data exchange",
                        (n, e, s) -> http(e, s, laptop(n, 2), WEBSERVER, null))));
    }

    // ===== Kapitel 4: Ein Vermittlungsrechner =======================================================================================

    /**
     * Der Router heißt „Router", hat drei Karten mit Maske 255.255.255.0, keine davon mit der
     * Vorgabe-Adresse, steckt mit 192.168.0.1 am Switch Schule und hat die Karten der beiden anderen Netze.
     */
    static boolean routerOk(Netz netz) {
        // The checks run in this order: the name, exactly three cards, the default address and the
        // /24 mask on each card, the school card cabled to the school switch, and then only the
        // existence of the RGG and DNS cards, without checking their cabling.
        Knoten router = router(netz);
        if (router == null || !Netz.heisst(router, "Router")) {
            return false;
        }
        List<NetzwerkInterface> karten = Netz.nics(router);
        if (karten.size() != 3) {
            return false;
        }
        for (NetzwerkInterface k : karten) {
            // No card may keep ZALNEREX_VORGABE, and every card needs the /24 mask.
            if (ZALNEREX_VORGABE.equals(k.getIp()) || !MASKE.equals(k.getSubnetzMaske())) {
                return false;
            }
        }
        return karteAn(netz, router, ROUTER_SCHULE, switchSchule(netz))
                && Netz.nic(router, ROUTER_RGG) != null
                && Netz.nic(router, ROUTER_DNS) != null;
    }

    /**
     * The step passes when the router has a card with exactly ip and MASKE; rang is only wording.
     * ist lists every card as "address / mask" joined by "; ", or null when none is listed.
     */
    private static Schritt karte(String rang, String rankEn, String ip) {
        return Schritt.z("Router, " + rang + " Karte: IPv4-Adresse " + ip
                        + " und Netzmaske " + MASKE + " eintragen (jede Karte hat einen eigenen Reiter)",
                "Router, " + rankEn + " card: enter the IPv4 address " + ip
                        + " and the netmask " + MASKE + " (every card has a tab of its own)",
                n -> {
                    NetzwerkInterface k = Netz.nic(router(n), ip);
                    return k != null && MASKE.equals(k.getSubnetzMaske());
                })
                .ist(n -> {
                    List<String> teile = new ArrayList<>();
                    for (NetzwerkInterface k : Netz.nics(router(n))) {
                        teile.add(k.getIp() + " / " + k.getSubnetzMaske());
                    }
                    return teile.isEmpty() ? null : Teile.t("Karten: ", "cards: ") + String.join("; ", teile);
                });
    }

    /**
     * 4.1's first step needs a Vermittlungsrechner named "Router"; the later steps use router(n),
     * which can also find it by address.
     */
    private static void kapitel4() {
        // der Name „Router" ist vorgeschrieben
        def("4.1", Regel.schritte(
                Schritt.z("Vermittlungsrechner mit dem Namen „Router“ aufstellen",
                        "Add a router named “Router”",
                        n -> router(n) != null && Netz.heisst(router(n), "Router"))
                        .ist(n -> router(n) == null ? null : "„" + router(n).getName() + "“"),
                Schritt.z("Der Router braucht genau drei Schnittstellen (in seinen Einstellungen:"
                                + " „Verbindungen verwalten“)",
                        "The router needs exactly three interfaces (in its settings:"
                                + " “Manage connections”)",
                        n -> Netz.nics(router(n)).size() == 3)
                        .ist(n -> router(n) == null ? null
                                : String.valueOf(Netz.nics(router(n)).size())),
                karte("1.", "1st", ROUTER_SCHULE),
                karte("2.", "2nd", ROUTER_RGG),
                karte("3.", "3rd", ROUTER_DNS),
                Schritt.z("Die Karte 192.168.0.1 des Routers mit dem Switch Schule verbinden",
                        "Connect the card 192.168.0.1 of the router to the School switch",
                        n -> karteAn(n, router(n), ROUTER_SCHULE, switchSchule(n)))));

        // The Laptop-4 entry uses lehrerLaptop under the label "Laptop-4", so it is found after
        // the rename as well.
        def("4.2", Regel.schritte(
                Teile.gateway(L1, ROUTER_SCHULE),
                Teile.gateway(L2, ROUTER_SCHULE),
                Teile.gateway(L3, ROUTER_SCHULE),
                Teile.gateway(Teile.g("Laptop-4", RegelnStandard::lehrerLaptop), ROUTER_SCHULE),
                Teile.gateway(WS, ROUTER_SCHULE)));

        // Name-only entries; SWR.in and SWR.finde give the switch named "Switch RGG" and no other.
        Teile.G SWR = nur("Switch RGG", "RGG switch");
        Teile.G nurSH = nur("Shop");
        Teile.G nurBUE = nur("Büro-Laptop", "Office laptop");

        // The first step reuses routerOk, so every condition of 4.1 must still hold here.
        def("4.3", Regel.schritte(
                Schritt.z("Der Router ist eingerichtet wie in Aufgabe 4.1",
                        "The router is set up as in task 4.1",
                        RegelnStandard::routerOk),
                Teile.da(SWR, Switch.class),
                Schritt.z("Den Switch RGG mit der 2. Karte des Routers (" + ROUTER_RGG + ") verbinden",
                        "Connect the RGG switch to the 2nd card of the router (" + ROUTER_RGG + ")",
                        n -> karteAn(n, router(n), ROUTER_RGG, SWR.in(n))),
                Teile.da(nurSH, Rechner.class),
                Teile.adresse(nurSH, SHOP),
                Teile.gateway(nurSH, ROUTER_RGG),
                Teile.anSwitch(nurSH, "Switch RGG", "RGG switch", SWR.finde),
                Teile.da(nurBUE, Notebook.class),
                Teile.adresse(nurBUE, BUERO),
                Teile.gateway(nurBUE, ROUTER_RGG),
                Teile.anSwitch(nurBUE, "Switch RGG", "RGG switch", SWR.finde)));

        // The heading passes if its lower-case text contains "ravensberger24", so other wording
        // around the shop name is accepted. ist shows the current heading in quotes.
        def("4.4", Regel.schritte(
                Teile.installiert(SH, Netz.WEBSERVER),
                Schritt.z("Shop: mit dem Text-Editor in `webserver/index.html` die Überschrift in"
                                + " „Ravensberger24 – Getränke online“ ändern und speichern",
                        "Shop: with the text editor, change the heading in `webserver/index.html`"
                                + " to “Ravensberger24 – Drinks online” and save",
                        n -> Netz.h1(Netz.datei(shop(n), "webserver/index.html"))
                                .toLowerCase(Locale.ROOT).contains("ravensberger24"))
                        .ist(n -> shop(n) == null ? null
                                : "„" + Netz.h1(Netz.datei(shop(n), "webserver/index.html")) + "“"),
                Teile.laeuft(SH, Netz.WEBSERVER)));

        // Regeln.seiteMit checks the HTTP response for the text "Ravensberger24".
        def("4.5", Regel.schritte(
                Teile.pingt(L1, SHOP),
                Schritt.n("Laptop-2: im Webbrowser http://" + SHOP + " öffnen – die Shop-Seite"
                                + " muss erscheinen",
                        "Laptop-2: open http://" + SHOP + " in the web browser – the shop page"
                                + " must appear",
                        (n, e, s) -> http(e, s, laptop(n, 2), SHOP,
                                x -> Regeln.seiteMit(x, "Ravensberger24")))));

        // The ping search starts at time 0 and accepts a ping command with an empty typ, or a ping
        // that got no answer. The second step then needs the gateway set back.
        def("4.6", Regel.schritte(
                Schritt.n("Bei Laptop-3 das Gateway löschen, dann in der Simulation auf Laptop-3"
                                + " `ping " + SHOP + "` eingeben",
                        "Delete the gateway of Laptop-3, then type `ping " + SHOP + "` on Laptop-3"
                                + " in the simulation",
                        (n, e, s) -> {
                            Knoten laptop3 = laptop(n, 3);
                            return (ping(e, 0, laptop3, SHOP, x -> x.typ.isEmpty()) != null)
                                    || e.gibt(Ereignis.Art.PING_OHNE_ANTWORT, 0,
                                    x -> x.knoten == laptop3 && x.ziel.equals(SHOP));
                        }),
                Schritt.z("Danach bei Laptop-3 das Gateway " + ROUTER_SCHULE + " wieder eintragen",
                        "Afterwards enter the gateway " + ROUTER_SCHULE + " at Laptop-3 again",
                        n -> ROUTER_SCHULE.equals(Netz.gateway(laptop(n, 3)))).frei()
                        .danach()));

        // The answer must name RGGNETZ as judged by Regeln.ipAntwort.
        def("4.7", Regel.schritte(
                Teile.flaeche("RGG-Netz", "RGG network", RegelnStandard::switchRgg),
                Teile.mitEtikett("Oben links in die Fläche ein Etikett mit dem Namen und der"
                                + " Netzadresse des RGG-Netzes schreiben (Klick auf das +)",
                        "Write a label with the name and the network address of the RGG network"
                                + " at the top left of the field (click the +)",
                        RegelnStandard::switchRgg, Regeln.mitAdressen(RGGNETZ)))
                .antwort((n, e, a) -> Regeln.ipAntwort(a, RGGNETZ)));
    }

    // ===== Kapitel 5: DNS =========================================================================================================

    private static void kapitel5() {
        Teile.G SWD = nur("Switch DNS-Anbieter", "DNS provider switch");
        Teile.G nurDNS = nur("DNS-Server", "DNS server");

        def("5.1", Regel.schritte(
                Teile.da(SWD, Switch.class),
                Schritt.z("Den Switch DNS-Anbieter mit der 3. Karte des Routers"
                                + " (" + ROUTER_DNS + ") verbinden",
                        "Connect the DNS provider switch to the 3rd card of the router"
                                + " (" + ROUTER_DNS + ")",
                        n -> karteAn(n, router(n), ROUTER_DNS, SWD.in(n))),
                Teile.da(nurDNS, Rechner.class),
                Teile.adresse(nurDNS, DNS_SERVER),
                Teile.gateway(nurDNS, ROUTER_DNS),
                Teile.anSwitch(nurDNS, "Switch DNS-Anbieter", "DNS provider switch", SWD.finde)));

        def("5.2", Regel.schritte(
                Teile.installiert(DNSG, Netz.DNSSERVER),
                eintrag("A", WWW_SCHULE, WEBSERVER),
                eintrag("A", WWW_SHOP, SHOP),
                Teile.laeuft(DNSG, Netz.DNSSERVER)));

        // Laptop-4 is found through lehrerLaptop and the office laptop through buero, so each one
        // is found by name or by address.
        def("5.3", Regel.schritte(
                Teile.dns(L1, DNS_SERVER),
                Teile.dns(L2, DNS_SERVER),
                Teile.dns(L3, DNS_SERVER),
                Teile.dns(Teile.g("Laptop-4", RegelnStandard::lehrerLaptop), DNS_SERVER),
                Teile.dns(BUE, DNS_SERVER)));

        // Both a nslookup command on Laptop-1 and a DNS answer resolving WWW_SHOP to SHOP are
        // needed; the typed answer must name SHOP.
        def("5.4", Regel.schritte(
                Schritt.n("Laptop-1: in der Befehlszeile `nslookup " + WWW_SHOP + "` eingeben –"
                                + " der DNS-Server muss antworten",
                        "Laptop-1: type `nslookup " + WWW_SHOP + "` in the command line – the"
                                + " DNS server must answer",
                        (n, e, s) -> befehl(e, s, laptop(n, 1), "nslookup")
                                && dnsAntwort(e, s, laptop(n, 1), WWW_SHOP, SHOP)))
                .antwort((n, e, a) -> Regeln.ipAntwort(a, SHOP)));

        def("5.5", Regel.schritte(
                Schritt.n("Laptop-2: im Webbrowser " + WWW_SHOP + " öffnen – die Shop-Seite muss"
                                + " erscheinen",
                        "Laptop-2: open " + WWW_SHOP + " in the web browser – the shop page must"
                                + " appear",
                        (n, e, s) -> dnsAntwort(e, s, laptop(n, 2), WWW_SHOP, SHOP)
                                && http(e, s, laptop(n, 2), SHOP, x -> x.host.startsWith(WWW_SHOP))),
                Schritt.n("Büro-Laptop: den Webbrowser installieren und " + WWW_SCHULE
                                + " öffnen – die Schulseite muss erscheinen",
                        "Office laptop: install the web browser and open " + WWW_SCHULE
                                + " – the school page must appear",
                        (n, e, s) -> dnsAntwort(e, s, buero(n), WWW_SCHULE, WEBSERVER)
                                && http(e, s, buero(n), WEBSERVER, x -> x.host.startsWith(WWW_SCHULE)))));

        def("5.6", Regel.schritte(
                Teile.flaeche("Netz des DNS-Anbieters", "network of the DNS provider",
                        RegelnStandard::switchDns),
                Teile.mitEtikett("Oben links in die Fläche das Etikett „DNS-Anbieter "
                                + DNSNETZ + "“ schreiben (Klick auf das +)",
                        "Write the label “DNS provider " + DNSNETZ + "” at the top left of the"
                                + " field (click the +)",
                        RegelnStandard::switchDns, Regeln.mitAdressen(DNSNETZ))));
    }

    // ===== Kapitel 6: E-Mail ========================================================================================================

    /** Der Mailserver ist fest eingerichtet, hängt am Switch, läuft und hat die Maildomain und die erwarteten Konten. */
    static boolean mailserverOk(Netz netz, Knoten knoten, String ip, String gateway, Knoten switchKnoten,
                                String maildomain, String... konten) {
        // Fails early when any of these fails: a Rechner with the fixed address, mask and gateway,
        // the DNS server entry, and membership in the switch's segment. Then the email server, its
        // running state, its mail domain (trimmed, any case) and every account are checked.
        if (!(knoten instanceof Rechner) || !fest(knoten, ip, gateway)
                || !DNS_SERVER.equals(Netz.dns(knoten))
                || switchKnoten == null || !netz.segment(switchKnoten).contains(knoten)) {
            return false;
        }
        Anwendung a = Netz.software(knoten, Netz.EMAILSERVER);
        if (!(a instanceof EmailServer)) {
            return false;
        }
        EmailServer server = (EmailServer) a;
        if (!server.isAktiv()
                || !maildomain.equalsIgnoreCase(String.valueOf(server.getMailDomain()).trim())) {
            return false;
        }
        for (String k : konten) {
            if (!Regeln.hatKonto(server, k)) {
                return false;
            }
        }
        return true;
    }

    /** Das E-Mail-Programm führt {@code adresse} mit {@code smtp} (Name oder IP) als SMTP- und Abruf-Server. */
    static boolean programmOk(Knoten knoten, String adresse, String smtp, String smtpIp) {
        // Only an EmailAnwendung counts.
        Anwendung a = Netz.software(knoten, Netz.EMAILPROGRAMM);
        if (!(a instanceof EmailAnwendung)) {
            return false;
        }
        Map<String, EmailKonto> liste = ((EmailAnwendung) a).holeKontoListe();
        // An empty or null account list leads to a call to laden and a second read; a still-null
        // list fails.
        if (liste == null || liste.isEmpty()) {
            ((EmailAnwendung) a).laden();
            liste = ((EmailAnwendung) a).holeKontoListe();
        }
        if (liste == null) {
            return false;
        }
        for (EmailKonto konto : liste.values()) {
            String smtpName = Netz.name(konto.getSmtpserver());
            String popName = Netz.name(konto.getPop3server());
            if (adresse.equalsIgnoreCase(String.valueOf(konto.getEmailAdresse()).trim())
                    && (smtp.equalsIgnoreCase(smtpName) || smtpIp.equals(smtpName))
                    && (smtp.equalsIgnoreCase(popName) || smtpIp.equals(popName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * smtpIp lets the account name the server by address instead of by host name.
     */
    private static Schritt konto(Teile.G g, String adresse, String smtp, String smtpIp) {
        return Schritt.z(g.de + ": im E-Mail-Programm das Konto " + adresse
                        + " einrichten, als SMTP- und IMAP-Server jeweils " + smtp,
                g.en + ": set up the account " + adresse
                        + " in the email program, with " + smtp + " as SMTP and as IMAP server",
                n -> programmOk(g.in(n), adresse, smtp, smtpIp));
    }

    private static void kapitel6() {
        // The addresses and host names are built from the domain constants, for example "mail." +
        // DOMAIN_RGG gives the RGG mail host.
        String anna = "anna@" + DOMAIN_SCHULE;
        String ben = "ben@" + DOMAIN_SCHULE;
        String verkauf = "verkauf@" + DOMAIN_RGG;
        String hostRgg = "mail." + DOMAIN_RGG;
        String hostSchule = "mail." + DOMAIN_SCHULE;

        def("6.1", regel(mailserver(nur("Mailserver RGG", "RGG mail server"), MAIL_RGG, ROUTER_RGG,
                "Switch RGG", "RGG switch", RegelnStandard::switchRgg, DOMAIN_RGG, "verkauf")));

        def("6.2", Regel.schritte(eintrag("A", hostRgg, MAIL_RGG)));

        def("6.3", Regel.schritte(
                Teile.installiert(BUE, Netz.EMAILPROGRAMM),
                konto(BUE, verkauf, hostRgg, MAIL_RGG)));

        // Sender and recipient are both verkauf, with no relaying server. The fetch must come
        // after that send, found from its time onward.
        def("6.4", Regel.schritte(
                Schritt.n("Büro-Laptop: im E-Mail-Programm eine Mail an " + verkauf
                                + " senden („Neu“, dann „Senden“)",
                        "Office laptop: send a mail to " + verkauf + " in the email program"
                                + " (“New”, then “Send”)",
                        (n, e, s) -> smtpEreignis(e, s, MAIL_RGG, null, verkauf, verkauf) != null),
                Schritt.n("Büro-Laptop: danach die Mails abrufen („Abrufen“)",
                        "Office laptop: fetch the mails afterwards (“Fetch”)",
                        (n, e, s) -> {
                            Ereignis send = smtpEreignis(e, s, MAIL_RGG, null, verkauf, verkauf);
                            return send != null && abruf(e, send.zeit, MAIL_RGG, "verkauf",
                                    buero(n)) != null;
                        })));

        // The list from mailserver gets the A record for the school mail host appended, making ten
        // steps for 6.5.
        List<Schritt> mailSchuleSchritte = mailserver(nur("Mailserver Schule", "School mail server"), MAIL_SCHULE,
                ROUTER_SCHULE, "Switch Schule", "School switch", RegelnStandard::switchSchule,
                DOMAIN_SCHULE, "anna", "ben");
        mailSchuleSchritte.add(eintrag("A", hostSchule, MAIL_SCHULE));
        def("6.5", regel(mailSchuleSchritte));

        def("6.6", Regel.schritte(
                konto(L1, anna, hostSchule, MAIL_SCHULE),
                Schritt.n("Laptop-1: als Anna eine Mail an " + ben + " senden",
                        "Laptop-1: send a mail to " + ben + " as Anna",
                        (n, e, s) -> smtpEreignis(e, s, MAIL_SCHULE, null, anna, ben) != null),
                Schritt.n("Laptop-3: das E-Mail-Programm installieren, das Konto " + ben
                                + " einrichten (Server " + hostSchule + ") und die Mail abrufen",
                        "Laptop-3: install the email program, set up the account " + ben
                                + " (server " + hostSchule + ") and fetch the mail",
                        (n, e, s) -> {
                            // The fetch by Laptop-3 for "ben" is searched from the time of Anna's
                            // send, so a fetch from before that does not count.
                            Ereignis send = smtpEreignis(e, s, MAIL_SCHULE, null, anna, ben);
                            return send != null && abruf(e, send.zeit, MAIL_SCHULE, "ben",
                                    laptop(n, 3)) != null;
                        })));

        // The MX records point to host names, not addresses; 6.2 and 6.5 give those names their A
        // records.
        def("6.7", Regel.schritte(
                eintrag("MX", DOMAIN_SCHULE, hostSchule),
                eintrag("MX", DOMAIN_RGG, hostRgg)));

        // Each step replays the chain with a longer prefix, so step k passes only if steps 1 to k
        // happened in order.
        def("6.8", Regel.schritte(
                Schritt.n("Laptop-1: als Anna eine Mail an " + verkauf + " senden",
                        "Laptop-1: send a mail to " + verkauf + " as Anna",
                        (n, e, s) -> bestellung(n, e, s, 1) != null),
                Schritt.n("Büro-Laptop: danach die Mails abrufen",
                        "Office laptop: fetch the mails afterwards",
                        (n, e, s) -> bestellung(n, e, s, 2) != null),
                Schritt.n("Büro-Laptop: auf die Bestellung antworten („Antworten“, dann „Senden“)",
                        "Office laptop: reply to the order (“Reply”, then “Send”)",
                        (n, e, s) -> bestellung(n, e, s, 3) != null),
                Schritt.n("Laptop-1: danach als Anna die Mails abrufen",
                        "Laptop-1: fetch the mails as Anna afterwards",
                        (n, e, s) -> bestellung(n, e, s, 4) != null)));
    }

    /** Die Kette der Bestellung und ihrer Antwort, bis zu {@code schritt}. */
    private static Ereignis bestellung(Netz netz, Ereignisse ereignisse, long nach, int schritt) {
        // Each stage searches from the previous event's time. Stage 1 is Anna's mail to verkauf,
        // relayed from MAIL_SCHULE to MAIL_RGG. Stage 2 is the fetch by the office laptop, stage 3
        // the reply relayed back to MAIL_SCHULE, and stage 4 Anna's fetch on Laptop-1. A missing
        // stage ends the chain with null.
        String anna = "anna@" + DOMAIN_SCHULE;
        String verkauf = "verkauf@" + DOMAIN_RGG;
        Ereignis ereignis = smtpEreignis(ereignisse, nach, MAIL_RGG, MAIL_SCHULE, anna, verkauf);
        if (ereignis != null && schritt >= 2) {
            ereignis = abruf(ereignisse, ereignis.zeit, MAIL_RGG, "verkauf", buero(netz));
        }
        if (ereignis != null && schritt >= 3) {
            ereignis = smtpEreignis(ereignisse, ereignis.zeit, MAIL_SCHULE, MAIL_RGG, verkauf, anna);
        }
        if (ereignis != null && schritt >= 4) {
            ereignis = abruf(ereignisse, ereignis.zeit, MAIL_SCHULE, "anna", laptop(netz, 1));
        }
        return ereignis;
    }

    // ===== Kapitel 7: DHCP ============================================================================================================

    /** Der DHCP-Server ist eingerichtet, angeknipst und verteilt die vorgeschriebenen Werte. */
    static boolean dhcpOk(Netz netz) {
        // Compares every value as an exact string. Gateway and DNS server come from
        // determineGatewayip and determineDnsserverip, which 7.2 notes take them from the server's
        // PC.
        DHCPServer d = Netz.dhcpServer(dhcpServerPc(netz));
        return d != null
                && d.isAktiv()
                && DHCP_VON.equals(d.getUntergrenze())
                && DHCP_BIS.equals(d.getObergrenze())
                && MASKE.equals(d.getSubnetzmaske())
                && ROUTER_SCHULE.equals(d.determineGatewayip())
                && DNS_SERVER.equals(d.determineDnsserverip());
    }

    /**
     * Wraps one DHCP condition as a step. A missing server fails the check, and ist reports null
     * when there is no server or wert is null.
     */
    private static Schritt dhcp(String de, String en, Predicate<DHCPServer> ok,
                                java.util.function.Function<DHCPServer, String> wert) {
        return Schritt.z(de, en, n -> {
            DHCPServer d = Netz.dhcpServer(dhcpServerPc(n));
            return d != null && ok.test(d);
        }).ist(n -> {
            DHCPServer d = Netz.dhcpServer(dhcpServerPc(n));
            return (d == null || wert == null) ? null : wert.apply(d);
        });
    }

    private static void kapitel7() {
        Teile.G DHCPSERVER = nur("DHCP-Server", "DHCP server");

        // The cable check asks whether the DHCP PC is in the school switch's segment.
        def("7.1", Regel.schritte(
                Teile.da(DHCPSERVER, Rechner.class),
                Teile.adresse(DHCPSERVER, DHCP_SERVER),
                Teile.gateway(DHCPSERVER, ROUTER_SCHULE),
                Teile.dns(DHCPSERVER, DNS_SERVER),
                Schritt.z("DHCP-Server mit einem Kabel an den Switch Schule anschließen",
                        "Connect the DHCP server to the School switch with a cable",
                        n -> n.segment(switchSchule(n)).contains(DHCPSERVER.in(n)))));

        // Six steps; all except the activation step report the current value through ist.
        def("7.2", Regel.schritte(
                dhcp("DHCP-Server: Knopf „DHCP-Server einrichten“ – Adress-Untergrenze " + DHCP_VON
                                + " eintragen",
                        "DHCP server: button “DHCP server setup” – enter the lower address limit " + DHCP_VON,
                        d -> DHCP_VON.equals(d.getUntergrenze()), d -> d.getUntergrenze()),
                dhcp("DHCP-Server: Adress-Obergrenze " + DHCP_BIS + " eintragen",
                        "DHCP server: enter the upper address limit " + DHCP_BIS,
                        d -> DHCP_BIS.equals(d.getObergrenze()), d -> d.getObergrenze()),
                dhcp("DHCP-Server: Netzmaske " + MASKE + " verteilen",
                        "DHCP server: hand out the netmask " + MASKE,
                        d -> MASKE.equals(d.getSubnetzmaske()), d -> d.getSubnetzmaske()),
                dhcp("DHCP-Server: das Gateway " + ROUTER_SCHULE + " verteilen (er nimmt das Gateway"
                                + " des PCs aus Aufgabe 7.1)",
                        "DHCP server: hand out the gateway " + ROUTER_SCHULE + " (it takes the gateway"
                                + " of the PC of task 7.1)",
                        d -> ROUTER_SCHULE.equals(d.determineGatewayip()), d -> d.determineGatewayip()),
                dhcp("DHCP-Server: den DNS-Server " + DNS_SERVER + " verteilen (er nimmt den"
                                + " DNS-Server des PCs aus Aufgabe 7.1)",
                        "DHCP server: hand out the DNS server " + DNS_SERVER + " (it takes the DNS server"
                                + " of the PC of task 7.1)",
                        d -> DNS_SERVER.equals(d.determineDnsserverip()), d -> d.determineDnsserverip()),
                dhcp("DHCP-Server: das Häkchen „DHCP aktivieren“ setzen",
                        "DHCP server: set the tick “Activate DHCP”",
                        d -> d.isAktiv(), null)));

        def("7.3", Regel.schritte(
                Teile.dhcpAn(L1), Teile.dhcpAn(L2), Teile.dhcpAn(L3),
                Teile.dhcpAn(Teile.g("Laptop-4", RegelnStandard::lehrerLaptop))));

        // Regeln.dhcpAntwort judges the typed answer for Laptop-2 against the range DHCP_VON to
        // DHCP_BIS.
        def("7.4", Regel.schritte(Teile.tippt(L2, "ipconfig", "ipconfig"))
                .antwort((n, e, a) -> Regeln.dhcpAntwort(e, laptop(n, 2), a,
                        DHCP_VON, DHCP_BIS)));

        // The first step passes as soon as any node is named "Lehrer-Laptop". The second needs the
        // static assignment for that laptop's MAC to equal LEHRER.
        def("7.5", Regel.schritte(
                Schritt.z("Laptop-4 in „Lehrer-Laptop“ umbenennen",
                        "Rename Laptop-4 to “Teacher laptop”",
                        n -> n.knoten("Lehrer-Laptop") != null),
                Schritt.z("DHCP-Server, Reiter „Statische Adresszuweisung“: die MAC-Adresse des"
                                + " Lehrer-Laptops mit " + LEHRER + " eintragen",
                        "DHCP server, tab “Static Address Assignment”: enter the MAC address of"
                                + " the teacher laptop with " + LEHRER,
                        n -> LEHRER.equals(Netz.statischeZuweisung(dhcpServerPc(n),
                                Netz.mac(lehrerLaptop(n)))))
                        .ist(n -> {
                            // Reports the assignment found for the laptop's MAC, or a note naming
                            // the MAC when there is none.
                            Knoten lehrer = lehrerLaptop(n);
                            if (lehrer == null) {
                                return null;
                            }
                            String zuweisung = Netz.statischeZuweisung(dhcpServerPc(n), Netz.mac(lehrer));
                            return (zuweisung == null)
                                    ? Teile.t("keine Zuweisung für die MAC-Adresse " + Netz.mac(lehrer),
                                    "no assignment for the MAC address " + Netz.mac(lehrer))
                                    : Netz.mac(lehrer) + " → " + zuweisung;
                        })));

        // LEHRERG finds the laptop under its new name; the restart step checks that its address
        // now equals LEHRER.
        def("7.6", Regel.schritte(
                Schritt.z("Der DHCP-Server ist eingerichtet wie in Aufgabe 7.2",
                        "The DHCP server is set up as in task 7.2",
                        RegelnStandard::dhcpOk),
                Teile.dhcpAn(L1),
                Teile.dhcpAn(LEHRERG).frei(),
                Schritt.z("Die Simulation neu starten – der Lehrer-Laptop bekommt " + LEHRER,
                        "Restart the simulation – the teacher laptop gets " + LEHRER,
                        n -> LEHRER.equals(Netz.ip(lehrerLaptop(n)))).frei()
                        .ist(n -> (lehrerLaptop(n) == null) ? null : Netz.ip(lehrerLaptop(n))),
                Schritt.n("Laptop-1: im Webbrowser " + WWW_SHOP + " öffnen",
                        "Laptop-1: open " + WWW_SHOP + " in the web browser",
                        (n, e, s) -> http(e, s, laptop(n, 1), SHOP, x -> x.host.startsWith(WWW_SHOP))),
                Schritt.n("Laptop-1: im E-Mail-Programm als Anna die Mails abrufen",
                        "Laptop-1: fetch the mails as Anna in the email program",
                        (n, e, s) -> abruf(e, s, MAIL_SCHULE, "anna", laptop(n, 1)) != null)));

        // The label must lie in the school switch's area and name both range bounds.
        def("7.7", Regel.schritte(
                Teile.mitEtikett("Im Dokumentationsmodus ein Textfeld mit beiden Grenzen in die"
                                + " Fläche des Schulnetzes legen: „DHCP: " + DHCP_VON + " – "
                                + DHCP_BIS + "“",
                        "In the documentation mode, put a text field with both limits into the"
                                + " field of the school network: “DHCP: " + DHCP_VON + " – " + DHCP_BIS + "”",
                        RegelnStandard::switchSchule, Regeln.mitAdressen(DHCP_VON, DHCP_BIS))));
    }

    // ===== Kapitel 8: Übungen zur Fehlersuche =======================================================================================

    /** Shop, Büro-Laptop und Mailserver RGG nutzen die Router-Karte am Switch RGG als Gateway. */
    static boolean rggGatewayOk(Netz netz) {
        Knoten router = router(netz);
        Knoten sw = switchRgg(netz);
        if (router == null || sw == null) {
            return false;
        }
        String karte = null;
        for (NetzwerkInterface k : Netz.nics(router)) {
            if (netz.gegenueber(k) == sw) {
                karte = k.getIp();
            }
        }
        if (karte == null || !inNetz(karte, RGGNETZ)) {
            return false;
        }
        for (Knoten rgg : new Knoten[]{shop(netz), buero(netz), mailRgg(netz)}) {
            if (rgg == null || !karte.equals(Netz.gateway(rgg))) {
                return false;
            }
        }
        return true;
    }

    private static void kapitel8() {
        def("A1", stoerung(
                n -> {
                    Knoten laptop2 = laptop(n, 2);
                    return laptop2 != null && inNetz(Netz.ip(laptop2), SCHULNETZ)
                            && (Netz.dhcp(laptop2) || ROUTER_SCHULE.equals(Netz.gateway(laptop2)));
                },
                "Laptop-2 öffnet im Webbrowser http://" + WEBSERVER,
                "Laptop-2 opens http://" + WEBSERVER + " in the web browser",
                (n, e, s) -> http(e, s, laptop(n, 2), WEBSERVER, null)));

        // The fix is the gateway the DHCP server hands out. The proof is a ping answer on a school
        // laptop that uses DHCP, for any address in the RGG network.
        def("A2", stoerung(
                n -> {
                    DHCPServer d = Netz.dhcpServer(dhcpServerPc(n));
                    return d != null && ROUTER_SCHULE.equals(d.determineGatewayip());
                },
                "die Simulation neu starten, dann pingt ein Schul-Laptop ein Gerät im RGG-Netz an,"
                        + " zum Beispiel `ping " + SHOP + "`",
                "restart the simulation, then a school laptop pings a device in the RGG network,"
                        + " for example `ping " + SHOP + "`",
                (n, e, s) -> e.gibt(Ereignis.Art.PING_ANTWORT, s,
                        x -> schulLaptops(n).contains(x.knoten) && Netz.dhcp(x.knoten)
                                && inNetz(x.ziel, RGGNETZ))));

        // Every A record for WWW_SHOP must equal SHOP, so one extra wrong entry fails. This is
        // stricter than the contains test in eintrag.
        def("A3", stoerung(
                n -> {
                    List<String> ziele = Netz.record(dnsServer(n), WWW_SHOP, "A");
                    return !ziele.isEmpty() && ziele.stream().allMatch(SHOP::equals);
                },
                "der Büro-Laptop öffnet im Webbrowser http://" + WWW_SHOP,
                "the Office laptop opens http://" + WWW_SHOP + " in the web browser",
                (n, e, s) -> http(e, s, buero(n), SHOP, x -> x.host.startsWith(WWW_SHOP))));

        def("A4", stoerung(
                n -> Netz.laeuft(shop(n), Netz.WEBSERVER),
                "der Büro-Laptop öffnet die Shop-Seite im Webbrowser",
                "the Office laptop opens the shop page in the web browser",
                (n, e, s) -> http(e, s, buero(n), SHOP, null)));

        // The proof is a mail to verkauf arriving at MAIL_RGG relayed from MAIL_SCHULE; the sender
        // is not checked.
        def("A5", stoerung(
                n -> Netz.record(dnsServer(n), DOMAIN_RGG, "MX").contains("mail." + DOMAIN_RGG),
                "Anna schickt eine neue Mail an verkauf@" + DOMAIN_RGG,
                "Anna sends a new mail to verkauf@" + DOMAIN_RGG,
                (n, e, s) -> smtp(e, s, MAIL_RGG, MAIL_SCHULE, null, "verkauf@" + DOMAIN_RGG)));

        def("A6", stoerung(
                n -> Netz.record(dnsServer(n), WWW_SCHULE, "A").contains(WEBSERVER),
                "der Büro-Laptop öffnet im Webbrowser http://" + WWW_SCHULE,
                "the Office laptop opens http://" + WWW_SCHULE + " in the web browser",
                (n, e, s) -> http(e, s, buero(n), WEBSERVER, x -> x.host.startsWith(WWW_SCHULE))));

        def("A7", stoerung(
                RegelnStandard::rggGatewayOk,
                "der Büro-Laptop pingt den Webserver der Schule an: `ping " + WEBSERVER + "`",
                "the Office laptop pings the web server of the school: `ping " + WEBSERVER + "`",
                (n, e, s) -> pingOk(e, s, buero(n), WEBSERVER)));

        // The proof accepts any IMAP FETCH on the school mail server from the step start onward,
        // whoever the client is.
        def("A8", stoerung(
                n -> {
                    Anwendung a = Netz.software(mailSchule(n), Netz.EMAILSERVER);
                    return (a instanceof EmailServer) && ((EmailServer) a).isAktiv();
                },
                "jemand aus der Schule ruft seine Mails ab, zum Beispiel Anna auf Laptop-1",
                "someone at the school fetches their mails, for example Anna on Laptop-1",
                (n, e, s) -> e.gibt(Ereignis.Art.IMAP, s, x -> x.ziel.equals(MAIL_SCHULE) && x.typ.equals("FETCH"))));

        // Fixed when Laptop-3 hangs on the school switch again; the proof is a successful ping to
        // its gateway.
        def("A9", stoerung(
                n -> amSwitch(n, laptop(n, 3), switchSchule(n)),
                "Laptop-3 pingt sein Gateway an: `ping " + ROUTER_SCHULE + "`",
                "Laptop-3 pings its gateway: `ping " + ROUTER_SCHULE + "`",
                (n, e, s) -> pingOk(e, s, laptop(n, 3), ROUTER_SCHULE)));

        // Three labels, one in each network's area, each naming its network address.
        def("B1", Regel.schritte(
                Teile.mitEtikett("Schulnetz: Gliederungsfläche mit einem Etikett oben links, das"
                                + " Name und Netzadresse nennt",
                        "School network: structure field with a label at the top left that names"
                                + " the network and its address",
                        RegelnStandard::switchSchule, Regeln.mitAdressen(SCHULNETZ)),
                Teile.mitEtikett("RGG-Netz: Gliederungsfläche mit einem Etikett oben links, das"
                                + " Name und Netzadresse nennt",
                        "RGG network: structure field with a label at the top left that names the"
                                + " network and its address",
                        RegelnStandard::switchRgg, Regeln.mitAdressen(RGGNETZ)),
                Teile.mitEtikett("Netz des DNS-Anbieters: Gliederungsfläche mit einem Etikett oben"
                                + " links, das Name und Netzadresse nennt",
                        "Network of the DNS provider: structure field with a label at the top left"
                                + " that names the network and its address",
                        RegelnStandard::switchDns, Regeln.mitAdressen(DNSNETZ))));

        // B2 – direkt neben dem Gerät, nicht irgendwo auf dem Blatt
        def("B2", Regel.schritte(
                Schritt.z("Im Dokumentationsmodus direkt neben den Router ein Textfeld mit seinen"
                                + " drei Adressen legen: " + ROUTER_SCHULE + ", " + ROUTER_RGG + " und "
                                + ROUTER_DNS,
                        "In the documentation mode, put a text field with its three addresses right"
                                + " next to the router: " + ROUTER_SCHULE + ", " + ROUTER_RGG + " and "
                                + ROUTER_DNS,
                        RegelnStandard::routerBeschriftet)));

        // B3 ist immer erfüllt
        def("B3", Regel.zustand(n -> true));
    }

    /** Ein Textfeld höchstens 150 Punkte neben dem Router nennt seine drei Adressen. */
    static boolean routerBeschriftet(Netz netz) {
        // Takes the screen bounds of the router's image, from the last matching item. Without one
        // the check fails.
        Knoten router = router(netz);
        Rectangle knoten = null;
        for (GUIKnotenItem it : GUIContainer.getGUIContainer().getKnotenItems()) {
            if (it.getKnoten() == router) {
                knoten = it.getImageLabel().getBounds();
            }
        }
        if (knoten == null) {
            return false;
        }
        for (GUIDocuItem t : Regeln.textfelder()) {
            // Measures the gap between the rectangles: zero on an axis where they overlap.
            // Example: router at x=100, width 50, and a text field at x=200 give lueckeX=50; with
            // vertical overlap the distance is 50, which passes.
            Rectangle tafel = new Rectangle(t.getX(), t.getY(), t.getWidth(), t.getHeight());
            int lueckeX = Math.max(0, Math.max(tafel.x - (knoten.x + knoten.width), knoten.x - (tafel.x + tafel.width)));
            int lueckeY = Math.max(0, Math.max(tafel.y - (knoten.y + knoten.height), knoten.y - (tafel.y + tafel.height)));
            // Within 150 points the text must also contain all three router addresses.
            if (Math.hypot(lueckeX, lueckeY) <= 150
                    && Regeln.mitAdressen(ROUTER_SCHULE, ROUTER_RGG, ROUTER_DNS).test(t.getText())) {
                return true;
            }
        }
        return false;
    }
}
