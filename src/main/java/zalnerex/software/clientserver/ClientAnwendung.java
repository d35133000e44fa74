package zalnerex.software.clientserver;

import zalnerex.software.Anwendung;

/** Eine Anwendung, die als Client Verbindungen zu Servern aufbaut. */
public class ClientAnwendung extends Anwendung {
}
