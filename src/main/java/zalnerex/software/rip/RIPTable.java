package zalnerex.software.rip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Die RIP-Tabelle eines Routers (Distanzvektor). Alle Zugriffe auf {@link #routes} sperren die
 * Tabelle ({@code synchronized (tabelle)}). Direkt angeschlossene Netze haben 0 Hops, gelernte die
 * Hops des Nachbarn plus eins; 16 heisst unerreichbar.
 */
public class RIPTable {

    public static final int UNERREICHBAR = 16;
    public static final int PORT = 520;
    static final String ANTWORT = "RIP RESPONSE", ANFRAGE = "RIP REQUEST";

    public final List<RIPRoute> routes = new ArrayList<>();
    /** Nach so vielen ms ohne Bestaetigung wird eine gelernte Route unerreichbar, danach geloescht. */
    private final long zeitlimit, loeschzeit;

    public RIPTable() {
        this(30_000, 20_000);
    }

    public RIPTable(long zeitlimit, long loeschzeit) {
        this.zeitlimit = zeitlimit;
        this.loeschzeit = loeschzeit;
    }

    /** Setzt die direkt angeschlossenen Netze ({netz, maske, eigeneIp}); gibt true bei Aenderung. */
    public synchronized boolean direkteNetze(List<String[]> netze, long jetzt) {
        boolean geaendert = false;
        List<String> schluessel = new ArrayList<>();
        for (String[] n : netze) {
            schluessel.add(n[0] + "/" + n[1]);
            RIPRoute r = finde(n[0], n[1]);
            if (r == null) {
                r = new RIPRoute(n[0], n[1], "", n[2], 0);
                routes.add(r);
                geaendert = true;
            } else if (!r.isDirekt() || r.hops != 0 || !r.getSchnittstelle().equals(n[2])) {
                r.setzeWeg("", n[2], 0);
                geaendert = true;
            }
            r.zuletzt = jetzt;
        }
        for (RIPRoute r : routes) {
            if (r.isDirekt() && r.hops < UNERREICHBAR && !schluessel.contains(r.getNetAddress() + "/" + r.getNetMask())) {
                r.hops = UNERREICHBAR;
                r.zuletzt = jetzt;
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * Nimmt das Angebot eines Nachbarn auf, der ueber die eigene Karte {@code schnittstelle}
     * erreichbar ist. Gibt true, wenn sich die Tabelle geaendert hat.
     */
    public synchronized boolean aktualisieren(String nachbar, String schnittstelle, List<RIPRoute> angebot, long jetzt) {
        boolean geaendert = false;
        for (RIPRoute a : angebot) {
            int neu = Math.min(a.hops + 1, UNERREICHBAR);
            RIPRoute r = finde(a.getNetAddress(), a.getNetMask());
            if (r == null) {
                if (neu < UNERREICHBAR) {
                    r = new RIPRoute(a.getNetAddress(), a.getNetMask(), nachbar, schnittstelle, neu);
                    r.zuletzt = jetzt;
                    routes.add(r);
                    geaendert = true;
                }
            } else if (r.isDirekt() && r.hops < UNERREICHBAR) {
                continue;
            } else if (nachbar.equals(r.getNextHop())) {
                if (neu < UNERREICHBAR) r.zuletzt = jetzt;
                if (r.hops != neu) {
                    if (neu == UNERREICHBAR) r.zuletzt = jetzt;
                    r.hops = neu;
                    geaendert = true;
                }
            } else if (neu < r.hops) {
                r.setzeWeg(nachbar, schnittstelle, neu);
                r.zuletzt = jetzt;
                geaendert = true;
            }
        }
        return geaendert;
    }

    /** Alte Routen werden unerreichbar und spaeter geloescht; gibt true bei Aenderung. */
    public synchronized boolean altern(long jetzt) {
        boolean geaendert = false;
        for (Iterator<RIPRoute> it = routes.iterator(); it.hasNext();) {
            RIPRoute r = it.next();
            if (r.hops >= UNERREICHBAR) {
                if (jetzt - r.zuletzt > loeschzeit) {
                    it.remove();
                    geaendert = true;
                }
            } else if (!r.isDirekt() && jetzt - r.zuletzt > zeitlimit) {
                r.hops = UNERREICHBAR;
                r.zuletzt = jetzt;
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * Was ueber die Karte {@code schnittstelle} angeboten wird: alle Routen, wobei die ueber diese
     * Karte gelernten als unerreichbar gemeldet werden (Split Horizon mit Poisoned Reverse).
     */
    public synchronized List<RIPRoute> angebot(String schnittstelle) {
        List<RIPRoute> liste = new ArrayList<>();
        for (RIPRoute r : routes) {
            int hops = !r.isDirekt() && r.getSchnittstelle().equals(schnittstelle) ? UNERREICHBAR : r.hops;
            liste.add(new RIPRoute(r.getNetAddress(), r.getNetMask(), "", "", hops));
        }
        return liste;
    }

    /** Kopie der gelernten, erreichbaren Routen. */
    public synchronized List<RIPRoute> gelernte() {
        List<RIPRoute> liste = new ArrayList<>();
        for (RIPRoute r : routes) {
            if (!r.isDirekt() && r.hops < UNERREICHBAR) {
                liste.add(new RIPRoute(r.getNetAddress(), r.getNetMask(), r.getNextHop(), r.getSchnittstelle(), r.hops));
            }
        }
        return liste;
    }

    /** Hops zum Netz oder -1. */
    public synchronized int hops(String netz) {
        for (RIPRoute r : routes) {
            if (r.getNetAddress().equals(netz) && r.hops < UNERREICHBAR) return r.hops;
        }
        return -1;
    }

    public synchronized void leeren() {
        routes.clear();
    }

    private RIPRoute finde(String netz, String maske) {
        for (RIPRoute r : routes) {
            if (r.getNetAddress().equals(netz) && r.getNetMask().equals(maske)) return r;
        }
        return null;
    }

    /** Text einer RIP-Antwort mit den Routen, eine Zeile "netz maske hops" je Route. */
    public static String antwortText(List<RIPRoute> angebot) {
        StringBuilder s = new StringBuilder(ANTWORT).append('\n');
        for (RIPRoute r : angebot) s.append(r).append('\n');
        return s.toString();
    }

    /** Text einer RIP-Anfrage (die Nachbarn antworten mit ihrer ganzen Tabelle). */
    public static String anfrageText() {
        return ANFRAGE + "\n";
    }

    public static boolean istAnfrage(String text) {
        return text != null && text.startsWith(ANFRAGE);
    }

    /** Liest die Routen einer RIP-Antwort; null, wenn der Text keine ist. */
    public static List<RIPRoute> ausAntwort(String text) {
        if (text == null || !text.startsWith(ANTWORT)) return null;
        List<RIPRoute> liste = new ArrayList<>();
        for (String zeile : text.split("\n")) {
            String[] t = zeile.trim().split("\\s+");
            if (t.length == 3 && t[2].matches("\\d+")) {
                liste.add(new RIPRoute(t[0], t[1], "", "", Integer.parseInt(t[2])));
            }
        }
        return liste;
    }

    /** Lesbare Tabelle, eine Zeile je Route. */
    public synchronized String alsText() {
        StringBuilder s = new StringBuilder();
        for (RIPRoute r : routes) {
            s.append(r.getNetAddress()).append(" / ").append(r.getNetMask()).append("  hops=").append(r.hops)
                    .append(r.isDirekt() ? "  direkt" : "  via " + r.getNextHop()).append('\n');
        }
        return s.toString();
    }
}
