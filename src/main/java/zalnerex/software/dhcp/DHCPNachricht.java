package zalnerex.software.dhcp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Eine DHCP-Nachricht als Text: erste Zeile der Typ (DHCPDISCOVER, DHCPOFFER, DHCPREQUEST, DHCPACK,
 * DHCPNAK, DHCPRELEASE), danach Zeilen schluessel=wert, z. B. chaddr, yiaddr, siaddr, mask, router, dns.
 */
public class DHCPNachricht {

    public static final String DISCOVER = "DHCPDISCOVER", OFFER = "DHCPOFFER", REQUEST = "DHCPREQUEST",
            ACK = "DHCPACK", NAK = "DHCPNAK", RELEASE = "DHCPRELEASE";
    /** Ports von Server und Client. */
    public static final int SERVER_PORT = 67, CLIENT_PORT = 68;

    private final String typ;
    private final Map<String, String> felder = new LinkedHashMap<>();

    public DHCPNachricht(String typ) {
        this.typ = typ;
    }

    /** Liest die Textform; null, wenn der Text keine DHCP-Nachricht ist. */
    public static DHCPNachricht lesen(String text) {
        if (text == null || !text.startsWith("DHCP")) return null;
        String[] zeilen = text.split("\r?\n");
        DHCPNachricht n = new DHCPNachricht(zeilen[0].trim().toUpperCase());
        for (int i = 1; i < zeilen.length; i++) {
            int gleich = zeilen[i].indexOf('=');
            if (gleich > 0) n.felder.put(zeilen[i].substring(0, gleich).trim(), zeilen[i].substring(gleich + 1).trim());
        }
        return n;
    }

    public String getTyp() {
        return typ;
    }

    /** Setzt ein Feld; null oder leer laesst es weg. Gibt die Nachricht zurueck. */
    public DHCPNachricht setze(String schluessel, Object wert) {
        if (wert == null || wert.toString().isEmpty()) felder.remove(schluessel);
        else felder.put(schluessel, wert.toString().replace('\n', ' ').replace('=', ' '));
        return this;
    }

    /** Wert eines Felds; leer, wenn es fehlt. */
    public String hole(String schluessel) {
        return felder.getOrDefault(schluessel, "");
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(typ).append('\n');
        felder.forEach((k, v) -> s.append(k).append('=').append(v).append('\n'));
        return s.toString();
    }
}
