package zalnerex.software.www;

/** Erweiterung eines Webservers: liefert zu einem Pfad eine erzeugte Seite. */
public interface WebServerPlugIn {

    /**
     * Die HTML-Seite zur Anfrage.
     *
     * @param postDaten Formulardaten einer POST-Anfrage, sonst null
     * @return die Seite; null fuehrt zu Status 500
     */
    String holeHtmlSeite(String postDaten);
}
