package zalnerex.software.system;

/** Betriebssystem eines Routers: leitet Pakete zwischen seinen Netzen weiter. */
public class VermittlungsrechnerBetriebssystem extends InternetKnotenBetriebssystem {

    @Override
    public boolean leitetWeiter() {
        return true;
    }
}
