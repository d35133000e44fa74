package zalnerex.software.vpn;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.modern.Texts;
import zalnerex.modern.tls.Tls;
import zalnerex.software.Anwendung;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der VPN-Client eines Endgeräts im Netz der Simulation.
 * Nimmt die gewählte Verbindung auf, wertet die Antwort aus, meldet den erhaltenen Tunnel an und
 * kapselt ausschließlich Ziele innerhalb des eigenen Tunnelnetzes.
 */
public class VpnClient extends Anwendung {

    private static final Logger LOG = LoggerFactory.getLogger(VpnClient.class);

    /**
     * Verbindungszustand des VPN-Clients.
     */
    public enum Zustand {
        /** Keine Verbindung. */
        GETRENNT,
        /** Anmeldung läuft. */
        VERBINDET,
        /** Tunnel steht. */
        VERBUNDEN,
        /** Letzter Versuch gescheitert, Meldung liegt vor. */
        FEHLER
    }

    private String server = "";
    private String benutzer = "";
    private String passwort = "";

    /**
     * State and tunnel fields are read on the port's worker thread (empfangen) as well as the
     * application thread, so they are volatile, and readers copy them into locals before checking
     * and using them.
     */
    private volatile Zustand zustand = Zustand.GETRENNT;
    private volatile String meldung = "";

    /** Port, über den die Verbindung zum VPN-Server läuft. */
    private volatile VpnPort port;
    private volatile String serverAdresse;
    private volatile SecretKey schluessel;
    private volatile Vpn.Zugang zugang;
    private volatile Tls.Zertifikat zertifikat;

    /** Antworten des Servers, die die Anmeldung abwartet. */
    private final LinkedBlockingQueue<String> antworten = new LinkedBlockingQueue<String>();

    public VpnClient() {
    }

    public String getServer() {
        return server;
    }

    public void setServer(String wert) {
        this.server = wert == null ? "" : wert.trim();
    }

    public String getBenutzer() {
        return benutzer;
    }

    public void setBenutzer(String wert) {
        this.benutzer = wert == null ? "" : wert.trim();
    }

    public String getPasswort() {
        return passwort;
    }

    public void setPasswort(String wert) {
        this.passwort = wert == null ? "" : wert;
    }

    public Zustand zustand() {
        return zustand;
    }

    /** Meldung zum aktuellen Zustand oder zum letzten Fehler. */
    public String meldung() {
        return meldung;
    }

    /** Ob der Tunnel steht. */
    public boolean istVerbunden() {
        return zustand == Zustand.VERBUNDEN;
    }

    /**
     * Die VPN-Adresse des Anschlusses im virtuellen Netz, {@code null} ohne Verbindung.
     */
    public String vpnAdresse() {
        // Copied once so a concurrent aufraeumen cannot null the access between the null check and
        // the field read.
        Vpn.Zugang aktuellerZugang = zugang;
        return istVerbunden() && aktuellerZugang != null ? aktuellerZugang.adresse : null;
    }

    /**
     * Das virtuelle Netz mit Präfixlänge ("netz/praefix"), {@code null} ohne Verbindung.
     */
    public String tunnelNetz() {
        Vpn.Zugang aktuellerZugang = zugang;
        return istVerbunden() && aktuellerZugang != null
                ? aktuellerZugang.netz + "/" + Vpn.praefix(aktuellerZugang.netzMaske)
                : null;
    }

    /** Die Adresse des VPN-Servers, {@code null} ohne Verbindung. */
    public String serverAdresse() {
        return istVerbunden() ? serverAdresse : null;
    }

    /** Die VPN-Adresse des Servers selbst im virtuellen Netz. */
    public String serverVpnAdresse() {
        Vpn.Zugang aktuellerZugang = zugang;
        return istVerbunden() && aktuellerZugang != null ? aktuellerZugang.server : null;
    }

    /** Das Zertifikat des Servers, sobald es empfangen wurde. */
    public Tls.Zertifikat zertifikat() {
        return zertifikat;
    }

    /**
     * Nimmt die Verbindung auf. Einer bestehenden Verbindung wird dabei das Ende gemeldet. Die
     * Anmeldung läuft über {@code ausfuehren} im Strang der Anwendung.
     */
    public void verbinden() {
        VpnPort aktuellerPort = port;
        // Only an established tunnel is told it is ending; a half-finished login gets no close
        // message.
        if (zustand == Zustand.VERBUNDEN && aktuellerPort != null && serverAdresse != null) {
            aktuellerPort.senden(serverAdresse, Vpn.PORT,
                    Vpn.close(Texts.get("vpn.close.user")));
        }
        // Set before handing off, so observers see the attempt at once and verbindenJetzt always
        // clears the previous port first.
        zustand = Zustand.VERBINDET;
        meldung = "";
        benachrichtigeBeobachter();
        ausfuehren("verbindenJetzt", null);
    }

    /** Beendet den Tunnel. Unabhängig vom aktuellen Zustand. */
    public void trennen() {
        ausfuehren("trennenJetzt", null);
    }

    private void status(Zustand neu, String text) {
        zustand = neu;
        meldung = text;
        benachrichtigeBeobachter(text);
    }

    /** Obergrenze, bis der Anmeldepfad aufgibt. Der Client darf nicht ewig hängen. */
    private long wartezeit() {
        // Scales with the simulated round-trip time and never drops below 3 s. For example, an RTT
        // of 500 ms gives 4000 ms, and an RTT of 200 ms gives the 3000 ms floor.
        return Math.max(3000L, 8L * Verbindung.holeRTT());
    }

    /**
     * Discards messages of other kinds. The deadline is fixed up front, so unrelated messages
     * cannot stretch the wait. Returns null on timeout.
     */
    private String warte(String... arten) throws InterruptedException {
        long ende = System.currentTimeMillis() + wartezeit();
        for (;;) {
            long rest = ende - System.currentTimeMillis();
            if (rest <= 0) {
                return null;
            }
            String nachricht = antworten.poll(rest, TimeUnit.MILLISECONDS);
            if (nachricht == null) {
                return null;
            }
            String art = Vpn.art(nachricht);
            for (String erwartet : arten) {
                if (erwartet.equals(art)) {
                    return nachricht;
                }
            }
        }
    }

    void verbindenJetzt() {
        // Drops any earlier port, key and access before a new attempt; aufraeumen also leaves the
        // state at GETRENNT.
        if (zustand == Zustand.VERBUNDEN || zustand == Zustand.VERBINDET) {
            aufraeumen();
        }
        String adresse = IP.ipCheck(server);
        if (adresse == null) {
            status(Zustand.FEHLER, Texts.get("vpn.err.address"));
            return;
        }
        if (benutzer.isEmpty()) {
            status(Zustand.FEHLER, Texts.get("vpn.err.user"));
            return;
        }
        // Stale replies from an earlier attempt must not answer this hello.
        antworten.clear();
        // Must be set before the port opens, because empfangen accepts only messages from this
        // address on port 1194.
        serverAdresse = adresse;
        port = VpnPort.oeffnenFrei(getSystemSoftware(), this::empfangen);
        if (port == null) {
            status(Zustand.FEHLER, Texts.get("vpn.err.port"));
            return;
        }
        status(Zustand.VERBINDET, Texts.format("vpn.c.hello", adresse, String.valueOf(Vpn.PORT)));
        try {
            port.senden(adresse, Vpn.PORT, Vpn.clientHello());
            String antwort = warte("ServerHello");
            if (antwort == null) {
                fehler(Texts.format("vpn.err.noAnswer", adresse, String.valueOf(Vpn.PORT)));
                return;
            }
            Tls.Zertifikat serverZertifikat = Vpn.zertifikatAus(antwort);
            if (serverZertifikat == null) {
                fehler(Texts.get("vpn.err.protocol"));
                return;
            }
            // Das Zertifikat muss von einer Zertifizierungsstelle stammen und für die
            // Serveradresse gelten.
            zertifikat = serverZertifikat;
            if (!serverZertifikat.vonZertifizierungsstelle() || !serverZertifikat.gilt(adresse)) {
                port.senden(adresse, Vpn.PORT, Vpn.close(Texts.get("tls.alert.certificate")));
                fehler(Texts.format("vpn.err.cert", serverZertifikat.namenText(), serverZertifikat.aussteller));
                return;
            }
            status(Zustand.VERBINDET, Texts.format("vpn.c.cert", serverZertifikat.aussteller));

            // Der neue Schlüssel geht mit dem öffentlichen Schlüssel des Servers verschlossen mit,
            // die Anmeldedaten mit dem neuen Schlüssel verschlüsselt
            SecretKey neu = Vpn.neuerSchluessel();
            // Credentials travel as one string, with the user name and password joined by a
            // newline.
            String verpackt = Tls.verschluesseln(neu, benutzer + "\n" + passwort);
            String login = Vpn.login(Vpn.verschliessen(serverZertifikat.oeffentlicherSchluessel(), neu.getEncoded()),
                    verpackt);
            Vpn.merken(login, new Vpn.Klartext(
                    Texts.format("vpn.login.show", benutzer, passwort), null, true, null));
            port.senden(adresse, Vpn.PORT, login);
            status(Zustand.VERBINDET, Texts.format("vpn.c.login", benutzer));

            String zugangsnachricht = warte("Accept", "Reject");
            if (zugangsnachricht == null) {
                fehler(Texts.format("vpn.err.noAnswer", adresse, String.valueOf(Vpn.PORT)));
                return;
            }
            if ("Reject".equals(Vpn.art(zugangsnachricht))) {
                // The reject reason in field 1 is read as plain text; only Accept carries a
                // payload encrypted with the new key.
                fehler(Texts.format("vpn.err.rejected", Vpn.feld(zugangsnachricht, 1)));
                return;
            }
            Vpn.Zugang neuerZugang = Vpn.Zugang.aus(
                    Tls.entschluesseln(neu, Vpn.feld(zugangsnachricht, 1)));
            if (neuerZugang == null) {
                fehler(Texts.get("vpn.err.protocol"));
                return;
            }
            Vpn.merken(zugangsnachricht, new Vpn.Klartext(
                    neuerZugang.anzeige(), null, false, neuerZugang.adresse));

            // Key and access are written before the state becomes VERBUNDEN. Anyone who then sees
            // VERBUNDEN in empfangen or tunneln therefore finds both set.
            schluessel = neu;
            zugang = neuerZugang;
            zustand = Zustand.VERBUNDEN;
            // Registered only after the state is VERBUNDEN, so tunneln accepts packets as soon as
            // routing can reach it.
            Vpn.clientAn(getSystemSoftware(), this);
            status(Zustand.VERBUNDEN, Texts.format("vpn.c.connected", neuerZugang.adresse,
                    neuerZugang.netz + "/" + Vpn.praefix(neuerZugang.netzMaske)));
        } catch (InterruptedException ex) {
            // An interrupt counts as a disconnect, not as a failure.
            aufraeumen();
            status(Zustand.GETRENNT, Texts.get("vpn.c.disconnected"));
        } catch (Exception ex) {
            // Einheitliche Meldung, Einzelheiten nur im Log
            LOG.debug("VPN client: connection failed", ex);
            fehler(Texts.get("vpn.err.protocol"));
        }
    }

    private void fehler(String text) {
        aufraeumen();
        status(Zustand.FEHLER, text);
    }

    void trennenJetzt() {
        VpnPort aktuellerPort = port;
        if (aktuellerPort != null && zustand == Zustand.VERBUNDEN && serverAdresse != null) {
            aktuellerPort.senden(serverAdresse, Vpn.PORT,
                    Vpn.close(Texts.get("vpn.close.user")));
        }
        aufraeumen();
        status(Zustand.GETRENNT, Texts.get("vpn.c.disconnected"));
    }

    /** Löst den Tunnel aus der Simulation und räumt die Verbindung ab. */
    private void aufraeumen() {
        // Unregistered first, so no more packets are routed into a tunnel whose port is about to
        // close.
        Vpn.clientAus(getSystemSoftware(), this);
        VpnPort aktuellerPort = port;
        port = null;
        if (aktuellerPort != null) {
            aktuellerPort.schliessen();
        }
        schluessel = null;
        zugang = null;
        // FEHLER is left untouched so its message survives cleanup; only the active states fall
        // back to GETRENNT.
        if (zustand == Zustand.VERBUNDEN || zustand == Zustand.VERBINDET) {
            zustand = Zustand.GETRENNT;
        }
    }

    @Override
    public void beenden() {
        aufraeumen();
        // Unlike aufraeumen, this also clears FEHLER and its message.
        zustand = Zustand.GETRENNT;
        meldung = "";
        super.beenden();
    }

    /** Eintreffende VPN-Nachrichten. Daten verschlüsselt hinein, Tunnel-IP-Pakete heraus. */
    private void empfangen(String quelle, int quellPort, String nachricht) {
        // While serverAdresse is null, nothing matches and every message is dropped.
        if (!quelle.equals(serverAdresse) || quellPort != Vpn.PORT) {
            // Nur der Server dieses Tunnels darf etwas melden
            return;
        }
        String art = Vpn.art(nachricht);
        if (art == null) {
            return;
        }
        // Data is handled only while connected. Reject or Close ends a live tunnel. Everything
        // else goes to warte, including a Reject during login.
        if (zustand == Zustand.VERBUNDEN && art.equals("Data")) {
            SecretKey aktuellerSchluessel = schluessel;
            Vpn.Zugang aktuellerZugang = zugang;
            if (aktuellerSchluessel != null && aktuellerZugang != null) {
                try {
                    String klartext = Tls.entschluesseln(aktuellerSchluessel, Vpn.feld(nachricht, 1));
                    Vpn.merken(nachricht, new Vpn.Klartext(
                            Vpn.beschreibung(klartext), klartext, false, aktuellerZugang.adresse));
                    IpPaket paket = Vpn.dekodieren(klartext);
                    // Decrypted packets not addressed to the own VPN address are dropped.
                    if (aktuellerZugang.adresse.equals(paket.getEmpfaenger())) {
                        try {
                            // Empfang über den ersten Anschluss des Knotens
                            paket.setRcvNic(((InternetKnoten) getSystemSoftware().getKnoten())
                                            .getNetzwerkInterfaces().get(0));
                        } catch (RuntimeException ignore) {
                        }
                        getSystemSoftware().holeIP().zustellen(paket);
                    }
                } catch (Exception ex) {
                    LOG.debug("VPN client: data not readable", ex);
                }
            }
        } else if (zustand == Zustand.VERBUNDEN
                && (art.equals("Reject") || art.equals("Close"))) {
            aufraeumen();
            status(Zustand.FEHLER, Texts.format("vpn.err.lost", Vpn.feld(nachricht, 1)));
        } else {
            antworten.offer(nachricht);
        }
    }

    /**
     * Nimmt ein eigenes IP-Paket zum Tunnel mit, wenn es innerhalb des eigenen Tunnelnetzes
     * endet. Den Rest bedient das normale Routing.
     *
     * @return wahr, wenn das Paket in den Tunnel ging.
     */
    boolean tunneln(IpPaket paket) {
        Vpn.Zugang aktuellerZugang = zugang;
        SecretKey aktuellerSchluessel = schluessel;
        VpnPort aktuellerPort = port;
        if (zustand != Zustand.VERBUNDEN || aktuellerZugang == null || aktuellerSchluessel == null
                || aktuellerPort == null || paket.getSegment() == null) {
            // False leaves the packet to normal routing.
            return false;
        }
        String ziel = paket.getEmpfaenger();
        // Traffic to the server's real address carries the tunnel itself, so it is never wrapped
        // again, even when that address lies inside the tunnel net.
        if (ziel == null || ziel.equals(serverAdresse)
                || !Vpn.imNetz(ziel, aktuellerZugang.netz, aktuellerZugang.netzMaske)) {
            return false;
        }
        // Absender im Tunnel ist die eigene VPN-Adresse
        paket.setSender(aktuellerZugang.adresse);
        String klartext = Vpn.kodieren(paket);
        String verschluesselt = Tls.verschluesseln(aktuellerSchluessel, klartext);
        String nachricht = Vpn.daten(verschluesselt);
        Vpn.merken(nachricht, new Vpn.Klartext(
                Vpn.beschreibung(klartext), klartext, true, aktuellerZugang.adresse));
        aktuellerPort.senden(serverAdresse, Vpn.PORT, nachricht);
        return true;
    }
}
