package zalnerex.modern.lernpfad;

import zalnerex.modern.Texts;

import java.util.function.Function;

/**
 * One step of a rule from several steps ({@link Regel#schritte}). A step is either a snapshot
 * criterion ({@link #z}, checked against the live network) or a verification criterion
 * ({@link #n}, checked against the event history), each with a German and an English text.
 */
public final class Schritt {
    /**
     * The factories z and n always set exactly one of zustand and nachweis. Regel.stand relies on
     * this to decide how a step is checked.
     */
    final Regel.Zustand zustand;
    final Regel.Nachweis nachweis;
    private final String de, en;
    /** Reading of a state criterion that is not yet fulfilled ("Ist: …"). */
    Function<Netz, String> ist;
    /**
     * frei and danach default to false and are only set through the builder methods frei() and
     * danach().
     */
    boolean frei, danach;

    private Schritt(final Regel.Zustand zustand, final Regel.Nachweis nachweis,
                    final String de, final String en) {
        this.zustand = zustand;
        this.nachweis = nachweis;
        this.de = de;
        this.en = en;
    }

    public static Schritt z(final String de, final String en, final Regel.Zustand zustand) {
        return new Schritt(zustand, null, de, en);
    }

    public static Schritt n(final String de, final String en, final Regel.Nachweis nachweis) {
        return new Schritt(null, nachweis, de, en);
    }

    /** Current reading of a state criterion that is not yet fulfilled (`Ist: …`). */
    public Schritt ist(final Function<Netz, String> ist) { this.ist = ist; return this; }

    /** Excludes the step from the gate check of the rule ({@link Regel#torOk}). */
    public Schritt frei() { this.frei = true; return this; }

    /** The step only counts as reached when all steps before it are reached. */
    public Schritt danach() { this.danach = true; return this; }

    /** Whether this step is a state criterion. */
    public boolean istZustand() { return zustand != null; }

    /** The step text in the active language. */
    public String text() { return Texts.englisch() ? en : de; }

    /**
     * This takes the language explicitly, unlike text(), which follows the active language at call
     * time.
     */
    String text(final boolean englisch) { return englisch ? en : de; }
}
