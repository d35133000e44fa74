/*
 * Receives SMTP connections on the port it is given and hands each one to its own SMTPMitarbeiter,
 * which delivers through the owning EmailServer.
 */
package zalnerex.software.email;

import zalnerex.software.clientserver.TCPServerAnwendung;
import zalnerex.software.transportschicht.Socket;
import zalnerex.software.transportschicht.TCPSocket;

/** Der SMTP-Teil eines E-Mail-Servers: nimmt auf Port 25 Nachrichten an. */
public class SMTPServer extends TCPServerAnwendung {

    private final EmailServer emailServer;

    public SMTPServer(int port, EmailServer emailServer) {
        this.port = port;
        this.emailServer = emailServer;
    }

    public EmailServer holeEmailServer() {
        return emailServer;
    }

    @Override
    protected void neuerMitarbeiter(Socket socket) {
        // The cast requires a TCPSocket; each worker is kept in mitarbeiter and started.
        SMTPMitarbeiter m = new SMTPMitarbeiter((TCPSocket) socket, this);
        mitarbeiter.add(m);
        m.starten();
    }
}
