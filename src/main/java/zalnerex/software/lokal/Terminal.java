/*
 * Runs a typed command line on the application's thread: befehl splits it into words, picks the
 * command by the lowercased first word and hands the remaining words to it. Each command writes
 * through zeile, which sends every line with a trailing newline to the observers, while VPN blocks
 * go out unchanged. The finally step then clears the busy flag and sends one notification without
 * text to mark the end. Texts come from I18n message keys, filled by MessageFormat. ping and
 * traceroute block on ICMP echoes waiting pingZeit and stop early when the thread is interrupted.
 */
package zalnerex.software.lokal;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.clientserver.ClientAnwendung;
import zalnerex.software.dns.DNSBefehle;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.ServerSocket;
import zalnerex.software.transportschicht.SocketSchnittstelle;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.vermittlungsschicht.IcmpPaket;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vpn.Vpn;

/**
 * Die Eingabeaufforderung eines Rechners: ipconfig, ping, arp, route, traceroute/tracert, netstat,
 * nslookup, host und help. Befehle laufen im Strang der Anwendung; jede Ausgabezeile geht (mit Zeilenende) als
 * Text an die Beobachter, am Ende eines Befehls folgt eine Benachrichtigung ohne Text.
 */
public class Terminal extends ClientAnwendung {

    /** Hoechstzahl der Hops bei traceroute. */
    public static final int MAX_HOPS = 30;

    /**
     * Set on the caller's thread by befehlAusfuehren and cleared on the command's thread in
     * befehl; volatile so isBeschaeftigt sees the change from either thread.
     */
    private volatile boolean beschaeftigt;

    /** Fuehrt die Befehlszeile aus (blockiert nicht; Ausgabe ueber die Beobachter). */
    public void befehlAusfuehren(String zeile) {
        // Set before queueing, so a caller polling isBeschaeftigt right after this returns already
        // sees true, even before the command starts.
        beschaeftigt = true;
        // A null line becomes the empty string, which befehl treats as a command that prints
        // nothing and only signals the end.
        ausfuehren("befehl", new Object[] { zeile == null ? "" : zeile });
    }

    /** Laeuft gerade ein Befehl? */
    public boolean isBeschaeftigt() {
        return beschaeftigt;
    }

    void befehl(String zeile) {
        try {
            // Trimming first keeps a leading blank from producing an empty first word; an
            // all-blank line splits into one empty word, which hits case "". Example: " PING -n 2
            // host " gives name ping and args [-n, 2, host].
            String[] teile = zeile.trim().split("\\s+");
            String name = teile[0].toLowerCase(Locale.ROOT);
            String[] args = new String[teile.length - 1];
            System.arraycopy(teile, 1, args, 0, args.length);
            switch (name) {
                case "":
                    break;
                case "ipconfig":
                case "ifconfig":
                    ipconfig();
                    break;
                case "ping":
                    ping(args);
                    break;
                case "arp":
                    arp();
                    break;
                case "route":
                    route();
                    break;
                case "traceroute":
                case "tracert":
                    traceroute(name, args);
                    break;
                case "netstat":
                    netstat();
                    break;
                case "nslookup":
                    DNSBefehle.nslookup(getSystemSoftware(), args, this::zeile);
                    break;
                case "host":
                    DNSBefehle.host(getSystemSoftware(), args, this::zeile);
                    break;
                case "help":
                case "hilfe":
                case "?":
                    hilfe();
                    break;
                default:
                    // Unknown commands are reported with the word as typed, not the lowercased
                    // name.
                    zeile(text("sw_terminal_msg1", teile[0]));
            }
        } catch (RuntimeException fehler) {
            // Any runtime failure inside a command, such as a failed cast or a missing message
            // key, ends it with one error line; a null exception message prints as null.
            zeile(text("sw_terminal_msg40", String.valueOf(fehler.getMessage())));
        } finally {
            // Runs on every path, including errors, so the busy flag is always cleared and
            // observers always get the end notification.
            beschaeftigt = false;
            benachrichtigeBeobachter();
        }
    }

    // ------------------------------------------------------------------ Befehle

    private void ipconfig() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        // Relies on the node being an InternetKnoten; otherwise the cast throws and befehl reports
        // the error.
        List<NetzwerkInterface> nics = ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces();
        for (int i = 0; i < nics.size(); i++) {
            NetzwerkInterface nic = nics.get(i);
            // Interfaces are numbered from 1, and only when there is more than one.
            if (nics.size() > 1) zeile(text("sw_terminal_msg3", String.valueOf(i + 1)));
            zeile(text("sw_terminal_msg4") + " " + nic.getIp());
            zeile(text("sw_terminal_msg5") + " " + nic.getSubnetzMaske());
            zeile(text("sw_terminal_msg6") + " " + nic.getMac());
        }
        // Missing or empty gateway and DNS values print as -.
        zeile(text("sw_terminal_msg7") + " " + leer(os.getStandardGateway()));
        zeile(text("sw_terminal_msg8") + " " + leer(os.getDNSServer()));
        String vpn = Vpn.ipconfig(os);
        // The VPN block goes out as returned, without zeile's extra newline, and only when
        // Vpn.ipconfig returns text.
        if (!vpn.isEmpty()) benachrichtigeBeobachter(vpn);
    }

    private void ping(String[] args) {
        int anzahl = 4;
        String ziel = null;
        for (int i = 0; i < args.length; i++) {
            // -n and -c take the following word as the count; zahl raises it to at least 1 and
            // falls back to 4 for a non-number. Every other word becomes the target, so the last
            // one wins: "ping a -c 3 b" pings b three times.
            if ((args[i].equals("-n") || args[i].equals("-c")) && i + 1 < args.length) {
                anzahl = zahl(args[++i], 4);
            } else {
                ziel = args[i];
            }
        }
        if (ziel == null) {
            zeile(text("sw_terminal_msg9", "ping <IP>"));
            return;
        }
        String ip = aufloesen(ziel);
        // Stops here without further output, because aufloesen or laeuft has already printed the
        // reason.
        if (ip == null || !laeuft()) return;
        zeile(text("sw_terminal_msg11", ip));
        int empfangen = 0;
        for (int seq = 1; seq <= anzahl && !Thread.currentThread().isInterrupted(); seq++) {
            long start = System.currentTimeMillis();
            // Uses the standard TTL and seq as the sequence number; a null result is reported with
            // sw_terminal_msg13 and counts as lost, and a non-echo reply goes through fehlerText.
            IcmpPaket antwort = getSystemSoftware().holeIcmp().ping(ip, IP.STANDARD_TTL, seq, pingZeit());
            long dauer = System.currentTimeMillis() - start;
            if (antwort == null) {
                zeile(text("sw_terminal_msg13", String.valueOf(seq)));
            } else if (antwort.isEchoResponse()) {
                empfangen++;
                zeile(text("sw_terminal_msg12", antwort.getSender(), String.valueOf(seq),
                        String.valueOf(antwort.getTtl()), String.valueOf(dauer)));
            } else {
                zeile(fehlerText(antwort, seq));
            }
            // Pads each round to about 500 ms: a 120 ms reply waits 380 ms more, and a reply of
            // 500 ms or longer waits not at all; there is no pause after the last round.
            if (seq < anzahl) pause(500 - dauer);
        }
        // The loss percentage uses integer division: 4 sent and 3 received give 1 lost and 25.
        int verloren = anzahl - empfangen;
        zeile(text("sw_terminal_msg16", ip, String.valueOf(anzahl), String.valueOf(empfangen),
                String.valueOf(verloren), String.valueOf(anzahl == 0 ? 0 : verloren * 100 / anzahl)));
    }

    private void traceroute(String befehl, String[] args) {
        if (args.length == 0) {
            zeile(text("sw_terminal_msg9", befehl + " <IP>"));
            return;
        }
        // Only the last argument is used as the target; earlier words are ignored.
        String ip = aufloesen(args[args.length - 1]);
        if (ip == null || !laeuft()) return;
        zeile(text("sw_terminal_msg24", ip, String.valueOf(MAX_HOPS)));
        int ohneAntwort = 0;
        for (int ttl = 1; ttl <= MAX_HOPS && !Thread.currentThread().isInterrupted(); ttl++) {
            long start = System.currentTimeMillis();
            // The TTL grows by one each round and is also passed as the sequence number.
            IcmpPaket antwort = getSystemSoftware().holeIcmp().ping(ip, ttl, ttl, pingZeit());
            long dauer = System.currentTimeMillis() - start;
            String nr = String.format("%3d  ", ttl);
            if (antwort == null) {
                zeile(nr + "*  " + text("sw_terminal_msg26"));
                // Three unanswered hops in a row end the trace; any answer resets the count.
                if (++ohneAntwort >= 3) break;
                continue;
            }
            ohneAntwort = 0;
            // An unreachable reply ends the trace with its error line.
            if (antwort.getIcmpType() == IcmpPaket.UNERREICHBAR) {
                zeile(nr + fehlerText(antwort, ttl));
                return;
            }
            zeile(nr + antwort.getSender() + pad(17 - antwort.getSender().length(), " ") + dauer + " ms");
            // An echo reply means the target itself answered, so the trace is complete; any other
            // answer, such as time exceeded, continues with the next TTL.
            if (antwort.isEchoResponse()) {
                zeile(text("sw_terminal_msg25"));
                return;
            }
        }
    }

    private void arp() {
        List<String[]> tabelle = getSystemSoftware().holeArp().holeTabelle();
        if (tabelle.isEmpty()) {
            zeile(text("sw_terminal_msg17"));
            return;
        }
        // The column headers reuse the ipconfig address and MAC labels with a trailing colon
        // removed; each row pads its first field to 18 characters.
        String ipKopf = ohneDoppelpunkt(text("sw_terminal_msg4"));
        zeile(ipKopf + pad(18 - ipKopf.length(), " ") + ohneDoppelpunkt(text("sw_terminal_msg6")));
        for (String[] e : tabelle) {
            zeile(e[0] + pad(18 - e[0].length(), " ") + e[1]);
        }
    }

    private void route() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        // A method reference handed to Vpn.route, so its lines use the same padding.
        BiFunction<Integer, String, String> pad = Terminal::pad;
        zeile(text("sw_terminal_msg19"));
        zeile(routenZeile(new String[] { text("sw_terminal_msg20"), text("sw_terminal_msg21"), text("sw_terminal_msg22"),
                text("sw_terminal_msg23") }));
        for (String[] e : os.getWeiterleitungstabelle().holeTabelle()) {
            // The third and fourth fields of each forwarding entry are printed swapped, so they
            // line up with the header order.
            zeile(routenZeile(new String[] { e[0], e[1], e[3], e[2] }));
        }
        String vpn = Vpn.route(os, pad);
        if (!vpn.isEmpty()) benachrichtigeBeobachter(vpn);
    }

    private static String routenZeile(String[] spalten) {
        // Each column is padded to 15 characters and closed by " | ", then trailing blanks are
        // stripped, so every line ends in "|".
        StringBuilder s = new StringBuilder("| ");
        for (String spalte : spalten) {
            s.append(spalte).append(pad(15 - spalte.length(), " ")).append(" | ");
        }
        return s.toString().stripTrailing();
    }

    private void netstat() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        // The local address shown for listening TCP ports and for UDP ports is the sender address
        // the IP layer picks for a broadcast.
        String eigene = os.holeIP().absenderFuer(IP.BROADCAST);
        String[] kopf = { text("sw_terminal_msg27"), text("sw_terminal_msg28"), text("sw_terminal_msg29"),
                text("sw_terminal_msg30") };
        zeile(netstatZeile(kopf));
        int zeilen = 0;
        for (Map.Entry<Integer, SocketSchnittstelle> e : os.holeTcp().holePorts().entrySet()) {
            // Only server sockets in the TCP port map become LISTEN rows; open connections come
            // from holeVerbindungen.
            if (e.getValue() instanceof ServerSocket) {
                zeile(netstatZeile(new String[] { "TCP", eigene + ":" + e.getKey(), "0.0.0.0:0", "LISTEN" }));
                zeilen++;
            }
        }
        for (TCPSocket s : os.holeTcp().holeVerbindungen()) {
            zeile(netstatZeile(new String[] { "TCP", s.holeLokaleIPAdresse() + ":" + s.holeLokalenPort(),
                    s.holeZielIPAdresse() + ":" + s.holeZielPort(), s.holeZustand().name() }));
            zeilen++;
        }
        for (Integer port : os.holeUdp().holePorts().keySet()) {
            zeile(netstatZeile(new String[] { "UDP", eigene + ":" + port, "*:*", "" }));
            zeilen++;
        }
        // zeilen counts all rows, so an empty table prints a notice instead.
        if (zeilen == 0) zeile(text("sw_terminal_msg31"));
    }

    private static String netstatZeile(String[] spalten) {
        // Widths for protocol, local, remote and state, with the last column left unpadded; every
        // caller passes exactly four columns.
        int[] breiten = { 7, 24, 24, 0 };
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < spalten.length; i++) {
            s.append(spalten[i]).append(pad(breiten[i] - spalten[i].length(), " "));
        }
        return s.toString().stripTrailing();
    }

    private void hilfe() {
        zeile(text("sw_terminal_msg2"));
        // The help text is keys sw_terminal_msg33 to msg39 followed by msg73 and msg74, each
        // indented two spaces.
        for (int i = 33; i <= 39; i++) {
            zeile("  " + text("sw_terminal_msg" + i));
        }
        zeile("  " + text("sw_terminal_msg73"));
        zeile("  " + text("sw_terminal_msg74"));
    }

    // ------------------------------------------------------------------ Hilfen

    private String fehlerText(IcmpPaket antwort, int seq) {
        // Time exceeded uses sw_terminal_msg14 and every other ICMP type uses msg15; both get the
        // sender and the number.
        String schluessel = antwort.getIcmpType() == IcmpPaket.ZEIT_UEBERSCHRITTEN ? "sw_terminal_msg14" : "sw_terminal_msg15";
        return text(schluessel, antwort.getSender(), String.valueOf(seq));
    }

    /** Zieladresse aus Name oder IP; meldet einen unbekannten Namen und gibt dann null. */
    private String aufloesen(String ziel) {
        // Resolution is left to the system software; null means the name is unknown, and it is
        // reported here once.
        String ip = getSystemSoftware().aufloesen(ziel);
        if (ip == null) zeile(text("sw_terminal_msg10", ziel));
        return ip;
    }

    private boolean laeuft() {
        // Commands that send packets need the system software started; otherwise one line explains
        // this and the command stops.
        if (getSystemSoftware().isStarted()) return true;
        zeile(text("sw_terminal_msg32"));
        return false;
    }

    /** Wartezeit auf eine Echo-Antwort in Millisekunden. */
    public static long pingZeit() {
        // The wait is four round-trip times, but never below 2000 ms: 300 gives 2000 and 800 gives
        // 3200.
        return Math.max(2000, 4 * Verbindung.holeRTT());
    }

    private static void pause(long ms) {
        // Waits of zero or less return at once.
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException abbruch) {
            // Restores the interrupt flag, so the ping and traceroute loop conditions see it and
            // stop.
            Thread.currentThread().interrupt();
        }
    }

    /** n Wiederholungen des Zeichens (n <= 0: leer); so auch fuer {@link Vpn#route}. */
    static String pad(Integer n, String zeichen) {
        // Takes a boxed Integer to fit the BiFunction given to Vpn.route; null or n <= 0 yields an
        // empty string.
        return n == null || n <= 0 ? "" : zeichen.repeat(n);
    }

    private static String ohneDoppelpunkt(String text) {
        // Only one trailing colon is removed.
        return text.endsWith(":") ? text.substring(0, text.length() - 1) : text;
    }

    private static String leer(String wert) {
        return wert == null || wert.isEmpty() ? "-" : wert;
    }

    private static int zahl(String text, int standard) {
        try {
            // Parsed counts are raised to at least 1, so 0 and -5 give 1; a non-number gives the
            // default.
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException falsch) {
            return standard;
        }
    }

    /** Eine Ausgabezeile an die Beobachter. */
    private void zeile(String text) {
        // Adds the line end; befehl's finally step sends the separate end-of-command notification.
        benachrichtigeBeobachter(text + "\n");
    }

    private static String text(String schluessel, Object... werte) {
        String muster = I18n.messages.getString(schluessel);
        // MessageFormat is applied only when values are given, so patterns without arguments are
        // returned exactly as stored.
        return werte.length == 0 ? muster : MessageFormat.format(muster, werte);
    }
}
