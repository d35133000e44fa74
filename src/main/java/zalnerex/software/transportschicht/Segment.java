package zalnerex.software.transportschicht;

/** Ein Segment der Transportschicht mit Ports, Pruefsumme und Nutzdaten (Text). */
public abstract class Segment implements Cloneable {

    private int quellPort;
    private int zielPort;
    private int pruefSumme;
    private String daten;

    public int getQuellPort() {
        return quellPort;
    }

    public void setQuellPort(int quellPort) {
        this.quellPort = quellPort;
    }

    public int getZielPort() {
        return zielPort;
    }

    public void setZielPort(int zielPort) {
        this.zielPort = zielPort;
    }

    public int getPruefSumme() {
        return pruefSumme;
    }

    public void setPruefSumme(int pruefSumme) {
        this.pruefSumme = pruefSumme;
    }

    /** Die Nutzdaten; null bei reinen Steuersegmenten. */
    public String getDaten() {
        return daten;
    }

    public void setDaten(String daten) {
        this.daten = daten;
    }

    /** Eine flache Kopie (Umschreiben etwa bei NAT aendert so nicht das Original). */
    public Segment kopie() {
        try {
            return (Segment) clone();
        } catch (CloneNotSupportedException unmoeglich) {
            throw new IllegalStateException(unmoeglich);
        }
    }
}
