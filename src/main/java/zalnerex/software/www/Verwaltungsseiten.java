/*
 * Serves generated HTML status pages from a router's web server instead of files. Each request
 * path maps to a plugin that renders its page at request time from the node's operating system.
 * seite wraps every body in a common frame with title and navigation, uebersicht, routen and log
 * build the bodies, and text escapes markup characters in values put into HTML. Incoming
 * connections pass through neuerMitarbeiter first, which turns away connections to a gateway's WAN
 * address.
 */
package zalnerex.software.www;

import java.text.MessageFormat;
import java.util.List;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.firewall.FirewallRule;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.RouterBetriebssystem;
import zalnerex.software.transportschicht.Socket;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Die eingebaute Verwaltungsoberflaeche eines Routers oder Heimrouters (Port 80, laeuft mit der
 * Simulation): "/" Uebersicht, "/routes" Weiterleitungstabelle mit RIP-Hops, "/log" Firewall mit
 * nummerierten Regeln und verworfenen Paketen. Beim Heimrouter nur aus dem LAN erreichbar. Wird
 * nicht installiert und legt keine Dateien an.
 */
public class Verwaltungsseiten extends WebServer implements I18n {

    /**
     * Marked active so the pages are served without being started by hand. Each plugin ignores the
     * request data and rebuilds its page on every call, so it shows the state at that moment.
     */
    public Verwaltungsseiten() {
        setAktiv(true);
        registrierePlugin("index.html", daten -> seite(messages.getString("verwaltung_msg1"), uebersicht()));
        registrierePlugin("routes", daten -> seite(messages.getString("verwaltung_msg2"), routen()));
        registrierePlugin("log", daten -> seite(messages.getString("verwaltung_msg3"), log()));
    }

    /**
     * Left empty so nothing is written to the router's file system; the registered plugins supply
     * the pages.
     */
    @Override
    void startseiteAnlegen() {
        // keine Dateien im Dateisystem des Routers
    }

    /**
     * On a gateway, a connection whose local address is the WAN interface's IP is closed before a
     * worker is created, so only the other interfaces reach the pages. On other nodes every
     * connection is passed on.
     */
    @Override
    protected void neuerMitarbeiter(Socket socket) {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os != null && os.getKnoten() instanceof Gateway && ((TCPSocket) socket).holeLokaleIPAdresse()
                .equals(((Gateway) os.getKnoten()).holeWANInterface().getIp())) {
            socket.schliessen();
            return;
        }
        super.neuerMitarbeiter(socket);
    }

    /**
     * The node name and title are escaped, while the link texts from the message bundle are
     * inserted as they are. Without a system or node, the name is empty.
     */
    private String seite(String titel, String inhalt) {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        String name = os == null || os.getKnoten() == null ? "" : os.getKnoten().getName();
        return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>" + text(name) + "</title></head>\n<body>\n<h1>"
                + text(titel + " – " + name) + "</h1>\n<p><a href=\"/\">" + messages.getString("verwaltung_msg1")
                + "</a> | <a href=\"/routes\">" + messages.getString("verwaltung_msg2") + "</a> | <a href=\"/log\">"
                + messages.getString("verwaltung_msg3") + "</a></p>\n" + inhalt + "</body>\n</html>\n";
    }

    /**
     * Builds one row per network interface with its IP and subnet mask; without a matching node
     * the table has only its header row.
     */
    private String uebersicht() {
        StringBuilder s = new StringBuilder("<table border=\"1\">\n<tr><th>" + messages.getString("verwaltung_msg4")
                + "</th><th>" + messages.getString("verwaltung_msg5") + "</th></tr>\n");
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os != null && os.getKnoten() instanceof InternetKnoten) {
            for (NetzwerkInterface nic : ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces()) {
                s.append("<tr><td>").append(nic.getIp()).append("</td><td>").append(nic.getSubnetzMaske()).append("</td></tr>\n");
            }
        }
        return s.append("</table>\n").toString();
    }

    /** Die Weiterleitungstabelle; Hops: eigene Netze 0, per RIP gelernte laut RIP-Tabelle. */
    private String routen() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null) {
            return "";
        }
        StringBuilder s = new StringBuilder("<p>" + messages.getString("jroutingdialog_msg2") + ": "
                + messages.getString(os.isRipEnabled() ? "verwaltung_msg6" : "verwaltung_msg7") + "</p>\n<table border=\"1\">\n<tr>");
        for (String k : new String[] { "jroutingdialog_msg3", "jroutingdialog_msg4", "jroutingdialog_msg5",
                "jroutingdialog_msg6", "jroutingdialog_msg12", "verwaltung_msg8" }) {
            s.append("<th>").append(messages.getString(k)).append("</th>");
        }
        s.append("</tr>\n");
        for (String[] z : os.getWeiterleitungstabelle().holeTabelle()) {
            String hops = "rip".equals(z[4]) ? String.valueOf(os.getRIPTable().hops(z[0]))
                    : "auto".equals(z[4]) && !"0.0.0.0".equals(z[0]) ? "0" : "–";
            s.append("<tr><td>").append(z[0]).append("</td><td>").append(z[1]).append("</td><td>").append(z[2])
                    .append("</td><td>").append(z[3]).append("</td><td>").append(z[4]).append("</td><td>").append(hops)
                    .append("</td></tr>\n");
        }
        return s.append("</table>\n").toString();
    }

    /** Die Firewall mit nummerierten Regeln und den zuletzt verworfenen Paketen. */
    private String log() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        // Only a router operating system offers a firewall; any other system, or none, gives an
        // empty page body.
        Firewall fw = os instanceof RouterBetriebssystem ? ((RouterBetriebssystem) os).holeFirewall() : null;
        if (fw == null) {
            return "";
        }
        StringBuilder s = new StringBuilder("<p>" + messages.getString("verwaltung_msg12") + ": "
                + messages.getString(fw.isActivated() ? "verwaltung_msg6" : "verwaltung_msg7") + "</p>\n<ol>\n");
        List<FirewallRule> regeln = fw.getRuleset();
        // Holding the list's monitor during the loop keeps code that locks the same list from
        // changing it mid-iteration.
        synchronized (regeln) {
            for (FirewallRule r : regeln) {
                // Empty addresses, any-protocol and any-port values are shown as "*", e.g. a TCP
                // rule for port 80 from anywhere reads source *, protocol TCP, port 80.
                s.append("<li>").append(text(MessageFormat.format(messages.getString("verwaltung_msg9"),
                        r.srcIP.isEmpty() ? "*" : r.srcIP + "/" + r.srcMask, r.destIP.isEmpty() ? "*" : r.destIP + "/" + r.destMask,
                        r.protocol == FirewallRule.TCP ? "TCP" : r.protocol == FirewallRule.UDP ? "UDP" : "*",
                        r.port == FirewallRule.JEDES ? "*" : String.valueOf(r.port),
                        messages.getString(r.action == FirewallRule.VERWERFEN ? "jfirewalldialog_msg34" : "jfirewalldialog_msg33"))))
                        .append("</li>\n");
            }
        }
        s.append("</ol>\n<h2>").append(messages.getString("jfirewalldialog_msg18")).append("</h2>\n<pre>\n");
        // Each dropped-packet line is escaped before it goes into the pre block.
        for (String zeile : fw.holeVerworfene()) {
            s.append(text(zeile)).append('\n');
        }
        return s.append("</pre>\n").toString();
    }

    private static String text(String t) {
        // Replaces & first so the entities added for < and > are not escaped again; null becomes
        // empty and quotes are left alone.
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
