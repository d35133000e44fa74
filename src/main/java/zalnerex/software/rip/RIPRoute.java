package zalnerex.software.rip;

/** Eine Route der RIP-Tabelle: Zielnetz, Maske, naechster Router, Hops (16 = unerreichbar). */
public class RIPRoute {

    private final String netAddress;
    private final String netMask;
    /** Naechster Router; leer bei direkt angeschlossenen Netzen. */
    private String nextHop;
    /** Eigene Adresse der Netzwerkkarte, ueber die das Netz erreicht wird. */
    private String schnittstelle;
    public int hops;
    /** Zeitpunkt der letzten Bestaetigung (ms). */
    long zuletzt;

    public RIPRoute(String netAddress, String netMask, String nextHop, String schnittstelle, int hops) {
        this.netAddress = netAddress;
        this.netMask = netMask;
        this.nextHop = nextHop == null ? "" : nextHop;
        this.schnittstelle = schnittstelle == null ? "" : schnittstelle;
        this.hops = Math.min(hops, RIPTable.UNERREICHBAR);
    }

    public String getNetAddress() {
        return netAddress;
    }

    public String getNetMask() {
        return netMask;
    }

    public String getNextHop() {
        return nextHop;
    }

    public String getSchnittstelle() {
        return schnittstelle;
    }

    public int getHops() {
        return hops;
    }

    /** Ob das Netz direkt an einer eigenen Karte haengt. */
    public boolean isDirekt() {
        return nextHop.isEmpty();
    }

    void setzeWeg(String nextHop, String schnittstelle, int hops) {
        this.nextHop = nextHop;
        this.schnittstelle = schnittstelle;
        this.hops = Math.min(hops, RIPTable.UNERREICHBAR);
    }

    @Override
    public String toString() {
        return netAddress + " " + netMask + " " + hops;
    }
}
