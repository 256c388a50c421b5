// Stand-in for the weather API servers (api.forecast.example, api.weather-portal.example and the
// widget hosts api.forecast-host.example / api.forecast-service.example) and the ad SDK's licence
// server (license-server.example), which cannot be reached here. JDK only, Java 8 source level.
// stubs/hosts maps those names to 127.0.0.1; the answers are computed from the request's
// parameters and the data file places.txt beside the keystore (stubs/places.txt).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Run: java stubs/server/stubserver/StubServer.java [httpPort httpsPort keystore.p12]  (from the project root) */
public class StubServer {
    static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");
    static final ZoneId VIENNA = ZoneId.of("Europe/Vienna");
    static final String REFUSAL = "Licence refused: this licence key is not valid.";
    static final String[] LEVEL_TEXT = {"keine", "gering", "mäßig", "hoch", "sehr hoch"};
    static final String[] MOON_LABEL = {"Neumond", "Zunehmende Sichel", "Erstes Viertel", "Zunehmender Mond",
            "Vollmond", "Abnehmender Mond", "Letztes Viertel", "Abnehmende Sichel"};
    static final String[] PERIODS = {"morning", "afternoon", "evening", "night"};

    static class Place {
        int id, parent, tx, tn;
        String name, type, postcode, uwz;
        double lat, lon;
        boolean bio;
    }

    static final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
    static final Map<Integer, String[]> regionDays = new HashMap<Integer, String[]>();
    static final Map<Integer, List<String[]>> bioValues = new HashMap<Integer, List<String[]>>();
    /** {photo id, description, base64 data}, newest first. */
    static final List<Object[]> photos = new ArrayList<Object[]>();

    public static void main(String[] a) throws Exception {
        start(a.length > 0 ? Integer.parseInt(a[0]) : 80, a.length > 1 ? Integer.parseInt(a[1]) : 443,
              a.length > 2 ? a[2] : "stubs/server.p12");
        System.out.println("stub server listening");
    }

    public static HttpServer[] start(int httpPort, int httpsPort, String keystore) throws Exception {
        load(new File(new File(keystore).getAbsoluteFile().getParentFile(), "places.txt"));
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer[] both = {plain, secure};
        for (HttpServer s : both) { s.createContext("/", StubServer::handle); s.start(); }
        return both;
    }

    static synchronized void load(File file) throws IOException {
        places.clear(); regionDays.clear(); bioValues.clear(); photos.clear();
        for (String line : Files.readAllLines(file.toPath(), UTF8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("place|")) {
                Place p = new Place();
                p.id = Integer.parseInt(f[1]); p.parent = Integer.parseInt(f[2]);
                p.name = f[3]; p.type = f[4]; p.postcode = f[5]; p.uwz = f[9];
                if (!p.postcode.isEmpty()) {
                    p.lat = Double.parseDouble(f[6]); p.lon = Double.parseDouble(f[7]);
                    p.bio = f[8].equals("1");
                    p.tx = Integer.parseInt(f[10]); p.tn = Integer.parseInt(f[11]);
                }
                places.put(p.id, p);
            } else if (line.startsWith("days|")) {
                regionDays.put(Integer.parseInt(f[1]), f[2].split(" "));
            } else if (line.startsWith("bio|")) {
                int id = Integer.parseInt(f[1]);
                if (!bioValues.containsKey(id)) bioValues.put(id, new ArrayList<String[]>());
                bioValues.get(id).add(new String[] {f[2], f[3], f[4]});
            } else if (line.startsWith("photo|")) {
                photos.add(new Object[] {Integer.parseInt(f[1]), f[2], f[3]});
            }
        }
        Collections.sort(photos, new Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) { return (Integer) y[0] - (Integer) x[0]; }
        });
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            // Both licence routes (/get/authorize and /get/authorizePlugin) answer every request
            // the same way, whatever key it carries: valid is false and ERROR holds the REFUSAL
            // text. The stub never grants a licence, so client code always takes its refused path
            // here.
            if (path.equals("/de/api/locations")) answer = locations(q);
            else if (path.equals("/de/api/search")) answer = search(q);
            else if (path.equals("/de/api/weather")) answer = weather(q);
            else if (path.equals("/de/api/pollen") || path.equals("/de/api/health")) answer = bio(q, path.substring(8));
            else if (path.equals("/de/api/widget")) answer = widget(q);
            else if (path.equals("/de/api/photos")) answer = photo(q);
            else if (path.equals("/de/api/photoupload") && ex.getRequestMethod().equals("POST")) answer = upload(ex);
            else if (path.equals("/get/authorize") || path.equals("/get/authorizePlugin"))
                answer = obj("adserver_url", "", "adserver_separator", "&", "nocampaign", "", "advantage_appid", "",
                        "valid", false, "ERROR", REFUSAL);
            else answer = null;
            if (answer == null) { status = 404; answer = obj("error", "not found"); }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = obj("error", String.valueOf(e));
        }
        byte[] body = json(answer).getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static Map<String, String> params(String query) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (query != null) for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    // ---- places ----

    static Map<String, Object> item(Place p) {
        boolean childs = false;
        for (Place c : places.values()) childs |= c.parent == p.id;
        return obj("id", p.id, "name", p.name, "type", p.type, "childs", childs);
    }

    static boolean isUnder(Place p, int ancestor) {
        for (Place a = places.get(p.parent); a != null; a = places.get(a.parent)) if (a.id == ancestor) return true;
        return false;
    }

    /** The towns (places with weather) ordered by distance from the point. */
    static List<Place> nearest(final double lat, final double lon) {
        List<Place> towns = new ArrayList<Place>();
        for (Place p : places.values()) if (!p.postcode.isEmpty()) towns.add(p);
        Collections.sort(towns, new Comparator<Place>() {
            public int compare(Place x, Place y) { return Double.compare(distance(x, lat, lon), distance(y, lat, lon)); }
        });
        return towns;
    }

    static double distance(Place p, double lat, double lon) {
        double dx = (p.lon - lon) * Math.cos(Math.toRadians(lat)), dy = p.lat - lat;
        return dx * dx + dy * dy;
    }

    static Map<String, Object> locations(Map<String, String> q) {
        List<Object> list = new ArrayList<Object>();
        int parentOfLevel = 0;
        if (q.containsKey("parent")) {
            Place level = places.get(Integer.parseInt(q.get("parent")));
            if (level == null) return null;
            parentOfLevel = level.parent;
            for (Place p : places.values()) if (p.parent == level.id) list.add(item(p));
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            List<Place> near = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            for (Place p : near.subList(0, Math.min(5, near.size()))) list.add(item(p));
        } else return null;
        return obj("locations", list, "parent", obj("id", parentOfLevel));
    }

    static Map<String, Object> search(Map<String, String> q) {
        Place level = places.get(Integer.parseInt(q.containsKey("parent") ? q.get("parent") : "1"));
        String text = q.get("query");
        if (level == null || text == null || text.isEmpty()) return null;
        boolean number = text.matches("[0-9]+");
        List<Object> list = new ArrayList<Object>();
        for (Place p : places.values()) {
            boolean hit = number ? p.postcode.startsWith(text)
                    : p.name.toLowerCase(Locale.GERMAN).startsWith(text.toLowerCase(Locale.GERMAN));
            if (hit && isUnder(p, level.id)) list.add(item(p));
        }
        Map<String, Object> answer = obj("locations", list, "parent", obj("id", level.parent));
        if (number) answer.put("search", Integer.parseInt(text));
        return answer;
    }

    // ---- weather ----

    /** A town's weather on day d (0 = today): {SYM, TX, TN, FFX} and rain in mm. */
    static class Day {
        String sym;
        int tx, tn, ffx;
        double rr;
    }

    /**
     * The weather is computed, not forecast. Each town takes its region's fixed mid-July row for
     * day d and adds a seasonal offset of 10·(cos(2π·(dayOfYear−196)/365)−1). On day 196 the
     * offset is 0. On day 14 the cosine is about −1, giving −20, so a town with tx 28 and a row
     * offset of +1 gets a high of 9.
     */
    static Day day(Place p, int d, LocalDate date) {
        Place region = p;
        while (!regionDays.containsKey(region.id)) region = places.get(region.parent);
        String[] w = regionDays.get(region.id)[d].split("/");
        // the data holds mid-July values; about 20 °C less in mid-January
        int season = (int) Math.round(10 * (Math.cos(2 * Math.PI * (date.getDayOfYear() - 196) / 365.0) - 1));
        Day r = new Day();
        r.sym = w[0];
        r.tx = p.tx + season + Integer.parseInt(w[1]);
        r.tn = p.tn + season + Integer.parseInt(w[1]);
        r.rr = Double.parseDouble(w[2]);
        r.ffx = Integer.parseInt(w[3]);
        return r;
    }

    static Place town(Map<String, String> q) {
        if (q.containsKey("id")) {
            Place p = places.get(Integer.parseInt(q.get("id")));
            return p == null || p.postcode.isEmpty() ? null : p;
        }
        if (q.containsKey("lat") && q.containsKey("lon"))
            return nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))).get(0);
        return null;
    }

    static String deg(int t) { return t + "°"; }
    static String kmh(int v) { return v + " km/h"; }
    static String mm(double v) { return String.format(Locale.GERMAN, "%.1f mm", v); }
    static String date(ZonedDateTime t, String pattern) { return t.format(DateTimeFormatter.ofPattern(pattern, Locale.GERMAN)); }

    static String navLabel(ZonedDateTime now, int d) {
        return d == 0 ? "Heute" : d == 1 ? "Morgen" : date(now.plusDays(d), "EE d.M.");
    }

    /** Sunrise or sunset of the day at the place, local time. */
    static ZonedDateTime sun(Place p, LocalDate date, boolean rise) {
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + date.getDayOfYear()) / 365.0);
        double lat = Math.toRadians(p.lat);
        double cosH = (Math.sin(Math.toRadians(-0.83)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
        double hours = Math.toDegrees(Math.acos(cosH)) / 15;
        double utc = 12 - p.lon / 15 + (rise ? -hours : hours);
        return date.atStartOfDay(ZoneOffset.UTC).plusMinutes(Math.round(utc * 60)).withZoneSameInstant(VIENNA);
    }

    /**
     * The current pressure and humidity are not measured values; both are made up from the day's
     * rain. For example, rr 2.5 gives round(1022 − 5) = 1017 hPa and min(95, round(55 + 12.5)) =
     * 68 %. The sunrise and sunset come from the approximate formula in sun, and the moon age is
     * counted from a fixed epoch.
     */
    static Map<String, Object> weather(Map<String, String> q) {
        Place p = town(q);
        if (p == null) return null;
        int days = Math.min(q.containsKey("days") ? Integer.parseInt(q.get("days")) : 9, regionDays.values().iterator().next().length);
        ZonedDateTime now = ZonedDateTime.now(VIENNA);
        LocalDate today = now.toLocalDate();
        Day d0 = day(p, 0, today);
        // warmest at 16:00, coldest at 4:00
        int tt = (int) Math.round(d0.tn + (d0.tx - d0.tn) * (1 + Math.cos(2 * Math.PI * (now.getHour() - 16) / 24.0)) / 2);
        ZonedDateTime rise = sun(p, today, true), set = sun(p, today, false);
        double moonAge = ((now.toEpochSecond() - 947182440L) / 86400.0 % 29.530589 + 29.530589) % 29.530589;
        Place province = p;
        while (province.parent != 1) province = places.get(province.parent);

        Map<String, Object> current = obj("time", date(now, "EEEE, d. MMMM, HH:00 'Uhr'"), "time_nav", "Jetzt",
                "TT", deg(tt), "FFX", kmh(d0.ffx), "PP0", Math.round(1022 - 2 * d0.rr) + " hPa", "RR", mm(d0.rr),
                "HI", Math.min(95, Math.round(55 + 5 * d0.rr)) + " %",
                "sunrise", rise.format(DateTimeFormatter.ofPattern("HH:mm")), "sunset", set.format(DateTimeFormatter.ofPattern("HH:mm")),
                "moonphase", (int) (moonAge / 29.530589 * 28) + 1, "moonphase_label", MOON_LABEL[(int) Math.round(moonAge / 29.530589 * 8) % 8],
                "daytime", now.isAfter(rise) && now.isBefore(set) ? "day" : "night", "SYM", d0.sym);
        List<Object> forecast = new ArrayList<Object>();
        for (int d = 0; d < days; d++) {
            Day w = day(p, d, today.plusDays(d));
            Map<String, Object> entry = obj("time", date(now.plusDays(d), "EEEE, d. MMMM"), "time_nav", navLabel(now, d));
            // fractions (in eighths of the day's range) of the low and high of each period
            int[][] range = {{0, 4}, {5, 8}, {3, 6}, {0, 2}};
            int[] rain = {2, 4, 3, 1};
            for (int i = 0; i < 4; i++) {
                Map<String, Object> period = obj("TX", deg(w.tn + (w.tx - w.tn) * range[i][1] / 8),
                        "TN", deg(w.tn + (w.tx - w.tn) * range[i][0] / 8), "FFX", kmh(i == 1 ? w.ffx : w.ffx * 3 / 4),
                        "RR", mm(w.rr * rain[i] / 10), "daytime", i < 2 ? "day" : "night", "SYM", w.sym);
                if (d == 0) period.put("hide", i < 2 && now.getHour() >= 12 + 6 * i); // morning ends at 12, afternoon at 18
                entry.put("forecast_" + PERIODS[i], period);
            }
            forecast.add(entry);
        }
        return obj("targeting", obj("continent", "Europa", "country", "Österreich", "current_place", p.name,
                        "measured_place", p.name, "province", province.name, "region", province.name,
                        "sym", Integer.parseInt(d0.sym), "tt", tt),
                "current", current, "forecast", forecast,
                "meta", obj("id", p.id, "name", p.name, "timezone", VIENNA.getRules().isDaylightSavings(now.toInstant()) ? "MESZ" : "MEZ",
                        "bio", p.bio, "uwz_link", p.uwz),
                "ads_android", obj());
    }

    static Map<String, Object> bio(Map<String, String> q, String kind) {
        Place p = town(q);
        if (p == null || !p.bio) return null;
        Place region = p;
        while (!bioValues.containsKey(region.id)) region = places.get(region.parent);
        ZonedDateTime now = ZonedDateTime.now(VIENNA);
        List<Object> forecast = new ArrayList<Object>();
        for (int d = 0; d < 4; d++) {
            List<Object> values = new ArrayList<Object>();
            for (String[] v : bioValues.get(region.id)) if (v[0].equals(kind)) {
                int level = Integer.parseInt(v[2].split(" ")[d]);
                values.add(obj("name", v[1], "level", level, "level_text", LEVEL_TEXT[level]));
            }
            forecast.add(obj("time", date(now.plusDays(d), "EEEE, d. MMMM"), "time_nav", navLabel(now, d), "values", values));
        }
        return obj("forecast", forecast, "meta", obj("id", p.id, "name", p.name), "ads_android", obj());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> widget(Map<String, String> q) {
        if (town(q) == null) return null;
        Map<String, String> sixDays = new HashMap<String, String>(q);
        sixDays.put("days", "6");
        Map<String, Object> w = weather(sixDays);
        Map<String, Object> current = (Map<String, Object>) w.get("current");
        List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
        for (Object o : (List<Object>) w.get("forecast")) days.add((Map<String, Object>) o);
        // the day's high is the afternoon's, its low the morning's
        List<Object> forecast = new ArrayList<Object>();
        for (Map<String, Object> f : days.subList(1, 6)) {
            Map<String, Object> afternoon = (Map<String, Object>) f.get("forecast_afternoon");
            forecast.add(obj("time_nav", f.get("time_nav"), "TX", afternoon.get("TX"),
                    "TN", ((Map<String, Object>) f.get("forecast_morning")).get("TN"), "daytime", "day", "SYM", afternoon.get("SYM")));
        }
        return obj("meta", w.get("meta"),
                "current", obj("time", current.get("time"), "TT", current.get("TT"),
                        "TN", ((Map<String, Object>) days.get(0).get("forecast_morning")).get("TN"),
                        "TX", ((Map<String, Object>) days.get(0).get("forecast_afternoon")).get("TX"),
                        "FFX", current.get("FFX"), "RR", current.get("RR"), "daytime", current.get("daytime"), "SYM", current.get("SYM")),
                "forecast", forecast);
    }

    // ---- photos ----

    static synchronized Map<String, Object> photo(Map<String, String> q) {
        int i = 0;
        if (q.containsKey("photo")) {
            int id = Integer.parseInt(q.get("photo"));
            while (i < photos.size() && (Integer) photos.get(i)[0] != id) i++;
        }
        if (i >= photos.size()) return null;
        Object[] ph = photos.get(i);
        return obj("prev", i > 0 ? photos.get(i - 1)[0] : 0, "next", i + 1 < photos.size() ? photos.get(i + 1)[0] : 0,
                "photo", obj("data", ph[2], "photo_id", ph[0]), "description", ph[1]);
    }

    /** multipart/form-data: weatherphoto_file plus the text fields; the photo becomes the newest. */
    static synchronized Map<String, Object> upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return obj("status", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        // Latin-1 keeps every byte as one char, so the file part survives the split.
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : new String(bytes.toByteArray(), LATIN1).split("\r\n--" + Pattern.quote(b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) parts.put(name.group(1), part.substring(head + 4));
        }
        String type = utf8(parts.get("weatherphoto_type")), category = utf8(parts.get("weatherphoto_category"));
        String title = utf8(parts.get("weatherphoto_title")), author = utf8(parts.get("weatherphoto_name"));
        String text = utf8(parts.get("weatherphoto_description")), file = parts.get("weatherphoto_file");
        List<String> categories = type.equals("1") ? Arrays.asList("spring", "summer", "autumn", "winter")
                : type.equals("2") ? Arrays.asList("hail", "storm", "thunderstorm", "snow", "rain") : new ArrayList<String>();
        boolean image = file != null && (file.startsWith("\u00ff\u00d8") || file.startsWith("\u0089PNG"));
        if (!categories.contains(category) || title.isEmpty() || author.isEmpty() || text.isEmpty() || !image)
            return obj("status", false);
        int id = photos.isEmpty() ? 1 : (Integer) photos.get(0)[0] + 1;
        String data = java.util.Base64.getEncoder().encodeToString(file.getBytes(LATIN1));
        photos.add(0, new Object[] {id, title + ": " + text + " (Foto: " + author + ")", data});
        return obj("status", true);
    }

    static String utf8(String latin1) { return latin1 == null ? "" : new String(latin1.getBytes(LATIN1), UTF8).trim(); }

    // ---- JSON ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Maps, lists, strings, numbers and booleans as JSON; non-ASCII as \\u escapes, so any client charset reads it. */
    static String json(Object o) {
        StringBuilder s = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                s.append(s.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return s.length() == 0 ? "{}" : s.append('}').toString();
        }
        if (o instanceof List) {
            for (Object e : (List<?>) o) s.append(s.length() == 0 ? "[" : ",").append(json(e));
            return s.length() == 0 ? "[]" : s.append(']').toString();
        }
        if (!(o instanceof String)) return String.valueOf(o);
        for (char c : ((String) o).toCharArray())
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + s + "\"";
    }
}
