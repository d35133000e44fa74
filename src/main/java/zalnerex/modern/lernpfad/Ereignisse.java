/*
 * Collects events in arrival order in one bounded list and answers queries over it. Each search
 * filters by kind, by a minimum time and by an optional predicate. finde and erstes scan oldest
 * first, while gibt and letztes scan newest first. Because auffrischen rewrites timestamps in
 * place, no loop stops at the first older event; each event gets its own zeit >= seit test.
 */
package zalnerex.modern.lernpfad;

import zalnerex.hardware.knoten.Knoten;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class Ereignisse {
    private static final int MAX = 20000;

    private final List<Ereignis> liste = new ArrayList<>();

    public void add(Ereignis e) {
        liste.add(e);
        // Once the list passes MAX, the oldest quarter of MAX is dropped in one go. At 20001
        // entries the first 5000 go and 15001 remain, so trimming happens about once every 5000
        // additions rather than on each one.
        if (liste.size() > MAX) {
            liste.subList(0, MAX / 4).clear();
        }
    }

    public void leeren() {
        liste.clear();
    }

    // Das juengste Ereignis dieser Art am Knoten bekommt den Zeitstempel |zeit|.
    void auffrischen(Ereignis.Art art, Knoten kn, long zeit) {
        for (int i = liste.size() - 1; i >= 0; i--) {
            Ereignis x = liste.get(i);
            if (x.art == art && x.knoten == kn) {
                x.zeit = zeit;
                return;
            }
        }
    }

    // Liefert die Liste selbst, keine Kopie.
    public List<Ereignis> alle() {
        return liste;
    }

    public List<Ereignis> finde(Ereignis.Art art, long seit, Predicate<Ereignis> bedingung) {
        List<Ereignis> treffer = new ArrayList<>();
        for (Ereignis e : liste) {
            // A null predicate accepts every event of the kind. The result is a new list, so later
            // adds do not change it.
            if (e.art == art && e.zeit >= seit && (bedingung == null || bedingung.test(e))) treffer.add(e);
        }
        return treffer;
    }

    public boolean gibt(Ereignis.Art art, long seit, Predicate<Ereignis> bedingung) {
        for (int i = liste.size() - 1; i >= 0; i--) {
            Ereignis e = liste.get(i);
            if (e.art == art && e.zeit >= seit && (bedingung == null || bedingung.test(e))) return true;
        }
        return false;
    }

    public Ereignis letztes(Ereignis.Art art, long seit, Predicate<Ereignis> bedingung) {
        for (int i = liste.size() - 1; i >= 0; i--) {
            Ereignis e = liste.get(i);
            if (e.art == art && e.zeit >= seit && (bedingung == null || bedingung.test(e))) return e;
        }
        return null;
    }

    public Ereignis erstes(Ereignis.Art art, long seit, Predicate<Ereignis> bedingung) {
        for (Ereignis e : liste) {
            if (e.art == art && e.zeit >= seit && (bedingung == null || bedingung.test(e))) return e;
        }
        return null;
    }
}
