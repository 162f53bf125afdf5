// Stand-in for the POD backend that ApiService calls, which can't be had here: the JDK's own HTTP
// server on 127.0.0.1. Run from the project root: java stubs/PodServer.java PORT [UPLOAD_DIR]
// Couriers and waybills come from stubs/pod-data.txt; statuses change with each call, uploaded photos
// are saved in UPLOAD_DIR (default: uploads), and each request is logged on stdout.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodServer {
    static final Map<String, String[]> couriers = new HashMap<>(), waybills = new HashMap<>();
    static Path uploadDir;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "pod-data.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("courier")) couriers.put(f[1], f);
            if (f[0].equals("waybill")) waybills.put(f[1], f);
        }
        uploadDir = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", PodServer::handle);
        server.start();
        System.out.println("POD backend stand-in on http://127.0.0.1:" + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        System.out.println(exchange.getRequestMethod() + " " + path);
        Map<String, String> fields = new HashMap<>();
        byte[] image = path.equals("/api/pod/upload") ? readMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, fields) : null;
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        while (image == null && m.find()) fields.put(m.group(1), utf8(m.group(2).replaceAll("\\\\(.)", "$1")));
        String number = fields.getOrDefault("waybillNumber", "");
        String[] w = waybills.get(number);
        String answer = switch (path) {
            case "/api/login" -> login(couriers.get(fields.getOrDefault("courierId", "")), fields.get("password"));
            case "/api/waybill/validate" -> w == null ? "{\"success\":true,\"exists\":false,\"error\":" + json("Waybill " + number + " not found") + "}"
                    : "{\"success\":true,\"exists\":true,\"data\":{\"waybillNumber\":" + json(w[1]) + ",\"status\":" + json(w[2])
                    + ",\"recipient\":" + json(w[3]) + ",\"address\":" + json(w[4]) + ",\"cashOnDelivery\":" + json(w[5]) + "}}";
            case "/api/waybill/tracking" -> w == null ? failure("Waybill " + number + " not found") : track(w, fields.get("status"));
            case "/api/pod/upload" -> w == null ? failure("Waybill " + number + " not found")
                    : image.length == 0 ? failure("POD image is missing") : upload(w, fields, image);
            default -> failure("Unknown endpoint " + path);
        };
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static String login(String[] courier, String password) {
        if (courier == null || !courier[2].equals(password)) return failure("Invalid courier ID or password");
        return "{\"success\":true,\"data\":{\"courierId\":" + json(courier[1]) + ",\"name\":" + json(courier[3])
                + ",\"token\":" + json(UUID.randomUUID().toString()) + "}}";
    }

    static String track(String[] w, String status) {
        if (status == null || status.isBlank()) return failure("Status is required");
        w[2] = status;
        System.out.println("STATUS " + w[1] + " " + status);
        return "{\"success\":true,\"message\":" + json(w[1] + " is now " + status) + "}";
    }

    static String upload(String[] w, Map<String, String> fields, byte[] image) throws IOException {
        String filename = "POD_" + w[1] + "_" + System.currentTimeMillis() + ".jpg";
        Files.write(uploadDir.resolve(filename), image);
        w[2] = "DELIVERED";
        System.out.println("POD " + w[1] + " at " + fields.get("latitude") + "," + fields.get("longitude")
                + " by " + fields.get("courierId") + " taken " + fields.get("timestamp") + " saved as " + filename);
        String sync = w[1].matches("\\d{10}") ? ",\"rivigoSync\":{\"status\":\"SYNCED\"}" : "";
        return "{\"success\":true,\"message\":\"POD uploaded\",\"data\":{\"waybillNumber\":" + json(w[1]) + ",\"filename\":"
                + json(filename) + ",\"uploadedAt\":" + json(Instant.now().toString()) + sync + "}}";
    }

    // Puts the text parts of a multipart form into fields and returns the podImage part's bytes.
    static byte[] readMultipart(String contentType, String body, Map<String, String> fields) {
        byte[] image = new byte[0];
        String boundary = contentType == null ? "" : contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (name.group(1).equals("podImage")) image = content.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name.group(1), utf8(content));
        }
        return image;
    }

    static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static String failure(String error) {
        return "{\"success\":false,\"exists\":false,\"error\":" + json(error) + "}";
    }

    static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
