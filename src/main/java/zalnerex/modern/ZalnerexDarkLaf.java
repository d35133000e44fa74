/*
 * Supplies a dark FlatLaf theme: setup() installs a fresh instance through FlatLaf's static setup,
 * and getName() reports the fixed display name.
 */
package zalnerex.modern;

import com.formdev.flatlaf.FlatDarkLaf;

/**
 * Dunkles Look-and-Feel auf Basis von FlatDarkLaf.
 */
public class ZalnerexDarkLaf extends FlatDarkLaf {

	private static final long serialVersionUID = 1L;
	public static final String NAME = "Zalnerex Musterschule Dark";

	/**
	 * Passes on FlatLaf's result: true if installing succeeded, false if it failed.
	 */
	public static boolean setup() {
		return setup(new ZalnerexDarkLaf());
	}

	@Override
	public String getName() {
		return NAME;
	}
}
