package zalnerex.modern;

import com.formdev.flatlaf.FlatLightLaf;

/**
 * Helles Look-and-Feel auf Basis von FlatLightLaf.
 */
public class ZalnerexLaf extends FlatLightLaf {

	private static final long serialVersionUID = 1L;
	/**
	 * Returned by getName as this look-and-feel's display name.
	 */
	public static final String NAME = "Zalnerex Musterschule";

	/** Installiert dieses Look-and-Feel. */
	public static boolean setup() {
		// Returns FlatLaf's result, which is true only if installing succeeded.
		return setup(new ZalnerexLaf());
	}

	@Override
	public String getName() {
		return NAME;
	}
}
