package zalnerex.hardware;

/** Ein Kabel oder eine Funkstrecke (WLAN) zwischen zwei Ports. */
public class Kabel extends Verbindung {

    private final boolean wireless;

    public Kabel(Port erster, Port zweiter) {
        this(erster, zweiter, false);
    }

    public Kabel(Port erster, Port zweiter, boolean wireless) {
        super(erster, zweiter);
        this.wireless = wireless;
    }

    public boolean getWireless() {
        return wireless;
    }
}
