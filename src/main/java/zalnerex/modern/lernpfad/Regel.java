package zalnerex.modern.lernpfad;

import java.util.ArrayList;
import java.util.List;

/**
 * A criterion of the Lernpfad in declarative form. A rule combines a condition over the
 * {@link Netz} snapshot ({@link #zustand}), a verification over the collected events
 * ({@link Ereignisse}, {@link #nachweis}) and a condition over an entered answer text
 * ({@link #antwort}). A rule built from several steps ({@link #schritte}) requires all of them.
 */
public final class Regel {
    /** Condition over the current network snapshot. */
    public interface Zustand {
        boolean ok(Netz netz);
    }

    /** Verification condition over the events since a given point. */
    public interface Nachweis {
        boolean ok(Netz netz, Ereignisse ereignisse, long von);
    }

    /** Condition over the entered answer text (trimmed and non-blank). */
    public interface Antwort {
        boolean ok(Netz netz, Ereignisse ereignisse, String eingabe);
    }

    public static Regel zustand(final Zustand zustand) {
        final var regel = new Regel();
        regel.zustand = zustand;
        return regel;
    }

    public static Regel nachweis(final Nachweis nachweis) {
        final var regel = new Regel();
        regel.nachweis = nachweis;
        return regel;
    }

    /**
     * The steps of a rule from several steps: its snapshot condition and its verification are the
     * conjunction of the respective conditions of the single steps.
     */
    List<Schritt> schritte = List.of();

    /**
     * The combined conditions capture the varargs array. Each one is only set when at least one
     * step supplies that kind. A rule built only from snapshot steps therefore has no
     * verification, and nachweisOk passes for it.
     */
    public static Regel schritte(final Schritt... schritte) {
        final var regel = new Regel();
        regel.schritte = List.of(schritte);
        boolean hatZustand = false, hatNachweis = false;
        for (final var schritt : schritte) {
            hatZustand |= schritt.zustand != null;
            hatNachweis |= schritt.nachweis != null;
        }
        if (hatZustand) {
            regel.zustand = netz -> {
                for (final var schritt : schritte)
                    if (schritt.zustand != null && !schritt.zustand.ok(netz)) return false;
                return true;
            };
        }
        if (hatNachweis) {
            regel.nachweis = (netz, ereignisse, von) -> {
                for (final var schritt : schritte)
                    if (schritt.nachweis != null && !schritt.nachweis.ok(netz, ereignisse, von)) return false;
                return true;
            };
        }
        return regel;
    }

    /**
     * This replaces any verification that schritte built; it does not combine with it.
     */
    public Regel und(final Nachweis nachweis) {
        this.nachweis = nachweis;
        return this;
    }

    /** Adds a condition over the entered answer text. */
    public Regel antwort(final Antwort antwort) {
        this.antwort = antwort;
        return this;
    }

    /** Marks the rule as a transition. */
    public Regel uebergang() {
        this.uebergang = true;
        return this;
    }

    Antwort antwort;

    Zustand zustand;
    Nachweis nachweis;
    boolean uebergang;

    /**
     * A condition that throws counts as not fulfilled. The other checks below follow the same
     * rule.
     */
    boolean zustandOk(final Netz netz) {
        try {
            return zustand == null || zustand.ok(netz);
        } catch (final RuntimeException fehler) {
            return false;
        }
    }

    /** The gate part of a rule from steps: only snapshot steps that are not marked {@code frei} count. */
    boolean torOk(final Netz netz) {
        // A rule without steps uses its plain snapshot condition as its gate.
        if (schritte.isEmpty()) return zustandOk(netz);
        try {
            for (final var schritt : schritte)
                if (schritt.zustand != null && !schritt.frei && !schritt.zustand.ok(netz)) return false;
            return true;
        } catch (final RuntimeException fehler) {
            return false;
        }
    }

    boolean nachweisOk(final Netz netz, final Ereignisse ereignisse, final long von) {
        try {
            return nachweis == null || nachweis.ok(netz, ereignisse, von);
        } catch (final RuntimeException fehler) {
            return false;
        }
    }

    /** Without an answer condition every input counts; otherwise a missing or blank input fails. */
    boolean antwortOk(final Netz netz, final Ereignisse ereignisse, final String eingabe) {
        if (antwort == null) return true;
        try {
            return eingabe != null && !eingabe.isBlank() && antwort.ok(netz, ereignisse, eingabe.trim());
        } catch (final RuntimeException fehler) {
            return false;
        }
    }

    /**
     * The progress of a rule from steps: for every step its text and whether it is reached. A
     * snapshot step is checked against the live network and, if not reached, carries its current
     * reading; a verification step is checked against the events from {@code von}
     * ({@code Long.MAX_VALUE} means not reached) and is marked {@code frueher} when it only holds
     * from {@code frischVon}. A {@code danach} step only counts as reached when all steps before it are.
     */
    List<Stand> stand(final Netz netz, final Ereignisse ereignisse, final long von, final long frischVon) {
        final var staende = new ArrayList<Stand>();
        for (final var schritt : schritte) {
            String ist = null;
            boolean vorwegnahme = false;
            boolean ok;
            try {
                if (schritt.zustand != null) {
                    ok = schritt.zustand.ok(netz);
                    if (!ok && schritt.ist != null) ist = schritt.ist.apply(netz);
                } else {
                    // von == Long.MAX_VALUE: der Nachweis gilt nicht als erbracht
                    ok = von != Long.MAX_VALUE && schritt.nachweis.ok(netz, ereignisse, von);
                    // frueher is only set for a verification step that fails from von. If the
                    // check from von throws, frueher stays false.
                    vorwegnahme = !ok && schritt.nachweis.ok(netz, ereignisse, frischVon);
                }
            } catch (final RuntimeException fehler) {
                ok = false;
            }
            if (schritt.danach && ok) { // nur erfuellt, wenn alle vorigen Schritte erfuellt sind
                // Earlier entries already carry their own danach result, so one unmet step makes
                // every later danach step unmet. Example: results true, false, true (danach) give
                // true, false, false.
                for (final var s : staende) ok &= s.ok;
            }
            // The list has one entry per step, in step order, so callers can match entries to
            // steps by index.
            staende.add(new Stand(schritt.text(), ok, ist, vorwegnahme));
        }
        return staende;
    }

    /** One step of the task progress. */
    public static final class Stand {
        public final String text;
        public final boolean ok;
        /** current reading of a state criterion, otherwise null */
        public final String ist;
        /** verification not reached from {@code von}, but from {@code frischVon} */
        public final boolean frueher;

        Stand(final String text, final boolean ok, final String ist, final boolean frueher) {
            this.text = text;
            this.ok = ok;
            this.ist = ist;
            this.frueher = frueher;
        }
    }
}
