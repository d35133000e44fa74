package zalnerex.modern.editor;

import zalnerex.modern.Theme;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Natives Regelwerk für die Syntax-Färbung. Der Scanner färbt nach
 * Dateityp:
 * <ul>
 * <li><b>HTML</b>: Tags, Attribute, Werte, Kommentare - {@code <style>} und
 * {@code <script>} werden als CSS bzw. JavaScript nachgefärbt</li>
 * <li><b>CSS</b>: Selektoren, Eigenschaften, Werte, Funktionen,
 * Kommentare</li>
 * <li><b>JavaScript</b>: Schlüsselworte, Zahlen, Texte, Regex, Kommentare</li>
 * </ul>
 *
 * <p>
 * Jedes Zeichen bekommt genau ein Stil-Byte. Der Scanner ist bewusst tolerant:
 * unsauberer Code wird nie als Ganzes verfälscht - schlimmstenfalls bleibt
 * ein kleiner Abschnitt ungefärbt.
 */
public final class Syntax {

	/**
	 * Stil-Bytes. TEXT bedeutet: ohne Farbe (Standardtext).
	 */
	static final byte
			TEXT = 0, TAG = 1, ATTRIBUT = 2, WERT = 3, KOMMENTAR = 4, ENTITY = 5,
			SELEKTOR = 6, EIGENSCHAFT = 7, CSS_WERT = 8, ZAHL = 9, AT_REGEL = 10,
			STRING = 11, SCHLUESSELWORT = 12, KONTROLLE = 13, FUNKTION = 14,
			VARIABLE = 15, REGEX = 16;

	/** Erkannte Dateiart - bestimmt, welcher Scanner läuft. */
	public enum Sprache {
		TEXT, HTML, CSS, JS
	}

	/**
	 * Farben je Stil-Index (Index = Stil-Byte), jeweils für den Hell- und den
	 * Dunkelmodus.
	 */
	static final Color[] FARBEN = {
			/* 0 TEXT            */ Theme.farbe(0x1F2328, 0xD4D4D4),
			/* 1 TAG             */ Theme.farbe(0x800000, 0x569CD6),
			/* 2 ATTRIBUT        */ Theme.farbe(0xE50000, 0x9CDCFE),
			/* 3 WERT            */ Theme.farbe(0x0000FF, 0xCE9178),
			/* 4 KOMMENTAR       */ Theme.farbe(0x008000, 0x6A9955),
			/* 5 ENTITY          */ Theme.farbe(0xEE0000, 0x569CD6),
			/* 6 SELEKTOR        */ Theme.farbe(0x800000, 0xD7BA7D),
			/* 7 EIGENSCHAFT     */ Theme.farbe(0xE50000, 0x9CDCFE),
			/* 8 CSS_WERT        */ Theme.farbe(0x0451A5, 0xCE9178),
			/* 9 ZAHL            */ Theme.farbe(0x098658, 0xB5CEA8),
			/* 10 AT_REGEL       */ Theme.farbe(0xAF00DB, 0xC586C0),
			/* 11 STRING         */ Theme.farbe(0xA31515, 0xCE9178),
			/* 12 SCHLUESSELWORT */ Theme.farbe(0x0000FF, 0x569CD6),
			/* 13 KONTROLLE      */ Theme.farbe(0xAF00DB, 0xC586C0),
			/* 14 FUNKTION       */ Theme.farbe(0x795E26, 0xDCDCAA),
			/* 15 VARIABLE       */ Theme.farbe(0x001080, 0x9CDCFE),
			/* 16 REGEX          */ Theme.farbe(0x811F3F, 0xD16969),
	};

	private static final Set<String> SCHLUESSEL = new HashSet<>(Arrays.asList(
			"var", "let", "const", "function", "class", "new", "typeof", "instanceof",
			"this", "true", "false", "null", "undefined", "in", "of", "void", "delete",
			"async", "static", "get", "set", "extends", "super", "NaN", "Infinity"));

	private static final Set<String> KONTROLLWORTE = new HashSet<>(Arrays.asList(
			"if", "else", "for", "while", "do", "return", "break", "continue", "switch",
			"case", "default", "try", "catch", "finally", "throw", "await", "import",
			"export", "from", "yield", "with"));

	/** Vorgänger, nach denen ein {@code /} ein Regex-Literal beginnt. */
	private static final Set<String> VOR_REGEX = new HashSet<>(Arrays.asList(
			"return", "typeof", "case", "do", "else", "in", "of", "new", "delete",
			"void", "throw", "yield", "await"));

	private Syntax() {
	}

	/**
	 * Erkennt die Dateiart aus dem Dateinamen und - falls dort nicht eindeutig
	 * lösbar - aus dem Anfang des Inhalts.
	 */
	public static Sprache sprache(String name, String inhalt) {
		// The file name decides first; the content is consulted only when no listed extension
		// matches, and a null name counts as having none.
		String n = name == null ? "" : name.toLowerCase(Locale.ROOT).trim();
		if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".xhtml")
				|| n.endsWith(".svg") || n.endsWith(".xml")) {
			return Sprache.HTML;
		}
		if (n.endsWith(".css")) {
			return Sprache.CSS;
		}
		if (n.endsWith(".js") || n.endsWith(".json") || n.endsWith(".mjs")) {
			return Sprache.JS;
		}
		if (n.endsWith(".txt") || n.endsWith(".csv") || n.endsWith(".log")) {
			return Sprache.TEXT;
		}
		String start = inhalt == null ? "" : inhalt.trim();
		// Trimmed content that starts with '<', or contains "</" anywhere, is treated as HTML.
		if (start.startsWith("<") || start.contains("</")) {
			return Sprache.HTML;
		}
		return Sprache.TEXT;
	}

	/**
	 * Liefert für jedes Zeichen des Textes ein Stil-Byte (Länge = Textlänge).
	 */
	public static byte[] faerben(String text, Sprache sprache) {
		// Every byte starts as 0, which is TEXT, so anything a scanner skips stays uncoloured and
		// Sprache.TEXT returns the array unchanged. text and sprache must not be null.
		byte[] stil = new byte[text.length()];
		switch (sprache) {
		case HTML:
			html(text, stil);
			break;
		case CSS:
			css(text, 0, text.length(), stil);
			break;
		case JS:
			js(text, 0, text.length(), stil);
			break;
		case TEXT:
		default:
			break;
		}
		return stil;
	}

	/**
	 * Setzt einen Stil über einen Bereich; Grenzen werden bewusst tolerant
	 * behandelt.
	 */
	private static void setze(byte[] stil, int von, int bis, byte wert) {
		// Bounds are clamped to the array, so a range that runs past the end of the text is cut
		// there.
		Arrays.fill(stil, Math.max(0, von), Math.min(stil.length, bis), wert);
	}

	// =====================================================================
	// HTML
	// =====================================================================

	private static void html(String t, byte[] s) {
		int n = t.length();
		int i = 0;
		while (i < n) {
			char c = t.charAt(i);
			if (c == '<') {
				// Kommentar
				if (t.startsWith("<!--", i)) {
					int e = t.indexOf("-->", i + 4);
					int bis = e < 0 ? n : e + 3;
					setze(s, i, bis, KOMMENTAR);
					i = bis;
					continue;
				}
				// Doctype / CDATA / Prozessanweisung
				if (i + 1 < n && (t.charAt(i + 1) == '!' || t.charAt(i + 1) == '?')) {
					int e = t.indexOf('>', i);
					int bis = e < 0 ? n : e + 1;
					setze(s, i, bis, TAG);
					i = bis;
					continue;
				}
				int j = i + 1;
				boolean schliessend = j < n && t.charAt(j) == '/';
				if (schliessend) {
					j++;
				}
				int namensAnfang = j;
				while (j < n && (Character.isLetterOrDigit(t.charAt(j)) || t.charAt(j) == '-'
						|| t.charAt(j) == ':')) {
					j++;
				}
				if (j == namensAnfang) { // kein gültiger Tag, etwa ein einzelnes '<'
					i++;
					continue;
				}
				String name = t.substring(namensAnfang, j).toLowerCase(Locale.ROOT);
				setze(s, i, j, TAG);
				// Attribute bis zum Tag-Ende scannen
				int ende = tagRest(t, j, s);
				// Inhalt von style / script als Sprache färben
				if (!schliessend && (name.equals("style") || name.equals("script"))) {
					boolean style = name.equals("style");
					// Case-insensitive, so "</SCRIPT>" also ends the block.
					int schluss = indexOfIgnoreCase(t, "</" + name, ende);
					if (schluss < 0) {
						schluss = n; // Rest der Datei
					}
					if (style) {
						css(t, ende, schluss, s);
					} else {
						js(t, ende, schluss, s);
					}
					// Scanning resumes at the closing "</style" or "</script", which the loop then
					// colours as an ordinary closing tag. If there is none, the embedded language
					// runs to the end of the text.
					i = schluss;
					continue;
				}
				i = ende;
				continue;
			}
			if (c == '&') { // Entity &name; oder &#123;
				int j = i + 1;
				// At most 11 characters between '&' and ';' are accepted, as in "&amp;"; with no
				// ';' in reach the '&' stays plain text.
				while (j < n && j - i < 12
						&& (Character.isLetterOrDigit(t.charAt(j)) || t.charAt(j) == '#')) {
					j++;
				}
				if (j < n && t.charAt(j) == ';' && j > i + 1) {
					setze(s, i, j + 1, ENTITY);
					i = j + 1;
					continue;
				}
			}
			i++;
		}
	}

	/**
	 * Scannt im öffnenden Tag ab {@code pos}: Attribute, Gleichheitszeichen und
	 * Werte. Gibt die Position nach dem {@code >} zurück.
	 */
	private static int tagRest(String t, int pos, byte[] s) {
		int n = t.length();
		while (pos < n) {
			char c = t.charAt(pos);
			if (c == '>') {
				s[pos] = TAG;
				return pos + 1;
			}
			if (c == '/' && pos + 1 < n && t.charAt(pos + 1) == '>') {
				setze(s, pos, pos + 2, TAG);
				return pos + 2;
			}
			// The '<' is left unconsumed so the outer loop can start a new tag there.
			if (c == '<') { // unsauberes HTML: Tag ohne '>' - nicht weiter abgrasen
				return pos;
			}
			if (Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			if (c == '=') {
				int v = pos + 1;
				while (v < n && Character.isWhitespace(t.charAt(v))) {
					v++;
				}
				if (v < n && (t.charAt(v) == '"' || t.charAt(v) == '\'')) {
					int e = t.indexOf(t.charAt(v), v + 1);
					// An unterminated quoted value is coloured to the end of the text and ends the
					// tag scan there.
					int bis = e < 0 ? n : e + 1;
					setze(s, v, bis, WERT);
					pos = bis;
					continue;
				}
				int v2 = v;
				while (v2 < n && !Character.isWhitespace(t.charAt(v2)) && t.charAt(v2) != '>') {
					v2++;
				}
				setze(s, v, v2, WERT);
				pos = v2;
				continue;
			}
			// Attributname
			int a = pos;
			while (pos < n && !Character.isWhitespace(t.charAt(pos)) && t.charAt(pos) != '='
					&& t.charAt(pos) != '>' && t.charAt(pos) != '<'
					&& !(t.charAt(pos) == '/' && pos + 1 < n && t.charAt(pos + 1) == '>')) {
				pos++;
			}
			if (pos == a) { // unerwartetes Zeichen - ohne Färbung überspringen
				pos++;
				continue;
			}
			setze(s, a, pos, ATTRIBUT);
		}
		return n;
	}

	/** {@code String.indexOf} ohne Beachtung der Groß-/Kleinschreibung. */
	private static int indexOfIgnoreCase(String t, String muster, int ab) {
		int mn = muster.length();
		// A negative start is treated as 0; the result is -1 once the pattern no longer fits.
		for (int k = Math.max(0, ab); k + mn <= t.length(); k++) {
			if (t.regionMatches(true, k, muster, 0, mn)) {
				return k;
			}
		}
		return -1;
	}

	// =====================================================================
	// CSS
	// =====================================================================

	/**
	 * Färbt einen CSS-Bereich. Anstelle echter verschachtelter Regelparser wird
	 * satzweise gearbeitet: Was vor {@code ;}, {@code {} oder {@code &#125;} steht,
	 * ist - in einem {@code {}}-Block als Doppelpunkt-Satz - eine Eigenschaft samt
	 * Wert, außerhalb eines Blocks oder vor dem {@code {} ein Selektor, bei
	 * {@code @}-Regeln eine At-Regel. Diese Heuristik ist roh, aber schnell und
	 * tolerant gegenüber weggelassenen Semikola.
	 */
	private static void css(String t, int von, int bis, byte[] s) {
		int pos = von;
		int tiefe = 0; // Blocktiefe (verschachtelte @-Regeln mitgezählt)
		while (pos < bis) {
			char c = t.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			if (c == '/' && pos + 1 < bis && t.charAt(pos + 1) == '*') {
				pos = cssKommentar(t, pos, bis, s);
				continue;
			}
			if (c == '}') {
				// tiefe is kept at zero or above, so a stray '}' does not stop the next block's
				// declarations from being read as properties.
				tiefe = Math.max(0, tiefe - 1);
				pos++;
				continue;
			}
			// Satzende suchen: '{' '}' ';', aber Strings und Klammern () überspringen
			int ende = pos;
			int doppelpunkt = -1;
			char ctrl = 0;
			while (ende < bis) {
				char d = t.charAt(ende);
				if (d == '/' && ende + 1 < bis && t.charAt(ende + 1) == '*') {
					break; // Kommentar: Satz endet dort (wird separat gefärbt)
				}
				if (d == '"' || d == '\'') {
					int e = t.indexOf(d, ende + 1);
					// Strings are skipped so that a ';' or '{' inside quotes does not end the
					// sentence; an unterminated string runs to bis.
					ende = (e < 0 || e >= bis) ? bis : e + 1;
					continue;
				}
				if (d == ';' || d == '{' || d == '}') {
					ctrl = d;
					break;
				}
				if (d == ':' && doppelpunkt < 0) {
					doppelpunkt = ende;
				}
				// Skipping the bracketed part also hides its colon, so "@media (min-width: 700px)"
				// gets no doppelpunkt from inside the brackets. The jump is taken only if ')' lies
				// inside the range with no '{' before it; otherwise scanning goes on character by
				// character.
				if (d == '(') { // Klammerinhalt wie url(...) komplett überspringen
					int e = t.indexOf(')', ende);
					if (e > 0 && e < bis && t.substring(ende, e).indexOf('{') < 0) {
						ende = e + 1;
						continue;
					}
				}
				ende++;
			}
			// Inside a block "color: red;" is a property, but "a:hover {" ends in '{' and stays a
			// selector even inside @media, where tiefe is already 1.
			boolean eigenschaft = tiefe > 0 && ctrl != '{' && doppelpunkt >= 0 && c != '@';
			if (c == '@') {
				int e = pos + 1;
				while (e < ende && (Character.isLetterOrDigit(t.charAt(e)) || t.charAt(e) == '-')) {
					e++;
				}
				setze(s, pos, e, AT_REGEL);
				cssWert(t, e, ende, s); // @media (min-width: 700px) - Rest wie Wert färben
			} else if (eigenschaft) {
				setze(s, pos, doppelpunkt, EIGENSCHAFT);
				cssWert(t, doppelpunkt + 1, ende, s);
			} else {
				setze(s, pos, ende, SELEKTOR);
				// Strings im Selektor ([attr="wert"]) gesondert färben
				for (int j = pos; j < ende; j++) {
					char d = t.charAt(j);
					if (d == '"' || d == '\'') {
						int e = t.indexOf(d, j + 1);
						int sb = (e < 0 || e >= ende) ? ende : e + 1;
						setze(s, j, sb, STRING);
						j = sb - 1;
					}
				}
			}
			if (ctrl == '{') {
				tiefe++;
				pos = ende + 1;
			} else if (ctrl == ';') {
				pos = ende + 1;
			} else {
				// A '}' is left at pos so the next pass lowers tiefe. A sentence that begins
				// directly with ';' or '{' has ende == pos and still advances by one.
				pos = ende; // '}' oder Ende des Bereichs
			}
		}
	}

	/** Färbt einen CSS-Kommentar ab {@code pos} und gibt die Position danach zurück. */
	private static int cssKommentar(String t, int pos, int bis, byte[] s) {
		int e = t.indexOf("*/", pos + 2);
		int ende = (e < 0 || e + 2 > bis) ? bis : e + 2;
		setze(s, pos, ende, KOMMENTAR);
		return ende;
	}

	/** Färbt den Werte-Teil einer Eigenschaft oder einer At-Regel. */
	private static void cssWert(String t, int von, int bis, byte[] s) {
		int pos = von;
		while (pos < bis) {
			char c = t.charAt(pos);
			if (c == '/' && pos + 1 < bis && t.charAt(pos + 1) == '*') {
				pos = cssKommentar(t, pos, bis, s);
				continue;
			}
			if (c == '"' || c == '\'') {
				int e = t.indexOf(c, pos + 1);
				int ende = (e < 0 || e >= bis) ? bis : e + 1;
				setze(s, pos, ende, STRING);
				pos = ende;
				continue;
			}
			if (c == '#') { // #rrggbb
				int e = pos + 1;
				while (e < bis && Character.isLetterOrDigit(t.charAt(e))) {
					e++;
				}
				setze(s, pos, e, CSS_WERT);
				pos = e;
				continue;
			}
			// A sign or dot starts a number only before a digit and only when no letter or digit
			// precedes it, so "-4px" is a number. Units and '%' join it: "1.5em" and "50%" are
			// each one ZAHL run.
			if (Character.isDigit(c) || ((c == '.' || c == '-' || c == '+') && pos + 1 < bis
					&& Character.isDigit(t.charAt(pos + 1)) && (pos == von
							|| !Character.isLetterOrDigit(t.charAt(pos - 1))))) {
				int e = pos + 1;
				while (e < bis && (Character.isLetterOrDigit(t.charAt(e)) || t.charAt(e) == '.'
						|| t.charAt(e) == '%')) {
					e++;
				}
				setze(s, pos, e, ZAHL);
				pos = e;
				continue;
			}
			if (c == '!') { // !important
				int e = pos + 1;
				while (e < bis && Character.isLetter(t.charAt(e))) {
					e++;
				}
				setze(s, pos, e, SCHLUESSELWORT);
				pos = e;
				continue;
			}
			if (Character.isLetter(c) || c == '-' || c == '_') {
				int e = pos;
				while (e < bis && (Character.isLetterOrDigit(t.charAt(e)) || t.charAt(e) == '-'
						|| t.charAt(e) == '_')) {
					e++;
				}
				// Funktionsaufruf wie var(--x), rgb(...), url(...)
				boolean funktion = e < bis && t.charAt(e) == '(';
				setze(s, pos, e, funktion ? FUNKTION : CSS_WERT);
				pos = e;
				continue;
			}
			pos++;
		}
	}

	// =====================================================================
	// JavaScript
	// =====================================================================

	/**
	 * Färbt einen JavaScript-Bereich. Ein {@code /} gilt nur dort als Beginn
	 * eines Regex-Literals, wo kein Operand davorsteht: am Anfang, nach
	 * Operatoren und öffnenden Klammern sowie nach Worten aus
	 * {@link #VOR_REGEX}. Nach Bezeichnern, Zahlen, Texten und schließenden
	 * Klammern ist er eine Division.
	 */
	private static void js(String t, int von, int bis, byte[] s) {
		int pos = von;
		boolean regexErlaubt = true;
		while (pos < bis) {
			char c = t.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			if (c == '/' && pos + 1 < bis && t.charAt(pos + 1) == '/') {
				int e = t.indexOf('\n', pos);
				int ende = (e < 0 || e > bis) ? bis : e;
				setze(s, pos, ende, KOMMENTAR);
				pos = ende;
				continue;
			}
			if (c == '/' && pos + 1 < bis && t.charAt(pos + 1) == '*') {
				int e = t.indexOf("*/", pos + 2);
				int ende = (e < 0 || e + 2 > bis) ? bis : e + 2;
				setze(s, pos, ende, KOMMENTAR);
				pos = ende;
				continue;
			}
			if (c == '"' || c == '\'' || c == '`') {
				int e = pos + 1;
				while (e < bis && t.charAt(e) != c) {
					if (t.charAt(e) == '\\') {
						e++; // Escape überspringen
					} else if (t.charAt(e) == '\n' && c != '`') {
						break; // ungeschlossener String endet mit der Zeile
					}
					e++;
				}
				// A found closing quote is included by e + 1; a string cut at a line end includes
				// the newline. The min keeps an escape at the range end from running past bis.
				int ende = Math.min(bis, e + 1);
				setze(s, pos, ende, STRING);
				pos = ende;
				regexErlaubt = false;
				continue;
			}
			// Regex-Literal (wenn der Kontext eine Division verbietet)
			if (c == '/' && regexErlaubt) {
				int e = pos + 1;
				boolean klasse = false;
				boolean gefunden = false;
				// The search stops at a line end. A '/' inside a character class such as [/] does
				// not close the literal, and a backslash skips the next character.
				for (; e < bis && t.charAt(e) != '\n'; e++) {
					char d = t.charAt(e);
					if (d == '\\') {
						e++;
					} else if (d == '[') {
						klasse = true;
					} else if (d == ']') {
						klasse = false;
					} else if (d == '/' && !klasse) {
						gefunden = true;
						break;
					}
				}
				if (gefunden && e < bis) {
					int ende = e + 1;
					while (ende < bis && Character.isLetter(t.charAt(ende))) {
						ende++; // Flags wie g, i, u
					}
					setze(s, pos, ende, REGEX);
					pos = ende;
					regexErlaubt = false;
					continue;
				}
				// keine Regex: der Schrägstrich gilt als Operator
			}
			if (Character.isDigit(c) || (c == '.' && pos + 1 < bis && Character.isDigit(t.charAt(pos + 1)))) {
				int e = pos + 1;
				// "0x1F", "10n" and "1_000" each become one number; any letters that follow the
				// digits are taken into the number unchecked.
				while (e < bis && (Character.isLetterOrDigit(t.charAt(e)) || t.charAt(e) == '.'
						|| t.charAt(e) == '_')) {
					e++; // Hex, BigInt-Suffix n, Trennstrich 1_000
				}
				setze(s, pos, e, ZAHL);
				pos = e;
				regexErlaubt = false;
				continue;
			}
			if (Character.isJavaIdentifierStart(c)) {
				int e = pos + 1;
				while (e < bis && Character.isJavaIdentifierPart(t.charAt(e))) {
					e++;
				}
				String wort = t.substring(pos, e);
				// vorher stops at von, so inside a script block it never looks back into the
				// surrounding HTML. Words after a '.', as in "x.default", are never keywords.
				boolean nachPunkt = vorher(t, pos, von) == '.';
				byte stil;
				// Control words are checked before the other keywords; both sets match
				// case-sensitively, so "If" is a variable.
				if (!nachPunkt && KONTROLLWORTE.contains(wort)) {
					stil = KONTROLLE;
				} else if (!nachPunkt && SCHLUESSEL.contains(wort)) {
					stil = SCHLUESSELWORT;
				} else if (naechstes(t, e, bis) == '(') {
					stil = FUNKTION;
				} else {
					stil = VARIABLE;
				}
				setze(s, pos, e, stil);
				// nach Eigenschaftsnamen (Punkt davor) ist nie ein Regex-Start
				regexErlaubt = !nachPunkt && VOR_REGEX.contains(wort);
				pos = e;
				continue;
			}
			// Any other character, such as an operator, a comma or '(', allows a regex next; a
			// closing bracket does not, so "(a)/2" stays a division.
			regexErlaubt = c != ')' && c != ']' && c != '}';
			pos++;
		}
	}

	/** Letztes nicht-leeres Zeichen vor {@code pos}, nicht weiter als {@code von}. */
	private static char vorher(String t, int pos, int von) {
		for (int k = pos - 1; k >= von; k--) {
			char c = t.charAt(k);
			if (!Character.isWhitespace(c)) {
				return c;
			}
		}
		return 0;
	}

	/** Nächstes nicht-leeres Zeichen ab {@code pos}. */
	private static char naechstes(String t, int pos, int bis) {
		for (int k = pos; k < bis; k++) {
			char c = t.charAt(k);
			if (!Character.isWhitespace(c)) {
				return c;
			}
		}
		return 0;
	}
}
