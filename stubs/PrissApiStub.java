/*
 * A stand-in for the app's API server, for runs on this machine. It serves the two GETs that
 * WidgetSnapshotStore.fetchSafe makes and computes each answer from stubs/api-data.properties.
 * Start it from the project's root: java stubs/PrissApiStub.java [port], 8090 by default.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.stream.Collectors;

public class PrissApiStub {

    private static final BigDecimal VAT = new BigDecimal("1.25");

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/api-data.properties"))) {
            data.load(reader);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String body;
            try {
                body = answer(data, exchange.getRequestURI());
            } catch (NoSuchElementException e) {
                status = 404;
                body = "{\"error\":\"not found\"}";
            } catch (IllegalArgumentException e) {
                status = 400;
                body = "{\"error\":\"" + e.getMessage() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            System.out.println(status + " " + exchange.getRequestURI());
        });
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port);
    }

    static String answer(Properties data, URI uri) {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        boolean vatIncluded = !"excluded".equals(query.get("vat"));
        String[] parts = uri.getPath().split("/");
        if (uri.getPath().equals("/api/v1/mobile/electricity/today")) {
            String spot = data.getProperty("spot." + query.get("area"));
            if (spot == null) {
                throw new IllegalArgumentException("unknown area");
            }
            ZonedDateTime start = ZonedDateTime.now(ZoneId.of("Europe/Copenhagen")).truncatedTo(ChronoUnit.HOURS);
            BigDecimal price = new BigDecimal(spot.split(",")[start.getHour()]);
            if (vatIncluded) {
                price = price.multiply(VAT);
            }
            return "{\"current_price\":\"" + price.toPlainString() + "\",\"interval_start\":\"" + start.toInstant()
                    + "\",\"interval_end\":\"" + start.plusHours(1).toInstant()
                    + "\",\"checked_at\":\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\"}";
        }
        // /api/v1/mobile/details/{module}/{id}
        String station = parts.length == 7 && uri.getPath().startsWith("/api/v1/mobile/details/")
                ? data.getProperty(parts[5] + "." + parts[6]) : null;
        if (station != null && parts[5].equals("fuel")) {
            String[] fields = station.split(",");
            BigDecimal amount = new BigDecimal(fields[0]);
            if (!vatIncluded) {
                amount = amount.divide(VAT, 2, RoundingMode.HALF_UP);
            }
            return "{\"price\":{\"amount\":\"" + amount.toPlainString() + "\"},\"checked_at\":\"" + fields[1] + "\"}";
        }
        if (station != null && parts[5].equals("ev")) {
            return "{\"points\":[" + Arrays.stream(station.split(","))
                    .map(status -> "{\"status\":\"" + status + "\"}")
                    .collect(Collectors.joining(",")) + "]}";
        }
        throw new NoSuchElementException(uri.getPath());
    }
}
