/*
 * Adds the length field to a UDP segment; UDP.senden fills it with 8 plus the text length, and
 * toString prints it.
 */
package zalnerex.software.transportschicht;

/** Ein UDP-Datagramm. */
public class UdpSegment extends Segment {

    private int laenge;

    public int getLaenge() {
        return laenge;
    }

    public void setLaenge(int laenge) {
        this.laenge = laenge;
    }

    @Override
    public String toString() {
        return "UDP " + getQuellPort() + " > " + getZielPort() + " len=" + laenge;
    }
}
