/*
 * Holds one network card's MAC, IP, mask and gateway together with its own Port, created for the
 * owning node. MAC addresses come from one shared counter; setMac and macBelegt raise that counter
 * past any address set from outside, so later neueMac calls do not repeat it.
 */
package zalnerex.hardware;

import java.util.concurrent.atomic.AtomicLong;

import zalnerex.hardware.knoten.Knoten;

/** Netzwerkkarte mit MAC-Adresse, IP-Adresse, Netzmaske, Gateway und ihrem Port. */
public class NetzwerkInterface {

    private static final AtomicLong NAECHSTE_MAC = new AtomicLong(0x0A0000000001L);

    private String mac;
    private String ip = "0.0.0.0";
    private String subnetzMaske = "255.255.255.0";
    private String gateway = "";
    private final Port port;

    public NetzwerkInterface(Knoten besitzer) {
        mac = neueMac();
        port = new Port(besitzer);
    }

    /** Eine bisher nicht vergebene MAC-Adresse. */
    public static String neueMac() {
        long wert = NAECHSTE_MAC.getAndIncrement();
        StringBuilder s = new StringBuilder();
        for (int i = 5; i >= 0; i--) {
            // The counter's low 48 bits are written as six hex pairs, highest byte first. The
            // starting value gives "0A:00:00:00:00:01".
            s.append(String.format("%02X", (wert >> (8 * i)) & 0xFF));
            if (i > 0) s.append(':');
        }
        return s.toString();
    }

    /** Sorgt dafuer, dass neue MAC-Adressen nach der gegebenen liegen (nach dem Laden). */
    public static void macBelegt(String mac) {
        try {
            // Colons or dashes are removed and the rest is parsed as hex. accumulateAndGet with
            // max only ever raises the counter: after "0A:00:00:00:00:05" the next address is
            // ...:06. A non-hex or null MAC throws a RuntimeException, which is ignored.
            long wert = Long.parseLong(mac.replace(":", "").replace("-", ""), 16);
            NAECHSTE_MAC.accumulateAndGet(wert + 1, Math::max);
        } catch (RuntimeException ungueltig) {
            // keine Zahl: nichts zu merken
        }
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
        macBelegt(mac);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSubnetzMaske() {
        return subnetzMaske;
    }

    public void setSubnetzMaske(String subnetzMaske) {
        this.subnetzMaske = subnetzMaske;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public Port getPort() {
        return port;
    }
}
