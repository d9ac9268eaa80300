// Stand-in for the forecast server behind http://forecast.example, which can't be had here: see README.
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers POST /api/get/currentForecast?lat=..&lon=.. with today's forecast (UTC) of the place in
 * places.csv nearest to the coordinates, in Celsius and Fahrenheit.
 * Start: java -cp target/classes forecast.ForecastServer PORT
 */
public class ForecastServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Forecast stand-in on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> places = loadPlaces();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/get/currentForecast", exchange -> answer(exchange, places));
        server.start();
        return server;
    }

    private static List<String[]> loadPlaces() throws IOException {
        List<String[]> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ForecastServer.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.isBlank()) {
                    places.add(line.split(","));
                }
            }
        }
        return places;
    }

    private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            double lat = Double.NaN;
            double lon = Double.NaN;
            for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair[0].equals("lat")) {
                    lat = Double.parseDouble(pair[1]);
                } else if (pair[0].equals("lon")) {
                    lon = Double.parseDouble(pair[1]);
                }
            }
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                throw new IllegalArgumentException("lat and lon are required");
            }
            body = forecast(nearest(places, lat, lon));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\": \"a POST with numeric lat and lon is needed\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double distance = distance(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * The great-circle angle between two points, in radians.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double cos = Math.sin(phi1) * Math.sin(phi2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.cos(Math.toRadians(lon2 - lon1));
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private static String forecast(String[] place) {
        String data = String.format("{\"summary\": [{\"time\": \"%s\", \"conditions\": \"%s\", "
                        + "\"minTemperature\": %s, \"maxTemperature\": %s}], \"detailed\": [{\"temperature\": %s}]}",
                LocalDate.now(ZoneOffset.UTC), place[2], temperature(place[4]), temperature(place[5]),
                temperature(place[3]));
        return "{\"data\": \"" + data.replace("\"", "\\\"") + "\"}";
    }

    private static String temperature(String celsius) {
        double value = Double.parseDouble(celsius);
        return String.format("{\"celsius\": %d, \"fahrenheit\": %d}", Math.round(value), Math.round(value * 9 / 5 + 32));
    }
}
