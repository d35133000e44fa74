package zalnerex.software.transportschicht;

/** Was an einem reservierten Port haengt: bekommt die eingehenden Segmente. */
public interface SocketSchnittstelle {

    /**
     * Ein Segment ist angekommen (im Netz-Strang: darf nicht blockieren).
     *
     * @param quelle    IP-Adresse des Absenders
     * @param quellPort Port des Absenders
     */
    void hinzufuegen(String quelle, int quellPort, Segment segment);

    /** Schliesst den Socket und gibt seinen Port frei. */
    void schliessen();

    /** Beendet den Socket beim Ende der Simulation. */
    void beenden();
}
