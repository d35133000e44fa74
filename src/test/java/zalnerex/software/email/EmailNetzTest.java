/*
 * Tests a mail server and a mail program on two directly cabled computers: account texts, delivery
 * over SMTP, fetching and deleting over IMAP, raw SMTP and IMAP dialogs, and reloading a mailbox
 * from its file. Each test gets fresh computers from aufbauen, which configures server and program
 * before starting both systems; abbauen stops them again. Results arrive asynchronously, so the
 * checks go through warten, which polls a condition and fails after 10 s.
 */
package zalnerex.software.email;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.rechner;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.software.system.Datei;
import zalnerex.software.transportschicht.TCPSocket;

/** Ein Mailserver und ein E-Mail-Programm: Versand per SMTP, Abruf und Loeschen per IMAP. */
class EmailNetzTest {

    private Rechner mailRechner, laptop;
    private EmailServer server;
    private EmailAnwendung programm;

    /**
     * Polls every 20 ms. Once 10 000 ms have passed, the assertion fails with the text in was, so
     * a condition that never holds ends the test instead of hanging it. EmailWeiterleitungTest
     * uses this helper as well.
     */
    static void warten(BooleanSupplier bedingung, String was) throws InterruptedException {
        long ende = System.currentTimeMillis() + 10_000;
        while (!bedingung.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < ende, "Zeit abgelaufen: " + was);
            Thread.sleep(20);
        }
    }

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        mailRechner = rechner("192.168.0.15");
        laptop = rechner("192.168.0.21");
        new Kabel(mailRechner.holeFreienPort(), laptop.holeFreienPort());
        server = (EmailServer) mailRechner.getSystemSoftware().installiereSoftware(EmailServer.class.getName());
        // The domain is given with a capital letter, and kontenAlsText expects it to be stored in
        // lowercase.
        server.setMailDomain("Schule.example");
        // The account text holds user:password lines with a comment line between them, and
        // getKonten later leaves that comment out.
        server.setKonten("anna:geheim\n# Kommentar\nben:b3n\n");
        server.setAktiv(true);
        programm = (EmailAnwendung) laptop.getSystemSoftware().installiereSoftware(EmailAnwendung.class.getName());
        // Both accounts use the mail server for sending as well as fetching.
        programm.kontoHinzufuegen("anna@schule.example", "anna", "geheim", "192.168.0.15", "192.168.0.15");
        programm.kontoHinzufuegen("ben@schule.example", "ben", "b3n", "192.168.0.15", "192.168.0.15");
        mailRechner.getSystemSoftware().starten();
        laptop.getSystemSoftware().starten();
    }

    @AfterEach
    void abbauen() {
        mailRechner.getSystemSoftware().beenden();
        laptop.getSystemSoftware().beenden();
    }

    @Test
    void kontenAlsText() {
        assertEquals("anna:geheim\nben:b3n\n", server.getKonten());
        assertEquals("schule.example", server.getMailDomain());
        // Lookup by address ignores the case of the user part, and a wrong password yields null.
        assertNotNull(server.sucheKonto("Ben@schule.example", "b3n"));
        assertNull(server.sucheKonto("ben", "falsch"));
        EmailAnwendung geladen = new EmailAnwendung();
        // The program's account text is read into a fresh EmailAnwendung, which must rebuild both
        // accounts together with their server addresses.
        geladen.setKonten(programm.getKonten());
        assertEquals("192.168.0.15", geladen.holeKontoListe().get("ben@schule.example").getPop3server());
        assertEquals(2, geladen.holeKontoListe().size());
    }

    @Test
    void sendenAbrufenLoeschen() throws Exception {
        EmailKonto anna = programm.holeKontoListe().get("anna@schule.example");
        EmailKonto ben = programm.holeKontoListe().get("ben@schule.example");
        Email mail = new Email();
        mail.setEmpfaenger("ben@schule.example");
        mail.setBetreff("Hallo Ben");
        // The body contains a line holding only a dot, which in SMTP ends the data. The check
        // below requires that line to arrive unchanged.
        mail.setText("Kommst du morgen?\n.\nAnna");
        programm.versenden(anna, mail);
        // kontoZu returns the server-side mailbox for a user name. Delivery happens in the
        // background, so its size is polled.
        EmailKonto postfach = server.kontoZu("ben");
        warten(() -> postfach.getNachrichten().size() == 1, "Zustellung");
        Email angekommen = postfach.getNachrichten().get(0);
        assertEquals("anna@schule.example", angekommen.getAbsender());
        assertEquals("Kommst du morgen?\n.\nAnna", angekommen.getText());
        // The server also writes the mailbox to a file under root/mails named after the user.
        warten(() -> server.getSystemSoftware().getDateisystem().holeDatei("root/mails/ben.txt") != null, "Postfach gespeichert");

        programm.abholen(ben);
        warten(() -> programm.holePosteingang().size() == 1, "Abruf");
        Email geholt = programm.holePosteingang().get(0);
        assertEquals("Hallo Ben", geholt.getBetreff());
        assertEquals("ben@schule.example", programm.holeAbgerufenesKonto());
        // The assertion reads the copy held in the server mailbox, not the fetched one, so the
        // fetch must change state on the server.
        assertFalse(angekommen.getNeu(), "FETCH setzt \\Seen");

        // Deleting must remove the message from the server mailbox and from the local inbox, and
        // both are awaited.
        programm.loeschen(ben, geholt);
        warten(() -> postfach.getNachrichten().isEmpty(), "Loeschen auf dem Server");
        warten(() -> programm.holePosteingang().isEmpty(), "Posteingang nach dem Loeschen");
    }

    @Test
    void smtpDialogUndUnbekannterEmpfaenger() throws Exception {
        // Speaks SMTP directly on port 25. After the greeting, an unknown local recipient is
        // refused with 550, so DATA without any accepted recipient gets 503.
        TCPSocket s = new TCPSocket(laptop.getSystemSoftware(), "192.168.0.15", 25);
        s.verbinden();
        assertTrue(s.empfangen(5000).startsWith("220 "));
        s.senden("HELO laptop");
        assertTrue(s.empfangen(5000).startsWith("250"));
        s.senden("MAIL FROM:<x@y.de>");
        assertTrue(s.empfangen(5000).startsWith("250"));
        s.senden("RCPT TO:<niemand@schule.example>");
        assertTrue(s.empfangen(5000).startsWith("550"));
        s.senden("DATA");
        assertTrue(s.empfangen(5000).startsWith("503"));
        s.senden("QUIT");
        assertTrue(s.empfangen(5000).startsWith("221"));
        s.schliessen();
    }

    @Test
    void expungeNachExamineLoeschtNichts() throws Exception {
        Email mail = new Email();
        mail.setEmpfaenger("anna@schule.example");
        programm.versenden(programm.holeKontoListe().get("ben@schule.example"), mail);
        warten(() -> server.kontoZu("anna").getNachrichten().size() == 1, "Zustellung");
        TCPSocket s = new TCPSocket(laptop.getSystemSoftware(), "192.168.0.15", 143);
        s.verbinden();
        s.empfangen(5000);
        // Each reply must contain the command's tag letter followed by OK. STORE marks message 1
        // as deleted in the writable SELECT session, and EXAMINE then reopens the inbox read-only.
        for (String befehl : new String[] { "a LOGIN anna geheim", "b SELECT INBOX", "c STORE 1 +FLAGS (\\Deleted)", "d EXAMINE INBOX" }) {
            s.senden(befehl);
            assertTrue(s.empfangen(5000).contains(befehl.charAt(0) + " OK"), befehl);
        }
        s.senden("e EXPUNGE");
        // In the read-only session EXPUNGE is refused with NO, and the marked message stays.
        assertTrue(s.empfangen(5000).startsWith("e NO"));
        assertEquals(1, server.kontoZu("anna").getNachrichten().size());
        s.schliessen();
    }

    @Test
    void postfachUeberstehtNeustart() throws Exception {
        Email mail = new Email();
        mail.setEmpfaenger("anna@schule.example");
        mail.setBetreff("Notiz");
        programm.versenden(programm.holeKontoListe().get("ben@schule.example"), mail);
        warten(() -> server.kontoZu("anna").getNachrichten().size() == 1, "Zustellung");
        // Waiting for the subject inside the file, not just for the file itself, makes sure the
        // new message has been written before a second server reads it.
        warten(() -> {
            Datei postfach = mailRechner.getSystemSoftware().getDateisystem().holeDatei("root/mails/anna.txt");
            return postfach != null && postfach.getDateiInhalt().contains("Notiz");
        }, "Postfach gespeichert");
        // Remembers the UID the running server assigned, to compare it after reloading.
        int uid = server.uid(server.kontoZu("anna"), server.kontoZu("anna").getNachrichten().get(0));

        // The second server on the same system software is given only the account text. The
        // message it finds must therefore come from the saved file, and it must keep the same UID.
        EmailServer zweiter = new EmailServer();
        zweiter.setSystemSoftware(mailRechner.getSystemSoftware());
        zweiter.setKonten(server.getKonten());
        List<Email> geladen = zweiter.kontoZu("anna").getNachrichten();
        assertEquals(1, geladen.size());
        assertEquals("Notiz", geladen.get(0).getBetreff());
        assertEquals(uid, zweiter.uid(zweiter.kontoZu("anna"), geladen.get(0)));
    }
}
