package zalnerex.software.system;

/** Betriebssystem eines Rechners oder Notebooks; ein Notebook kann per WLAN arbeiten. */
public class Betriebssystem extends InternetKnotenBetriebssystem {

    private boolean wireless;
    private String ssid = "";

    public boolean wireless() {
        return wireless;
    }

    public void setWireless(boolean wireless) {
        this.wireless = wireless;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
