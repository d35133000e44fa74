package zalnerex.gui.netzwerksicht;

/** Ein Element der Dokumentation: Flaeche (Typ 1) oder Textfeld (Typ 2). */
public class GUIDocuItem {

    public static final int FLAECHE = 1;
    public static final int TEXTFELD = 2;

    private final JDocuElement element;

    public GUIDocuItem(JDocuElement element) {
        this.element = element;
    }

    public JDocuElement getElement() {
        return element;
    }

    public int getType() {
        return element.getTyp();
    }

    /** Der Text; null, solange noch keiner eingegeben wurde. */
    public String getText() {
        return element.getText();
    }

    public int getX() {
        return element.getX();
    }

    public int getY() {
        return element.getY();
    }

    public int getWidth() {
        return element.getWidth();
    }

    public int getHeight() {
        return element.getHeight();
    }
}
