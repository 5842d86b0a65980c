/*
 * Stand-in for the SDK's server (the maker's, which can't be had), on the JDK's HTTP server at
 * 127.0.0.1. It answers the two requests the SDK sends: sys/AddictedReport/addTime adds the
 * reported seconds to the user's total for today and answers with the limits, and
 * sys/AddictedReport/realName identifies the user by the birth date in the ID number.
 */
package com.solmetor.eyudomesticsdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AddictedReportServer {

    private final HttpServer server;
    /**
     * Seconds played, by uid and day.
     */
    private final Map<String, Integer> playTimes = new ConcurrentHashMap<>();
    /**
     * Identified users, by uid: whether they are adult.
     */
    private final Map<String, Boolean> adults = new ConcurrentHashMap<>();
    private volatile int limitTime = 5400;
    private volatile int curfewStartHour = 22;
    private volatile int curfewEndHour = 8;

    /**
     * Listens on 127.0.0.1 at the port, or at any free one for 0, once started.
     */
    public AddictedReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sys/AddictedReport/addTime", exchange -> reply(exchange, addTime(form(exchange))));
        server.createContext("/sys/AddictedReport/realName", exchange -> reply(exchange, realName(form(exchange))));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL for NetWorkConst.KrealURL.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The daily limit in seconds.
     */
    public void setLimitTime(int seconds) {
        limitTime = seconds;
    }

    /**
     * The hours in which a user who is not adult may not play, from startHour to endHour; equal
     * hours mean none.
     */
    public void setCurfew(int startHour, int endHour) {
        curfewStartHour = startHour;
        curfewEndHour = endHour;
    }

    /**
     * Seconds the user has played today.
     */
    public int getPlayTime(String uid) {
        return playTimes.getOrDefault(uid + "#" + LocalDate.now(), 0);
    }

    private String addTime(Map<String, String> form) {
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty()) {
            return "{\"result\":0,\"msg\":\"uid is missing\"}";
        }
        int playTime = playTimes.merge(uid + "#" + LocalDate.now(), Integer.parseInt(form.get("timeLen")), Integer::sum);
        Boolean adult = adults.get(uid);
        int isAdult = Boolean.TRUE.equals(adult) ? 1 : 0;
        int hour = LocalTime.now().getHour();
        boolean isCurfew = curfewStartHour > curfewEndHour
                ? hour >= curfewStartHour || hour < curfewEndHour
                : hour >= curfewStartHour && hour < curfewEndHour;
        int isAllow = isAdult == 0 && isCurfew ? 0 : 1;
        return "{\"result\":1,\"data\":{\"isAdult\":" + isAdult + ",\"isAllow\":" + isAllow
                + ",\"playTime\":" + playTime + ",\"limitTime\":" + limitTime
                + ",\"isNeedRealName\":1,\"isRealName\":" + (adult == null ? 0 : 1) + "}}";
    }

    private String realName(Map<String, String> form) {
        String name = form.getOrDefault("name", "");
        String idCard = form.getOrDefault("idCard", "");
        LocalDate birthday = null;
        if (idCard.matches("\\d{17}[\\dX]")) {
            try {
                birthday = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            } catch (DateTimeParseException e) {
                birthday = null;
            }
        }
        if (name.isEmpty() || birthday == null) {
            return "{\"result\":0,\"msg\":\"name or ID number is invalid\"}";
        }
        boolean adult = Period.between(birthday, LocalDate.now()).getYears() >= 18;
        adults.put(form.get("uid"), adult);
        return "{\"result\":1,\"data\":{\"isAdult\":" + (adult ? 1 : 0) + "}}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
