// Stand-in for the vendor's servers: the panel (login, captcha), SMS code, product lists, IP
// whitelist, public-IP echo, API proxy extraction and update servers, as one HTTP server on
// 127.0.0.1 for the tests and the start command. The app reaches it through the `youhu.server`
// setting, which rewrites every vendor URL to this origin (path and query kept).
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class VendorServer implements AutoCloseable {
    private static final Pattern JSON_PAIR = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[-\\w.+]+)");
    private static final Pattern WHITELIST_PATH = Pattern.compile("/console/v1/yh_proxy_ip/host/(\\d+)/ip_white");
    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
    // Seven-segment masks (bit 0 = top, then clockwise, bit 6 = middle) for the captcha digits.
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private record Product(String owner, boolean shortTerm, Map<String, Object> fields) { }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vendor-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final SecretKeySpec aesKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // name -> {password, phone}
    private final Map<String, String> captchas = new ConcurrentHashMap<>();   // token -> answer
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();   // phone -> last code
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // jwt -> account name
    private final List<Product> products = new CopyOnWriteArrayList<>();
    private final Map<Integer, String> whitelists = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> handedOut = new ConcurrentHashMap<>(); // api_key -> proxies (unique=1)
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile List<String> proxies = List.of();
    private int proxyCursor;
    private volatile String updateJson, updatePath;
    private volatile byte[] updateFile;

    /** Starts on 127.0.0.1:port (0 = a free port); aesKey is MainActivity.AES_KEY. */
    public VendorServer(String aesKey, int port) throws IOException {
        this.aesKey = new SecretKeySpec(aesKey.getBytes(StandardCharsets.US_ASCII), "AES");
        setUpdate(1, "1.0", "", "installed version".getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- what a test or the start command sets and reads ----

    /** An account that logs in by name (or phone) with password, or by phone with an SMS code. */
    public void addAccount(String name, String password, String phone) {
        accounts.put(name, new String[]{password, phone});
    }

    /** A domestic long product of the account; the returned fields may be changed (e.g. "status"). */
    public Map<String, Object> addLongProduct(String account, String name, String ipFirst, String... moreIps) {
        int id = nextId.incrementAndGet();
        List<String> all = new ArrayList<>(List.of(ipFirst));
        all.addAll(List.of(moreIps));
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", id);
        f.put("product_name", "国内长效");
        f.put("name", name);
        f.put("due_time", System.currentTimeMillis() / 1000 + 30 * 86400L);
        f.put("user_name", "u" + id);
        f.put("password", "p" + id);
        f.put("ip_first", ipFirst);
        f.put("ip_all", all);
        f.put("status", "Active");
        f.put("project_name", "默认项目");
        products.add(new Product(account, false, f));
        return f;
    }

    /** A domestic short product of the account, its API on this server; fields may be changed. */
    public Map<String, Object> addShortProduct(String account, String name) {
        int id = nextId.incrementAndGet();
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", id);
        f.put("name", name);
        f.put("product_name", "国内短效");
        f.put("due_time", System.currentTimeMillis() / 1000 + 30 * 86400L);
        f.put("pur_auth_user", "su" + id);
        f.put("pur_auth_passwd", "sp" + id);
        f.put("api_key", hex(8));
        f.put("api_url", "127.0.0.1:" + port());
        f.put("status", "Active");
        products.add(new Product(account, true, f));
        whitelists.put(id, "");
        return f;
    }

    public String whitelist(int productId) { return whitelists.get(productId); }

    public void setWhitelist(int productId, String ips) { whitelists.put(productId, ips); }

    /** The proxies /api/get_proxy hands out, each "host:port". */
    public void setProxies(List<String> hostPorts) {
        synchronized (this) {
            proxies = List.copyOf(hostPorts);
            proxyCursor = 0;
            handedOut.clear();
        }
    }

    /** How many requests reached the path. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** A session for the account, as a successful login opens one: the jwt the app would store. */
    public String login(String account) {
        String jwt = hex(24);
        sessions.put(jwt, account);
        return jwt;
    }

    /** The captcha answer behind a token (null once used); a test reads it as a person reads the image. */
    public String captchaAnswer(String token) { return captchas.get(token); }

    /** The last SMS code sent to a phone (no phone exists here). */
    public String lastSmsCode(String phone) { return smsCodes.get(phone); }

    /** What update.json announces, and the file its downloadUrl serves. */
    public void setUpdate(int versionCode, String versionName, String changelog, byte[] file) {
        Map<String, Object> u = new LinkedHashMap<>();
        updatePath = "/download/youhu-" + versionName + ".apk";
        u.put("versionCode", versionCode);
        u.put("versionName", versionName);
        u.put("downloadUrl", "https://down.vendor.example" + updatePath);
        u.put("changelog", changelog);
        updateFile = file.clone();
        updateJson = json(u);
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher white = WHITELIST_PATH.matcher(path);
            if (path.equals("/console/v1/captcha")) {
                send(ex, "application/json", captcha());
            } else if (path.equals("/console/v1/login") && post) {
                send(ex, "application/json", login(parse(body)));
            } else if (path.equals("/console/v1/phone/code") && post) {
                send(ex, "application/json", smsCode(parse(body)));
            } else if (path.equals("/console/v1/yh_proxy_domestic/host") || path.equals("/console/v1/yh_proxy_ip/host")) {
                send(ex, "application/json", hostList(ex, path.contains("yh_proxy_ip"), query));
            } else if (white.matches()) {
                send(ex, "application/json", whitelist(ex, Integer.parseInt(white.group(1)), post ? parse(body) : null));
            } else if (path.equals("/api/get_proxy")) {
                send(ex, "text/plain", extract(ex, query));
            } else if (path.equals("/update.json")) {
                send(ex, "application/json", updateJson);
            } else if (path.equals(updatePath)) {
                byte[] file = updateFile;
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, file.length);
                ex.getResponseBody().write(file);
            } else if (path.equals("/ip")) {
                send(ex, "text/plain", caller(ex));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private String captcha() throws IOException {
        StringBuilder answer = new StringBuilder();
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF0F0F0));
        g.fillRect(0, 0, 100, 40);
        g.setStroke(new BasicStroke(3));
        for (int i = 0; i < 4; i++) {
            int digit = random.nextInt(10), s = SEGMENTS[digit];
            int x = 10 + i * 22, y = 5 + random.nextInt(4), w = 14, h = 26, m = y + h / 2;
            int[][] lines = {{x, y, x + w, y}, {x + w, y, x + w, m}, {x + w, m, x + w, y + h},
                    {x, y + h, x + w, y + h}, {x, m, x, y + h}, {x, y, x, m}, {x, m, x + w, m}};
            answer.append(digit);
            g.setColor(new Color(random.nextInt(0x808080)));
            for (int k = 0; k < 7; k++) {
                if ((s >> k & 1) != 0) g.drawLine(lines[k][0], lines[k][1], lines[k][2], lines[k][3]);
            }
        }
        g.setStroke(new BasicStroke(1));
        for (int i = 0; i < 3; i++) g.drawLine(0, random.nextInt(40), 100, random.nextInt(40));
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String token = hex(16);
        captchas.put(token, answer.toString());
        return ok(Map.of("image", Base64.getEncoder().encodeToString(png.toByteArray()), "token", token));
    }

    /** Each token answers one check, right or wrong; null when it passes, else the message. */
    private String checkCaptcha(Map<String, String> b) {
        String answer = captchas.remove(b.getOrDefault("token", ""));
        if (answer == null) return "图形验证码已失效，请刷新";
        return answer.equalsIgnoreCase(b.getOrDefault("captcha", "").trim()) ? null : "图形验证码错误";
    }

    private String accountOf(String nameOrPhone) {
        if (accounts.containsKey(nameOrPhone)) return nameOrPhone;
        for (Map.Entry<String, String[]> e : accounts.entrySet()) {
            if (e.getValue()[1].equals(nameOrPhone)) return e.getKey();
        }
        return null;
    }

    private String login(Map<String, String> b) {
        String given = b.getOrDefault("account", ""), name = accountOf(given);
        if ("password".equals(b.get("type"))) {
            String error = checkCaptcha(b);
            if (error != null) return fail(400, error);
            String password;
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
                password = new String(cipher.doFinal(Base64.getDecoder().decode(b.getOrDefault("password", ""))), StandardCharsets.UTF_8);
            } catch (Exception e) {
                password = null;
            }
            if (name == null || !accounts.get(name)[0].equals(password)) return fail(400, "账号或密码错误");
        } else if ("code".equals(b.get("type"))) {
            // The captcha was checked when the code was sent; the app sends that pair again here.
            String code = smsCodes.get(given);
            if (name == null || code == null || !code.equals(b.get("code"))) return fail(400, "短信验证码错误");
            smsCodes.remove(given);
        } else {
            return fail(400, "不支持的登录方式");
        }
        return ok(Map.of("jwt", login(name)));
    }

    private String smsCode(Map<String, String> b) {
        String error = checkCaptcha(b), phone = b.getOrDefault("phone", "");
        if (error != null) return fail(400, error);
        if (!"login".equals(b.get("action"))) return fail(400, "不支持的操作");
        if (accounts.values().stream().noneMatch(a -> a[1].equals(phone))) return fail(400, "该手机号未注册");
        smsCodes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
        return ok(null);
    }

    /** The account of the request's "Authorization: Bearer <jwt>", or null. */
    private String session(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
    }

    private String hostList(HttpExchange ex, boolean shortTerm, Map<String, String> q) {
        String account = session(ex);
        if (account == null) return fail(401, "请先登录");
        String key = q.getOrDefault("orderby", "id");
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Product p : products) {
            if (p.owner.equals(account) && p.shortTerm == shortTerm) mine.add(p.fields);
        }
        Comparator<Map<String, Object>> order = Comparator.comparingLong(f -> ((Number) f.getOrDefault(key, 0)).longValue());
        mine.sort("desc".equals(q.get("sort")) ? order.reversed() : order);
        int limit = Math.max(1, Integer.parseInt(q.getOrDefault("limit", "20")));
        int from = Math.min(mine.size(), (Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))) - 1) * limit);
        return ok(Map.of("list", mine.subList(from, Math.min(mine.size(), from + limit)), "count", mine.size()));
    }

    private String whitelist(HttpExchange ex, int id, Map<String, String> save) {
        String account = session(ex);
        if (account == null) return fail(401, "请先登录");
        boolean mine = products.stream().anyMatch(p -> p.shortTerm && p.owner.equals(account) && p.fields.get("id").equals(id));
        if (!mine) return fail(404, "产品不存在");
        if (save == null) return ok(Map.of("ip_white", whitelists.getOrDefault(id, "")));
        List<String> ips = new ArrayList<>();
        for (String ip : save.getOrDefault("ip_white", "").split("[\\s,;]+")) {
            if (ip.isEmpty()) continue;
            if (!IPV4.matcher(ip).matches()) return fail(400, "IP格式错误: " + ip);
            if (!ips.contains(ip)) ips.add(ip);
        }
        whitelists.put(id, String.join("\n", ips));
        return ok(null);
    }

    private String extract(HttpExchange ex, Map<String, String> q) {
        Map<String, Object> product = null;
        for (Product p : products) {
            if (p.shortTerm && p.fields.get("api_key").equals(q.get("api_key"))) product = p.fields;
        }
        if (product == null || !"Active".equals(product.get("status"))) return error(101, "api_key无效");
        String ip = caller(ex);
        if ("ip".equals(q.get("auth_type"))
                && !List.of(whitelists.getOrDefault((Integer) product.get("id"), "").split("[\\s,;]+")).contains(ip)) {
            return error(102, "IP未加入白名单: " + ip);
        }
        int count;
        try {
            count = Integer.parseInt(q.getOrDefault("count", "1"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > 200) return error(103, "提取数量需为1-200");
        List<String> out = new ArrayList<>();
        synchronized (this) {
            Set<String> used = "1".equals(q.get("unique")) ? handedOut.computeIfAbsent(q.get("api_key"), k -> new HashSet<>()) : null;
            for (int tried = 0; out.size() < count && tried < proxies.size(); tried++) {
                String proxy = proxies.get(proxyCursor++ % proxies.size());
                if (used == null || used.add(proxy)) out.add(proxy);
            }
        }
        if (out.isEmpty()) return error(104, "暂无可用IP");
        return String.join("\n", out);
    }

    private static String caller(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    // ---- small JSON and HTTP helpers ----

    private static String ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 200);
        m.put("msg", "success");
        m.put("data", data);
        return json(m);
    }

    private static String fail(int status, String msg) {
        return json(Map.of("status", status, "msg", msg));
    }

    private static String error(int code, String msg) {
        return json(Map.of("code", code, "msg", msg));
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            m.forEach((k, x) -> sb.append(sb.length() > 1 ? "," : "").append(json(k.toString())).append(':').append(json(x)));
            return sb.append('}').toString();
        }
        if (v instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder("[");
            c.forEach(x -> sb.append(sb.length() > 1 ? "," : "").append(json(x)));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** The members of a flat JSON object, every value as text. */
    static Map<String, String> parse(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher p = JSON_PAIR.matcher(body);
        while (p.find()) m.put(unescape(p.group(1)), p.group(3) != null ? unescape(p.group(3)) : p.group(2));
        return m;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i), e = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c != '\\' || e == 0) sb.append(c);
            else if (e == 'u') sb.append((char) Integer.parseInt(s.substring(i + 2, (i += 5) + 1), 16));
            else sb.append(switch (s.charAt(++i)) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
