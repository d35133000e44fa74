package zalnerex.software.email;

import zalnerex.software.clientserver.ServerMitarbeiter;
import zalnerex.software.transportschicht.TCPSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dieser Mitarbeiter vertritt den IMAPServer bei einem Client, der mit ihm verbunden ist. Gemäß der Phasensteuerung des IMAP-Protokolls sind
 * verschiedene Befehle erlaubte, ohne dass ein Nutzer sich identifiziert hat. Einige Befehle sind jedoch erst verfügbar, wenn sich entweder mit dem
 * Account/Accountpasswort angemeldet wurde oder wenn ein E-Mail-Ordner ausgewählt wurde. Beim Verbindungsaufbau wird ein Willkommensgruß gesendet.
 * Dem IMAP-Client wird ein erlaubter Befehl übermittelt. Der IMAP-Client muss jeden Befehl mit einem selbst gewählten alphanummerischen "Tag"
 * beginnen lassen. Der IMAP-Server beantwortet alle Befehle mit dem gleichen "Tag" und enthält ein erfolgreich(OK), mit Fehler(NO) oder fehlerhaft
 * (BAD). Es werden folgende Befehle unterstützt: <br>
 * <ul>
 * <li>"CAPABILITY" // Liste der Fähigkeiten, welches die Verbindung unterstützt.</li>
 * <li>"NOOP" // Nichts tun; bei ausgewähltem Postfach wird die Anzahl der Nachrichten gemeldet.</li>
 * <li>"LOGIN" &lt;user&gt; &lt;passwort&gt; // Anmeldung des Nutzers an das IMAP-Konto.</li>
 * <li>"LOGOUT" // Ausloggen und Verbindung schließen.</li>
 * <li>"LIST" // E-Mail-Ordner auflisten (nur INBOX)</li>
 * <li>"SELECT" / "EXAMINE" &lt;Pfad&gt; // Den E-Mail-Ordner auswählen; EXAMINE nur lesend. Es gibt nur INBOX.</li>
 * <li>"UID FETCH" / "UID STORE" // wie FETCH und STORE, aber mit UIDs statt Sequenznummern</li>
 * <li>"FETCH" &lt;Menge&gt; &lt;Datenelemente&gt; // Abrufen von UID, Flaggen und Inhalt von E-Mails</li>
 * <li>"STORE" &lt;Menge&gt; &lt;Aktion&gt; &lt;Flaggen&gt; // Setzen der Flaggen \Deleted und \Seen einer E-Mail</li>
 * <li>"EXPUNGE" // Endgültiges Löschen von E-Mails, die mit dem DeleteFlag versehen wurden.</li>
 * <li>"CLOSE" // Auswahl des E-Mail-Ordners aufheben. Voreingestelltes, endgültiges löschen.</li>
 * </ul>
 *
 * @see IMAPClient als Gegenstück
 */
public class IMAPMitarbeiter extends ServerMitarbeiter {
    /**
     * Verwiesener EmailServer als Instanzvariable für den IMAPMitarbeiter übernommen aus dem übergebenen IMAPServer
     */
    private final EmailServer emailServer;

    /**
     * Das nach LOGIN angemeldete Nutzerkonto.
     */
    private EmailKonto konto;

    /** Ordnerauswahl per SELECT/EXAMINE? */
    private boolean ausgewaehlt;

    /** Auswahl nur lesend (EXAMINE) bzw. lesend und schreibend (SELECT)? */
    private boolean nurLesen;

    /**
     * Konstruktor vom IMAPMitarbeiter. Es wird auf dem übergebenem IMAPServer nach dem EmailServer gesucht und eine Instanz von IMAPMitarbeiter
     * erzeugt. Direkt beim erzeugen wird die Standard-Antwort mit Server-Infos verschickt.
     *
     * @param sock
     *            der Socket, über den der Client mit dem IMAPMitarbeiter verbunden ist
     * @param imap
     *            IMAPServer, für den der Mitarbeiter arbeitet
     */
    public IMAPMitarbeiter(final TCPSocket sock, final IMAPServer imap) {
        // The greeting is sent from the constructor, so the client receives it before it can send
        // any command. emailServer must already be assigned at that point, because antworten logs
        // through it.
        super(imap, sock);
        this.emailServer = imap.holeEmailServer();
        emailServer.benachrichtigeBeobachter("----");
        antworten("* OK [CAPABILITY IMAP4rev1] IMAP server ready");
    }

    /**
     * Zerlegt die empfangene Nachricht des IMAPClient in Tag, Befehl und Argumente und führt den Befehl aus. Unbekannte Befehle werden mit BAD
     * beantwortet.
     *
     * @param nachricht
     *            der IMAP-Client-String, welcher einen Befehlstyp enthält, der vom Server verstanden wird.
     */
    @Override
    protected void verarbeiteNachricht(final String nachricht) {
        emailServer.benachrichtigeBeobachter(socket.holeZielIPAdresse() + "< " + nachricht);

        // The limit of 3 keeps the argument part whole, so quoted values with spaces reach
        // argumente() unchanged. Empty or tagless input fails the length check and is answered
        // with the untagged "*" prefix.
        final String[] teile = nachricht.trim().split("\\s+", 3);
        if (teile.length < 2) {
            antworten("* BAD missing command");
            return;
        }
        final String tag = teile[0];
        String befehl = teile[1].toUpperCase(Locale.ROOT);
        String argumente = (teile.length > 2) ? teile[2].trim() : "";

        boolean uid = false;
        // A "UID" prefix is unwrapped exactly once, so "A1 UID FETCH 1:* FLAGS" continues as FETCH
        // with uid = true. Only FETCH and STORE accept it.
        if (befehl.equals("UID")) {
            final String[] nested = argumente.split("\\s+", 2);
            befehl = nested[0].toUpperCase(Locale.ROOT);
            argumente = (nested.length > 1) ? nested[1].trim() : "";
            uid = true;

            if (!befehl.equals("FETCH") && !befehl.equals("STORE")) {
                antworten(tag + " BAD unknown UID command");
                return;
            }
        }

        switch (befehl) {
            case "CAPABILITY":
                antworten("* CAPABILITY IMAP4rev1\n" + tag + " OK CAPABILITY completed");
                break;
            case "NOOP":
                // EXISTS is only reported while a mailbox is selected; without a selection NOOP
                // just completes.
                antworten((ausgewaehlt ? "* " + postfach().size() + " EXISTS\n" : "") + tag + " OK NOOP completed");
                break;
            case "LOGIN":
                login(tag, argumente);
                break;
            case "LIST":
                if (konto == null) {
                    antworten(tag + " NO please LOGIN first");
                } else {
                    antworten("* LIST (\\HasNoChildren) \"/\" INBOX\n" + tag + " OK LIST completed");
                }
                break;
            case "SELECT":
            case "EXAMINE":
                select(tag, befehl, argumente);
                break;
            case "FETCH":
                fetch(tag, argumente, uid);
                break;
            case "STORE":
                store(tag, argumente, uid);
                break;
            case "EXPUNGE":
                if (!ausgewaehlt) {
                    antworten(tag + " NO no mailbox selected");
                } else if (nurLesen) {
                    antworten(tag + " NO mailbox is read-only");
                } else {
                    antworten(expunge(true) + tag + " OK EXPUNGE completed");
                }
                break;
            case "CLOSE":
                // Only a read-write selection (SELECT) removes \Deleted messages on CLOSE, and it
                // does so without EXPUNGE responses. After EXAMINE nothing is deleted.
                if (ausgewaehlt && !nurLesen) {
                    expunge(false); // löscht markierte Nachrichten ohne Rückmeldung
                }
                ausgewaehlt = false;
                antworten(tag + " OK CLOSE completed");
                break;
            case "LOGOUT":
                konto = null;
                ausgewaehlt = false;
                // The BYE and tagged OK are sent before the socket is closed; reversing these
                // steps would lose the reply.
                antworten("* BYE IMAP server logging out\n" + tag + " OK LOGOUT completed");
                emailServer.benachrichtigeBeobachter();
                schliesseSocket();
                break;
            default:
                antworten(tag + " BAD unknown command");
        }
    }

    /** Login mit Benutzer und Passwort; akzeptiert sind Originalkontodaten des Nutzers. */
    private void login(final String tag, final String argumente) {
        // Quoted values are unwrapped here, so a password containing spaces can be given as "a b".
        final String[] teile = argumente(argumente);
        if (teile.length < 2) {
            antworten(tag + " BAD LOGIN needs user name and password");
            return;
        }
        final EmailKonto gefunden = emailServer.sucheKonto(teile[0], teile[1]);
        if (gefunden == null) {
            antworten(tag + " NO [AUTHENTICATIONFAILED] user name or password wrong");
        } else {
            konto = gefunden;
            // A new login always drops the previous mailbox selection; the client has to SELECT
            // again.
            ausgewaehlt = false;
            antworten(tag + " OK LOGIN completed");
        }
    }

    /** Auswahl des Postfachs; Zalnerex führt nur INBOX — nach der Auswahl ist die Anzahl der Nachrichten "EXISTS" bekannt. */
    private void select(final String tag, final String befehl, final String argumente) {
        if (konto == null) {
            antworten(tag + " NO please LOGIN first");
            return;
        }
        final String[] teile = argumente(argumente);
        if (teile.length < 1 || !teile[0].equalsIgnoreCase("INBOX")) {
            // A failed SELECT also clears any earlier selection.
            ausgewaehlt = false;
            antworten(tag + " NO mailbox does not exist (there is only INBOX)");
            return;
        }
        final List<Email> nachrichten = postfach();
        int recent = 0;
        for (final Email nachricht : nachrichten) {
            // UIDs are assigned here, before any FETCH or STORE, so every later UID lookup for
            // this account finds a value.
            emailServer.uid(konto, nachricht); // vergibt stabile UIDs
            if (nachricht.getNeu()) {
                recent++;
            }
        }
        ausgewaehlt = true;
        nurLesen = befehl.equals("EXAMINE");
        antworten("* " + nachrichten.size() + " EXISTS\n* " + recent + " RECENT\n* OK [UIDVALIDITY " + emailServer.uidValidity()
                + "] UIDs valid\n" + tag + " OK [" + (nurLesen ? "READ-ONLY" : "READ-WRITE") + "] " + befehl + " completed");
    }

    /**
     * Abruf von Nachrichten. Der Inhalt (als Literal) wird nur übertragen, wenn er angefordert wird (BODY[], BODY.PEEK[] oder RFC822).
     */
    private void fetch(final String tag, final String argumente, final boolean uidModus) {
        if (!ausgewaehlt) {
            antworten(tag + " NO no mailbox selected");
            return;
        }
        final String[] teile = argumente.split("\\s+", 2);
        if (teile.length < 2) {
            antworten(tag + " BAD FETCH needs a sequence set and data items");
            return;
        }
        final List<Email> nachrichten = postfach();
        // Sequence numbers refer to this snapshot, so index + 1 in the response matches what the
        // client addressed.
        final List<Integer> indices = auswahl(teile[0], nachrichten, uidModus);
        if (indices == null) {
            antworten(tag + " BAD invalid sequence set");
            return;
        }

        final String items = teile[1].toUpperCase(Locale.ROOT);
        // BODY.PEEK[] delivers the content but, like any fetch after EXAMINE, leaves the message
        // unread.
        final boolean body = items.contains("BODY[]") || items.contains("RFC822") || items.contains("BODY.PEEK[]");
        final boolean peek = items.contains("BODY.PEEK[]");
        final boolean flags = items.contains("FLAGS") || items.contains("ALL") || items.contains("FAST") || items.contains("FULL");

        final StringBuilder ausgabe = new StringBuilder();
        for (final int index : indices) {
            final Email nachricht = nachrichten.get(index);
            if (body && !peek && !nurLesen) {
                // The list is a copy, but the Email objects are shared with the account, so this
                // change is visible in the mailbox.
                nachricht.setNeu(false); // vollständiges Abrufen setzt \Seen
            }
            ausgabe.append("* ").append(index + 1).append(" FETCH (");
            final List<String> antwort = new ArrayList<>();
            if (uidModus || items.contains("UID")) {
                antwort.add("UID " + emailServer.uid(konto, nachricht));
            }
            if (flags) {
                antwort.add("FLAGS (" + flags(nachricht) + ")");
            }
            if (body) {
                final String inhalt = nachricht.toString();
                // The literal length is the character count of the content. The client reads
                // exactly that many characters after the line break, for example "BODY[] {42}\n"
                // followed by 42 characters.
                antwort.add("BODY[] {" + inhalt.length() + "}\n" + inhalt);
            }
            ausgabe.append(String.join(" ", antwort)).append(")\n");
        }
        ausgabe.append(tag).append(" OK ").append(uidModus ? "UID " : "").append("FETCH completed");
        // Den Kontostand noch vor der Antwort persistieren.
        emailServer.kontenSpeichern();
        antworten(ausgabe.toString());
    }

    /** Flaggen setzen, löschen, ersetzen. Unterstützte Flaggen: \Deleted und \Seen. */
    private void store(final String tag, final String argumente, final boolean uidModus) {
        if (!ausgewaehlt) {
            antworten(tag + " NO no mailbox selected");
            return;
        }
        if (nurLesen) {
            antworten(tag + " NO mailbox is read-only");
            return;
        }
        final String[] teile = argumente.split("\\s+", 3);
        if (teile.length < 3) {
            antworten(tag + " BAD STORE needs a sequence set, an action and flags");
            return;
        }
        final List<Email> nachrichten = postfach();
        final List<Integer> indices = auswahl(teile[0], nachrichten, uidModus);
        if (indices == null) {
            antworten(tag + " BAD invalid sequence set");
            return;
        }
        final String aktion = teile[1].toUpperCase(Locale.ROOT);
        final String spezifikation = teile[2].toUpperCase(Locale.ROOT);
        // Suffix and prefix are checked independently, so "+FLAGS.SILENT" both adds flags and
        // suppresses the untagged FETCH lines.
        final boolean silent = aktion.endsWith(".SILENT");
        final boolean hinzu = aktion.startsWith("+");
        final boolean weg = aktion.startsWith("-");
        final boolean deleted = spezifikation.contains("\\DELETED");
        final boolean seen = spezifikation.contains("\\SEEN");

        final StringBuilder ausgabe = new StringBuilder();
        for (final int index : indices) {
            final Email nachricht = nachrichten.get(index);
            if (hinzu) {
                if (deleted) {
                    nachricht.setDelete(true);
                }
                if (seen) {
                    nachricht.setNeu(false);
                }
            } else if (weg) {
                if (deleted) {
                    nachricht.setDelete(false);
                }
                if (seen) {
                    nachricht.setNeu(true);
                }
            } else {
                // A plain "FLAGS" replaces both flags. "FLAGS (\Seen)" marks the message as read
                // and also clears \Deleted.
                nachricht.setDelete(deleted);
                nachricht.setNeu(!seen);
            }
            if (!silent) {
                ausgabe.append("* ").append(index + 1).append(" FETCH (").append(uidModus ? "UID " + emailServer.uid(konto, nachricht) + " " : "")
                        .append("FLAGS (").append(flags(nachricht)).append("))\n");
            }
        }
        ausgabe.append(tag).append(" OK ").append(uidModus ? "UID " : "").append("STORE completed");
        antworten(ausgabe.toString());
    }

    /**
     * Endgültiges Löschen aller mit \Deleted markierten Nachrichten. Meldet optional die neuen Sequenznummern (fortlaufend absteigend, sodass jede
     * ausgegebene Nummer auf das gerade geschrumpfte Postfach angewendet werden kann).
     */
    private String expunge(final boolean melden) {
        final StringBuilder ausgabe = new StringBuilder();
        List<Email> postfach = konto.getNachrichten();
        synchronized (postfach) {
            // The loop runs backwards so removing index i does not shift entries still to be
            // checked. With messages 2 and 4 deleted, it reports "* 4 EXPUNGE" and then "* 2
            // EXPUNGE".
            for (int i = postfach.size() - 1; i >= 0; i--) {
                if (postfach.get(i).getDelete()) {
                    postfach.remove(i);
                    if (melden) {
                        ausgabe.append("* ").append(i + 1).append(" EXPUNGE\n");
                    }
                }
            }
        }
        emailServer.kontenSpeichern();
        emailServer.benachrichtigeBeobachter();
        return ausgabe.toString();
    }

    /**
     * Without a login this always yields an empty list, never null.
     */
    private List<Email> postfach() {
        if (konto == null) {
            return new ArrayList<>();
        }
        // Kopie unter Sperre, da das Postfach nebenläufig verändert werden kann.
        final List<Email> postfach = konto.getNachrichten();
        synchronized (postfach) {
            return new ArrayList<>(postfach);
        }
    }

    private static String flags(final Email nachricht) {
        final List<String> flags = new ArrayList<>();
        // \Seen is the inverse of getNeu(). With neither flag set the result is empty, giving
        // "FLAGS ()".
        if (!nachricht.getNeu()) {
            flags.add("\\Seen");
        }
        if (nachricht.getDelete()) {
            flags.add("\\Deleted");
        }
        return String.join(" ", flags);
    }

    /**
     * Postfach-Indizes einer FETCH/STORE-Nachrichtenmenge, wahlweise nach Sequenznummern oder UIDs; "*" steht für die größte vorhandene Nummer.
     *
     * @return 0-basierte Indizes in aufsteigender Reihenfolge, nie doppelt; null bei unlesbarer Menge
     */
    private List<Integer> auswahl(final String menge, final List<Email> nachrichten, final boolean uidModus) {
        final List<Integer> ergebnis = new ArrayList<>();
        final int anzahl = nachrichten.size();
        final int[] nummern = new int[anzahl];
        int max = 0;
        for (int i = 0; i < anzahl; i++) {
            // In UID mode, max is the largest UID, so "*" addresses the newest UID rather than the
            // message count.
            nummern[i] = uidModus ? emailServer.uid(konto, nachrichten.get(i)) : i + 1;
            max = Math.max(max, nummern[i]);
        }
        try {
            for (final String bereich : menge.split(",")) {
                int von;
                int bis;
                if (bereich.contains(":")) {
                    // Malformed parts such as "5:" or "x" raise a RuntimeException (index or
                    // number format), which turns the whole set into null. A "*" on an empty
                    // mailbox resolves to 0 and matches nothing.
                    final String[] grenzen = bereich.split(":");
                    von = grenzen[0].equals("*") ? max : Integer.parseInt(grenzen[0]);
                    bis = grenzen[1].equals("*") ? max : Integer.parseInt(grenzen[1]);
                } else {
                    von = bereich.equals("*") ? max : Integer.parseInt(bereich);
                    bis = von;
                }
                // Reversed ranges are accepted. With four messages, "4:2" and "2:*" both select
                // indices 1, 2 and 3.
                if (von > bis) {
                    final int temp = von;
                    von = bis;
                    bis = temp;
                }
                for (int i = 0; i < anzahl; i++) {
                    // The contains check keeps overlapping parts such as "1:3,2" from listing an
                    // index twice.
                    if (nummern[i] >= von && nummern[i] <= bis && !ergebnis.contains(i)) {
                        ergebnis.add(i);
                    }
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Parts are handled in their given order, so "3,1" first yields [2, 0]; sorting restores
        // ascending order.
        ergebnis.sort(null);
        return ergebnis;
    }

    /** Splittet die Befehlszeile in Argumente; Anführungszeichen schließen Leerzeichen ein und werden entfernt. */
    static String[] argumente(final String zeile) {
        final List<String> ergebnis = new ArrayList<>();
        final StringBuilder aktuell = new StringBuilder();
        boolean gequotet = false;
        // begonnen records a quote even when no characters follow, so "" yields an empty argument
        // instead of none. Quotes may also open inside a token: ab"c d" becomes "abc d".
        boolean begonnen = false;
        for (final char zeichen : zeile.toCharArray()) {
            if (zeichen == '"') {
                gequotet = !gequotet;
                begonnen = true;
            } else if (Character.isWhitespace(zeichen) && !gequotet) {
                if (begonnen || aktuell.length() > 0) {
                    ergebnis.add(aktuell.toString());
                    aktuell.setLength(0);
                    begonnen = false;
                }
            } else {
                aktuell.append(zeichen);
            }
        }
        if (begonnen || aktuell.length() > 0) {
            ergebnis.add(aktuell.toString());
        }
        return ergebnis.toArray(new String[0]);
    }

    /** Die Antwort an den Client senden und den Beobachter darüber informieren. */
    private void antworten(final String antwort) {
        // Every reply is logged before it is sent, including multi-line ones.
        emailServer.benachrichtigeBeobachter(socket.holeZielIPAdresse() + "> " + antwort);
        sendeNachricht(antwort);
    }

    /**
     * Schließt den Socket, entfernt die Referenz darauf und beendet den Mitarbeiter.
     */
    private void schliesseSocket() {
        // The null check makes repeated calls harmless; only the first one closes the socket and
        // ends the worker.
        if (socket != null) {
            socket.schliessen();
            socket = null;
            beenden();
        }
    }
}
