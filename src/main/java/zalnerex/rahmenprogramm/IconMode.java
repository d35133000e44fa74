package zalnerex.rahmenprogramm;

/** Darstellung der Geraetesymbole. */
public enum IconMode {
    DEFAULT
}
