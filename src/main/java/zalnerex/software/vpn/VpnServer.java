/*
 * Runs the server side of a tunnel on port Vpn.PORT and handles its records. A ClientHello is
 * answered with the certificate. A Login carries a sealed session key and encrypted credentials,
 * and a valid one creates a Sitzung keyed by the sender's "ip:port". Data records are decrypted
 * and forwarded by weiterleiten, and Close ends a session. Each forwarded flow becomes a Weg
 * indexed two ways: wegeNachVerbindung finds it for outgoing packets, and wegeNachPort maps the
 * server port back so zurueck can return replies. oeffnen must have set port before records are
 * handled, and schliessen releases every flow before clearing the sessions.
 */
package zalnerex.software.vpn;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.modern.Texts;
import zalnerex.modern.tls.Tls;
import zalnerex.software.Anwendung;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.transportschicht.SocketSchnittstelle;
import zalnerex.software.transportschicht.TcpSegment;
import zalnerex.software.transportschicht.TransportProtokoll;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VPN server. When switched on it opens port 1194, authenticates clients against the configured
 * accounts and assigns each of them an address from the VPN network.
 *
 * A client flow into the released network is source-NATted to one of the server's own ports, so that
 * replies come back over the tunnel.
 */
public class VpnServer extends Anwendung {
private static final Logger LOG = LoggerFactory.getLogger(VpnServer.class);
/**
 * Any address inside the tunnel network; vpnNetzAdresse masks it down to the /24 base.
 */
private String vpnNetz = Vpn.NETZ_STANDARD;
/**
 * Explicit released network; when Vpn.netzAus yields null for it, freigegebenesNetz falls back to
 * the first interface's network.
 */
private String freigabe = "";
// accounts, one per line as "user:secret"
private String benutzer = "";
/**
 * Desired state only; whether the port is really open is tracked by port.
 */
private boolean aktiv = false;
/**
 * Volatile because empfangen and zurueck read it without the lock; both copy it to a local first.
 */
private volatile VpnPort port;
/**
 * Refreshed on every identitaet() call; the previous value is handed to Tls.identitaet.
 */
private Tls.Identitaet identitaet;
/** a cleared, connected client */
static final class Sitzung {
/**
 * ip and port are the client's real endpoint and together form its key in sitzungen; vpnAdresse is
 * the tunnel address handed out at login.
 */
final String ip, name, vpnAdresse;
final int port;
final SecretKey schluessel;
Sitzung(String ip, int port, SecretKey schluessel, String name, String vpnAdresse) {
this.ip = ip;
this.port = port;
this.schluessel = schluessel;
this.name = name;
this.vpnAdresse = vpnAdresse;
}
}
/** a TCP/UDP flow leading over the tunnel */
static final class Weg {
final int protokoll;
final Sitzung sitzung;
final int clientPort;
final String ziel;
final int zielPort;
final int serverPort;
Weg(int protokoll, Sitzung sitzung, int clientPort, String ziel, int zielPort, int serverPort) {
this.protokoll = protokoll;
this.sitzung = sitzung;
this.clientPort = clientPort;
this.ziel = ziel;
this.zielPort = zielPort;
this.serverPort = serverPort;
}
}
/**
 * Keyed by the client's real "ip:port", so one endpoint has at most one session.
 */
private final Map<String, Sitzung> sitzungen = new ConcurrentHashMap<>();
/** key {protocol}|{serverPort} */
private final Map<String, Weg> wegeNachPort = new ConcurrentHashMap<>();
/** key {protocol}|{clientIP}|{clientPort}|{dstIP}|{dstPort} */
private final Map<String, Weg> wegeNachVerbindung = new ConcurrentHashMap<>();
public String getVpnNetz() {
return vpnNetz;
}
public void setVpnNetz(String wert) {
// null restores the default; a value that is not a valid address is replaced later in
// vpnNetzAdresse.
vpnNetz = wert == null ? Vpn.NETZ_STANDARD : wert.trim();
}
public String getFreigabe() {
return freigabe;
}
public void setFreigabe(String wert) {
freigabe = wert == null ? "" : wert.trim();
}
public String getBenutzer() {
return benutzer;
}
public void setBenutzer(String wert) {
// Kept raw; konten() parses it on every call.
benutzer = wert == null ? "" : wert;
}
public boolean isAktiv() {
return aktiv;
}
public void setAktiv(boolean aktiv) {
this.aktiv = aktiv;
// While not running the flag is only stored, and starten applies it later.
if (running && getSystemSoftware() != null) {
if (aktiv) {
oeffnen();
} else {
schliessen();
}
}
benachrichtigeBeobachter();
}
/** the configured accounts */
public Map<String, String> konten() {
// Line order is kept, so saving rewrites accounts in their original order; a repeated name keeps
// its first position but takes the last value.
Map<String, String> konten = new LinkedHashMap<>();
for (String zeile : benutzer.split("\r?\n")) {
int index = zeile.indexOf(':');
// A colon at index 0 (empty name) or a line starting with "#" is skipped; "alice : pw" becomes
// alice -> pw.
if (index > 0 && !zeile.trim().startsWith("#")) {
konten.put(zeile.substring(0, index).trim(), zeile.substring(index + 1).trim());
}
}
return konten;
}
public void kontoHinzufuegen(String name, String passwort) {
Map<String, String> konten = konten();
konten.put(name.trim(), passwort.trim());
kontenSpeichern(konten);
}
public void kontoEntfernen(String name) {
Map<String, String> konten = konten();
// Matches the stored name exactly and case-sensitively, unlike the case-insensitive lookup at
// login.
konten.remove(name);
kontenSpeichern(konten);
}
private void kontenSpeichern(Map<String, String> konten) {
StringBuilder builder = new StringBuilder();
for (Map.Entry<String, String> entry : konten.entrySet()) {
// Empty names are dropped so they cannot be written back as ":secret" lines, which konten() would
// skip anyway.
if (entry.getKey().isEmpty()) {
continue;
}
builder.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
}
benutzer = builder.toString();
benachrichtigeBeobachter();
}
/** the server's own address */
public String eigeneAdresse() {
// Any runtime failure yields null; identitaet substitutes "?" for it.
try {
return getSystemSoftware().primaryIPAdresse();
} catch (RuntimeException e) {
return null;
}
}
/** the network to release: {address, mask} */
public String[] freigegebenesNetz() {
String[] netz = Vpn.netzAus(freigabe);
if (netz != null) {
return netz;
}
try {
// Takes the network of the first interface; a node without interfaces or of another type ends in
// the fallback below.
NetzwerkInterface ni =
 ((InternetKnoten) getSystemSoftware().getKnoten()).getNetzwerkInterfaces()
 .get(0);
return new String[] {Vpn.netz(ni.getIp(), ni.getSubnetzMaske()), ni.getSubnetzMaske()};
} catch (RuntimeException e) {
return new String[] {"0.0.0.0", "255.255.255.255"};
}
}
/** the released network as "addr/prefix" */
public String freigabeText() {
String[] netz = freigegebenesNetz();
return netz[0] + "/" + Vpn.praefix(netz[1]);
}
/** the address of the VPN network (/24) */
private String vpnNetzAdresse() {
String ip = IP.ipCheck(vpnNetz);
// An invalid setting falls back to Vpn.NETZ_STANDARD without masking.
return ip == null ? Vpn.NETZ_STANDARD : Vpn.netz(ip, Vpn.MASKE);
}
public String eigeneVpnAdresse() {
return IP.inetNtoa(IP.inetAton(vpnNetzAdresse()) + 1L);
}
/** connected clients: user, VPN address, real endpoint */
public List<String[]> verbundene() {
List<String[]> liste = new ArrayList<>();
for (Sitzung sitzung : sitzungen.values()) {
liste.add(new String[] {
sitzung.name, sitzung.vpnAdresse, sitzung.ip + ":" + sitzung.port});
}
return liste;
}
/** whether the port is open */
public boolean laeuft() {
return port != null;
}
/** the certificate of the tunnel */
public Tls.Zertifikat zertifikat() {
return identitaet().zertifikat;
}
private synchronized Tls.Identitaet identitaet() {
// Re-read on each call so the certificate names the current address.
String adresse = eigeneAdresse();
identitaet = Tls.identitaet(identitaet, Collections.singletonList(
 adresse == null ? "?" : adresse), false);
return identitaet;
}
@Override
public void starten() {
super.starten();
if (aktiv) {
oeffnen();
}
}
@Override
public void beenden() {
super.beenden();
schliessen();
}
private synchronized void oeffnen() {
// Makes repeated calls harmless and avoids opening without a system.
if (port != null || getSystemSoftware() == null) {
return;
}
port = VpnPort.oeffnen(getSystemSoftware(), Vpn.PORT, this::empfangen);
// port stays null, so a later setAktiv or starten can try again.
if (port == null) {
benachrichtigeBeobachter(Texts.format("vpn.log.portBusy", String.valueOf(Vpn.PORT)));
return;
}
// Builds the identity up front so the first ClientHello and Login find it ready.
identitaet();
Vpn.serverAn(getSystemSoftware(), this);
benachrichtigeBeobachter(Texts.format("vpn.log.started", String.valueOf(Vpn.PORT),
 freigabeText()));
}
private synchronized void schliessen() {
if (port == null) {
return;
}
// Nulling port first makes empfangen and zurueck drop any later records.
port.schliessen();
port = null;
Vpn.serverAus(getSystemSoftware(), this);
// Flows are freed before clear() because wegeFreigeben matches them by session identity.
for (Sitzung sitzung : new ArrayList<>(sitzungen.values())) {
wegeFreigeben(sitzung);
}
sitzungen.clear();
benachrichtigeBeobachter(Texts.get("vpn.log.stopped"));
}
private void empfangen(String absender, int absenderPort, String datensatz) {
String art = Vpn.art(datensatz);
// Local copy so a concurrent schliessen cannot null the channel while the record is handled.
VpnPort kanal = port;
if (art == null || kanal == null) {
return;
}
String sitzungsId = absender + ":" + absenderPort;
try {
if (art.equals("ClientHello")) {
kanal.senden(absender, absenderPort, Vpn.serverHello(identitaet().zertifikat));
benachrichtigeBeobachter(Texts.format("vpn.log.hello", sitzungsId));
} else if (art.equals("Login")) {
anmelden(kanal, absender, absenderPort, datensatz);
} else if (art.equals("Data")) {
Sitzung sitzung = sitzungen.get(sitzungsId);
if (sitzung != null) {
// the encrypted IP datagram from the client
String klartext = Tls.entschluesseln(sitzung.schluessel, Vpn.feld(datensatz, 1));
Vpn.merken(datensatz, new Vpn.Klartext(Vpn.beschreibung(klartext), klartext, true,
 sitzung.vpnAdresse));
weiterleiten(sitzung, Vpn.dekodieren(klartext));
} else {
// Data from an endpoint without a session is rejected rather than silently dropped.
kanal.senden(absender, absenderPort,
 Vpn.reject(Texts.get("vpn.reject.session")));
}
} else if (art.equals("Close")) {
Sitzung sitzung = sitzungen.remove(sitzungsId);
if (sitzung != null) {
wegeFreigeben(sitzung);
benachrichtigeBeobachter(Texts.format("vpn.log.closed", sitzung.name,
 sitzung.vpnAdresse));
}
}
} catch (Exception e) {
// Any failure (bad decryption, malformed fields) drops the record; it is logged and reported to
// observers.
LOG.debug("VPN server: record not handled", e);
benachrichtigeBeobachter(Texts.format("vpn.log.error", sitzungsId));
}
}
/** ClientKeyExchange + encrypted login information */
private void anmelden(VpnPort kanal, String absender, int absenderPort, String datensatz)
 throws Exception {
String sitzungsId = absender + ":" + absenderPort;
// Field 1 holds the AES session key sealed for the server's private key; field 2 holds
// "name\npassword" encrypted with that key.
byte[] schluesselBytes = Vpn.oeffnen(identitaet().privaterSchluessel(), Vpn.feld(datensatz, 1));
SecretKeySpec schluessel = new SecretKeySpec(schluesselBytes, "AES");
String[] teile = Tls.entschluesseln(schluessel, Vpn.feld(datensatz, 2)).split("\n", 2);
String name = teile[0].trim();
// With limit 2, everything after the first newline is the password; a missing line gives "".
String passwort = teile.length > 1 ? teile[1].trim() : "";
Vpn.merken(datensatz, new Vpn.Klartext(Texts.format("vpn.login.show", name, passwort), null,
 true, null));
String gespeichert = null;
for (Map.Entry<String, String> entry : konten().entrySet()) {
// Names match case-insensitively; if several accounts match, the last one wins. The password must
// match exactly after trimming.
if (entry.getKey().equalsIgnoreCase(name)) {
gespeichert = entry.getValue();
}
}
if (gespeichert == null || !gespeichert.equals(passwort)) {
kanal.senden(absender, absenderPort, Vpn.reject(Texts.get("vpn.reject.login")));
benachrichtigeBeobachter(Texts.format("vpn.log.rejected", name, sitzungsId));
return;
}
// A new login from the same endpoint replaces the old session and frees its flows and address
// first, so freieAdresse can hand that address out again.
Sitzung sitzung = sitzungen.remove(sitzungsId);
if (sitzung != null) {
wegeFreigeben(sitzung);
}
String adresse = freieAdresse();
if (adresse == null) {
kanal.senden(absender, absenderPort, Vpn.reject(Texts.get("vpn.reject.full")));
// The old session is already gone at this point, so a full network leaves the endpoint without any
// session.
return;
}
Sitzung neueSitzung = new Sitzung(absender, absenderPort, schluessel, name, adresse);
sitzungen.put(sitzungsId, neueSitzung);
String[] netz = freigegebenesNetz();
Vpn.Zugang zugang =
 new Vpn.Zugang(adresse, netz[0], netz[1], eigeneVpnAdresse());
// The reply tells the client its address, the released network and mask, and the server's tunnel
// address, encrypted with the new key.
String antwort = Vpn.accept(Tls.verschluesseln(schluessel, zugang.text()));
Vpn.merken(antwort, new Vpn.Klartext(zugang.anzeige(), null, false, adresse));
kanal.senden(absender, absenderPort, antwort);
benachrichtigeBeobachter(Texts.format("vpn.log.accepted", name, sitzungsId, adresse));
}
/** the next free address from the tunnel network */
private String freieAdresse() {
long basis = IP.inetAton(vpnNetzAdresse());
// Hosts 2 to 254 (253 addresses) are assigned, since 1 is the server's; the lowest unused one is
// returned.
for (int h = 2; h < 255; h++) {
String adresse = IP.inetNtoa(basis + h);
boolean frei = true;
for (Sitzung sitzung : sitzungen.values()) {
if (sitzung.vpnAdresse.equals(adresse)) {
frei = false;
}
}
if (frei) {
return adresse;
}
}
return null;
}
private TransportProtokoll transport(int nummer) {
// Any number other than TCP selects UDP; callers pass only TCP or UDP.
return nummer == IpPaket.TCP ? getSystemSoftware().holeTcp() : getSystemSoftware().holeUdp();
}
/** placeholder for {@link TransportProtokoll#reservierePort} – the callback never fires */
private static final SocketSchnittstelle PLATZHALTER =
 new SocketSchnittstelle() {
// The reservation holder ignores everything; replies arrive through zurueck instead.
public void hinzufuegen(String quelle, int quellPort,
Segment segment) {}
@Override
public void schliessen() {}
public void beenden() {}
};
/**
 * a free server port: unlike {@link TransportProtokoll#reserviereFreienPort} this one draws random
 * ports, and only falls back to it if no random draw succeeds
 */
private static int freierPort(TransportProtokoll protokoll) {
Random random = new Random();
for (int versuch = 0; versuch < 500; versuch++) {
// nextInt(64000) gives 0..63999, so ports range over 1024..65023; a port counts only if it is
// unused and the reservation succeeds.
int port = 1024 + random.nextInt(64000);
if (!protokoll.isUsed(port) && protokoll.reservierePort(port, PLATZHALTER)) {
return port;
}
}
return protokoll.reserviereFreienPort();
}
/**
 * forwards a client packet from the tunnel into the released network – only plain TCP/UDP flows
 * are accepted
 */
private void weiterleiten(Sitzung sitzung, IpPaket paket) {
int protocol = paket.getProtocol();
Segment segment = paket.getSegment();
if (protocol != IpPaket.TCP && protocol != IpPaket.UDP || segment == null) {
return;
}
// anti-spoofing: only source addresses that were actually assigned to this tunnel are forwarded
if (!sitzung.vpnAdresse.equals(paket.getSender())) {
return;
}
String[] netz = freigegebenesNetz();
if (!Vpn.imNetz(paket.getEmpfaenger(), netz[0], netz[1])) {
return; // outside of the released network – not forwarded
}
String verbindung = protocol + "|" + sitzung.vpnAdresse + "|" + segment.getQuellPort() + "|"
 + paket.getEmpfaenger() + "|" + segment.getZielPort();
Weg weg = wegeNachVerbindung.get(verbindung);
if (weg == null) {
int freierPort = freierPort(transport(protocol));
weg = new Weg(protocol, sitzung, segment.getQuellPort(), paket.getEmpfaenger(),
 segment.getZielPort(), freierPort);
// Both indexes must be filled together, or replies could not be matched back to the flow.
wegeNachVerbindung.put(verbindung, weg);
wegeNachPort.put(protocol + "|" + freierPort, weg);
benachrichtigeBeobachter(Texts.format("vpn.log.flow", sitzung.name, sitzung.vpnAdresse,
 paket.getEmpfaenger() + ":" + segment.getZielPort(), protocol == IpPaket.TCP ? "TCP" : "UDP",
 eigeneAdresse() + ":" + freierPort));
}
// NAT: source becomes the server's own port – replies will come back here
segment.setQuellPort(weg.serverPort);
// TTL is lowered by one but never below 1: 64 becomes 63, and 1 stays 1.
int ttl = Math.max(1, paket.getTtl() - 1);
getSystemSoftware().holeIP().senden(paket.getEmpfaenger(), null, protocol, ttl, segment);
}
/**
 * reply packet from the LAN to one of the tunnel flows – returns true if it belongs to a tunnel
 * flow; it is then delivered to the client if the session still exists.
 */
boolean zurueck(IpPaket paket) {
int protocol = paket.getProtocol();
Segment segment = paket.getSegment();
if (protocol != IpPaket.TCP && protocol != IpPaket.UDP || segment == null) {
return false;
}
// The reply's destination port must be a flow's server port, and its sender must be that flow's
// target address and port; anything else returns false and is left to the normal stack.
Weg weg = wegeNachPort.get(protocol + "|" + segment.getZielPort());
if (weg == null || !weg.ziel.equals(paket.getSender())
 || weg.zielPort != segment.getQuellPort()) {
return false;
}
Sitzung sitzung = weg.sitzung;
VpnPort kanal = port;
// Identity comparison: after a re-login from the same endpoint the stored Sitzung is a new object,
// so packets of the old flows are consumed and dropped.
if (kanal == null || sitzungen.get(sitzung.ip + ":" + sitzung.port) != sitzung) {
return true; // session is gone – packet is dropped
}
// back to the client: NAT – destination becomes the flow's client port
IpPaket antwort = new IpPaket(protocol, -1L);
antwort.setSender(paket.getSender());
antwort.setEmpfaenger(sitzung.vpnAdresse);
antwort.setTtl(Math.max(1, paket.getTtl() - 1));
antwort.setSegment(segment);
// The segment still targets the server port, so the encoded text is rewritten instead, e.g. "\nTCP
// 80 > 51234" becomes "\nTCP 80 > 40000".
String kodiert = Vpn.kodieren(antwort).replaceFirst("\n(TCP|UDP) (\\d+) > (\\d+)",
 "\n$1 $2 > " + weg.clientPort);
String datensatz = Vpn.daten(Tls.verschluesseln(sitzung.schluessel, kodiert));
Vpn.merken(datensatz, new Vpn.Klartext(Vpn.beschreibung(kodiert), kodiert, false,
 sitzung.vpnAdresse));
kanal.senden(sitzung.ip, sitzung.port, datensatz);
// Only a TCP reset ends a flow here; other flows last until their session ends.
if (segment instanceof TcpSegment && ((TcpSegment) segment).isRst()) {
wegEntfernen(weg);
}
return true;
}
private void wegEntfernen(Weg weg) {
wegeNachPort.remove(weg.protokoll + "|" + weg.serverPort);
// Removes the mapping whose value is this Weg, since the connection key is not stored in it.
wegeNachVerbindung.values().remove(weg);
transport(weg.protokoll).gibPortFrei(weg.serverPort);
}
private void wegeFreigeben(Sitzung sitzung) {
// Iterates a copy because wegEntfernen removes entries from the map.
for (Weg weg : new ArrayList<>(wegeNachPort.values())) {
if (weg.sitzung == sitzung) {
wegEntfernen(weg);
}
}
}
}
