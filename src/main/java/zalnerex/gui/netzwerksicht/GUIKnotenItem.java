package zalnerex.gui.netzwerksicht;

import zalnerex.hardware.knoten.Knoten;

/** Ein Knoten des Netzes mit seiner Kachel auf der Leinwand. */
public class GUIKnotenItem {

    private final Knoten knoten;
    private final JSidebarButton imageLabel;

    public GUIKnotenItem(Knoten knoten, JSidebarButton imageLabel) {
        this.knoten = knoten;
        this.imageLabel = imageLabel;
    }

    public Knoten getKnoten() {
        return knoten;
    }

    public JSidebarButton getImageLabel() {
        return imageLabel;
    }

    /** Zeigt den aktuellen Namen des Knotens und passt die Kachelgroesse an. */
    public void aktualisieren() {
        imageLabel.setText(knoten.getName());
        imageLabel.setSize(imageLabel.getPreferredSize());
    }
}
