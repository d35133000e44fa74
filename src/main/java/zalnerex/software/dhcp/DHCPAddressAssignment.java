package zalnerex.software.dhcp;

/** Feste Zuordnung einer IP-Adresse zu einer MAC-Adresse im DHCP-Server. */
public class DHCPAddressAssignment {

    private final String mac;
    private final String ip;

    public DHCPAddressAssignment(String mac, String ip) {
        // Mit ':' gespeichert, wie die Karten ihre MAC-Adresse zeigen, auch wenn sie mit '-' eingegeben wurde.
        this.mac = mac == null ? "" : mac.trim().toUpperCase().replace('-', ':');
        this.ip = ip == null ? "" : ip.trim();
    }

    public String getMAC() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    /** Ob die MAC-Adresse passt (Schreibweise mit ':' oder '-' und Gross-/Kleinschreibung egal). */
    public boolean passt(String andereMac) {
        return andereMac != null && normal(mac).equals(normal(andereMac));
    }

    static String normal(String mac) {
        return mac.toUpperCase().replaceAll("[^0-9A-F]", "");
    }

    @Override
    public String toString() {
        return mac + " " + ip;
    }
}
