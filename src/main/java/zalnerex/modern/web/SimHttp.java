/*
 * Sends web requests from the embedded page through the simulated network of the browser's OS. A
 * URL stream handler factory takes over http and https. Each handler checks the call stack for the
 * WebKit loader. Requests from that loader get a lazy Connection, which sends one request over a
 * simulated TCP socket, with TLS when the scheme is https. All other requests go to the JDK's own
 * handlers. Views register their OS under a numeric id and put that id in their user agent; when
 * the marker is missing, the last active id is used. install must run before the first page load,
 * and register before the view sends requests.
 */
package zalnerex.modern.web;

import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.Base64;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.Information;
import zalnerex.rahmenprogramm.ResourceUtil;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.www.HTTPNachricht;
import zalnerex.software.www.WebServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bridge from the embedded engine page to the virtual web server of the OS.
 *
 * A URL stream handler factory takes over {@code http} and {@code https}. Connections
 * opened by the WebKit loader are answered through the simulated network of the browser's
 * OS; all other connections are passed on to the JDK's default handlers.
 */
public final class SimHttp {

    private SimHttp() {}

    /** Embedded in the user agent so a request can be traced back to its browser view. */
    public static final String UA_MARK = "ZalnerexHost/";

    /**
     * Captures the decimal run id after the marker, so a user agent containing "ZalnerexHost/7"
     * resolves to id 7.
     */
    private static final Pattern UA_PATTERN = Pattern.compile(Pattern.quote(UA_MARK) + "(\\d+)");
    private static final String WEBKIT_LOADER = "com.sun.webkit.network.URLLoader";
    /**
     * Applies to the TLS handshake and to each wait for a response, both plain and TLS.
     */
    private static final long TIMEOUT_MS = 120_000;

    private static volatile boolean installed;
    private static URL defaultHttp;
    private static URL defaultHttps;

    /**
     * Ids start at 1, so -1 can stand for "no view" in lastActive.
     */
    private static final AtomicLong ids = new AtomicLong(1);
    /** Serializes exchanges per target server. */
    private static final Map<String, Object> serverLocks = new ConcurrentHashMap<>();
    /** Browsers by run id — weak, so a closed window does not keep its OS alive. */
    private static final Map<Long, WeakReference<InternetKnotenBetriebssystem>> browsers = new ConcurrentHashMap<>();
    /**
     * Holds -1 until the first registration; while it is -1, unmarked requests find no browser and
     * get the 502 bridge page.
     */
    private static volatile long lastActive = -1;

    /** Installs the factory once; must run before the first page load. */
    public static synchronized boolean install() {
        // Idempotent, because the JDK accepts a stream handler factory only once per JVM and
        // throws an Error on a second call.
        if (installed) {
            return true;
        }
        try {
            // These URLs are built before the factory is installed, so they keep the JDK's default
            // handlers; the handler later rebases foreign requests onto them.
            defaultHttp = new URL("http://localhost/");
            defaultHttps = new URL("https://localhost/");
            // Returning null for other protocols lets the JDK fall back to its built-in handlers,
            // such as those for file and jar.
            URL.setURLStreamHandlerFactory(protocol -> {
                String p = protocol.toLowerCase(Locale.ROOT);
                return ("http".equals(p) || "https".equals(p)) ? new Handler(p) : null;
            });
            installed = true;
        } catch (Throwable t) {
            System.err.println("Zalnerex RBZ: web bridge not available: " + t);
            // When the factory cannot be set, for instance because another one is already
            // installed, the bridge stays off and FxSupport reports the engine page as
            // unavailable.
            installed = false;
        }
        return installed;
    }

    public static boolean isInstalled() {
        return installed;
    }

    /** A new browser view joins the bridge; the id goes into its user agent. */
    public static long register(InternetKnotenBetriebssystem betriebssystem) {
        // The newest view also becomes the active one, so unmarked requests made right after it
        // opens resolve to it.
        long id = ids.getAndIncrement();
        browsers.put(id, new WeakReference<>(betriebssystem));
        lastActive = id;
        return id;
    }

    public static void unregister(long id) {
        // After removal, requests marked with this id, or unmarked ones while lastActive still
        // points here, resolve to no browser and get a 502 page.
        browsers.remove(id);
    }

    /** The user acts on this view: loader requests without a marker resolve to it. */
    public static void markActive(long id) {
        lastActive = id;
    }

    /**
     * One instance is created for each protocol, and it is picked by the factory; the protocol
     * decides the default port and which JDK fallback URL is used.
     */
    private static final class Handler extends URLStreamHandler {
        private final String protocol;

        Handler(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected int getDefaultPort() {
            // This value is returned by url.getDefaultPort() when a URL has no explicit port,
            // which exchange relies on.
            return "https".equals(protocol) ? Tls.PORT : WebServer.HTTP_PORT;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            // Only requests of the WebKit loader go into the simulation; everything else
            // is handled by the JDK's default handler of the same protocol.
            if (fromWebKit()) {
                return new Connection(url);
            }
            // When the spec has the same protocol as the context URL, the URL constructor reuses
            // the context's handler, so the connection opens with the JDK default handler and does
            // not come back to this class.
            URL rebased = new URL("https".equals(protocol) ? defaultHttps : defaultHttp, url.toExternalForm());
            return proxy == null ? rebased.openConnection() : rebased.openConnection(proxy);
        }
    }

    /** Whether the current call comes from the WebKit network loader. */
    private static boolean fromWebKit() {
        // Walks every frame of the current thread and matches on the WebKit loader's class name,
        // so even indirect calls from inside the loader count as WebKit requests.
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(
                f -> WEBKIT_LOADER.equals(f.getClassName())));
    }

    /**
     * One GET or POST as a {@code java.net.URLConnection} to the simulated network. The
     * exchange happens lazily on the first access to a response property.
     */
    static final class Connection extends HttpURLConnection {

        /**
         * A mirror of the request headers with lower-cased keys, so source() can look up
         * "user-agent" whatever casing the loader used.
         */
        private final Map<String, List<String>> requestHeaders = new LinkedHashMap<>();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private boolean exchanged;
        /**
         * Stays empty until exchange fills it, and it serves both the success stream and the error
         * stream.
         */
        private byte[] responseBody = new byte[0];
        private final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();

        Connection(URL url) {
            super(url);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            super.setRequestProperty(key, value);
            if (key != null) {
                // set replaces all earlier values for the key, while add appends; a null value is
                // stored as an empty string.
                requestHeaders.put(key.toLowerCase(Locale.ROOT), new ArrayList<>(List.of(value == null ? "" : value)));
            }
        }

        @Override
        public void addRequestProperty(String key, String value) {
            super.addRequestProperty(key, value);
            if (key != null) {
                requestHeaders.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                        .add(value == null ? "" : value);
            }
        }

        private String requestHeader(String key) {
            List<String> values = requestHeaders.get(key);
            // When a header was added several times, the last value wins.
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }

        @Override
        public void connect() {
            // Only sets the flag; the network work is deferred to exchange(), which runs on the
            // first read of a response property.
            connected = true;
        }

        @Override
        public void disconnect() {
            // Nothing to release — the exchange belongs to the OS stack.
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            // The buffer is read only for POST; anything written for other methods is dropped.
            return body;
        }

        /**
         * Runs at most once per connection, even when several getters race. The flag is set before
         * any work, so a failed exchange keeps its error response and is not retried.
         */
        private synchronized void exchange() {
            if (exchanged) {
                return;
            }
            exchanged = true;
            InternetKnotenBetriebssystem betriebssystem = source();
            if (betriebssystem == null) {
                fail(HttpURLConnection.HTTP_BAD_GATEWAY, "sw_webbrowser_msg1");
                return;
            }
            String host = url.getHost();
            // An explicit port wins; otherwise the handler's default is used, giving the TLS port
            // for https and the web server port for http.
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            // getFile includes the query string, so "/suche?q=a" reaches the server unchanged.
            String pfad = url.getFile();
            if (pfad == null || pfad.isEmpty()) {
                pfad = "/";
            }
            boolean tls = "https".equalsIgnoreCase(url.getProtocol());

            // Ein Pfad mit bestätigter Zertifikatsausnahme wird erkannt, die Ausnahme
            // gemerkt und der Pfad ohne die Markierung weiterverwendet.
            String bestaetigt = Tls.ohneAusnahme(pfad);
            if (bestaetigt != null) {
                pfad = bestaetigt;
                Tls.ausnahme(betriebssystem, host);
            }

            // Every method other than POST goes out as GET, so HEAD or PUT also become GET.
            HTTPNachricht anfrage = new HTTPNachricht(HTTPNachricht.ANFRAGE);
            // Nur GET und POST werden weitergereicht.
            anfrage.setMethod("POST".equalsIgnoreCase(method) ? "POST" : "GET");
            anfrage.setPfad(pfad);
            anfrage.setHost(host);
            // Formulardaten gehen als Text in den Rumpf.
            if ("POST".equals(anfrage.getMethod())) {
                anfrage.setDaten(body.toString(StandardCharsets.UTF_8));
            }

            String antwort = null;
            String warnung = null;
            // Lower-casing the host makes "Host:80" and "host:80" share one lock; only one
            // exchange at a time runs against a given server and port.
            String schluessel = host.toLowerCase(Locale.ROOT) + ":" + port;
            synchronized (serverLocks.computeIfAbsent(schluessel, k -> new Object())) {
                TCPSocket socket = null;
                try {
                    // The socket is closed in the finally block while the lock is still held, so
                    // the next exchange to this server starts on a free connection.
                    socket = new TCPSocket(betriebssystem, host, port);
                    socket.verbinden();
                    if (tls) {
                        Tls.ClientSitzung sitzung = Tls.ClientSitzung.verbinden(
                                socket, betriebssystem, host, TIMEOUT_MS);
                        sitzung.senden(anfrage.toString());
                        antwort = sitzung.empfangen(TIMEOUT_MS);
                    } else {
                        socket.senden(anfrage.toString());
                        antwort = socket.empfangen(TIMEOUT_MS);
                    }
                } catch (Tls.ZertifikatProblem problem) {
                    // Zertifikatsprobleme werden als Warnseite mit Ausnahme-Link ausgeliefert.
                    warnung = Tls.warnseite(problem, host,
                            Tls.mitAusnahme(url.getProtocol() + "://" + host
                                    + (url.getPort() > 0 ? ":" + url.getPort() : "") + pfad));
                } catch (Exception ignore) {
                    // Any other failure, such as a refused connection or a timeout, leaves antwort
                    // null, and that becomes the 502 bridge page below.
                    antwort = null;
                } finally {
                    if (socket != null) {
                        try {
                            socket.schliessen();
                        } catch (Exception ignore) { }
                    }
                }
            }
            if (warnung != null) {
                // Certificate warnings are delivered as a normal 200 HTML page, so the engine
                // renders them instead of showing an error.
                respond(HttpURLConnection.HTTP_OK, "text/html; charset=utf-8",
                        warnung.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (antwort == null) {
                fail(HttpURLConnection.HTTP_BAD_GATEWAY, "sw_webbrowser_msg1");
                return;
            }

            HTTPNachricht antwortNachricht = new HTTPNachricht(antwort);
            // A response without a parseable status (code zero or below) is treated as 502.
            int code = antwortNachricht.getStatusCode() > 0 ? antwortNachricht.getStatusCode() : HttpURLConnection.HTTP_BAD_GATEWAY;
            String contentType = normalizeType(antwortNachricht.getContentType(), pfad);
            String antwortDaten = antwortNachricht.getDaten();
            byte[] data;
            if (antwortDaten == null) {
                data = new byte[0];
            } else if (isBinary(contentType)) {
                // Binary bodies travel through the simulation as Base64 text; for example, a PNG
                // response is decoded back to raw bytes here.
                data = decodeBase64(antwortDaten);
            } else {
                data = antwortDaten.getBytes(StandardCharsets.UTF_8);
            }

            // A 404 with an empty body becomes the localized error template; a 404 that has its
            // own body is passed through as is.
            if (code >= 400 && data.length == 0) {
                // Error responses without a body get the error template page.
                fail(code, null);
                return;
            }
            respond(code, contentType, data);
        }

        private InternetKnotenBetriebssystem source() {
            long id = -1;
            String userAgent = requestHeader("user-agent");
            if (userAgent != null) {
                Matcher matcher = UA_PATTERN.matcher(userAgent);
                if (matcher.find()) {
                    // An id in the marker takes priority over lastActive, even when it names a
                    // view that is no longer registered.
                    id = Long.parseLong(matcher.group(1));
                }
            }
            if (id < 0) {
                id = lastActive; // no marker: the view the user last acted on
            }
            WeakReference<InternetKnotenBetriebssystem> ref = browsers.get(id);
            InternetKnotenBetriebssystem betriebssystem = ref == null ? null : ref.get();
            // Returns null when the OS was garbage-collected or is not started; exchange answers
            // both cases with a 502 page.
            return betriebssystem != null && betriebssystem.isStarted() ? betriebssystem : null;
        }

        private void respond(int code, String contentType, byte[] data) {
            responseCode = code;
            responseMessage = HTTPNachricht.holeStatusNachricht(code);
            responseBody = data;
            responseHeaders.clear();
            // The null key holds the status line, following the HttpURLConnection convention;
            // because LinkedHashMap keeps insertion order, it is index 0 for getHeaderField(int)
            // and getHeaderFieldKey(int).
            responseHeaders.put(null, Collections.singletonList("HTTP/1.1 " + code + " " + responseMessage));
            responseHeaders.put("Content-Type", Collections.singletonList(contentType));
            responseHeaders.put("Content-Length", Collections.singletonList(Integer.toString(data.length)));
            // no-store keeps the engine from reusing responses, so every load goes through the
            // simulation again.
            responseHeaders.put("Cache-Control", Collections.singletonList("no-store"));
        }

        private void fail(int code, String i18nKey) {
            // A message key produces the bridge's own page; a null key produces the server-style
            // error template for the status code.
            String html = i18nKey != null
                    ? page(I18n.messages.getString(i18nKey))
                    : errorTemplate(code);
            respond(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public int getResponseCode() {
            exchange();
            return responseCode;
        }

        @Override
        public String getResponseMessage() {
            exchange();
            return responseMessage;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            exchange();
            // Matches the JDK's HTTP behaviour: a status of 400 or higher throws here, and the
            // body is read through getErrorStream instead.
            if (responseCode >= 400) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(responseBody);
        }

        @Override
        public InputStream getErrorStream() {
            // Does not start the exchange itself; it returns null until a response property has
            // been read, and it also returns null for any status below 400.
            return exchanged && responseCode >= 400 ? new ByteArrayInputStream(responseBody) : null;
        }

        @Override
        public String getHeaderField(String name) {
            exchange();
            if (name == null) {
                // A null name asks for the status line, which is stored under the null key.
                return getHeaderField(0);
            }
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                // Names are compared case-insensitively; only the first value of the first
                // matching header is returned.
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            exchange();
            return Collections.unmodifiableMap(responseHeaders);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            exchange();
            int i = 0;
            for (String key : responseHeaders.keySet()) {
                // Index 0 yields null because of the status line entry; indexes past the last
                // header also return null.
                if (i++ == n) {
                    return key;
                }
            }
            return null;
        }

        @Override
        public String getHeaderField(int n) {
            exchange();
            int i = 0;
            for (List<String> values : responseHeaders.values()) {
                if (i++ == n) {
                    return values.get(0);
                }
            }
            return null;
        }

        @Override
        public String getContentType() {
            return getHeaderField("Content-Type");
        }

        @Override
        public String getContentEncoding() {
            // Bodies are delivered uncompressed.
            return null;
        }
    }

    /** Normalisiert den Content-Type und ergänzt bei Text den Zeichensatz UTF-8. */
    static String normalizeType(String contentType, String pfad) {
        // Trims and lower-cases the type, so "TEXT/HTML " becomes "text/html"; a missing type
        // starts as the empty string.
        String typ = contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
        if (typ.isEmpty() || "text/plain".equals(typ)) {
            // Fehlt der Typ oder ist er nur text/plain, entscheidet die Dateiendung.
            String ausPfad = MimeTypes.forName(pfad);
            if (ausPfad != null) {
                typ = ausPfad;
            }
        }
        if (typ.isEmpty()) {
            // A type that is still empty after the path lookup becomes octet-stream, which
            // isBinary then treats as Base64.
            typ = "application/octet-stream";
        }
        // image/jpg wird zum standardisierten image/jpeg.
        if ("image/jpg".equals(typ)) {
            typ = "image/jpeg";
        }
        if (!isBinary(typ) && !typ.contains("charset")) {
            // Text types without an explicit charset get UTF-8, so "text/html" becomes "text/html;
            // charset=utf-8", while "image/jpeg" is left unchanged.
            typ = typ + "; charset=utf-8";
        }
        return typ;
    }

    static boolean isBinary(String contentType) {
        String t = contentType.toLowerCase(Locale.ROOT);
        // SVG is excluded because it is XML text, so "image/svg+xml" is read as UTF-8 text, not
        // decoded from Base64.
        return (t.startsWith("image/") && !t.startsWith("image/svg"))
                || t.startsWith("audio/")
                || t.startsWith("video/")
                || t.startsWith("font/")
                || t.startsWith("application/octet-stream")
                || t.startsWith("application/pdf");
    }

    private static byte[] decodeBase64(String data) {
        try {
            // Trimming removes surrounding whitespace and line breaks that would otherwise stop
            // the decoder.
            return Base64.decode(data.trim());
        } catch (Exception e) {
            // Not valid Base64 — deliver the bytes raw instead of failing.
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /** Eigene Meldungsseite der Brücke. */
    private static String page(String message) {
        // The zalnerex-error meta tag marks bridge pages. The message is inserted as HTML without
        // escaping.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"zalnerex-error\" content=\"1\">"
                + "<title>Waterwolf</title>"
                + "<style>body{font-family:system-ui,sans-serif;color:#1c2b3a;margin:40px}"
                + "h1{font-size:20px}</style></head><body>" + message + "</body></html>";
    }

    /**
     * Loads the HTTP error template for the current locale and fills in its code and message
     * placeholders. The fallback template has no head element, so replaceFirst finds no match and
     * the fallback page gets neither the charset nor the error marker.
     */
    private static String errorTemplate(int code) {
        String template;
        try {
            String path = ResourceUtil.getResourcePath("tmpl/http_fehler_" + Information.getInformation().getLocaleOrDefault() + ".txt");
            template = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            template = "<html><body><h1>:code: :meldung:</h1></body></html>";
        }
        return template
                .replace(":code:", Integer.toString(code))
                .replace(":meldung:", HTTPNachricht.holeStatusNachricht(code))
                // Marks the page as an error page and sets its charset.
                .replaceFirst("(?i)<head>", "<head><meta charset=\"utf-8\"><meta name=\"zalnerex-error\" content=\"1\">");
    }
}
