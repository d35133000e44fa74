package zalnerex.modern.lernpfad;

import java.io.File;

/**
 * Topics of the Lernpfad. Each topic has its own number of chapters, its own task folder and its
 * own rules ({@link RegelnStandard} for {@link #STANDARD}, {@link Regeln} otherwise).
 */
public enum Pfad {
    /**
     * The second value is the chapter count that variantenKapitel returns. kennung is the value
     * that is stored and later mapped back by aus.
     */
    STANDARD("standard", 8), FORTGESCHRITTEN("fortgeschritten", 12);

    /** Identifier of the topic, matched case-insensitively by {@link #aus}. */
    public final String kennung;
    public final int kapitel;

    Pfad(final String kennung, final int kapitel) {
        this.kennung = kennung;
        this.kapitel = kapitel;
    }

    /** Number of chapters of this topic. */
    public int variantenKapitel() { return kapitel; }

    /** Task folder of this topic: the Lernpfad folder itself, for the standard topic its `standard` subfolder. */
    File ordner() {
        final File wurzel = Lernpfad.ordner();
        return this == STANDARD ? new File(wurzel, "standard") : wurzel;
    }

    /** The rule of this topic for the given key. */
    Regel regel(final String schluessel) {
        return this == STANDARD ? RegelnStandard.regel(schluessel) : Regeln.regel(schluessel);
    }

    /** I18n key with the display name of the topic. */
    String textKey() { return this == STANDARD ? "lp.path.standard" : "lp.path.advanced"; }

    /** Maps a stored kennung back onto a topic; {@code null} for unknown values. */
    static Pfad aus(final String kennung) {
        // A null kennung is compared as an empty string, which matches no topic, so null and
        // unknown values both yield null. Surrounding spaces are ignored, and so is case.
        for (final Pfad pfad : values()) {
            if (pfad.kennung.equalsIgnoreCase(kennung == null ? "" : kennung.trim())) return pfad;
        }
        return null;
    }
}
