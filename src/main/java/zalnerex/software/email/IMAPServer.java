package zalnerex.software.email;

import zalnerex.software.clientserver.TCPServerAnwendung;
import zalnerex.software.transportschicht.Socket;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Ein Server für die Aufgaben des IMAP-Protokolls. Dieser Server wird mit einem EmailServer instanziert, der die E-Mail-Konten verwaltet. Für jede
 * Verbindung wird ein IMAPMitarbeiter erzeugt.
 *
 * @see IMAPClient als Gegenstück
 */
public class IMAPServer extends TCPServerAnwendung {
    /** E-Mail-Server als Instanzvariable für den IMAP-Server */
    private final EmailServer emailServer;

    /**
     * Konstruktor für den IMAPServer.
     *
     * @param port
     *            Portnummer, definiert den Port, auf dem der IMAP-Server läuft
     * @param emailServer
     *            E-Mail-Referenz, übergibt den E-Mail-Server, von welchem die Nachrichten verwaltet werden.
     */
    public IMAPServer(final int port, final EmailServer emailServer) {
        // port is inherited from TCPServerAnwendung and determines where connections are accepted.
        this.port = port;
        this.emailServer = emailServer;
    }

    /**
     * Getter für die Instanz des im Server instanzierten E-Mail-Servers.
     *
     * @return emailServer- instanzierte E-Mail-Server
     */
    public EmailServer holeEmailServer() {
        return emailServer;
    }

    /**
     * erzeugt einen neuen Mitarbeiter
     */
    @Override
    protected void neuerMitarbeiter(Socket socket) {
        // The worker requires a TCPSocket; any other socket type fails this cast with a
        // ClassCastException. Each connection gets its own worker with its own login and selection
        // state.
        IMAPMitarbeiter mitarbeiter = new IMAPMitarbeiter((TCPSocket) socket, this);
        mitarbeiter.starten();
        this.mitarbeiter.add(mitarbeiter);
    }
}
