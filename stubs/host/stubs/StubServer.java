/*
 * Stand-in for the servers the project talks to, which can't be had here: the Ixdavan web
 * services (HTTPS, port 443), the TrackID music-info server with its cover art and the TrackID
 * service-info server (HTTP, port 80). It runs in-process on 127.0.0.1, started once per JVM, and
 * answers from stubs/catalogue.xml. stubs/hosts maps the servers' host names to 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StubServer {
    /** The secret the credential manager stand-in hands out and the music-info server checks. */
    public static final String SHARED_SECRET = "stub-trackid-secret";

    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Element catalogue;
    private final Set<String> users = new HashSet<String>();

    private StubServer(Element inCatalogue) {
        catalogue = inCatalogue;
    }

    /**
     * Starts the server unless this JVM runs it already (Robolectric loads this class again for
     * each sandbox, so the mark is a system property).
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.server.running") != null) {
            return;
        }
        File file = new File(System.getProperty("stubs.dir", "stubs"), "catalogue.xml");
        StubServer server = new StubServer(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(file).getDocumentElement());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/webapi/xml/1.0/", server::webServices);
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/trackid3/musicinfo/2.1/trackinfo", server::trackInfo);
        http.createContext("/trackid3/coverart/", server::coverArt);
        http.createContext("/trackid3/serviceinfo", server::serviceInfo);
        http.start();
        System.setProperty("stubs.server.running", "true");
    }

    // --- Ixdavan web services ---

    private void webServices(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Element queries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
            reply = answer(queries);
        } catch (Exception e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String answer(Element queries) {
        Element auth = child(queries, "AUTH");
        String client = text(child(auth, "CLIENT"));
        Element query = child(queries, "QUERY");
        String cmd = query.getAttribute("CMD");
        if (!knownClient(client)) {
            return error("Invalid clientId");
        }
        if (cmd.equals("REGISTER")) {
            String user = client.substring(0, client.indexOf('-')) + "-" + Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT);
            users.add(user);
            return "<RESPONSES><RESPONSE STATUS=\"OK\"><USER>" + user + "</USER></RESPONSE></RESPONSES>";
        }
        if (!users.contains(text(child(auth, "USER")))) {
            return error("Invalid user");
        }
        boolean coverData = "DATA".equals(option(query, "COVER_FORMAT"));
        StringBuilder out = new StringBuilder();
        if (cmd.equals("ALBUM_SEARCH")) {
            Map<String, String> fields = new HashMap<String, String>();
            for (Element t : children(query, "TEXT")) {
                fields.put(t.getAttribute("TYPE"), text(t));
            }
            boolean single = "SINGLE_BEST_COVER".equals(text(child(query, "MODE")));
            for (Element album : children(catalogue, "album")) {
                List<Element> hits = new ArrayList<Element>();
                for (Element track : children(album, "track")) {
                    if (matches(fields.get("ARTIST"), artist(album, track))
                            && matches(fields.get("ALBUM_TITLE"), album.getAttribute("title"))
                            && matches(fields.get("TRACK_TITLE"), track.getAttribute("title"))) {
                        hits.add(track);
                    }
                }
                if (!hits.isEmpty()) {
                    out.append(album(album, single ? hits.subList(0, 1) : hits, single && coverData));
                    if (single) {
                        break;
                    }
                }
            }
        } else if (cmd.equals("ALBUM_FETCH")) {
            Element album = albumById(text(child(query, "GN_ID")));
            if (album != null) {
                out.append(album(album, children(album, "track"), false));
            }
        } else if (cmd.equals("ALBUM_FINGERPRINT")) {
            NodeList block = query.getElementsByTagName("FP_BLOCK");
            Element track = block.getLength() == 0 ? null : trackByFingerprint(block.item(0).getTextContent().trim());
            if (track != null) {
                List<Element> one = new ArrayList<Element>();
                one.add(track);
                out.append(album((Element) track.getParentNode(), one, coverData));
            }
        } else if (cmd.equals("LYRIC_SEARCH")) {
            String artist = null;
            String fragment = null;
            for (Element t : children(query, "TEXT")) {
                if (t.getAttribute("TYPE").equals("ARTIST")) {
                    artist = text(t);
                } else {
                    fragment = text(t);
                }
            }
            for (Element album : children(catalogue, "album")) {
                for (Element track : children(album, "track")) {
                    if (matches(fragment, text(child(track, "lyrics"))) && matches(artist, artist(album, track))) {
                        out.append("<LYRIC><GN_ID>").append(track.getAttribute("publicid")).append("</GN_ID>")
                           .append("<ARTIST>").append(escape(artist(album, track))).append("</ARTIST>")
                           .append("<TITLE>").append(escape(track.getAttribute("title"))).append("</TITLE>")
                           .append("<ALBUM>").append(escape(album.getAttribute("title"))).append("</ALBUM></LYRIC>");
                    }
                }
            }
        } else {
            return error("Unsupported command " + cmd);
        }
        return out.length() == 0 ? "<RESPONSES><RESPONSE STATUS=\"NO_MATCH\"/></RESPONSES>"
                : "<RESPONSES><RESPONSE STATUS=\"OK\">" + out + "</RESPONSE></RESPONSES>";
    }

    private boolean knownClient(String client) {
        for (Element known : children(catalogue, "client")) {
            if (known.getAttribute("id").equals(client)) {
                return true;
            }
        }
        return false;
    }

    private String album(Element album, List<Element> tracks, boolean coverData) {
        StringBuilder xml = new StringBuilder("<ALBUM>");
        xml.append("<GN_ID>").append(album.getAttribute("id")).append("</GN_ID>")
           .append("<ARTIST>").append(escape(album.getAttribute("artist"))).append("</ARTIST>")
           .append("<TITLE>").append(escape(album.getAttribute("title"))).append("</TITLE>")
           .append("<DATE>").append(album.getAttribute("year")).append("</DATE>")
           .append("<GENRE ID=\"").append(album.getAttribute("genreid")).append("\">")
           .append(escape(album.getAttribute("genre"))).append("</GENRE>")
           .append("<TRACK_COUNT>").append(children(album, "track").size()).append("</TRACK_COUNT>");
        for (Element track : tracks) {
            xml.append("<TRACK><TRACK_NUM>").append(track.getAttribute("number")).append("</TRACK_NUM>")
               .append("<TITLE>").append(escape(track.getAttribute("title"))).append("</TITLE>");
            if (track.hasAttribute("artist")) {
                xml.append("<ARTIST>").append(escape(track.getAttribute("artist"))).append("</ARTIST>");
            }
            xml.append("<XID DATASOURCE=\"trackid\">").append(track.getAttribute("publicid")).append("</XID></TRACK>");
        }
        if (coverData) {
            xml.append("<DATA TYPE=\"COVERART\" SIZE=\"SMALL\" MIME_TYPE=\"image/png\" ENCODING=\"BASE64\">")
               .append(Base64.getEncoder().encodeToString(png(album))).append("</DATA>");
        }
        return xml.append("</ALBUM>").toString();
    }

    // --- TrackID music info and cover art ---

    private void trackInfo(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fingerprint = URLDecoder.decode(parameters(exchange).getOrDefault("fingerprint", ""), "UTF-8");
        Element track = trackByFingerprint(fingerprint.trim());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><trackinfo>");
        if (track != null) {
            Element album = (Element) track.getParentNode();
            xml.append("<track publicid=\"").append(track.getAttribute("publicid")).append("\">")
               .append(escape(track.getAttribute("title"))).append("</track>")
               .append("<artist>").append(escape(artist(album, track))).append("</artist>")
               .append("<coverart href=\"http://").append(exchange.getRequestHeaders().getFirst("Host"))
               .append("/trackid3/coverart/").append(album.getAttribute("id")).append(".png\"/>");
        }
        send(exchange, 200, "text/xml", xml.append("</trackinfo>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void coverArt(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Element album = albumById(path.substring(path.lastIndexOf('/') + 1).replace(".png", ""));
        if (!authorized(exchange) || album == null) {
            send(exchange, album == null ? 404 : 401, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/png", png(album));
    }

    /** Checks the SEMC signature: Base64(SHA-1(secret + client id + timestamp + nonce)). */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("SEMC")) {
            return false;
        }
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = AUTH_FIELD.matcher(header);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        try {
            String secret = Base64.getEncoder().encodeToString(SHARED_SECRET.getBytes(StandardCharsets.UTF_8));
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((secret + fields.get("clientid")
                    + fields.get("timestamp") + fields.get("nonce")).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).equals(fields.get("signature"));
        } catch (Exception e) {
            return false;
        }
    }

    // --- TrackID service info ---

    private void serviceInfo(HttpExchange exchange) throws IOException {
        Map<String, String> p = parameters(exchange);
        String allowed = "false";
        String url = "";
        for (Element operator : children(catalogue, "operator")) {
            if (operator.getAttribute("mcc").equals(p.get("mcc")) && operator.getAttribute("mnc").equals(p.get("mnc"))
                    && operator.getAttribute("env").equals(p.get("env"))) {
                allowed = "true";
                url = operator.getAttribute("url");
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<service>\n  <allowed>" + allowed
                + "</allowed>\n  <url>" + escape(url) + "</url>\n</service>\n";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // --- the catalogue ---

    private Element albumById(String id) {
        for (Element album : children(catalogue, "album")) {
            if (album.getAttribute("id").equals(id)) {
                return album;
            }
        }
        return null;
    }

    /**
     * The track whose fingerprint is nearest, if every frame value lies within 2 of it: the same
     * audio made by another tool may differ by a rounding step.
     */
    private Element trackByFingerprint(String block) {
        if (block == null || block.isEmpty()) {
            return null;
        }
        for (Element album : children(catalogue, "album")) {
            for (Element track : children(album, "track")) {
                String known = track.getAttribute("fingerprint");
                if (known.length() == block.length() && near(known, block)) {
                    return track;
                }
            }
        }
        return null;
    }

    private static boolean near(String a, String b) {
        try {
            for (int i = 0; i + 2 <= a.length(); i += 2) {
                int x = Integer.parseInt(a.substring(i, i + 2), 16);
                int y = Integer.parseInt(b.substring(i, i + 2), 16);
                if (Math.abs(x - y) > 2) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A small solid square in the album's colour. */
    private static byte[] png(Element album) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(album.getAttribute("cover")).getRGB();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String artist(Element album, Element track) {
        return track.hasAttribute("artist") ? track.getAttribute("artist") : album.getAttribute("artist");
    }

    /** An empty or missing field matches anything; otherwise it must occur, ignoring case. */
    private static boolean matches(String field, String value) {
        return field == null || field.isEmpty()
                || value.toLowerCase(Locale.ROOT).contains(field.toLowerCase(Locale.ROOT));
    }

    // --- XML and HTTP helpers ---

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n instanceof Element && n.getNodeName().equals(name)) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static String option(Element query, String parameter) {
        for (Element option : children(query, "OPTION")) {
            if (parameter.equals(text(child(option, "PARAMETER")))) {
                return text(child(option, "VALUE"));
            }
        }
        return null;
    }

    private static String error(String message) {
        return "<RESPONSES><MESSAGE>" + escape(message) + "</MESSAGE><RESPONSE STATUS=\"ERROR\"/></RESPONSES>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parameters(HttpExchange exchange) {
        Map<String, String> map = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
