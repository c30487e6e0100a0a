/*
 * Each request body to /translate is read whole and form-decoded, the two language codes are
 * mapped to an apertium mode such as eng-spa, and one apertium process is started per request. An
 * unsupported or identical pair gets 400; a missing target also lands there, since auto then
 * becomes es against an empty target. An apertium run that exits non-zero, or does not exit within
 * 60 seconds after its output ends, gets 500.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in of the web translation service behind AppUtils.translate: POST /translate with the
 * form fields q, source and target answers {"translatedText": ...}. It hands the text on to
 * Debian's apertium (package apertium-en-es, English and Spanish); source "auto" means the other
 * language of the pair. Listens on 127.0.0.1 at a free port; the app finds it through the system
 * property translate.url (see url()).
 */
public final class TranslationServer implements AutoCloseable {
    private static final Map<String, String> APERTIUM = Map.of("en", "eng", "es", "spa");
    private final HttpServer server;

    public TranslationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/translate", this::translate);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void translate(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String target = form.getOrDefault("target", "");
        String source = form.getOrDefault("source", "auto");
        if (source.equals("auto")) source = target.equals("es") ? "en" : "es";
        int status = 200;
        String body;
        if (!APERTIUM.containsKey(source) || !APERTIUM.containsKey(target) || source.equals(target)) {
            status = 400;
            body = "{\"error\":\"unsupported language pair " + source + "-" + target + "\"}";
        } else {
            try {
                body = "{\"translatedText\":" + VisionServer.quote(apertium(APERTIUM.get(source) + "-" + APERTIUM.get(target),
                        form.getOrDefault("q", ""))) + "}";
            } catch (IOException | InterruptedException e) {
                status = 500;
                body = "{\"error\":" + VisionServer.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs "apertium -u MODE" (no unknown-word marks) over the text. */
    private static String apertium(String mode, String text) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly();
            throw new IOException("apertium " + mode + " failed: " + out);
        }
        return out.trim();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
