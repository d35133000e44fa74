package zalnerex.rahmenprogramm;

import java.util.ResourceBundle;

/** Die Texte der Oberflaeche in der eingestellten Sprache. */
public interface I18n {

    ResourceBundle messages = ResourceBundle.getBundle("zalnerex.rahmenprogramm.messages",
            Information.getInformation().getLocaleOrDefault());
}
