package zalnerex.modern.lernpfad;

import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.modern.Texts;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Bausteine deklarativer Zustands- und Nachweis-Schritte fuer die Lernpfad-Regeln: Geraete
 * aufstellen, adressieren, verkabeln, Programme installieren und starten, Befehle tippen. Jeder
 * Schritt traegt einen deutschen und einen englischen Text.
 */
final class Teile {
    private Teile() {}

    /** Netzmaske in einem Netz. */
    static final String MASKE = "255.255.255.0";

    /** Ein benanntes Geraet fuer die Regeln: deutscher und englischer Name und wie es im Netz gefunden wird. */
    static final class G {
        final String de, en;
        final Function<Netz, Knoten> finde;

        G(final String de, final String en, final Function<Netz, Knoten> finde) {
            this.de = de;
            this.en = en;
            this.finde = finde;
        }

        /**
         * The device is looked up again on every call, so a step always sees the current plan. The
         * result is null when the device is missing.
         */
        Knoten in(final Netz netz) { return finde.apply(netz); }

        String name() { return Texts.englisch() ? en : de; }
    }

    /** Ein Geraet mit deutschem und englischem Namen. */
    static G g(final String de, final String en, final Function<Netz, Knoten> finde) {
        return new G(de, en, finde);
    }

    /** Ein Geraet, das in beiden Sprachen denselben Namen traegt. */
    static G g(final String name, final Function<Netz, Knoten> finde) {
        return new G(name, name, finde);
    }

    /** Text in der aktiven Sprache. */
    static String t(final String de, final String en) {
        return Texts.englisch() ? en : de;
    }

    /** Der Wert, falls nicht leer, sonst der Ersatztext in der aktiven Sprache. */
    static String oder(final String wert, final String de, final String en) {
        // A null or blank value falls back to the text in the active language.
        return wert != null && !wert.isBlank() ? wert : t(de, en);
    }

    // ==== Zustand: Geraete aufstellen, adressieren, verkabeln =================================

    /** Ein Geraet mit bestimmtem Namen und in der Klasse steht auf dem Plan. */
    static Schritt da(final G g, final Class<? extends Knoten> klasse) {
        // The label compares exact classes, while the check uses isInstance. A subclass of one of
        // these classes therefore passes the step but is labelled "Gerät"/"device".
        final String de = klasse == Rechner.class ? "PC"
                : klasse == Notebook.class ? "Laptop"
                : klasse == Switch.class ? "Switch"
                : klasse == Vermittlungsrechner.class ? "Vermittlungsrechner"
                : klasse == Gateway.class ? "Heimrouter" : "Gerät";
        final String en = klasse == Rechner.class ? "computer"
                : klasse == Notebook.class ? "laptop"
                : klasse == Switch.class ? "switch"
                : klasse == Vermittlungsrechner.class ? "router"
                : klasse == Gateway.class ? "home router" : "device";
        // isInstance on a missing device (null) is false, so the step fails until a device with
        // this name exists.
        return Schritt.z(de + " mit dem Namen „" + g.de + "“ aufstellen",
                "Add a " + en + " named “" + g.en + "”",
                netz -> klasse.isInstance(g.in(netz)));
    }

    /** Das Geraet traegt fest die Adresse und die Netzmaske {@link #MASKE}. */
    static Schritt adresse(final G g, final String ip) {
        return Schritt.z(g.de + ": IPv4-Adresse " + ip + " und Netzmaske " + MASKE +
                        " eintragen",
                g.en + ": enter the IPv4 address " + ip + " and the netmask " + MASKE,
                netz -> Netz.fest(g.in(netz), ip, MASKE))
                // zeigt, welche Adresse und Maske das Geraet tatsaechlich traegt und ob DHCP an ist
                .ist(netz -> {
                    final var geraet = g.in(netz);
                    if (geraet == null) return null;
                    return oder(Netz.ip(geraet), "keine Adresse", "no address") + " / "
                            + oder(Netz.maske(geraet), "keine Maske", "no mask")
                            + (Netz.dhcp(geraet) ? t(", DHCP ist eingeschaltet", ", DHCP is switched on") : "");
                });
    }

    /**
     * The step passes only on exact string equality with ziel. Without a gateway the reading shows
     * "leer"/"empty".
     */
    static Schritt gateway(final G g, final String ziel) {
        return Schritt.z(g.de + ": Gateway " + ziel + " eintragen",
                g.en + ": enter the gateway " + ziel,
                netz -> g.in(netz) != null && ziel.equals(Netz.gateway(g.in(netz))))
                .ist(netz -> g.in(netz) == null ? null : oder(Netz.gateway(g.in(netz)), "leer", "empty"));
    }

    /**
     * The step passes only on exact string equality with ziel. Without a DNS server the reading
     * shows "leer"/"empty".
     */
    static Schritt dns(final G g, final String ziel) {
        return Schritt.z(g.de + ": DNS-Server " + ziel + " eintragen",
                g.en + ": enter the DNS server " + ziel,
                netz -> g.in(netz) != null && ziel.equals(Netz.dns(g.in(netz))))
                .ist(netz -> g.in(netz) == null ? null : oder(Netz.dns(g.in(netz)), "leer", "empty"));
    }

    /** Ein bestimmtes Geraet traegt einen bestimmten Namen. */
    static Schritt name(final String de, final String en, final G g, final String name) {
        // Netz.heisst also receives a missing device as null. The reading quotes the current name
        // exactly as it is.
        return Schritt.z(de, en, netz -> Netz.heisst(g.in(netz), name))
                // zeigt den aktuellen Namen des Geraets unveraendert
                .ist(netz -> g.in(netz) == null ? null : "„" + g.in(netz).getName() + "“");
    }

    // ==== Zustand: Software ===================================================================

    /** Das Programm ist auf dem Geraet installiert. {@code klasse} identifiziert es in der Sprachtabelle. */
    static Schritt installiert(final G g, final String klasse) {
        // The step text is built once here for both languages. Only the choice between the two
        // follows the active language.
        return new Texte(g, klasse,
                "{g}: in der Simulation das Programm „{p}“ installieren (Klick auf das Gerät, dann „Software-Installation“)",
                "{g}: install the program “{p}” in the simulation (click the device, then “Software installation”)")
                .z(netz -> Netz.hat(g.in(netz), klasse));
    }

    /** Das Programm laeuft. */
    static Schritt laeuft(final G g, final String klasse) {
        return new Texte(g, klasse,
                "{g}: das Programm „{p}“ in der Simulation öffnen und starten",
                "{g}: open the program “{p}” in the simulation and start it")
                .z(netz -> Netz.laeuft(g.in(netz), klasse));
    }

    // ==== Nachweis: Fenster ===================================================================

    /** Der Datenaustausch des Geraets wurde geoeffnet. */
    static Schritt austausch(final G g) {
        // The device is resolved when the check runs, and only events from von count.
        return Schritt.n("Datenaustausch von " + g.de + " öffnen (in der Simulation: Rechtsklick auf das Gerät, „Datenaustausch anzeigen“)",
                "Open the data exchange of " + g.en + " (in the simulation: right-click the device, “Show data exchange”)",
                (netz, ereignisse, von) -> Regeln.fenster(ereignisse, von, g.in(netz)));
    }

    // ==== Zustand: Lage, Bezeichnung und Dokumentation auf dem Plan ===========================

    /** DHCP ist beim Geraet eingeschaltet. */
    static Schritt dhcpAn(final G g) {
        return Schritt.z(g.de + ": das Häkchen „DHCP zur Konfiguration verwenden“ setzen",
                g.en + ": set the tick “Use DHCP for configuration”",
                netz -> Netz.dhcp(g.in(netz)));
    }

    /** Geraet ist mit einem Kabel an einen bestimmten Switch angeschlossen. */
    static Schritt anSwitch(final G g, final String wo, final String woEn, final Function<Netz, Knoten> switchVon) {
        // switchVon resolves the switch when the check runs, just like the device.
        return Schritt.z(g.de + " mit einem Kabel an den " + wo + " anschließen",
                "Connect " + g.en + " to the " + woEn + " with a cable",
                netz -> Regeln.amSwitch(netz, g.in(netz), switchVon.apply(netz)));
    }

    /** Eine Gliederungsflaeche umfasst das Geraet im Doku-Modus. */
    static Schritt flaeche(final String de, final String en, final Function<Netz, Knoten> finde) {
        // The step passes as soon as Regeln.bereichFeld returns a field for the device.
        return Schritt.z("Im Dokumentationsmodus eine Gliederungsfläche um das " + de +
                        " legen (sein Switch muss in der Fläche liegen)",
                "In the documentation mode, put a structure field around the " + en +
                        " (its switch must lie inside the field)",
                netz -> Regeln.bereichFeld(finde.apply(netz)) != null);
    }

    /** Das Feld um das Geraet traegt eine bestimmte Bezeichnung. */
    static Schritt mitEtikett(final String de, final String en, final Function<Netz,
            Knoten> finde, final Predicate<String> text) {
        return Schritt.z(de, en, netz -> Regeln.etikett(finde.apply(netz), text))
                // zeigt die aktuelle Bezeichnung des Felds
                .ist(netz -> Regeln.etikettText(finde.apply(netz)));
    }

    // ==== Zustand: Inhalt von Dateien =========================================================

    /** Die Ueberschrift der Startseite `webserver/index.html` wurde durch eine eigene ersetzt. */
    static Schritt eigeneUeberschrift(final G g) {
        return Schritt.z(g.de + ": mit dem Text-Editor in `webserver/index.html` den Text zwischen `<h1>` und `</h1>` durch eine eigene Überschrift ersetzen und speichern",
                g.en + ": with the text editor, replace the text between `<h1>` and `</h1>` in `webserver/index.html`" +
                        " by a heading of your own and save",
                netz -> {
                    // An empty heading fails, and so does one that Regeln.startseitenUeberschrift
                    // accepts. Only a non-empty heading that this method rejects counts.
                    final String h1 = Netz.h1(Netz.datei(g.in(netz), "webserver/index.html"));
                    return !h1.isEmpty() && !Regeln.startseitenUeberschrift(h1);
                })
                .ist(netz -> g.in(netz) == null ? null : "„" + Netz.h1(Netz.datei(g.in(netz), "webserver/index.html")) + "“");
    }

    // ==== Nachweis: Bedienschritte ===========================================================

    /** Ein Befehl wurde auf dem Geraet in der Befehlszeile eingegeben. */
    static Schritt tippt(final G g, final String befehl, final String... teile) {
        // Only teile reach the check; befehl appears in the text alone. When changing a step, keep
        // the two consistent by hand.
        return Schritt.n(g.de + ": in der Befehlszeile `" + befehl + "` eingeben",
                g.en + ": type `" + befehl + "` in the command line",
                (netz, ereignisse, von) -> Regeln.befehl(ereignisse, von, g.in(netz), teile));
    }

    /** Ein Ping vom Geraet an das Ziel wurde beantwortet. */
    static Schritt pingt(final G g, final String ziel) {
        // ziel is used both in the displayed command and in the check, so the two always agree.
        return Schritt.n(g.de + ": in der Befehlszeile `ping " + ziel + "` eingeben – es müssen Antworten kommen",
                g.en + ": type `ping " + ziel + "` in the command line – replies must come back",
                (netz, ereignisse, von) -> Regeln.pingOk(ereignisse, von, g.in(netz), ziel));
    }

    /** Texte mit Platzhaltern {g} (Geraet) und {p} (Programmname in der jeweiligen Sprache). */
    private static final class Texte {
        final G g;
        final String klasse;
        final String de, en;

        Texte(final G g, final String klasse, final String de, final String en) {
            this.g = g;
            this.klasse = klasse;
            this.de = de;
            this.en = en;
        }

        /**
         * {g} and {p} are replaced separately in each language, using the device name and program
         * name of that language.
         */
        Schritt z(final Regel.Zustand zustand) {
            return Schritt.z(de.replace("{g}", g.de).replace("{p}", name(false)),
                    en.replace("{g}", g.en).replace("{p}", name(true)), zustand);
        }

        /** Anzeigename des Programms; unbekannte Klassen erscheinen mit ihrem Klassennamen. */
        private String name(final boolean englisch) {
            // Webbrowser and Webserver keep the same name in both languages. Any class not listed
            // here appears with its full class name in both languages.
            if (List.of(Netz.WEBBROWSER, Netz.WEBSERVER).contains(klasse)) {
                return klasse.equals(Netz.WEBBROWSER) ? "Webbrowser" : "Webserver";
            }
            switch (klasse) {
                case Netz.TERMINAL:
                    return englisch ? "Command Line" : "Befehlszeile";
                case Netz.TEXTEDITOR:
                    return englisch ? "Text editor" : "Text-Editor";
                case Netz.DNSSERVER:
                    return englisch ? "DNS server" : "DNS-Server";
                case Netz.EMAILSERVER:
                    return englisch ? "Email server" : "E-Mail-Server";
                case Netz.EMAILPROGRAMM:
                    return englisch ? "Email program" : "E-Mail-Programm";
                case Netz.VPNSERVER:
                    return englisch ? "VPN server" : "VPN-Server";
                case Netz.VPNCLIENT:
                    return englisch ? "VPN client" : "VPN-Client";
                default:
                    return klasse;
            }
        }
    }
}
