/*
 * Stand-in for the update server (https://apps.roadservice.example/osm/develop/php/
 * insert_from_android.php), which cannot be had here. It serves HTTPS on this machine's loopback,
 * takes the form field "userdata" that MainActivity posts, checks that it is the JSON the app
 * builds ({"imei": ..., "data": [records with name, type, lat, lon, street]}), appends each record
 * with the imei as one JSON line to the records file and answers "OK". A request without that
 * field, or with other text, gets a 400 with the reason, and nothing is kept.
 *
 * Run: java stubs/update-server/UpdateServer.java PORT KEYSTORE PASSWORD RECORDS_FILE
 * (keys.sh makes the keystore; see README.md)
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final String[] RECORD_KEYS = {"name", "type", "lat", "lon", "street"};

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        Path records = Paths.get(args[3]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/osm/develop/php/insert_from_android.php",
                exchange -> handle(exchange, records));
        server.start();
        System.out.println("Update server stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange, Path records) throws IOException {
        int status = 200;
        String reply = "OK";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw bad("only POST is taken");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String userdata = formField(body, "userdata");
            if (userdata == null) {
                throw bad("no userdata field");
            }
            List<String> lines = recordLines(userdata);
            synchronized (UpdateServer.class) {
                Files.write(records, lines, UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            status = 400;
            reply = "Bad request: " + e.getMessage();
        }
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), UTF_8);
            }
        }
        return null;
    }

    /**
     * Checks userdata and turns each record into one JSON line that carries the imei too.
     */
    private static List<String> recordLines(String userdata) {
        Object parsed = new JsonReader(userdata).document();
        if (!(parsed instanceof Map)) {
            throw bad("userdata is not a JSON object");
        }
        Map<?, ?> update = (Map<?, ?>) parsed;
        if (!(update.get("imei") instanceof String)) {
            throw bad("no imei");
        }
        if (!(update.get("data") instanceof List)) {
            throw bad("no data array");
        }
        List<String> lines = new ArrayList<>();
        for (Object record : (List<?>) update.get("data")) {
            if (!(record instanceof Map)) {
                throw bad("a record is not an object");
            }
            StringBuilder line = new StringBuilder("{\"imei\":").append(quote((String) update.get("imei")));
            for (String key : RECORD_KEYS) {
                Object value = ((Map<?, ?>) record).get(key);
                if (!(value instanceof String)) {
                    throw bad("a record has no " + key);
                }
                line.append(",\"").append(key).append("\":").append(quote((String) value));
            }
            lines.add(line.append('}').toString());
        }
        return lines;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static IllegalArgumentException bad(String reason) {
        return new IllegalArgumentException(reason);
    }

    /**
     * A small JSON reader: objects become maps, arrays lists, strings String, numbers Double.
     */
    private static class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) {
                throw bad("text after the JSON");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw bad("the JSON ends early");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> object = new LinkedHashMap<>();
                if (!accept('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        object.put(key, value());
                    } while (accept(','));
                    expect('}');
                }
                return object;
            }
            if (c == '[') {
                pos++;
                List<Object> array = new ArrayList<>();
                if (!accept(']')) {
                    do {
                        array.add(value());
                    } while (accept(','));
                    expect(']');
                }
                return array;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw bad("not JSON at character " + start);
            }
        }

        private String string() {
            expect('"');
            StringBuilder string = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return string.toString();
                }
                if (c != '\\') {
                    string.append(c);
                    continue;
                }
                char escaped = text.charAt(pos++);
                switch (escaped) {
                    case 'n': string.append('\n'); break;
                    case 't': string.append('\t'); break;
                    case 'r': string.append('\r'); break;
                    case 'b': string.append('\b'); break;
                    case 'f': string.append('\f'); break;
                    case 'u':
                        string.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: string.append(escaped);
                }
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean accept(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw bad("'" + c + "' expected at character " + pos);
            }
        }
    }
}
