package zalnerex.modern;

public final class Klausur {

  private Klausur() {}

  /** Klausurmodus ist aktiv, wenn die Klausur-Flag-Resource vorhanden ist. */
  public static final boolean AKTIV =
      Klausur.class.getResource("/zalnerex/modern/klausur.flag") != null;
}
