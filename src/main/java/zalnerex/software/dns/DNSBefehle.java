/*
 * Runs the terminal commands nslookup and host. Each parses its arguments, takes the named server
 * or else the system's DNS server, and checks it with bereit. It then queries through
 * Resolver.abfragen and turns every result line into localized text with the text helper. nslookup
 * sends one query of one type; host sends A and then MX unless -t names a type.
 */
package zalnerex.software.dns;

import java.text.MessageFormat;
import java.util.function.Consumer;

import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/** Die Befehle nslookup und host der Befehlszeile; jede Ausgabezeile geht an {@code aus}. */
public final class DNSBefehle {

    private DNSBefehle() {
    }

    /** nslookup [-type=A|MX|NS] name [server] */
    public static void nslookup(InternetKnotenBetriebssystem os, String[] args, Consumer<String> aus) {
        // Without a type option, nslookup asks for A records.
        String typ = "A", name = null, server = null;
        for (String a : args) {
            String klein = a.toLowerCase();
            if (klein.startsWith("-type=") || klein.startsWith("-query=") || klein.startsWith("-q=")) {
                // The option prefix is matched case-insensitively and the value is upper-cased, so
                // "-Q=mx" yields "MX".
                typ = a.substring(a.indexOf('=') + 1).toUpperCase();
            } else if (name == null) {
                // The first non-option argument is the name; each later one overwrites the server,
                // so the last one wins.
                name = a;
            } else {
                server = a;
            }
        }
        if (name == null) {
            aus.accept(text("sw_terminal_msg9", "nslookup [-type=A|MX|NS] <Name> [DNS-Server]"));
            return;
        }
        String dns = server != null ? server : os.getDNSServer();
        if (!bereit(os, dns, aus)) return;
        aus.accept(text("sw_terminal_msg60", dns));
        // A null result means nothing usable came back (no route, no free port, or a timeout); it
        // is reported as the server not answering.
        DNSNachricht antwort = Resolver.abfragen(os, dns, name, typ);
        if (antwort == null) {
            aus.accept(text("sw_terminal_msg66", dns));
        } else if (antwort.getRcode() != DNSNachricht.RCODE_OK) {
            aus.accept(text("sw_terminal_msg65", dns, name, rcodeName(antwort.getRcode())));
        } else if (antwort.holeAntwortResourceRecords().isEmpty()) {
            aus.accept(text("sw_terminal_msg68", typ, name));
        } else {
            for (ResourceRecord rr : antwort.holeAntwortResourceRecords()) {
                switch (rr.getType()) {
                    case "A" -> {
                        aus.accept(text("sw_terminal_msg61", rr.getDomainname()));
                        aus.accept(text("sw_terminal_msg62", rr.getRdata()));
                    }
                    case "MX" -> aus.accept(text("sw_terminal_msg63", rr.getDomainname(), rr.getRdata()));
                    default -> aus.accept(text("sw_terminal_msg64", rr.getDomainname(), rr.getRdata()));
                }
            }
        }
    }

    /** host [-t A|MX|NS] name [server]: ohne -t Adressen und Mailserver. */
    public static void host(InternetKnotenBetriebssystem os, String[] args, Consumer<String> aus) {
        String typ = null, name = null, server = null;
        for (int i = 0; i < args.length; i++) {
            // "-t" counts only when a value follows it; a trailing "-t" is taken as the name or
            // the server.
            if (args[i].equals("-t") && i + 1 < args.length) typ = args[++i].toUpperCase();
            else if (name == null) name = args[i];
            else server = args[i];
        }
        if (name == null) {
            aus.accept(text("sw_terminal_msg9", "host [-t A|MX|NS] <Name> [DNS-Server]"));
            return;
        }
        String dns = server != null ? server : os.getDNSServer();
        if (!bereit(os, dns, aus)) return;
        boolean gefunden = false, unbekannt = false;
        // With no type, A and MX are asked in turn, so "host example" sends two queries.
        for (String t : typ == null ? new String[] { "A", "MX" } : new String[] { typ }) {
            DNSNachricht antwort = Resolver.abfragen(os, dns, name, t);
            if (antwort == null) {
                aus.accept(text("sw_terminal_msg66", dns));
                // A missing answer ends the whole command, even if an earlier type already printed
                // records.
                return;
            }
            if (antwort.getRcode() != DNSNachricht.RCODE_OK) {
                unbekannt = true;
                // An error code stops any further types and later prints the unknown-name message
                // instead of "not found".
                break;
            }
            for (ResourceRecord rr : antwort.holeAntwortResourceRecords()) {
                gefunden = true;
                String schluessel = rr.getType().equals("A") ? "sw_terminal_msg69"
                        : rr.getType().equals("MX") ? "sw_terminal_msg70" : "sw_terminal_msg71";
                aus.accept(text(schluessel, rr.getDomainname(), rr.getRdata()));
            }
        }
        if (unbekannt) aus.accept(text("sw_terminal_msg72", name));
        else if (!gefunden) aus.accept(text("sw_terminal_msg68", typ == null ? "A/MX" : typ, name));
    }

    private static boolean bereit(InternetKnotenBetriebssystem os, String dns, Consumer<String> aus) {
        if (dns == null || dns.isBlank()) {
            aus.accept(text("sw_terminal_msg67"));
            return false;
        }
        if (!os.isStarted()) {
            aus.accept(text("sw_terminal_msg32"));
            return false;
        }
        return true;
    }

    private static String rcodeName(int rcode) {
        // Only codes 1 to 3 get a label, e.g. 3 gives "3 (NXDOMAIN)" and 5 gives just "5".
        return rcode + (rcode == 3 ? " (NXDOMAIN)" : rcode == 2 ? " (SERVFAIL)" : rcode == 1 ? " (FORMERR)" : "");
    }

    private static String text(String schluessel, Object... werte) {
        String muster = I18n.messages.getString(schluessel);
        // Without arguments the pattern is returned as it is, so quotes and braces in it are not
        // read as MessageFormat syntax.
        return werte.length == 0 ? muster : MessageFormat.format(muster, werte);
    }
}
