package zalnerex.modern.editor;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

/**
 * Globale Tastenkürzel für den Code-Editor und die Suchleiste: Tastendrücke
 * mit gedrückter Strg-Taste, deren Quelle eine {@link CodeFlaeche} oder eine
 * {@link Suchleiste} ist, werden im {@link KeyboardFocusManager} abgefangen
 * und direkt an diese Komponente zugestellt.
 */
public final class Tastenkuerzel {

	private Tastenkuerzel() {
	}

	/**
	 * Richtet den globalen Handler im Dispatcher ein.
	 */
	public static void install() {
		// Each call registers one more dispatcher.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(ereignis -> {
					if (ereignis.getID() != KeyEvent.KEY_PRESSED
							|| (ereignis.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == 0) {
						return false;
					}
					Object quelle = ereignis.getSource();
					if (!(quelle instanceof CodeFlaeche
							|| quelle instanceof Suchleiste)) {
						return false;
					}
					// Ereignis direkt an das Eingabefeld zustellen, ohne weitere Dispatcher
					KeyboardFocusManager.getCurrentKeyboardFocusManager()
							.redispatchEvent((Component) quelle, ereignis);
					return true;
				});
	}
}
