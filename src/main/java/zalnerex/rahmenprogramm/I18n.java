package zalnerex.rahmenprogramm;

import java.util.ResourceBundle;

/** Die Texte der Oberflaeche in der eingestellten Sprache (ohne Rueckfall auf die Sprache der JVM). */
public interface I18n {

    ResourceBundle messages = ResourceBundle.getBundle("zalnerex.rahmenprogramm.messages",
            Information.getInformation().getLocaleOrDefault(),
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
}
