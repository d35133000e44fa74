package zalnerex.software.email;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.rechner;
import static zalnerex.software.email.EmailNetzTest.warten;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.software.dns.DNSServer;

/**
 * Zwei Mailserver mit eigener Domain und ein DNS-Server: Anna (schule.example) schreibt an
 * verkauf@rgg.example; der Mailserver der Schule findet den der RGG per MX-Eintrag und leitet
 * weiter, das E-Mail-Programm der RGG holt die Mail per IMAP (Servername per DNS) und loescht sie.
 */
class EmailWeiterleitungTest {

    private Rechner dns, mailSchule, mailRgg, laptop, buero;
    private Switch sw;
    private DNSServer dnsServer;
    private EmailServer schule, rgg;
    private EmailAnwendung anna, verkauf;

    /**
     * Lists every node that aufbauen starts and abbauen stops, so any node added to the setup has
     * to be added here too.
     */
    private Knoten[] alle() {
        return new Knoten[] { dns, mailSchule, mailRgg, laptop, buero, sw };
    }

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        dns = rechner("192.168.0.2");
        mailSchule = rechner("192.168.0.15");
        mailRgg = rechner("192.168.0.25");
        laptop = rechner("192.168.0.21");
        buero = rechner("192.168.0.31");
        sw = new Switch();
        for (Rechner r : new Rechner[] { dns, mailSchule, mailRgg, laptop, buero }) {
            new Kabel(r.holeFreienPort(), sw.holeFreienPort());
            // Every computer uses the DNS server. The mail programs can then resolve their server
            // names, and the mail servers can look up MX records.
            r.getSystemSoftware().setDNSServer("192.168.0.2");
        }
        dnsServer = (DNSServer) dns.getSystemSoftware().installiereSoftware(DNSServer.class.getName());
        dnsServer.hinzufuegen("mail.schule.example", "A", "192.168.0.15");
        dnsServer.hinzufuegen("mail.rgg.example", "A", "192.168.0.25");
        // The second domain gets no MX record yet; the test adds it only after checking the
        // failure.
        dnsServer.hinzufuegen("schule.example", "MX", "mail.schule.example");
        dnsServer.setAktiv(true);

        schule = (EmailServer) mailSchule.getSystemSoftware().installiereSoftware(EmailServer.class.getName());
        schule.setMailDomain("schule.example");
        schule.kontoHinzufuegen("anna", "geheim");
        schule.setAktiv(true);
        rgg = (EmailServer) mailRgg.getSystemSoftware().installiereSoftware(EmailServer.class.getName());
        rgg.setMailDomain("rgg.example");
        rgg.kontoHinzufuegen("verkauf", "saft");
        rgg.setAktiv(true);

        anna = (EmailAnwendung) laptop.getSystemSoftware().installiereSoftware(EmailAnwendung.class.getName());
        // The server names are host names, so sending and fetching depend on the A records above.
        anna.kontoHinzufuegen("anna@schule.example", "anna", "geheim", "mail.schule.example", "mail.schule.example");
        verkauf = (EmailAnwendung) buero.getSystemSoftware().installiereSoftware(EmailAnwendung.class.getName());
        verkauf.kontoHinzufuegen("verkauf@rgg.example", "verkauf", "saft", "mail.rgg.example", "mail.rgg.example");
        for (Knoten k : alle()) {
            k.getSystemSoftware().starten();
        }
    }

    @AfterEach
    void abbauen() {
        for (Knoten k : alle()) {
            k.getSystemSoftware().beenden();
        }
    }

    /**
     * Builds a mail to the account of the second domain with a fixed body; only the subject
     * varies.
     */
    private Email bestellung(String betreff) {
        Email m = new Email();
        m.setEmpfaenger("verkauf@rgg.example");
        m.setBetreff(betreff);
        m.setText("Zwei Kisten Apfelsaft, bitte.");
        return m;
    }

    @Test
    void weiterleitungPerMxUndAbrufPerImap() throws Exception {
        StringBuilder log = new StringBuilder();
        // Observer messages from the first server are collected as lines. Observers may be called
        // from server threads, so the builder is locked on both write and read.
        schule.addObserver((o, arg) -> {
            synchronized (log) {
                log.append(arg).append('\n');
            }
        });
        EmailKonto annaKonto = anna.holeKontoListe().get("anna@schule.example");

        // ohne MX-Eintrag fuer rgg.example weiss der Mailserver der Schule nicht wohin
        anna.versenden(annaKonto, bestellung("Ohne MX"));
        // The awaited line is the server's report that the MX lookup for the second domain found
        // nothing. The recipient mailbox must stay empty afterwards.
        warten(() -> {
            synchronized (log) {
                return log.indexOf("MX rgg.example: ?") >= 0;
            }
        }, "Meldung: kein MX");
        assertTrue(rgg.kontoZu("verkauf").getNachrichten().isEmpty());

        // Adding the record while the DNS server runs lets the second send find the target server.
        dnsServer.hinzufuegen("rgg.example", "MX", "mail.rgg.example");
        anna.versenden(annaKonto, bestellung("Bestellung"));
        EmailKonto postfach = rgg.kontoZu("verkauf");
        warten(() -> postfach.getNachrichten().size() == 1, "Weiterleitung an den Mailserver der RGG");
        Email angekommen = postfach.getNachrichten().get(0);
        assertEquals("anna@schule.example", angekommen.getAbsender());
        assertEquals("Bestellung", angekommen.getBetreff());
        // No copy of the forwarded mail lands in the sender's own mailbox on the first server.
        assertTrue(schule.kontoZu("anna").getNachrichten().isEmpty());

        EmailKonto verkaufKonto = verkauf.holeKontoListe().get("verkauf@rgg.example");
        // The second program fetches over IMAP from a server name it resolves through DNS.
        verkauf.abholen(verkaufKonto);
        warten(() -> verkauf.holePosteingang().size() == 1, "Abruf per IMAP");
        Email geholt = verkauf.holePosteingang().get(0);
        assertEquals("Zwei Kisten Apfelsaft, bitte.", geholt.getText());

        // Deletion must reach the server mailbox first and then empty the local inbox.
        verkauf.loeschen(verkaufKonto, geholt);
        warten(() -> postfach.getNachrichten().isEmpty(), "Loeschen per IMAP");
        warten(() -> verkauf.holePosteingang().isEmpty(), "leerer Posteingang");
    }
}
