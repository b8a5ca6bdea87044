/*
 * BusServer: a small stand-in for the minibus booking app's own backend server, not the real
 * server. Tests and the start script run it on 127.0.0.1 and point the app at it ("bus.server").
 * It answers the paths the app calls, working on in-memory data loaded fresh on each start from
 * /busserver/seed.json; every answer is computed from the request and that data.
 */
package busserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BusServer {
    // Answer codes of the app's server...
    static final int OK = 200, PHONE_TAKEN = 1001, MISSING = 1002, BAD_VERIFY = 1003, BAD_TOKEN = 1010,
            BAD_OLD_PASSWORD = 1014, BAD_LOGIN = 1015, NOT_REGISTERED = 1017, BAD_IMAGE = 1030, NO_SEATS = 1103;
    // ...and those chosen here for the cases it gives no code for.
    static final int BAD_VALUE = 1004;      // a field that does not parse or is out of range
    static final int NO_ROUTE = 1020;       // unknown city, route or routeId
    static final int NOT_OFFERED = 1021;    // share, car or MPV not enabled on the route
    static final int NO_SHIFT = 1022;       // no shift of the route at shiftTime
    static final int BAD_TICKET = 1023;     // coupon unknown, used, not begun or expired
    static final int BELOW_LIMIT = 1024;    // order total below the coupon's minMoneyLimit
    static final int NO_ORDER = 1025;       // no such order of this user
    static final int BAD_STATUS = 1026;     // order status does not allow the call
    static final int BAD_REFUND_NO = 1027;  // refundNo does not match the order
    static final int NO_NEWS = 1028;        // no such message of this user
    static final int NO_SUCH_PATH = 404;    // a path the app never calls (HTTP 404 too)

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAY_SECONDS = 900;
    private static final BigDecimal CENT = new BigDecimal("0.01");
    private static final Pattern FIELD_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final JSONObject data;
    private final Map<String, String> tokens = new HashMap<>();      // token -> cellphone
    private final Map<String, byte[]> uploads = new HashMap<>();     // path -> uploaded picture
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextSerial;
    private long nextRefundNo = 50000001;
    private int nextTicketId;
    private int nextUserId;

    /** A failed call, answered as {"code": code, "data": {"msg": message}}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its fields (a file field holds its file name) and its uploaded files. */
    private static class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
    }

    private BusServer(int port) throws IOException {
        data = loadSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BusServer start(int port) {
        try {
            return new BusServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The live in-memory data: changes show in the answers that follow. Calls are answered while
     * holding this server's lock.
     */
    public JSONObject data() {
        return data;
    }

    /** The fields of the last request to the path (a file field: its file name), or null. */
    public Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    // ---- seed ----

    /** Loads the seed, turning day offsets into dates counted from today. */
    private JSONObject loadSeed() throws IOException {
        try (InputStream in = BusServer.class.getResourceAsStream("/busserver/seed.json")) {
            if (in == null) {
                throw new IOException("/busserver/seed.json not found");
            }
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
            long now = System.currentTimeMillis();
            for (JSONObject user : objects(seed.getJSONArray("users"))) {
                nextUserId = Math.max(nextUserId, user.getIntValue("id") + 1);
                for (JSONObject order : objects(user.getJSONArray("orders"))) {
                    LocalDate day = LocalDate.now().plusDays(order.getIntValue("day"));
                    order.put("time", day.atTime(LocalTime.parse(order.getString("clock"))).format(TIME));
                    order.put("createTime", now - order.getLongValue("minutesAgo") * 60000);
                    order.put("payTime", order.getIntValue("pmntType") > 0 ? order.getLongValue("createTime") + 60000 : 0);
                    order.keySet().removeAll(Arrays.asList("day", "clock", "minutesAgo"));
                    nextSerial = Math.max(nextSerial, order.getLongValue("orderSerial") + 1);
                    nextRefundNo = Math.max(nextRefundNo, order.getLongValue("refundNo") + 1);
                }
                for (JSONObject ticket : objects(user.getJSONArray("tickets"))) {
                    datesFromOffsets(ticket);
                    nextTicketId = Math.max(nextTicketId, ticket.getIntValue("id") + 1);
                }
            }
            return seed;
        }
    }

    /** Turns a coupon's beginDay/expireDay offsets into "yyyy-MM-dd" dates counted from today. */
    private static void datesFromOffsets(JSONObject ticket) {
        LocalDate today = LocalDate.now();
        ticket.put("beginTime", today.plusDays(ticket.getIntValue("beginDay")).format(DAY));
        ticket.put("expireTime", today.plusDays(ticket.getIntValue("expireDay")).format(DAY));
        ticket.put("used", ticket.getBooleanValue("used"));
        ticket.keySet().removeAll(Arrays.asList("beginDay", "expireDay"));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req req = readRequest(ex);
            lastParams.put(path, Collections.unmodifiableMap(new LinkedHashMap<>(req.params)));
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
                return;
            }
            JSONObject reply;
            try {
                synchronized (this) {
                    reply = call(path, req);
                }
            } catch (Fail f) {
                reply = obj("code", f.code, "data", obj("msg", f.getMessage()));
            }
            int status = reply.getIntValue("code") == NO_SUCH_PATH ? 404 : 200;
            send(ex, status, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Req readRequest(HttpExchange ex) throws IOException {
        Req req = new Req();
        if (ex.getRequestURI().getRawQuery() != null) {
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), req);
        } else if (body.length > 0) {
            parseForm(new String(body, UTF_8), req.params);
        }
        return req;
    }

    private static void parseForm(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
    }

    /** Splits a multipart/form-data body into text fields and files (bytes kept 1:1 as ISO-8859-1). */
    private static void parseMultipart(byte[] body, String boundary, Req req) {
        String text = new String(body, ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.startsWith("\r\n")) {
                continue;
            }
            String head = new String(part.substring(0, split).getBytes(ISO_8859_1), UTF_8);
            byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(ISO_8859_1);
            Matcher name = FIELD_NAME.matcher(head);
            Matcher file = FILE_NAME.matcher(head);
            if (name.find() && file.find()) {
                req.files.put(name.group(1), content);
                req.params.put(name.group(1), file.group(1));
            } else if (name.find(0)) {
                req.params.put(name.group(1), new String(content, UTF_8));
            }
        }
    }

    /** GET: the package, the pages, uploaded avatars and generated pictures the answers point to. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] body = null;
        String type = "image/png";
        synchronized (this) {
            JSONObject latest = data.getJSONObject("latest");
            JSONObject page = data.getJSONObject("pages").getJSONObject(path);
            if (path.equals(latest.getString("path"))) {
                body = new byte[latest.getIntValue("size")];   // not a real APK: a patterned body
                for (int i = 0; i < body.length; i++) {
                    body[i] = (byte) (i * 31 + 7);
                }
                type = "application/vnd.android.package-archive";
            } else if (page != null) {
                String title = page.getString("title");
                body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>" + page.getString("text") + "</p></body></html>").getBytes(UTF_8);
                type = "text/html; charset=utf-8";
            } else if (uploads.containsKey(path)) {
                body = uploads.get(path);
                type = imageType(body);
            } else if (picturePaths().contains(path)) {
                body = picture(path);
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(UTF_8));
        } else {
            send(ex, 200, type, body);
        }
    }

    /** The picture paths the data refers to: default avatar, users' avatars, message pictures. */
    private Set<String> picturePaths() {
        Set<String> paths = new TreeSet<>();
        paths.add(data.getJSONObject("defaultCus").getString("avatar"));
        for (JSONObject user : objects(data.getJSONArray("users"))) {
            paths.add(user.getString("avatar"));
            for (JSONObject news : objects(user.getJSONArray("news"))) {
                paths.add(news.getString("headImg"));
            }
        }
        return paths;
    }

    /** A small PNG whose colour follows from the path. */
    private static byte[] picture(String path) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** "image/png" or "image/jpeg" by the file's magic bytes, else null. */
    private static String imageType(byte[] b) {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (b.length >= png.length && Arrays.equals(Arrays.copyOf(b, png.length), png)) {
            return "image/png";
        }
        boolean jpeg = b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff;
        return jpeg ? "image/jpeg" : null;
    }

    // ---- dispatch ----

    private JSONObject call(String path, Req r) {
        switch (path) {
            case "/common/getCommonInfo": return ok(commonInfo());
            case "/common/getLatestApk": return ok(latestApk());
            case "/common/getDefaultCus": return ok(defaultCus());
            case "/common/isPhoneExist": return ok(obj("isExist", findUser(need(r, "cellphone")) != null));
            case "/sendVerify": return ok(sendVerify(r));
            case "/regist": return ok(regist(r));
            case "/login": return ok(login(r));
            case "/resetPassword": return ok(resetPassword(r));
            case "/modifyPassword": return ok(modifyPassword(r));
            case "/modifyNickname": return ok(modifyNickname(r));
            case "/modifyAvatar": return ok(modifyAvatar(r));
            case "/order/getAllFromCities": return ok(cityList(r, false));
            case "/order/getAllToCitiesByFromCity": return ok(cityList(r, true));
            case "/order/getAllPlacesOfCity": return ok(placesOfCity(r));
            case "/order/getBasicInfoByFromAndToCity": return ok(basicInfo(r));
            case "/order/getAllShiftsByFromAndToCity": return ok(shifts(r));
            case "/order/submitShareOrder": return ok(submitOrder(r, true));
            case "/order/submitExcludeOrder": return ok(submitOrder(r, false));
            case "/order/getOrdersOfCusByPage": return ordersPage(r);
            case "/order/getOrderDetails": return ok(orderDetails(r));
            case "/order/getRefundInfo": return ok(refundInfo(r));
            case "/order/cancelOrder": return ok(cancelOrder(r));
            case "/order/createWxpayBill": return ok(wxpayBill(r));
            case "/order/checkOrderIsPaid": return ok(checkPaid(r));
            case "/getAllValidTickets": return ok(validTickets(r));
            case "/takeActivityTicket": return ok(takeActivityTicket(r));
            case "/getUnreadNewsCount": return ok(unreadNewsCount(r));
            case "/getNewsListByPage": return ok(newsPage(r));
            case "/getNewsDetail": return ok(newsDetail(r));
            case "/submitAdvice": return ok(submitAdvice(r));
            case "/common/getRentPlaces": return ok(obj("places", copy(data.getJSONArray("rentPlaces"))));
            case "/rent/submit": return ok(submitRent(r));
            case "/common/getTravelBusTypes": return ok(obj("types", copy(data.getJSONArray("busTypes"))));
            case "/travel/submit": return ok(submitTravel(r));
            default: throw new Fail(NO_SUCH_PATH, "no such call: " + path);
        }
    }

    private static JSONObject ok(JSONObject d) {
        return obj("code", OK, "data", d);
    }

    // ---- request fields ----

    private static String need(Req r, String name) {
        String value = opt(r, name);
        check(value != null, MISSING, "missing " + name);
        return value;
    }

    private static String opt(Req r, String name) {
        String value = r.params.get(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static long needLong(Req r, String name) {
        try {
            return Long.parseLong(need(r, name));
        } catch (NumberFormatException e) {
            throw new Fail(BAD_VALUE, name + " is not a whole number");
        }
    }

    private static int needInt(Req r, String name, int min) {
        long value = needLong(r, name);
        check(value >= min && value <= Integer.MAX_VALUE, BAD_VALUE, name + " is out of range");
        return (int) value;
    }

    private static BigDecimal decimal(String value, String name) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new Fail(BAD_VALUE, name + " is not a number");
        }
    }

    private static LocalDateTime needTime(Req r, String name) {
        try {
            return LocalDateTime.parse(need(r, name), TIME);
        } catch (DateTimeParseException e) {
            throw new Fail(BAD_VALUE, name + " is not yyyy-MM-dd HH:mm:ss");
        }
    }

    // ---- common info and users ----

    private JSONObject commonInfo() {
        JSONObject common = data.getJSONObject("common");
        return obj("servicePhone", common.getString("servicePhone"),
                "softManualUrl", url() + common.getString("softManualPath"),
                "agreementUrl", url() + common.getString("agreementPath"));
    }

    private JSONObject latestApk() {
        JSONObject latest = data.getJSONObject("latest");
        JSONObject d = pick(latest, "versionName", "versionCode", "versionDesc", "force");
        d.put("url", url() + latest.getString("path"));
        return d;
    }

    private JSONObject defaultCus() {
        JSONObject cus = data.getJSONObject("defaultCus");
        return obj("nickname", cus.getString("nickname"), "avatar", url() + cus.getString("avatar"));
    }

    private JSONObject findUser(String cellphone) {
        return find(data.getJSONArray("users"), "cellphone", cellphone);
    }

    /** The user of the request's token: 1002 without a token, 1010 for one never issued. */
    private JSONObject user(Req r) {
        String token = r.params.get("token");
        check(token != null, MISSING, "missing token");
        JSONObject user = tokens.containsKey(token) ? findUser(tokens.get(token)) : null;
        check(user != null, BAD_TOKEN, "unknown token");
        return user;
    }

    /** Issues a new token for the user: nickname, avatar, token. */
    private JSONObject session(JSONObject user) {
        String token = randomHex(16);
        tokens.put(token, user.getString("cellphone"));
        return obj("nickname", user.getString("nickname"), "avatar", url() + user.getString("avatar"), "token", token);
    }

    private void checkVerify(String cellphone, String code) {
        check(code.equals(verifies().getString(cellphone)), BAD_VERIFY, "wrong verify code");
        verifies().remove(cellphone);
    }

    private JSONObject sendVerify(Req r) {
        String code = String.format("%06d", random.nextInt(1000000));
        verifies().put(need(r, "cellphone"), code);
        return obj("verify", code);
    }

    /** The codes sent by SMS, by cellphone: kept in data() under "verifies". */
    private JSONObject verifies() {
        if (!data.containsKey("verifies")) {
            data.put("verifies", new JSONObject());
        }
        return data.getJSONObject("verifies");
    }

    private JSONObject regist(Req r) {
        String cellphone = need(r, "cellphone");
        String password = need(r, "password").toLowerCase();
        String nickname = need(r, "nickname");
        String verify = need(r, "verify");
        check(findUser(cellphone) == null, PHONE_TAKEN, "cellphone already registered");
        checkVerify(cellphone, verify);
        JSONObject user = obj("id", nextUserId++, "cellphone", cellphone, "password", password, "nickname", nickname,
                "avatar", data.getJSONObject("defaultCus").getString("avatar"), "activityTaken", false,
                "orders", new JSONArray(), "tickets", new JSONArray(), "news", new JSONArray());
        data.getJSONArray("users").add(user);
        return session(user);
    }

    private JSONObject login(Req r) {
        JSONObject user = findUser(need(r, "cellphone"));
        String password = need(r, "password");
        check(user != null && user.getString("password").equalsIgnoreCase(password), BAD_LOGIN, "wrong cellphone or password");
        return session(user);
    }

    private JSONObject resetPassword(Req r) {
        String cellphone = need(r, "cellphone");
        String password = need(r, "newPassword").toLowerCase();
        String verify = need(r, "verify");
        JSONObject user = findUser(cellphone);
        check(user != null, NOT_REGISTERED, "cellphone not registered");
        checkVerify(cellphone, verify);
        user.put("password", password);
        return session(user);
    }

    private JSONObject modifyPassword(Req r) {
        JSONObject user = user(r);
        String old = need(r, "oldPassword");
        String password = need(r, "newPassword").toLowerCase();
        check(user.getString("password").equalsIgnoreCase(old), BAD_OLD_PASSWORD, "old password wrong");
        user.put("password", password);
        return new JSONObject();
    }

    private JSONObject modifyNickname(Req r) {
        JSONObject user = user(r);
        user.put("nickname", need(r, "nickname"));
        return obj("nickname", user.getString("nickname"));
    }

    private JSONObject modifyAvatar(Req r) {
        JSONObject user = user(r);
        byte[] img = r.files.get("img");
        check(img != null, MISSING, "missing img file");
        String type = imageType(img);
        check(type != null, BAD_IMAGE, "img is not a PNG or JPEG");
        String path = "/img/upload/" + user.getIntValue("id") + "-" + (uploads.size() + 1) + (type.endsWith("png") ? ".png" : ".jpg");
        uploads.put(path, img);
        user.put("avatar", path);
        return obj("avatar", url() + path);
    }

    // ---- cities, places, routes, shifts ----

    private JSONObject city(int id) {
        JSONObject city = find(data.getJSONArray("cities"), "id", id);
        check(city != null, NO_ROUTE, "no city " + id);
        return city;
    }

    /** The cities of the given ids grouped by alpha: [{alpha, list:[{id, name, x, y, area}]}]. */
    private JSONObject cityGroups(Set<Integer> ids) {
        List<JSONObject> cities = objects(data.getJSONArray("cities"));
        cities.sort(Comparator.comparingInt(c -> c.getIntValue("id")));
        Map<String, JSONArray> groups = new TreeMap<>();
        for (JSONObject city : cities) {
            if (ids.contains(city.getIntValue("id"))) {
                groups.computeIfAbsent(city.getString("alpha"), k -> new JSONArray()).add(pick(city, "id", "name", "x", "y", "area"));
            }
        }
        JSONArray out = new JSONArray();
        groups.forEach((alpha, list) -> out.add(obj("alpha", alpha, "list", list)));
        return obj("cities", out);
    }

    /** The cities some route leaves from, or with fromCityId the cities its routes reach. */
    private JSONObject cityList(Req r, boolean fromGiven) {
        user(r);
        int from = fromGiven ? city(needInt(r, "fromCityId", 0)).getIntValue("id") : -1;
        Set<Integer> ids = new TreeSet<>();
        for (JSONObject route : objects(data.getJSONArray("routes"))) {
            if (!fromGiven) {
                ids.add(route.getIntValue("from"));
            } else if (route.getIntValue("from") == from) {
                ids.add(route.getIntValue("to"));
            }
        }
        return cityGroups(ids);
    }

    private JSONObject placesOfCity(Req r) {
        user(r);
        JSONArray area = city(needInt(r, "cityId", 0)).getJSONArray("area");
        JSONArray places = new JSONArray();
        for (JSONObject place : objects(data.getJSONArray("places"))) {
            if (inside(area, place.getDoubleValue("x"), place.getDoubleValue("y"))) {
                places.add(pick(place, "name", "address", "x", "y"));
            }
        }
        return obj("places", places);
    }

    /** Whether (x, y) lies inside the polygon of corners (ray casting). */
    private static boolean inside(JSONArray area, double x, double y) {
        boolean in = false;
        for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
            double xi = area.getJSONObject(i).getDoubleValue("x");
            double yi = area.getJSONObject(i).getDoubleValue("y");
            double xj = area.getJSONObject(j).getDoubleValue("x");
            double yj = area.getJSONObject(j).getDoubleValue("y");
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** The route from fromCityId to toCityId. */
    private JSONObject route(Req r) {
        int from = needInt(r, "fromCityId", 0);
        int to = needInt(r, "toCityId", 0);
        for (JSONObject route : objects(data.getJSONArray("routes"))) {
            if (route.getIntValue("from") == from && route.getIntValue("to") == to) {
                return route;
            }
        }
        throw new Fail(NO_ROUTE, "no route from " + from + " to " + to);
    }

    private JSONObject routeById(int id) {
        JSONObject route = find(data.getJSONArray("routes"), "id", id);
        check(route != null, NO_ROUTE, "no route " + id);
        return route;
    }

    private JSONObject basicInfo(Req r) {
        user(r);
        JSONObject route = route(r);
        boolean car = route.getBooleanValue("carEnable");
        boolean mpv = route.getBooleanValue("mpvEnable");
        return obj("share", obj("price", money(route.getBigDecimal("price")), "enable", route.getBooleanValue("shareEnable")),
                "exclude", obj("carPrice", money(route.getBigDecimal("carPrice")), "mpvPrice", money(route.getBigDecimal("mpvPrice")),
                        "carEnable", car, "mpvEnable", mpv, "enable", car || mpv));
    }

    /** A shift's departure: its day offset counted from today, at its time. */
    private static LocalDateTime departure(JSONObject shift) {
        return LocalDate.now().plusDays(shift.getIntValue("day")).atTime(LocalTime.parse(shift.getString("time")));
    }

    private static JSONObject findShift(JSONObject route, LocalDateTime when) {
        for (JSONObject shift : objects(route.getJSONArray("shifts"))) {
            if (departure(shift).equals(when)) {
                return shift;
            }
        }
        return null;
    }

    private JSONObject shifts(Req r) {
        user(r);
        JSONObject route = route(r);
        List<JSONObject> list = objects(route.getJSONArray("shifts"));
        list.sort(Comparator.comparing(BusServer::departure));
        JSONArray shifts = new JSONArray();
        for (JSONObject shift : list) {
            shifts.add(obj("time", departure(shift).format(TIME), "qty", shift.getIntValue("qty")));
        }
        return obj("routeId", route.getIntValue("id"), "routeName", route.getString("name"),
                "price", money(route.getBigDecimal("price")), "shifts", shifts);
    }

    // ---- orders ----

    /** Books seats on a shift: a share order for qty seats, or an exclude order for a whole car. */
    private JSONObject submitOrder(Req r, boolean share) {
        JSONObject user = user(r);
        LocalDateTime when = needTime(r, "shiftTime");
        JSONObject route = routeById(needInt(r, "routeId", 0));
        JSONObject order = obj("orderSerial", null);   // first key; the value is set once the order is accepted
        for (String key : new String[] {"fromPlaceAddress", "toPlaceName", "toPlaceAddress", "contact"}) {
            order.put(key, need(r, key));
        }
        for (String key : new String[] {"fromPlaceX", "fromPlaceY", "toPlaceX", "toPlaceY"}) {
            order.put(key, decimal(need(r, key), key));
        }
        int seats;
        BigDecimal total;
        String carType = "";
        String carTypeName = "";
        if (share) {
            seats = needInt(r, "qty", 1);
            check(route.getBooleanValue("shareEnable"), NOT_OFFERED, "no shared rides on " + route.getString("name"));
            total = route.getBigDecimal("price").multiply(BigDecimal.valueOf(seats));
        } else {
            carType = need(r, "carType");
            JSONObject type = data.getJSONObject("carTypes").getJSONObject(carType);
            check(type != null, BAD_VALUE, "carType must be CAR or MPV");
            String prefix = carType.toLowerCase();
            check(route.getBooleanValue(prefix + "Enable"), NOT_OFFERED, carType + " not offered on " + route.getString("name"));
            seats = type.getIntValue("seats");
            carTypeName = type.getString("name");
            total = route.getBigDecimal(prefix + "Price");
        }
        JSONObject shift = findShift(route, when);
        check(shift != null, NO_SHIFT, "no shift at " + when.format(TIME));
        check(shift.getIntValue("qty") >= seats, NO_SEATS, "only " + shift.getIntValue("qty") + " seats left");
        JSONObject ticket = opt(r, "ticketId") == null ? null : usableTicket(user, needLong(r, "ticketId"));
        BigDecimal deduct = ticket == null ? BigDecimal.ZERO : deduction(ticket, total);

        shift.put("qty", shift.getIntValue("qty") - seats);
        if (ticket != null) {
            ticket.put("used", true);
        }
        order.putAll(obj("orderSerial", nextSerial++, "orderStatus", 1, "orderType", share ? 1 : 2,
                "routeId", route.getIntValue("id"), "routeName", route.getString("name"), "time", when.format(TIME),
                "qty", seats, "carType", carType, "carTypeName", carTypeName, "totalMoney", money(total),
                "deductMoney", money(deduct), "paidMoney", money(total.subtract(deduct).max(CENT)),
                "ticketId", ticket == null ? null : ticket.getIntValue("id"), "createTime", System.currentTimeMillis(),
                "refundStatus", 0, "pmntType", 0, "payTime", 0));
        user.getJSONArray("orders").add(order);
        JSONObject d = pick(order, "orderSerial", "orderStatus", "orderType", "routeName", "time", "qty", "totalMoney",
                "deductMoney", "paidMoney", "fromPlaceAddress", "toPlaceName", "toPlaceAddress", "contact");
        if (!share) {
            d.put("carTypeName", carTypeName);
        }
        d.put("remainSeconds", remainSeconds(order));
        return d;
    }

    /** Seconds left to pay an unpaid order; 0 for any other. */
    private static int remainSeconds(JSONObject order) {
        if (order.getIntValue("orderStatus") != 1) {
            return 0;
        }
        long passed = (System.currentTimeMillis() - order.getLongValue("createTime")) / 1000;
        return (int) Math.max(0, PAY_SECONDS - passed);
    }

    private JSONObject order(Req r, JSONObject user) {
        long serial = needLong(r, "orderSerial");
        JSONObject order = find(user.getJSONArray("orders"), "orderSerial", serial);
        check(order != null, NO_ORDER, "no order " + serial);
        return order;
    }

    private JSONObject ordersPage(Req r) {
        JSONObject user = user(r);
        int size = needInt(r, "pageSize", 1);
        int page = needInt(r, "currentPage", 1);
        List<JSONObject> orders = objects(user.getJSONArray("orders"));
        orders.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("createTime"))
                .thenComparingLong(o -> o.getLongValue("orderSerial")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject order : page(orders, size, page)) {
            JSONObject o = pick(order, "orderSerial", "orderStatus", "orderType", "time", "fromPlaceAddress", "toPlaceAddress", "paidMoney");
            o.put("statusDesc", data.getJSONObject("statusDesc").getString(order.getString("orderStatus")));
            o.put("remainSeconds", remainSeconds(order));
            list.add(o);
        }
        JSONObject reply = ok(obj("orders", list));
        reply.put("pageCount", pageCount(orders.size(), size));
        return reply;
    }

    private JSONObject orderDetails(Req r) {
        JSONObject order = order(r, user(r));
        JSONObject d = pick(order, "orderSerial", "orderStatus", "orderType", "contact", "fromPlaceAddress", "toPlaceAddress",
                "routeName", "time", "qty", "totalMoney", "deductMoney", "paidMoney", "refundStatus", "pmntType", "payTime");
        d.put("carType", order.getIntValue("orderType") == 2 ? order.getString("carTypeName") : "");
        d.put("refundMoney", order.containsKey("refundMoney") ? order.getString("refundMoney") : "");
        d.put("remainSeconds", String.valueOf(remainSeconds(order)));
        return d;
    }

    /** Refund details of a paid order; the refundNo is made once and kept with the order. */
    private JSONObject refundInfo(Req r) {
        JSONObject order = order(r, user(r));
        check(order.getIntValue("orderStatus") == 2, BAD_STATUS, "only a paid order not yet travelled can be refunded");
        if (!order.containsKey("refundNo")) {
            order.put("refundNo", nextRefundNo++);
        }
        return obj("refundNo", order.getLongValue("refundNo"), "orderSerial", order.getLongValue("orderSerial"),
                "paidMoney", order.getString("paidMoney"), "refundMoney", order.getString("paidMoney"));
    }

    /** Cancels a paid order: status 10, refund waiting, its seats back on the shift. */
    private JSONObject cancelOrder(Req r) {
        JSONObject order = order(r, user(r));
        long refundNo = needLong(r, "refundNo");
        check(order.getIntValue("orderStatus") == 2, BAD_STATUS, "only a paid order not yet travelled can be cancelled");
        check(order.containsKey("refundNo") && order.getLongValue("refundNo") == refundNo, BAD_REFUND_NO, "refundNo does not match the order");
        order.putAll(obj("orderStatus", 10, "refundStatus", 1, "refundMoney", order.getString("paidMoney"),
                "cancelReason", opt(r, "reasons")));
        JSONObject shift = findShift(routeById(order.getIntValue("routeId")), LocalDateTime.parse(order.getString("time"), TIME));
        if (shift != null) {
            shift.put("qty", shift.getIntValue("qty") + order.getIntValue("qty"));
        }
        return obj("msg", "订单已取消，退款¥" + order.getString("refundMoney") + "将在1-3个工作日内原路退回");
    }

    /** A WeChat Pay bill for an unpaid order, signed with the MD5 of its sorted key=value pairs. */
    private JSONObject wxpayBill(Req r) {
        JSONObject order = order(r, user(r));
        check(order.getIntValue("orderStatus") == 1, BAD_STATUS, "order is not waiting for payment");
        Map<String, String> bill = new TreeMap<>();
        bill.put("prepayid", "wx" + order.getLongValue("orderSerial") + randomHex(8));
        bill.put("partnerid", data.getJSONObject("wxpay").getString("partnerId"));
        bill.put("noncestr", randomHex(16));
        bill.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        bill.forEach((key, value) -> signed.append(signed.length() == 0 ? "" : "&").append(key).append('=').append(value));
        JSONObject d = new JSONObject(new LinkedHashMap<>(bill));
        d.put("sign", md5(signed.toString()));
        return d;
    }

    private JSONObject checkPaid(Req r) {
        JSONObject order = order(r, user(r));
        int status = order.getIntValue("orderStatus");
        String paidMoney = order.getString("paidMoney");
        if (status == 2 || status == 3 || status == 4) {
            return obj("isPaid", true, "msg", "支付成功", "subMsg", "订单" + order.getLongValue("orderSerial") + "已支付¥" + paidMoney);
        }
        if (status == 10) {
            return obj("isPaid", false, "msg", "订单已取消", "subMsg", "该订单已取消，无需支付");
        }
        return obj("isPaid", false, "msg", "订单未支付",
                "subMsg", "请在" + (remainSeconds(order) + 59) / 60 + "分钟内完成支付¥" + paidMoney);
    }

    // ---- coupons ----

    /** The user's unused coupon of that id, if it has begun and not expired. */
    private static JSONObject usableTicket(JSONObject user, long id) {
        JSONObject ticket = find(user.getJSONArray("tickets"), "id", id);
        String today = LocalDate.now().format(DAY);
        check(ticket != null && !ticket.getBooleanValue("used") && ticket.getString("beginTime").compareTo(today) <= 0
                && ticket.getString("expireTime").compareTo(today) >= 0, BAD_TICKET, "coupon " + id + " cannot be used");
        return ticket;
    }

    /** What the coupon takes off the total, never more than the total. */
    private static BigDecimal deduction(JSONObject ticket, BigDecimal total) {
        BigDecimal limit = ticket.getBigDecimal("minMoneyLimit");
        check(limit == null || total.compareTo(limit) >= 0, BELOW_LIMIT, "order total below the coupon's minimum " + (limit == null ? "" : money(limit)));
        BigDecimal deduct = "CASH".equals(ticket.getString("type")) ? ticket.getBigDecimal("cash")
                : total.multiply(BigDecimal.ONE.subtract(ticket.getBigDecimal("discount"))).setScale(2, RoundingMode.DOWN);
        return deduct.min(total);
    }

    private JSONObject validTickets(Req r) {
        JSONObject user = user(r);
        String given = opt(r, "money");
        BigDecimal money = given == null ? null : decimal(given, "money");
        String today = LocalDate.now().format(DAY);
        List<JSONObject> tickets = objects(user.getJSONArray("tickets"));
        tickets.sort(Comparator.comparingInt(t -> t.getIntValue("id")));
        JSONArray list = new JSONArray();
        for (JSONObject ticket : tickets) {
            if (ticket.getBooleanValue("used") || ticket.getString("expireTime").compareTo(today) < 0) {
                continue;
            }
            BigDecimal limit = ticket.getBigDecimal("minMoneyLimit");
            boolean cash = "CASH".equals(ticket.getString("type"));
            list.add(obj("id", ticket.getIntValue("id"), "name", ticket.getString("name"), "type", ticket.getString("type"),
                    "cash", cash ? money(ticket.getBigDecimal("cash")) : "",
                    "discount", cash ? "" : ticket.getBigDecimal("discount").stripTrailingZeros().toPlainString(),
                    "minMoneyLimit", limit == null ? "" : money(limit),
                    "beginTIme", ticket.getString("beginTime"), "expireTime", ticket.getString("expireTime"),
                    "enable", ticket.getString("beginTime").compareTo(today) <= 0
                            && (money == null || limit == null || money.compareTo(limit) >= 0)));
        }
        return obj("tickets", list);
    }

    /** Gives the user the activity coupons, once. */
    private JSONObject takeActivityTicket(Req r) {
        JSONObject user = user(r);
        int count = 0;
        if (!user.getBooleanValue("activityTaken")) {
            for (JSONObject template : objects(data.getJSONArray("activityTickets"))) {
                JSONObject ticket = new JSONObject(new LinkedHashMap<>(template));
                ticket.put("id", nextTicketId++);
                datesFromOffsets(ticket);
                user.getJSONArray("tickets").add(ticket);
                count++;
            }
            user.put("activityTaken", true);
        }
        return obj("count", count);
    }

    // ---- messages ----

    private JSONObject unreadNewsCount(Req r) {
        int count = 0;
        for (JSONObject news : objects(user(r).getJSONArray("news"))) {
            count += news.getBooleanValue("hasRead") ? 0 : 1;
        }
        return obj("count", count);
    }

    private JSONObject newsPage(Req r) {
        JSONObject user = user(r);
        int size = needInt(r, "pageSize", 1);
        int page = needInt(r, "currentPage", 1);
        List<JSONObject> all = objects(user.getJSONArray("news"));
        all.sort(Comparator.comparingInt((JSONObject n) -> n.getIntValue("newsId")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject news : page(all, size, page)) {
            list.add(obj("newsId", news.getIntValue("newsId"), "headImg", url() + news.getString("headImg"),
                    "hasRead", news.getBooleanValue("hasRead")));
        }
        return obj("pageCount", pageCount(all.size(), size), "newsList", list);
    }

    private JSONObject newsDetail(Req r) {
        JSONObject user = user(r);
        int id = needInt(r, "newsId", 0);
        JSONObject news = find(user.getJSONArray("news"), "newsId", id);
        check(news != null, NO_NEWS, "no message " + id);
        news.put("hasRead", true);
        return obj("title", news.getString("title"), "content", news.getString("content"), "headImg", url() + news.getString("headImg"));
    }

    // ---- advice, rental, travel ----

    private JSONObject submitAdvice(Req r) {
        JSONObject user = user(r);
        data.getJSONArray("advices").add(obj("user", user.getString("cellphone"), "advice", need(r, "advice"),
                "time", LocalDateTime.now().format(TIME)));
        return new JSONObject();
    }

    private JSONObject submitRent(Req r) {
        JSONObject user = user(r);
        String place = need(r, "rentPlace");
        check(data.getJSONArray("rentPlaces").contains(place), BAD_VALUE, "unknown rentPlace " + place);
        String needDriver = need(r, "needDriver");
        check(needDriver.equals("true") || needDriver.equals("false"), BAD_VALUE, "needDriver must be true or false");
        data.getJSONArray("rentRequests").add(obj("user", user.getString("cellphone"), "carType", need(r, "carType"),
                "rentPlace", place, "beginTime", needTime(r, "beginTime").format(TIME), "hours", needInt(r, "hours", 1),
                "carQty", needInt(r, "carQty", 1), "needDriver", Boolean.parseBoolean(needDriver), "cellphone", need(r, "cellphone")));
        return new JSONObject();
    }

    private JSONObject submitTravel(Req r) {
        JSONObject user = user(r);
        LocalDateTime setoff = needTime(r, "setoffTime");
        LocalDateTime back = needTime(r, "backTime");
        check(!back.isBefore(setoff), BAD_VALUE, "backTime is before setoffTime");
        String busType = need(r, "busType");
        check(data.getJSONArray("busTypes").contains(busType), BAD_VALUE, "unknown busType " + busType);
        data.getJSONArray("travelRequests").add(obj("user", user.getString("cellphone"), "from", need(r, "from"),
                "to", need(r, "to"), "setoffTime", setoff.format(TIME), "backTime", back.format(TIME), "busType", busType,
                "cellphone", need(r, "cellphone")));
        return new JSONObject();
    }

    // ---- helpers ----

    private static void check(boolean condition, int code, String message) {
        if (!condition) {
            throw new Fail(code, message);
        }
    }

    /** An ordered JSON object from key, value, key, value, ... */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** A new object holding the given keys of another. */
    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String key : keys) {
            o.put(key, from.get(key));
        }
        return o;
    }

    /** The first object in the array whose key has the value (compared as text), or null. */
    private static JSONObject find(JSONArray array, String key, Object value) {
        for (JSONObject o : objects(array)) {
            if (String.valueOf(value).equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONArray copy(JSONArray array) {
        return new JSONArray(new ArrayList<>(array));
    }

    private static <T> List<T> page(List<T> all, int size, int page) {
        long from = (long) (page - 1) * size;
        return from >= all.size() ? Collections.emptyList() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static int pageCount(int total, int size) {
        return (total + size - 1) / size;
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
