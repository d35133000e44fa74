/*
 * Simulates a four-step TLS handshake and an encrypted data exchange as text records. Each record
 * starts with "TLS " and a type header, followed by "key: value" lines. ServerSitzung answers each
 * incoming record, and ClientSitzung drives the handshake over a TCPSocket, checking the
 * certificate against an RSA certificate authority created on first use. After the key exchange
 * both sides share an AES key, and every encrypted record is also archived with its plaintext so a
 * capture view can look it up. Per-system maps hold the last certificate status and user-granted
 * exceptions per target address, and helpers build the warning page and add or strip the exception
 * query parameter.
 */
package zalnerex.modern.tls;

import zalnerex.modern.Texts;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hilfsmittel für TLS 1.2, der verschlüsselten Webseiten-Verbindung (HTTPS). Es ist eine Vereinfachung: statt des vollen TLS-Protokolls gibt es genau die vier Schritte, die man
 * sehen will — 1. ClientHello (Verbindungswunsch), 2. ServerHello + Zertifikat (Vorzeigen), 3. ClientKeyExchange (Schlüssel übergeben), 4. Finished (Schlüssel bestätigen) —, und danach
 * laufen Application Data vorwärts und rückwärts.
 *
 * Das Zusammenspiel halten zwei Zustandsmaschinen: {@link ServerSitzung} (für den Webserver) und {@link ClientSitzung} (für den Browser). Geschlüsselt wird mit AES/GCM, damit man im
 * Capture den Klartext nicht sieht; zu jedem Record wird der Klartext zusätzlich im Archiv vorgehalten.
 *
 * Vertrauen: Stammt das Zertifikat nicht von der Zertifizierungsstelle oder passt die Webadresse nicht zum Namen im Zertifikat, wird die Verbindung
 * ohne gespeicherte Ausnahme mit einem Alert an den Server abgebrochen.
 */
public final class Tls {

	/**
	 * 443 is the standard HTTPS port.
	 */
	public static final int PORT = 443;
	public static final String VERSION = "TLS 1.2";

	/**
	 * Record headers all begin with "TLS ", which is all istRecord checks; art() derives the
	 * record type from the text after that prefix.
	 */
	static final String CLIENT_HELLO = "TLS ClientHello";
	static final String SERVER_HELLO = "TLS ServerHello";
	static final String KEY_EXCHANGE = "TLS ClientKeyExchange";
	static final String FINISHED = "TLS Finished";
	static final String DATA = "TLS Application Data";
	static final String ALERT = "TLS Alert";
	/**
	 * Plaintext the server encrypts into its Finished record; the client decrypts and compares it,
	 * so a match shows both sides hold the same session key.
	 */
	private static final String CHECK = "finished";

	private Tls() {}

	/**
	 * One shared generator for IVs, session keys, random fields and key pairs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Created lazily by ca() and held only in this static field, so certificates signed by it
	 * verify only within the same running process.
	 */
	private static KeyPair zertifizierungsstelle; // die hauseigene Zertifizierungsstelle

	// ---------------------------------------------------------------------------------------------
	// Nachrichten erkennen & lesen
	// ---------------------------------------------------------------------------------------------

	public static boolean istRecord(String programmdaten) {
		// Only the prefix is checked, so any text starting with "TLS " counts as a record even if
		// its header is unknown.
		return programmdaten != null && programmdaten.startsWith("TLS ");
	}

	public static String art(String nutzdaten) {
		if (!istRecord(nutzdaten)) {
			return null;
		}
		String kopf = nutzdaten.split("\n", 2)[0];
		// The ServerHello header has the certificate label appended, so its name is returned fixed
		// instead of being cut from the line.
		if (kopf.startsWith(SERVER_HELLO)) {
			return "ServerHello"; // mit "+ Zertifikat" hinter dem Namen
		}
		// substring(4) drops "TLS ", e.g. "TLS Application Data" gives "Application Data" and "TLS
		// ClientKeyExchange" gives "ClientKeyExchange".
		return kopf.substring(4).trim();
	}

	// Wert einer Zeile ("TLS xxx" folgt "Schlüssel: Wert")
	private static String wert(String zeile) {
		// Splits at the first ": " only, so a value containing a later ": " stays intact; a line
		// without it is returned whole, trimmed.
		int p = zeile.indexOf(": ");
		return p < 0 ? zeile.trim() : zeile.substring(p + 2).trim();
	}

	private static String[] zeilen(String nutzdaten) {
		return nutzdaten.split("\n");
	}

	// Zertifizierungsstelle
	private static synchronized KeyPair ca() {
		if (zertifizierungsstelle == null) {
			zertifizierungsstelle = schluesselpaar();
		}
		return zertifizierungsstelle;
	}

	public static String caName() {
		return Texts.get("tls.ca");
	}

	/**
	 * Fresh 1024-bit RSA pair, used both for the CA and for each server identity; checked JCA
	 * exceptions are rethrown unchecked.
	 */
	public static KeyPair schluesselpaar() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024, RANDOM);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Zertifikate
	// ---------------------------------------------------------------------------------------------

	public static final class Zertifikat {
		/**
		 * Copied into an unmodifiable list in the constructor, so later changes to the caller's
		 * list cannot alter a signed certificate.
		 */
		public final List<String> namen;
		public final String aussteller; // Zertifizierungsstelle oder Selbstsignat
		public final String gueltigBis;
		public final String schluessel; // Server-Schlüssel, Base64 kodiert
		public final String unterschrift; // Unterschrift über den Inhalt, Base64 kodiert

		public Zertifikat(List<String> namen, String aussteller, String gueltigBis, String schluessel, String unterschrift) {
			this.namen = Collections.unmodifiableList(new ArrayList<>(namen));
			this.aussteller = aussteller;
			this.gueltigBis = gueltigBis;
			this.schluessel = schluessel;
			this.unterschrift = unterschrift;
		}

		/**
		 * The exact text that is signed and verified: names joined by ",", then issuer, validity
		 * and key, separated by "|". The signature is excluded, so changing any of the four fields
		 * invalidates it.
		 */
		private String inhalt() {
			return String.join(",", namen) + "|" + aussteller + "|" + gueltigBis + "|" + schluessel;
		}

		public PublicKey oeffentlicherSchluessel() throws Exception {
			return KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(schluessel)));
		}

		/**
		 * Two conditions must hold: the issuer text equals the current caName(), and the signature
		 * verifies against the CA public key. Any decoding or crypto exception counts as not
		 * trusted instead of propagating.
		 */
		public boolean vonZertifizierungsstelle() {
			if (!caName().equals(aussteller)) {
				return false; // nicht von der Zertifizierungsstelle ausgestellt
			}
			try {
				Signature pruefer = Signature.getInstance("SHA256withRSA");
				pruefer.initVerify(ca().getPublic());
				pruefer.update(inhalt().getBytes(StandardCharsets.UTF_8));
				return pruefer.verify(Base64.getDecoder().decode(unterschrift));
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Exact, case-insensitive comparison against each name; there is no wildcard matching, and
		 * an empty name list never matches.
		 */
		public boolean gilt(String adresse) { // Zertifikat kann verschiedene Webadressen abdecken
			for (String n : namen) {
				if (n.equalsIgnoreCase(adresse)) {
					return true;
				}
			}
			return false;
		}

		public String namenText() {
			return namen.isEmpty() ? Texts.get("tls.f.noname") : String.join(", ", namen);
		}

		/**
		 * For example, a 216-character key becomes its first 24 characters, " … " and its last 12;
		 * keys of up to 40 characters are returned unchanged.
		 */
		public String schluesselKurz() {
			return schluessel.length() > 40 ? schluessel.substring(0, 24) + " \u2026 " + schluessel.substring(schluessel.length() - 12) : schluessel;
		}
	}

	/** Stellt ein Zertifikat aus: vom Server gewünschte Adressen, 'selbst' signiert es selbst, sonst die Zertifizierungsstelle. */
	static Zertifikat ausstellen(List<String> namen, PublicKey oeffentlicherSchluessel, boolean selbst, PrivateKey serverSchluessel) {
		// Validity ends one year from the moment of issue; the date format follows the UI
		// language, with Locale.ROOT keeping the digits ASCII.
		Calendar gueltigBis = Calendar.getInstance();
		gueltigBis.add(Calendar.YEAR, 1);
		String datum = new SimpleDateFormat(Texts.englisch() ? "yyyy-MM-dd" : "dd.MM.yyyy", Locale.ROOT).format(gueltigBis.getTime());
		// A self-signed issuer text is formed from the first name, or "?" when there is none;
		// otherwise the CA name is used, which vonZertifizierungsstelle later compares against.
		String aussteller = selbst ? Texts.format("tls.self.issuer", namen.isEmpty() ? "?" : namen.get(0)) : caName();
		String schluessel = Base64.getEncoder().encodeToString(oeffentlicherSchluessel.getEncoded());
		// The unsigned certificate exists only to compute inhalt() for signing, and the returned
		// object carries the same fields plus the signature. Self-signed ones are signed with the
		// server's own key, so they never pass the CA check.
		Zertifikat ohne = new Zertifikat(namen, aussteller, datum, schluessel, "");
		try {
			Signature unterzeichner = Signature.getInstance("SHA256withRSA");
			unterzeichner.initSign(selbst ? serverSchluessel : ca().getPrivate());
			unterzeichner.update(ohne.inhalt().getBytes(StandardCharsets.UTF_8));
			return new Zertifikat(namen, aussteller, datum, schluessel, Base64.getEncoder().encodeToString(unterzeichner.sign()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Liest Webadressen aus "a, b" bzw. nimmt den Knotennamen als einzige Adresse. */
	public static List<String> namen(String konfiguriert, String knotenName) {
		List<String> namen = new ArrayList<>();
		if (konfiguriert != null) {
			// Separators are commas, semicolons and whitespace; names are trimmed, lowercased and
			// deduplicated, e.g. "A.de; b.de a.de" gives [a.de, b.de].
			for (String s : konfiguriert.split("[,;\\s]+")) {
				if (!s.trim().isEmpty() && !namen.contains(s.trim().toLowerCase(Locale.ROOT))) {
					namen.add(s.trim().toLowerCase(Locale.ROOT));
				}
			}
		}
		// The node name is used only when no configured name survives, and it is added as given,
		// without lowercasing.
		if (namen.isEmpty() && knotenName != null && !knotenName.isEmpty()) {
			namen.add(knotenName);
		}
		return namen;
	}


	/**
	 * Pairs the server key pair with the certificate issued for it; stand is the fingerprint
	 * identitaet() compares to decide whether to reissue.
	 */
	public static final class Identitaet {
		final KeyPair schluessel; // des servereigenen Websitezertifikats
		public final Zertifikat zertifikat; // wofür der Server steht
		final String stand; // Namen und Ausstellerart, für die das Zertifikat ausgestellt wurde

		Identitaet(KeyPair schluessel, Zertifikat zertifikat, String stand) {
			this.schluessel = schluessel;
			this.zertifikat = zertifikat;
			this.stand = stand;
		}

		public PrivateKey privaterSchluessel() {
			return schluessel.getPrivate();
		}
	}

	/** Liefert die servereigene TLS-Identität. Das Schlüsselpaar bleibt erhalten; neu ausgestellt wird nur bei geänderten Namen oder geänderter Ausstellerart. */
	public static Identitaet identitaet(Identitaet bisher, List<String> namen, boolean selbst) {
		// Joins names, issuer kind and CA name, so a change in any of them, including the CA name
		// text or the order of names, forces a new certificate.
		String stand = String.join(",", namen) + "|" + selbst + "|" + caName();
		if (bisher != null && bisher.stand.equals(stand)) {
			return bisher; // es geht um dieselben Webadressen — Zertifikat bleibt also stabil
		}
		// On reissue the existing key pair is reused, so only a server's first identity generates
		// keys.
		KeyPair schluessel = bisher != null ? bisher.schluessel : schluesselpaar();
		return new Identitaet(schluessel, ausstellen(namen, schluessel.getPublic(), selbst, schluessel.getPrivate()), stand);
	}


	public static String verschluesseln(SecretKey sitzungsschluessel, String klartext) {
		try {
			// A fresh random 12-byte IV per call; the output is Base64 of the IV followed by
			// ciphertext plus the 128-bit GCM tag, so the same text encrypts differently each
			// time.
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, sitzungsschluessel, new GCMParameterSpec(128, iv));
			byte[] chiffre = cipher.doFinal(klartext.getBytes(StandardCharsets.UTF_8));
			byte[] paket = new byte[iv.length + chiffre.length];
			System.arraycopy(iv, 0, paket, 0, iv.length);
			System.arraycopy(chiffre, 0, paket, iv.length, chiffre.length);
			return Base64.getEncoder().encodeToString(paket);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the IV back from the first 12 bytes. A wrong key or an altered packet makes doFinal
	 * throw instead of returning garbled text.
	 */
	public static String entschluesseln(SecretKey sitzungsschluessel, String paketBase64) throws Exception {
		byte[] paket = Base64.getDecoder().decode(paketBase64.trim());
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sitzungsschluessel, new GCMParameterSpec(128, paket, 0, 12));
		return new String(cipher.doFinal(paket, 12, paket.length - 12), StandardCharsets.UTF_8);
	}

	//Protokollelemente

	static String clientHello(String ziel) {
		// Lines are header, version, server, methods and random; the shown server code reads only
		// the header of this record.
		return CLIENT_HELLO + "\n" + Texts.get("tls.f.version") + ": " + VERSION + "\n" + Texts.get("tls.f.server") + ": " + ziel + "\n" + Texts.get("tls.f.methods") + ": RSA, AES-128\n" + Texts.get("tls.f.random") + ": " + zufall();
	}

	static String serverHello(Zertifikat zertifikat) {
		// Line order matters: zertifikatAus reads names, issuer, validity, key and signature by
		// position, from the fourth to the eighth line.
		return SERVER_HELLO + " + " + Texts.get("tls.certificate") + "\n" + Texts.get("tls.f.version") + ": " + VERSION + "\n" + Texts.get("tls.f.methods") + ": RSA, AES-128\n" + Texts.get("tls.f.for") + ": " + String.join(", ", zertifikat.namen) + "\n" + Texts.get("tls.f.issuer") + ": " + zertifikat.aussteller + "\n" + Texts.get("tls.f.valid") + ": " + zertifikat.gueltigBis + "\n" + Texts.get("tls.f.key") + ": " + zertifikat.schluessel + "\n" + Texts.get("tls.f.signature") + ": " + zertifikat.unterschrift;
	}

	static Zertifikat zertifikatAus(String serverHello) {
		String[] zeilen = zeilen(serverHello);
		// Fewer than eight lines means there is no full certificate, so null is returned.
		if (zeilen.length < 8) {
			return null;
		}
		List<String> namen = new ArrayList<>();
		// Names were joined with ", " and are split on "," and trimmed, so the list round-trips;
		// empty entries are dropped.
		for (String n : wert(zeilen[3]).split(",")) {
			if (!n.trim().isEmpty()) {
				namen.add(n.trim());
			}
		}
		return new Zertifikat(namen, wert(zeilen[4]), wert(zeilen[5]), wert(zeilen[6]), wert(zeilen[7]));
	}

	static String keyExchange(String verschluesselterSitzungsschluessel) {
		// The value is the session key, RSA-encrypted with the certificate key and Base64-encoded;
		// the server reads it from the second line.
		return KEY_EXCHANGE + "\n" + Texts.get("tls.f.sessionkey") + ": " + verschluesselterSitzungsschluessel;
	}

	static String finished(SecretKey sitzungsschluessel) {
		// The check value gets a new IV each time, so this record differs even for the same
		// session key.
		return FINISHED + "\n" + Texts.get("tls.f.check") + ": " + verschluesseln(sitzungsschluessel, CHECK);
	}

	static String daten(String paketBase64) {
		return DATA + "\n" + Texts.get("tls.f.data") + ": " + paketBase64;
	}

	static String alert(String grund) {
		// The reason is the second line, which ServerSitzung puts into its log entry.
		return ALERT + "\n" + Texts.get("tls.f.reason") + ": " + grund;
	}

	/**
	 * 16 random bytes, written as 32 lowercase hex characters, two per byte via %02x.
	 */
	public static String zufall() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}


	/**
	 * Archived plaintext of a record; teil is the 1-based number of this segment among teile
	 * segments of the same record.
	 */
	public static final class Klartext {
		public final String text;
		public final int teil;
		public final int teile;

		Klartext(String text, int teil, int teile) {
			this.text = text;
			this.teil = teil;
			this.teile = teile;
		}
	}

	// Segmentgröße, in die ein Record beim Archivieren zerlegt wird
	private static final int MSS = 1460;

	/**
	 * Insertion-ordered, because access order is false; once more than 20000 entries exist, each
	 * put drops the oldest insertion, so old records lose their plaintext. Wrapped as synchronized
	 * because the map is static and written by every session.
	 */
	private static final Map<String, Klartext> ARCHIV = Collections.synchronizedMap(new LinkedHashMap<String, Klartext>(256, 0.75f, false) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Klartext> alt) {
			return size() > 20000;
		}
	});

	/** Merkt sich zu einem TLS-Record bzw. einem Antwortsegment den Klartext. */
	static void merken(String tlsRecord, String klartext) {
		// For example, a 3000-character record gives ceil(3000/1460)=3 pieces of 1460, 1460 and 80
		// characters, stored as parts 1/3, 2/3 and 3/3; an empty record still yields one piece.
		int segmente = Math.max(1, (int) Math.ceil(tlsRecord.length() / (double) MSS));
		String verbleibend = tlsRecord;
		for (int i = 1; i <= segmente; i++) {
			String stück = verbleibend.length() < MSS ? verbleibend : verbleibend.substring(0, MSS);
			verbleibend = verbleibend.length() < MSS ? "" : verbleibend.substring(MSS);
			// The whole plaintext is stored under every piece; identical pieces from different
			// records overwrite each other.
			ARCHIV.put(stück, new Klartext(klartext, i, segmente));
		}
	}

	public static Klartext klartext(String nutzdaten) {
		// Needs an exact string match on a whole stored record or one stored piece; anything else,
		// and null, gives null.
		return nutzdaten == null ? null : ARCHIV.get(nutzdaten);
	}

	// ---------------------------------------------------------------------------------------------
	// Server-Seite: Zustandsmaschine je Verbindung
	// ---------------------------------------------------------------------------------------------

	public static final class ServerSitzung {
		private final Identitaet identitaet;
		/**
		 * Null until a ClientKeyExchange is decrypted; fertig is set at the same time and gates
		 * Application Data.
		 */
		private SecretKey sitzungsschluessel;
		private boolean fertig;

		public ServerSitzung(Identitaet identitaet) {
			this.identitaet = identitaet;
		}

		public boolean fertig() {
			return fertig;
		}

		public static final class Ergebnis {
			/**
			 * Fields left null or false mean no reply, nothing to show and keep the connection
			 * open.
			 */
			public String antwort; // an den Client, oder null
			public String klartext; // im Fenster anzuzeigen, oder null
			public String protokoll; // Verbindungslog-Satz
			public boolean schliessen;
		}

		public Ergebnis empfangen(String nutzdaten) {
			Ergebnis ergebnis = new Ergebnis();
			String art = Tls.art(nutzdaten);
			// Input that is not a TLS record is answered with an alert and the connection is
			// closed.
			if (art == null) {
				ergebnis.protokoll = Texts.get("tls.log.noTls");
				ergebnis.antwort = alert(Texts.get("tls.alert.noTls"));
				ergebnis.schliessen = true;
				return ergebnis;
			}
			try {
				if (art.startsWith("ClientHello")) {
					ergebnis.antwort = serverHello(identitaet.zertifikat);
					ergebnis.protokoll = Texts.get("tls.log.hello");
				} else if (art.startsWith("ClientKeyExchange")) {
					// The second line's value is the Base64 session key; RSA-decrypting it with
					// the identity's private key gives the raw AES key bytes.
					String verschluesselt = Tls.wert(Tls.zeilen(nutzdaten)[1]);
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.DECRYPT_MODE, identitaet.schluessel.getPrivate());
					byte[] schluesselbytes = cipher.doFinal(Base64.getDecoder().decode(verschluesselt));
					sitzungsschluessel = new SecretKeySpec(schluesselbytes, "AES");
					// Set before replying so later Application Data is accepted; a repeated key
					// exchange simply replaces the session key.
					fertig = true;
					ergebnis.antwort = finished(sitzungsschluessel);
					ergebnis.protokoll = Texts.get("tls.log.key");
				} else if (art.startsWith("Application Data") && fertig) {
					ergebnis.klartext = entschluesseln(sitzungsschluessel, Tls.wert(Tls.zeilen(nutzdaten)[1]));
					// Archived here so the capture can show the client's request in plain text.
					Tls.merken(nutzdaten, ergebnis.klartext);
				} else if (art.startsWith("Alert")) {
					// An alert without a reason line is logged with an empty reason.
					ergebnis.protokoll = Texts.format("tls.log.alert", Tls.wert(zeilen(nutzdaten).length > 1 ? zeilen(nutzdaten)[1] : ""));
					ergebnis.schliessen = true;
				}
			} catch (Exception e) {
				ergebnis.protokoll = Texts.get("tls.log.error");
				ergebnis.schliessen = true;
			}
			return ergebnis;
		}

		/** Serverantworten werden zusätzlich im Klartext vorgehalten, damit der Capture beim Client den Klartext zeigt. */
		public String verschluesseln(String klartext) {
			// Must be called only after a key exchange has set sitzungsschluessel.
			String nutzdaten = daten(Tls.verschluesseln(sitzungsschluessel, klartext));
			Tls.merken(nutzdaten, klartext);
			return nutzdaten;
		}
	}


	/**
	 * Carries the rejected certificate and both failure flags, so warnseite can list each reason.
	 */
	public static final class ZertifikatProblem extends Exception {
		private static final long serialVersionUID = 1L;
		public final Zertifikat zertifikat;
		public final boolean falscherName; // Zertifikat gilt nicht für die angesteuerte Adresse
		public final boolean unbekannteStelle; // Aussteller unbekannt oder Unterschrift ungültig

		ZertifikatProblem(Zertifikat zertifikat, boolean falscherName, boolean unbekannteStelle) {
			super("certificate");
			this.zertifikat = zertifikat;
			this.falscherName = falscherName;
			this.unbekannteStelle = unbekannteStelle;
		}
	}

	/** Client-seitige Sitzung nach erfolgreichem TLS-Handshake, gekoppelt an das durchschleusende Socket. */
	public static final class ClientSitzung {
		private final TCPSocket socket;
		private final SecretKey sitzungsschluessel;
		public final Zertifikat zertifikat;

		private ClientSitzung(TCPSocket socket, SecretKey sitzungsschluessel, Zertifikat zertifikat) {
			this.socket = socket;
			this.sitzungsschluessel = sitzungsschluessel;
			this.zertifikat = zertifikat;
		}

		/**
		 * Order: ClientHello, wait for ServerHello, check the certificate, record its status, then
		 * either alert and throw, or send the key exchange and verify Finished.
		 */
		public static ClientSitzung verbinden(TCPSocket socket, InternetKnotenBetriebssystem betriebssystem, String ziel, long timeoutMs) throws Exception {
			socket.senden(clientHello(ziel));
			String antwort = socket.empfangen(timeoutMs);
			// A reply other than a ServerHello, or none within the timeout, aborts before any
			// trust check.
			if (antwort == null || !antwort.startsWith(SERVER_HELLO)) {
				throw new IOException("no TLS");
			}
			Zertifikat zertifikat = zertifikatAus(antwort);
			if (zertifikat == null) {
				throw new IOException("no certificate");
			}
			boolean vertrauenswuerdig = zertifikat.vonZertifizierungsstelle();
			boolean passt = zertifikat.gilt(ziel);
			// Trusted only if both checks pass; the negated flags record which one failed, e.g. a
			// CA-signed certificate for another name gives unbekannteStelle false and falscherName
			// true.
			Status status = new Status(zertifikat, vertrauenswuerdig && passt, !vertrauenswuerdig, !passt);
			// A stored exception for this target lets an untrusted certificate through, but it is
			// noted separately from vertraut.
			if (!status.vertraut && Tls.hatAusnahme(betriebssystem, ziel)) {
				status.ausnahme = true;
			}
			// Recorded before any throw, so the status is available even for rejected connections.
			Tls.status(betriebssystem, ziel, status);
			if (!status.vertraut && !status.ausnahme) {
				// A failure to send the alert is ignored so that the certificate problem, not a
				// socket error, reaches the caller.
				try {
					socket.senden(alert(Texts.get("tls.alert.certificate")));
				} catch (Exception e) {
				}
				throw new ZertifikatProblem(zertifikat, !passt, !vertrauenswuerdig);
			}

			// 16 random bytes form an AES-128 key; it is encrypted with the certificate's RSA key,
			// so only the holder of the matching private key can read it.
			byte[] sitzungsbytes = new byte[16];
			RANDOM.nextBytes(sitzungsbytes);
			SecretKey sitzungsschluessel = new SecretKeySpec(sitzungsbytes, "AES");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, zertifikat.oeffentlicherSchluessel());
			socket.senden(keyExchange(Base64.getEncoder().encodeToString(cipher.doFinal(sitzungsbytes))));

			String beendet = socket.empfangen(timeoutMs);
			if (beendet == null || !beendet.startsWith(FINISHED)) {
				throw new IOException("TLS handshake failed");
			}
			// Decrypting the Finished check with the client's own key and comparing it to CHECK
			// shows the server recovered the same key; a mismatch or tag failure ends the
			// handshake.
			String geprueft = entschluesseln(sitzungsschluessel, Tls.wert(zeilen(beendet)[1]));
			if (!CHECK.equals(geprueft)) {
				throw new IOException("TLS handshake failed");
			}
			return new ClientSitzung(socket, sitzungsschluessel, zertifikat);
		}

		public void senden(String klartext) throws Exception {
			// Archived under the exact text that is sent, so the capture can show the plaintext
			// for it.
			String nutzdaten = daten(Tls.verschluesseln(sitzungsschluessel, klartext));
			Tls.merken(nutzdaten, klartext);
			socket.senden(nutzdaten);
		}

		public String empfangen(long timeoutMs) throws Exception {
			// A non-positive timeout uses the socket's untimed receive.
			String nutzdaten = timeoutMs > 0 ? socket.empfangen(timeoutMs) : socket.empfangen();
			// Alerts and any other non-data record yield null, just like a timeout, so callers
			// cannot tell them apart here.
			if (nutzdaten == null || !nutzdaten.startsWith(DATA)) {
				return null;
			}
			String klartext = entschluesseln(sitzungsschluessel, Tls.wert(zeilen(nutzdaten)[1]));
			Tls.merken(nutzdaten, klartext);
			return klartext;
		}
	}


	/**
	 * Result of the last certificate check for a target; ausnahme is the only mutable field, set
	 * when a stored exception let an untrusted certificate pass.
	 */
	public static final class Status {
		public final Zertifikat zertifikat;
		public final boolean vertraut;
		public final boolean unbekannteStelle;
		public final boolean falscherName;
		public boolean ausnahme;

		Status(Zertifikat zertifikat, boolean vertraut, boolean unbekannteStelle, boolean falscherName) {
			this.zertifikat = zertifikat;
			this.vertraut = vertraut;
			this.unbekannteStelle = unbekannteStelle;
			this.falscherName = falscherName;
		}
	}

	/**
	 * Weakly keyed by the system object, so entries disappear once that object is no longer
	 * referenced elsewhere. Targets are stored lowercased, which makes lookups case-insensitive.
	 * Every access goes through synchronized static methods, because WeakHashMap itself is not
	 * synchronized.
	 */
	private static final Map<InternetKnotenBetriebssystem, Map<String, Status>> STATUS = new WeakHashMap<>();
	private static final Map<InternetKnotenBetriebssystem, List<String>> AUSNAHMEN = new WeakHashMap<>();
	/**
	 * Query parameter the warning page's continue link carries; mitAusnahme adds it and
	 * ohneAusnahme strips it.
	 */
	public static final String AUSNAHME_PARAMETER = "zalnerex-trotzdem=1";


	static synchronized void status(InternetKnotenBetriebssystem betriebssystem, String ziel, Status status) {
		// A later check of the same target overwrites the earlier status; a null system stores
		// nothing.
		if (betriebssystem != null) {
			STATUS.computeIfAbsent(betriebssystem, b -> new LinkedHashMap<>()).put(ziel.toLowerCase(Locale.ROOT), status);
		}
	}

	public static synchronized Status status(InternetKnotenBetriebssystem betriebssystem, String ziel) {
		Map<String, Status> je = betriebssystem == null || ziel == null ? null : STATUS.get(betriebssystem);
		return je == null ? null : je.get(ziel.toLowerCase(Locale.ROOT));
	}

	public static synchronized void ausnahme(InternetKnotenBetriebssystem betriebssystem, String ziel) {
		if (betriebssystem != null && ziel != null) {
			List<String> je = AUSNAHMEN.computeIfAbsent(betriebssystem, b -> new ArrayList<>());
			// A target is added only once, compared case-insensitively.
			if (!je.contains(ziel.toLowerCase(Locale.ROOT))) {
				je.add(ziel.toLowerCase(Locale.ROOT));
			}
		}
	}

	public static synchronized boolean hatAusnahme(InternetKnotenBetriebssystem betriebssystem, String ziel) {
		List<String> je = betriebssystem == null || ziel == null ? null : AUSNAHMEN.get(betriebssystem);
		return je != null && je.contains(ziel.toLowerCase(Locale.ROOT));
	}

	/**
	 * Clears every status and exception for all systems.
	 */
	public static synchronized void vergessen() {
		STATUS.clear();
		AUSNAHMEN.clear();
	}

	// ---------------------------------------------------------------------------------------------
	// Warnseite
	// ---------------------------------------------------------------------------------------------

	/** Baut die HTML-Warnseite mit den Gründen des Zertifikatproblems und einem Link zum Weitermachen. */
	public static String warnseite(ZertifikatProblem problem, String ziel, String weiter) {
		StringBuilder gruende = new StringBuilder();
		// Each failure flag adds one list item; a wrong name with an empty name list uses a
		// separate text that names only the target.
		if (problem.unbekannteStelle) {
			gruende.append("<li>").append(Texts.format("tls.warn.issuer", esc(problem.zertifikat.aussteller))).append("</li>");
		}
		if (problem.falscherName) {
			gruende.append("<li>").append(problem.zertifikat.namen.isEmpty() ? Texts.format("tls.warn.noname", esc(ziel)) : Texts.format("tls.warn.name", esc(problem.zertifikat.namenText()), esc(ziel))).append("</li>");
		}
		// Certificate data, the target and the link are HTML-escaped, while the localized texts
		// are inserted as they are.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Texts.get("tls.warn.title") + "</title>"
				+ "<style>body{font-family:system-ui,sans-serif;background:#fff6f5;color:#3b1d1a;margin:0;padding:40px}"
				+ ".box{max-width:620px;margin:auto;background:#fff;border:2px solid #db3b3b;border-radius:14px;padding:24px 28px}"
				+ "h1{font-size:22px;color:#b42a2a;margin-top:0}a{color:#b42a2a}li{margin:6px 0}</style></head>"
				+ "<body><div class=\"box\"><h1>&#9888; " + Texts.get("tls.warn.title") + "</h1>"
				+ "<p>" + Texts.format("tls.warn.text", esc(ziel)) + "</p><ul>" + gruende + "</ul>"
				+ "<p>" + Texts.get("tls.warn.risk") + "</p>"
				+ "<p><a href=\"" + esc(weiter) + "\">" + Texts.get("tls.warn.continue") + "</a></p></div></body></html>";
	}

	private static String esc(String text) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Hängt den Ausnahme-Parameter an die Adresse an. */
	public static String mitAusnahme(String adresse) {
		// "/s" becomes "/s?zalnerex-trotzdem=1" and "/s?a=1" becomes "/s?a=1&zalnerex-trotzdem=1".
		return adresse + (adresse.contains("?") ? "&" : "?") + AUSNAHME_PARAMETER;
	}

	public static String ohneAusnahme(String adresse) {
		// Null signals that the parameter is absent, so callers can tell an address without an
		// exception from a cleaned one.
		if (adresse == null || !adresse.contains(AUSNAHME_PARAMETER)) {
			return null;
		}
		// The replacements run in this order so that the parameter is removed from any position.
		// "/s?a=1&zalnerex-trotzdem=1" becomes "/s?a=1", "/s?zalnerex-trotzdem=1&a=1" becomes
		// "/s?a=1", and "?zalnerex-trotzdem=1" becomes "", which is returned as "/".
		String ergebnis = adresse.replace("&" + AUSNAHME_PARAMETER, "").replace("?" + AUSNAHME_PARAMETER + "&", "?").replace("?" + AUSNAHME_PARAMETER, "");
		return ergebnis.isEmpty() ? "/" : ergebnis;
	}
}
