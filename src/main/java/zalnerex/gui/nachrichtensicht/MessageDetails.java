package zalnerex.gui.nachrichtensicht;

import javax.swing.JPanel;

/** Ansicht der Einzelheiten eines mitgeschnittenen Rahmens. */
public abstract class MessageDetails extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Zeigt nichts mehr an. */
    public abstract void clear();

    /** Zeigt den Rahmen mit der Nummer aus dem Mitschnitt der Netzwerkkarte mit der MAC-Adresse. */
    public abstract void update(String mac, int frameNumber);
}
