/*
 * Mutable record of name, type and text content that Dateisystem stores under folder plus name. A
 * later setName does not change the key it was stored under.
 */
package zalnerex.software.system;

/** Eine Datei im Dateisystem eines Rechners; binaere Inhalte stehen als Base64-Text darin. */
public class Datei {

    private String name;
    private String dateiTyp;
    /**
     * Binary content is held as Base64 text, so every content is a String.
     */
    private String dateiInhalt;

    public Datei(String name, String dateiTyp, String dateiInhalt) {
        this.name = name;
        this.dateiTyp = dateiTyp;
        this.dateiInhalt = dateiInhalt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateiTyp() {
        return dateiTyp;
    }

    public void setDateiTyp(String dateiTyp) {
        this.dateiTyp = dateiTyp;
    }

    public String getDateiInhalt() {
        return dateiInhalt;
    }

    public void setDateiInhalt(String dateiInhalt) {
        this.dateiInhalt = dateiInhalt;
    }
}
