// Stand-in for the app's backend services (accounts, language parameters, translation, speech synthesis,
// traffic, billing, invoices); the class comment below tells what it does.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: accounts (sign-in codes printed here instead of SMS/mail, session
 * cookie, profile, feedback), the language list with the update configuration, the language
 * parameters (data/langparams.json), machine translation (word by word over data/words.tsv, charged
 * against the user's quota), speech synthesis (espeak-ng), traffic packages, billing (orders stay
 * unpaid: only markPaid, from tests, pays them) and invoices. One HTTP server on 127.0.0.1:80 for all
 * host names in stubs/hosts; state in memory.
 */
public class Backend {
    /** One account; tests read the fields. name is "未设置" until a profile is saved. */
    public static class User {
        public final String username, appkey = hex(16);
        public String name = "未设置", company = "", email = "", phone = "", defTitle, defAddr;
        public int quota;
        public final List<Map<String, Object>> packages = new ArrayList<>(), orders = new ArrayList<>(),
                invoices = new ArrayList<>(), titles = new ArrayList<>(), addresses = new ArrayList<>();
        public final Set<String> claimed = new HashSet<>();

        User(String username) {
            this.username = username;
            if (username.contains("@")) email = username; else phone = username;
            addPackage(this, "注册赠送免费套餐", 200, 30);
        }
    }

    public static final String DOWNLOAD_URL = "http://translate-service.example/download/app.apk";
    /** {id, name, charnumber, days, price}; payActivity orders "流量套餐1".."流量套餐4" as ids 2..5. */
    static final Object[][] PLANS = {{2, "流量套餐1", 10000, 30, 10}, {3, "流量套餐2", 50000, 90, 30},
            {4, "流量套餐3", 100000, 180, 50}, {5, "流量套餐4", 300000, 365, 100}};
    static final Object[][] FREE = {{1, "新用户免费套餐", 1000, 30, 0}};
    static final List<String> CJK = List.of("zh", "ja", "yue");

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>(), sessions = new HashMap<>();
    static final List<Map<String, Object>> feedback = new ArrayList<>();
    static final Random random = new Random();
    static String latestVersion = "1.0.10";
    static int seq = 1000;
    static List<String[]> words;
    static HttpServer server;
    /** A path prefix that tests make fail (answered with failStatus and a body that is not JSON); null: none. */
    static volatile String failing;
    static volatile int failStatus;

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            AsrV2Server.startServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("backend listening on 127.0.0.1:80");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void reset() {
        users.clear();
        codes.clear();
        sessions.clear();
        feedback.clear();
        latestVersion = "1.0.10";
        seq = 1000;
        failing = null;
    }

    /** Until reset, requests whose path starts with prefix fail as a broken server's do: status and a plain-text body. */
    public static void fail(String prefix, int status) {
        failStatus = status;
        failing = prefix;
    }

    public static synchronized String lastCode(String user) { return codes.get(user); }

    public static synchronized User user(String name) { return users.computeIfAbsent(name, User::new); }

    public static synchronized int quota(String user) { return user(user).quota; }

    public static synchronized void setQuota(String user, int n) { user(user).quota = n; }

    public static synchronized void setLatestVersion(String version) { latestVersion = version; }

    /** Stored feedback: {user, title, content}. */
    public static synchronized List<Map<String, Object>> feedback() { return new ArrayList<>(feedback); }

    /** What the payment provider would confirm: the order is paid and its package credited. */
    public static synchronized void markPaid(String orderId) {
        for (User u : users.values())
            for (Map<String, Object> o : u.orders)
                if (o.get("order_id").equals(orderId)) {
                    o.put("paid", true);
                    addPackage(u, (String) o.get("package_name"), (int) o.get("charnumber"), (int) o.get("days"));
                }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            String broken = failing;
            if (broken != null && path.startsWith(broken)) {
                send(ex, failStatus, "text/plain", "stand-in failure".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", "stand-in apk".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/tts")) { // outside the lock: espeak-ng takes a while
                byte[] wav = speak(body.getString("lang"), "FEMALE".equals(body.getString("gender")), body.getString("text"));
                json(ex, 200, o("result", Base64.getEncoder().encodeToString(wav)));
            } else {
                Object answer;
                synchronized (Backend.class) {
                    answer = route(ex, path, body);
                }
                json(ex, answer == null ? 404 : 200, answer == null ? o("error", "not found") : answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, o("error", String.valueOf(e)));
        }
    }

    static Object route(HttpExchange ex, String path, JSONObject b) throws IOException {
        String[] s = path.split("/");
        String name = path.startsWith("/api/") && s.length > 2 ? s[2] : path, arg = s.length > 3 ? s[3] : "";
        switch (name) {
            case "/v1/api/get_parameters":
                return JSON.parseObject(read("langparams.json"));
            case "getlanglists": {
                JSONArray a = new JSONArray();
                a.add(o("version", latestVersion, "url", DOWNLOAD_URL));
                for (Object p : JSON.parseObject(read("langparams.json")).getJSONArray("parameters"))
                    a.add(o("language", ((JSONObject) p).getString("language")));
                return a;
            }
            case "getcode":
            case "getemail": {
                if (!arg.matches(name.equals("getcode") ? "1\\d{10}" : "[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return o("result", "发送失败");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(arg, code);
                System.out.println("backend: code for " + arg + ": " + code);
                return o("result", "发送成功");
            }
            case "msglogin": {
                if (!codes.containsKey(arg)) return o("result", "请发送验证码");
                if (s.length < 5 || !codes.get(arg).equals(s[4])) return o("result", "验证码不正确");
                String token = hex(32);
                sessions.put(token, arg);
                ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                return account(user(arg));
            }
            case "getpackages": {
                JSONArray a = new JSONArray();
                for (Object[] p : PLANS) a.add(p);
                return o("return_code", "SUCCESS", "result", a);
            }
        }
        String c = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("session=(\\w+)").matcher(c == null ? "" : c);
        String token = m.find() ? m.group(1) : "";
        if (!sessions.containsKey(token)) return err("请先登录");
        User u = user(sessions.get(token));
        switch (name) {
            case "auto":
                return account(u);
            case "logout":
                sessions.remove(token);
                return ok();
            case "/nmt": {
                String content = b.getString("content");
                if (u.quota < content.length()) return o("result", "套餐余量不足，请购买流量套餐");
                u.quota -= content.length();
                return o("result", translate(b.getString("src"), b.getString("tgt"), content));
            }
            case "getdetail":
                return o("return_code", "SUCCESS", "fullname", u.name, "company", u.company, "email", u.email, "phone", u.phone);
            case "setdetail":
                u.name = b.getString("name");
                u.company = b.getString("company");
                u.email = b.getString("email");
                return ok();
            case "report":
                feedback.add(o("user", u.username, "title", b.getString("title"), "content", b.getString("content")));
                return ok();
            case "getuserpkg":
                return o("return_code", "SUCCESS", "available", (double) u.quota, "packages", u.packages);
            case "getavilable":
                return o("return_code", "SUCCESS", "result", (double) u.quota);
            case "getfreepackages": {
                JSONArray a = new JSONArray();
                for (Object[] p : FREE) a.add(o("package_id", p[0], "package_name", p[1], "charnumber", p[2], "delay_time", p[3]));
                return o("return_code", "SUCCESS", "packages", a);
            }
            case "getfree": {
                Object[] p = plan(FREE, b.getString("packageid"));
                if (p == null) return err("没有该套餐");
                if (!u.claimed.add(b.getString("packageid"))) return err("该套餐已领取过");
                addPackage(u, (String) p[1], (int) p[2], (int) p[3]);
                return o("return_code", "SUCCESS", "return_msg", "领取成功");
            }
            case "purchaseorder": {
                Object[] p = plan(PLANS, arg);
                if (p == null) return err("没有该套餐");
                JSONObject order = o("order_id", String.valueOf(++seq), "package_name", p[1], "charnumber", p[2],
                        "days", p[3], "price", p[4], "time", now(0), "paid", false, "invoiced", false);
                u.orders.add(order);
                return o("return_code", "SUCCESS", "order_id", order.get("order_id"), "package_name", p[1], "price", p[4]);
            }
            case "wechatinterface":
                if (order(u, b.getString("order_id")) == null) return err("没有该订单");
                // In this stub, prepayid, nonce_str and sign are random hex and mch_id is a fixed
                // value. A real WeChat Pay prepay answer carries a sign computed over its other
                // fields with the merchant key, and this random sign does not match those fields.
                // No payment is opened with any provider here: an order only becomes paid when a
                // test calls markPaid.
                return o("return_code", "SUCCESS", "prepayid", "wx" + hex(16), "nonce_str", hex(16),
                        "timestamp", String.valueOf(Instant.now().getEpochSecond()), "mch_id", "1000000000", "sign", hex(32).toUpperCase());
            case "getinvoice": {
                JSONArray a = new JSONArray();
                for (Map<String, Object> o : u.orders)
                    if ((boolean) o.get("paid") && !(boolean) o.get("invoiced"))
                        a.add(o("order_id", o.get("order_id"), "price", o.get("price"), "time", o.get("time")));
                return o("return_code", "SUCCESS", "orders", a);
            }
            case "invoice": {
                int sum = 0;
                for (String id : arg.split(",")) {
                    Map<String, Object> o = order(u, id);
                    if (o == null || !(boolean) o.get("paid") || (boolean) o.get("invoiced")) return err("订单" + id + "不能开票");
                }
                for (String id : arg.split(",")) {
                    order(u, id).put("invoiced", true);
                    sum += (int) order(u, id).get("price");
                }
                u.invoices.add(o("invoice_id", String.valueOf(++seq), "orders", arg, "price", sum, "time", now(0),
                        "type2", "普通发票", "status", "已申请", "title", u.defTitle, "address", u.defAddr));
                return ok();
            }
            case "showinvoice":
                return o("return_code", "SUCCESS", "invoices", u.invoices);
            case "settitle":
            case "setaddress": {
                String key = name.equals("settitle") ? "titleid" : "addressid";
                b.put(key, String.valueOf(++seq));
                (name.equals("settitle") ? u.titles : u.addresses).add(b);
                return o("return_code", "SUCCESS", key, b.get(key));
            }
            case "setdeftitle":
            case "setdefaddr": {
                boolean title = name.equals("setdeftitle");
                for (Map<String, Object> r : title ? u.titles : u.addresses)
                    if (arg.equals(r.get(title ? "titleid" : "addressid"))) {
                        if (title) u.defTitle = arg; else u.defAddr = arg;
                        return ok();
                    }
                return err("没有该记录");
            }
        }
        return null;
    }

    static JSONObject account(User u) {
        return o("return_code", "SUCCESS", "phone", u.phone, "username", u.username, "name", u.name, "appkey", u.appkey);
    }

    static void addPackage(User u, String name, int chars, int days) {
        u.quota += chars;
        u.packages.add(o("user_package_id", String.valueOf(++seq), "package_name", name, "end_time", now(days),
                "use_status", "使用中", "package_status", "有效"));
    }

    static Object[] plan(Object[][] plans, String id) {
        for (Object[] p : plans) if (String.valueOf(p[0]).equals(id)) return p;
        return null;
    }

    static Map<String, Object> order(User u, String id) {
        for (Map<String, Object> o : u.orders) if (o.get("order_id").equals(id)) return o;
        return null;
    }

    /**
     * Word by word: the longest run of up to 8 tokens found in the list wins; unknown tokens stay.
     * From "auto", the source is the column that matches most of the text's tokens (a tie or no
     * match leaves the text as it is).
     */
    static String translate(String src, String tgt, String text) throws IOException {
        if (words == null) {
            words = new ArrayList<>();
            for (String line : read("words.tsv").split("\n"))
                if (!line.startsWith("#") && !line.isBlank()) words.add(line.split("\t", -1));
        }
        List<String> head = List.of(words.get(0));
        if (src.equals("auto")) {
            int most = 0;
            for (String lang : head) {
                int[] matched = new int[1];
                convert(head, lang, lang, text, matched);
                if (matched[0] > most) {
                    most = matched[0];
                    src = lang;
                } else if (matched[0] == most) {
                    src = "auto";
                }
            }
        }
        return convert(head, src, tgt, text, new int[1]);
    }

    /** matched[0] counts the text's tokens found in the list. */
    static String convert(List<String> head, String src, String tgt, String text, int[] matched) {
        int from = head.indexOf(src), to = head.indexOf(tgt);
        Map<String, String> dict = new HashMap<>();
        for (String[] w : words.subList(1, words.size()))
            if (from >= 0 && to >= 0 && !w[from].isEmpty() && !w[to].isEmpty()) dict.putIfAbsent(w[from].toLowerCase(), w[to]);
        boolean cjk = CJK.contains(src);
        String sep = cjk ? "" : " ";
        List<String> t = new ArrayList<>();
        Matcher m = Pattern.compile(cjk ? "[A-Za-z0-9']+|\\S" : "[\\p{L}\\p{N}']+|\\S").matcher(text);
        while (m.find()) t.add(m.group());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < t.size(); ) {
            int k = Math.min(8, t.size() - i);
            while (k > 1 && !dict.containsKey(String.join(sep, t.subList(i, i + k)).toLowerCase())) k--;
            String piece = dict.get(String.join(sep, t.subList(i, i + k)).toLowerCase());
            if (piece != null) matched[0] += k;
            else piece = t.get(i);
            i += k;
            // a space between two pieces of text written with spaces, none before punctuation
            if (out.length() > 0 && !wide(out.charAt(out.length() - 1)) && !wide(piece.charAt(0))
                    && Character.isLetterOrDigit(piece.charAt(0))) out.append(' ');
            out.append(piece);
        }
        return out.toString();
    }

    static boolean wide(char c) {
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA;
    }

    /** espeak-ng's WAV for the text; voice = the TTS language code (Chinese: "cmn"), else "en". */
    static byte[] speak(String lang, boolean female, String text) throws IOException, InterruptedException {
        // espeak-ng has no female variant on "zh": its Mandarin voice is "cmn"
        for (String voice : new String[]{lang.equals("zh") ? "cmn" : lang, "en"}) {
            Process p = new ProcessBuilder("espeak-ng", "-v", voice + (female ? "+f3" : ""), "--stdout", text)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] wav = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0 || wav.length <= 44) continue;
            // espeak-ng writes unknown sizes to a pipe: fill in the RIFF and data chunk sizes
            ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).putInt(4, wav.length - 8).putInt(40, wav.length - 44);
            return wav;
        }
        return new byte[0];
    }

    static String read(String name) throws IOException {
        InputStream in = Backend.class.getResourceAsStream("/stubs/" + name);
        try (InputStream i = in != null ? in : new FileInputStream("stubs/backend/data/" + name)) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject ok() { return o("return_code", "SUCCESS"); }

    static JSONObject err(String msg) { return o("return_code", "ERROR", "return_msg", msg); }

    static String hex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    static String now(int days) {
        return LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static void json(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
