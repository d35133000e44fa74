package zalnerex.software.clientserver;

import zalnerex.software.Anwendung;

/**
 * Ein Server mit Ein-/Aus-Schalter: ist er eingeschaltet und laeuft die Simulation, dann laeuft
 * der Dienst. Einschalten waehrend der Simulation startet ihn, Ausschalten haelt ihn an.
 */
public abstract class ServerAnwendung extends Anwendung {

    private boolean aktiv;

    public boolean isAktiv() {
        return aktiv;
    }

    public void setAktiv(boolean aktiv) {
        boolean vorher = this.aktiv;
        this.aktiv = aktiv;
        if (running && getSystemSoftware() != null && getSystemSoftware().isStarted() && vorher != aktiv) {
            if (aktiv) dienstStarten();
            else dienstBeenden();
        }
        benachrichtigeBeobachter();
    }

    @Override
    public synchronized void starten() {
        super.starten();
        if (aktiv && getSystemSoftware() != null && getSystemSoftware().isStarted()) dienstStarten();
    }

    @Override
    public synchronized void beenden() {
        dienstBeenden();
        super.beenden();
    }

    /** Startet den eigentlichen Dienst (Sockets oeffnen). */
    protected abstract void dienstStarten();

    /** Haelt den Dienst an (Sockets schliessen). */
    protected abstract void dienstBeenden();
}
