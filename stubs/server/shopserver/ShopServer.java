// Replacement for the shop's own server (http://203.0.113.10/index.php?s=..., which can't be had), used by the
// tests and the start class. Plain JDK HTTP server, all state in memory; only the catalogue comes from seed.txt.
// The app reaches it through the JVM HTTP proxy setting, so the host in a request is ignored.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static shopserver.Json.obj;

public final class ShopServer {
    static final String HOST = "http://203.0.113.10", IDX = HOST + "/index.php?s=";
    static final int FIRST_CODE = 10000001, PAGE = 10;
    static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");

    static final class User { int uid; String phone = "", pw = "", nick, image, appId = ""; long balance; Set<Integer> read = new HashSet<Integer>(); }
    static final class Product { int aid, cat, all, minBuy, maxPeriods; String name, brief, desc, pic; List<Period> periods = new ArrayList<Period>();
        Period open() { return periods.get(periods.size() - 1); } }
    static final class Period { Product p; int qs, sold, reg, winCode; long start, end; Purchase win; List<Purchase> buys = new ArrayList<Purchase>(); }
    static final class Purchase { int id, uid, first, count, group; Period per; long time; String ip; }
    static final class CartItem { int id, uid, aid, qs, joinNum, numberSum; }
    /** The later periods of a multi-period purchase, bought (coins already held) as each next period opens. */
    static final class Pending { int uid, aid, joinNum, left, group; String ip; }
    static final class Prize { int id, ps; boolean seen; Purchase buy; Address addr; }
    static final class Address { int id, uid; String name, tel, prov, city, county, addr; }
    static final class Share { int id, uid, aid, qs; String title, text; long time; List<Integer> imgs = new ArrayList<Integer>(); }
    static final class Recharge { int id, uid; long money, time; }
    static final class Reply { final String type; final byte[] body; final int code;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; } }
    /** One request: the route's parameters (path pairs, query, form body; lower-case keys), multipart parts, client ip. */
    static final class Req { Map<String, String> p = new HashMap<String, String>(); List<Part> parts = new ArrayList<Part>(); String ip;
        String s(String k) { String v = p.get(k); return v == null || v.trim().equals("null") ? "" : v.trim(); }
        int n(String k, int def) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return def; } } }
    static final class Part { String name, filename, type; byte[] data; }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private boolean paid;
    private int countdown = 180, ids = 0, nextUid = 10001;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
    private final List<String[]> cats = new ArrayList<String[]>(), ads = new ArrayList<String[]>(), notices = new ArrayList<String[]>();
    private final Map<Integer, Integer> clicks = new HashMap<Integer, Integer>();
    private final List<Purchase> buys = new ArrayList<Purchase>();
    private final List<CartItem> cart = new ArrayList<CartItem>();
    private final List<Pending> pending = new ArrayList<Pending>();
    private final List<Prize> prizes = new ArrayList<Prize>();
    private final List<Address> addrs = new ArrayList<Address>();
    private final List<Share> shares = new ArrayList<Share>();
    private final List<Recharge> recharges = new ArrayList<Recharge>();
    private final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
    private final Map<String, byte[]> pics = new HashMap<String, byte[]>();

    private ShopServer() throws IOException {
        loadSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        http.start();
    }

    // ---------------------------------------------------------------- public API

    /** A running server on 127.0.0.1 and a free port. */
    public static ShopServer start() {
        try { return new ShopServer(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public int port() { return http.getAddress().getPort(); }
    /** Payment-gateway stand-in: unpaid (false) by default; recharges succeed only while it is true. */
    public synchronized void setPaymentPaid(boolean paid) { this.paid = paid; }
    /** Countdown length of a sold-out period (default 180 s). */
    public synchronized void setCountdownSeconds(int seconds) { countdown = Math.max(0, seconds); }

    // ---------------------------------------------------------------- seed data

    private void loadSeed() throws IOException {
        InputStream in;
        File f = new File("stubs/server/shopserver/seed.txt");
        if (f.isFile()) in = new FileInputStream(f);
        else if ((in = ShopServer.class.getResourceAsStream("seed.txt")) == null) throw new FileNotFoundException("shopserver/seed.txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF8));
        long now = System.currentTimeMillis();
        try {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] c = line.split("\t");
                if (c[0].equals("cat")) cats.add(new String[]{c[1], c[2], c[3]});
                else if (c[0].equals("ad")) ads.add(new String[]{c[1], c[2]});
                else if (c[0].equals("notice")) notices.add(new String[]{c[1], c[2], c[3], c[4]});
                else if (c[0].equals("prod")) {
                    Product p = new Product();
                    p.aid = Integer.parseInt(c[1]); p.cat = Integer.parseInt(c[2]); p.name = c[3]; p.brief = c[4];
                    p.all = Integer.parseInt(c[5]); p.minBuy = Integer.parseInt(c[6]); p.maxPeriods = Integer.parseInt(c[7]);
                    p.desc = c[8]; p.pic = c[9];
                    products.put(p.aid, p);
                    openPeriod(p, now);
                }
            }
        } finally { r.close(); }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Reply out;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int k; (k = in.read(buf)) > 0; ) bo.write(buf, 0, k);
            Object o;
            synchronized (this) { tick(); o = dispatch(ex, bo.toByteArray()); }
            out = o instanceof Reply ? (Reply) o : json(o);
        } catch (Exception e) {
            out = json(obj("status", 0, "info", "server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.code, out.body.length);
        ex.getResponseBody().write(out.body);
        ex.close();
    }

    private static Reply json(Object o) { return new Reply(200, "application/json", Json.write(o).getBytes(LATIN1)); }

    private Object dispatch(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        if (path == null) path = "/";
        if (path.startsWith("/img/")) return picture("img:" + path.substring(5));
        if (path.startsWith("/qr/")) return picture("qr:" + path.substring(4));
        if (path.startsWith("/upload/")) {
            byte[] b = uploads.get(num(path.substring(8).replaceAll("\\..*", "")));
            return b == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, "image/jpeg", b);
        }
        if (path.startsWith("/html/")) return staticPage(path.substring(6).replace(".html", ""));
        Req q = new Req();
        q.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String s = "";
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
            if (k.equals("s")) s = i < 0 ? "" : kv.substring(i + 1); else q.p.put(k.toLowerCase(), v);
        }
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        String bs = new String(body, LATIN1);
        if ((ctype != null && ctype.toLowerCase().contains("multipart/")) || bs.startsWith("--")) multipart(q, body, ctype);
        else if (body.length > 0) form(q.p, bs);
        // ThinkPHP compatibility routing: module/controller/action/key/value/...
        s = s.trim();
        while (s.startsWith("/")) s = s.substring(1);
        for (boolean again = true; again; ) {
            again = false;
            if (s.endsWith("/")) { s = s.substring(0, s.length() - 1); again = true; }
            if (s.toLowerCase().endsWith(".html")) { s = s.substring(0, s.length() - 5); again = true; }
            s = s.trim();
        }
        String[] seg = s.split("/", -1);
        for (int i = 0; i < seg.length; i++) seg[i] = dec(seg[i]); // each segment decoded: a value may hold an encoded '/'
        String ctl = seg.length > 1 ? seg[1].trim().toLowerCase() : "index";
        String act = seg.length > 2 && !seg[2].trim().isEmpty() ? seg[2].trim().toLowerCase() : "index";
        for (int i = 3; i < seg.length; i += 2)
            q.p.put(seg[i].trim().toLowerCase(), i + 1 < seg.length ? seg[i + 1] : "");
        return route(ctl + "/" + act, q);
    }

    private static void form(Map<String, String> into, String body) {
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(dec(i < 0 ? kv : kv.substring(0, i)).trim().toLowerCase(), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    /** Lenient form/URL decoding (UTF-8, '+' is a space, a stray '%' stays as it is). */
    static String dec(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = s.getBytes(UTF8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '+') o.write(' ');
            else if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) { o.write(hex(b[i + 1]) * 16 + hex(b[i + 2])); i += 2; }
            else o.write(b[i]);
        }
        return new String(o.toByteArray(), UTF8);
    }
    private static int hex(byte c) { return Character.digit((char) c, 16); }

    private static void multipart(Req q, byte[] body, String ctype) {
        String s = new String(body, LATIN1), boundary = null;
        if (ctype != null && ctype.contains("boundary=")) boundary = ctype.substring(ctype.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        if (boundary == null) boundary = s.substring(2, Math.max(2, s.indexOf("\r\n")));
        String d = "--" + boundary;
        for (int at = s.indexOf(d); at >= 0; ) {
            int start = at + d.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf("\r\n" + d, start);
            if (next < 0) break;
            int head = s.indexOf("\r\n\r\n", start);
            if (head > 0 && head < next) {
                Part p = new Part();
                for (String h : s.substring(start, head).split("\r\n")) {
                    String hl = h.toLowerCase();
                    if (hl.startsWith("content-type:")) p.type = h.substring(13).trim();
                    if (hl.startsWith("content-disposition:")) { p.name = attr(h, "name"); p.filename = attr(h, "filename"); }
                }
                p.data = Arrays.copyOfRange(body, head + 4, next);
                if (p.filename == null && (p.type == null || !p.type.startsWith("image")) && p.name != null)
                    q.p.put(p.name.toLowerCase(), new String(p.data, UTF8));
                else q.parts.add(p);
            }
            at = next + 2;
        }
    }
    private static String attr(String h, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(h);
        return m.find() ? new String(m.group(1).getBytes(LATIN1), UTF8) : null;
    }

    private Reply picture(String key) {
        byte[] b = pics.get(key);
        if (b == null) {
            String name = key.substring(key.indexOf(':') + 1).replaceAll("\\.png$", "");
            if (key.startsWith("qr:")) { String[] a = name.split("_"); b = Pics.qr(qrText(num(a[0]), a.length > 1 ? num(a[1]) : 1)); }
            else b = Pics.solid(name);
            pics.put(key, b);
        }
        return new Reply(200, "image/png", b);
    }

    // ---------------------------------------------------------------- small helpers

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }
    static String fmt(long t, String pattern) { return new SimpleDateFormat(pattern).format(new Date(t)); }
    static String time(long t) { return t == 0 ? "" : fmt(t, "yyyy-MM-dd HH:mm:ss"); }
    static String img(String name) { return HOST + "/img/" + name + ".png"; }
    static String qrText(int aid, int qs) { return IDX + "/home/goods/getQRInfo/aid/" + aid + "/qs/" + qs; }
    private int id() { return ++ids; }
    private User user(Req q, String key) { User u = users.get(num(q.s(key))); return u; }
    private User byPhone(String phone) { for (User u : users.values()) if (u.phone.equals(phone)) return u; return null; }
    private static Map<String, Object> fail(String info) { return obj("status", 0, "info", info); }
    private static Map<String, Object> ok() { return obj("status", 1); }
    private Period period(Product p, int qs) { return qs >= 1 && qs <= p.periods.size() ? p.periods.get(qs - 1) : p.open(); }

    /** A page (1-based) of rows, echoing the page asked for. */
    private static Map<String, Object> paged(List<?> rows, int page) {
        if (page < 1) page = 1;
        int from = Math.min(rows.size(), (page - 1) * PAGE);
        return obj("startPage", page, "pageCount", (rows.size() + PAGE - 1) / PAGE,
                "data", new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + PAGE))));
    }

    private Map<String, Object> loginReply(User u) {
        return obj("status", 1, "uid", "" + u.uid, "user_nike_name", u.nick, "user_image", u.image, "user_balance", "" + u.balance);
    }

    private List<Purchase> mine(Period per, int uid) {
        List<Purchase> l = new ArrayList<Purchase>();
        for (Purchase b : per.buys) if (b.uid == uid) l.add(b);
        return l;
    }
    private static List<String> codes(List<Purchase> l) {
        List<String> c = new ArrayList<String>();
        for (Purchase b : l) for (int i = 0; i < b.count; i++) c.add("" + (b.first + i));
        return c;
    }
    private static String join(List<?> l, String sep) {
        StringBuilder b = new StringBuilder();
        for (Object o : l) b.append(b.length() > 0 ? sep : "").append(o);
        return b.toString();
    }
    private User winner(Period per) { return per.win == null ? null : users.get(per.win.uid); }
    private int winJoin(Period per) { return per.win == null ? 0 : codes(mine(per, per.win.uid)).size(); }

    // ---------------------------------------------------------------- the shop's rules

    private void openPeriod(Product p, long now) {
        Period per = new Period();
        per.p = p; per.qs = p.periods.size() + 1; per.start = now;
        p.periods.add(per);
        for (Pending x : new ArrayList<Pending>(pending))
            if (x.aid == p.aid && x.left > 0 && p.open() == per) {
                x.left--;
                int n = buy(x.uid, p, x.joinNum, x.group, x.ip).count; // (may open further periods itself)
                users.get(x.uid).balance += x.joinNum - n;
            }
        for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) if (it.next().left == 0) it.remove();
    }

    /** Sells up to n shares of the product's open period to the user; the last share starts the countdown. */
    private Purchase buy(int uid, Product p, int n, int group, String ip) {
        Period per = p.open();
        Purchase b = new Purchase();
        b.id = id(); b.uid = uid; b.per = per; b.group = group; b.ip = ip; b.time = System.currentTimeMillis();
        b.count = Math.min(n, p.all - per.sold); b.first = FIRST_CODE + per.sold;
        per.sold += b.count; per.buys.add(b); buys.add(b);
        if (per.sold == p.all) {
            per.reg = 1;
            per.end = (b.time + countdown * 1000L + 999) / 1000 * 1000; // whole second, so the shown countdown is never 0
            openPeriod(p, b.time);
        }
        return b;
    }

    /** The last (up to) 50 purchases of a period, whose buy times make the winning code. */
    private static List<Purchase> last50(Period per) {
        return per.buys.subList(Math.max(0, per.buys.size() - 50), per.buys.size());
    }
    private static long hms(Purchase b) { return Long.parseLong(fmt(b.time, "HHmmssSSS")); }

    /** Draws every period whose countdown has ended. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Product p : products.values())
            for (Period per : p.periods) {
                if (per.reg != 1 || per.end > now) continue;
                long sum = 0;
                for (Purchase b : last50(per)) sum += hms(b);
                per.winCode = FIRST_CODE + (int) (sum % p.all);
                for (Purchase b : per.buys) if (per.winCode >= b.first && per.winCode < b.first + b.count) per.win = b;
                per.reg = 2;
                Prize z = new Prize();
                z.id = id(); z.buy = per.win;
                prizes.add(z);
            }
    }

    private List<Period> announced() {
        List<Period> l = new ArrayList<Period>();
        for (Product p : products.values()) for (Period per : p.periods) if (per.reg == 2) l.add(per);
        Collections.sort(l, new Comparator<Period>() { public int compare(Period a, Period b) { return Long.compare(b.end, a.end); } });
        return l;
    }

    // ---------------------------------------------------------------- rows

    private Map<String, Object> goodsRow(Product p) {
        return obj("picker", img(p.pic), "aid", "" + p.aid, "id", "" + p.open().qs, "title", p.name,
                "all", "" + p.all, "join", "" + p.open().sold, "minBuy", "" + p.minBuy);
    }

    /** A period as the record lists show it; winjoin is the given count. */
    private Map<String, Object> recRow(Period per, int winjoin) {
        User w = winner(per);
        return obj("picurl", img(per.p.pic), "name", per.p.name, "all", "" + per.p.all, "join", "" + per.sold,
                "winjoin", "" + winjoin, "aid", "" + per.p.aid, "qs", "" + per.qs, "win", w == null ? "" : w.nick,
                "number", w == null ? "" : "" + per.winCode, "date", w == null ? "" : time(per.end), "reg", "" + per.reg,
                "surplus", "" + (per.p.all - per.sold));
    }

    private Map<String, Object> shareRow(Share sh, int page) {
        User u = users.get(sh.uid);
        Product p = products.get(sh.aid);
        return obj("name", u.nick, "picurl", u.image, "shareid", "" + sh.id, "AID", "" + sh.aid, "title", sh.title,
                "imageurl", sh.imgs.isEmpty() ? "" : HOST + "/upload/" + sh.imgs.get(0) + ".jpg", "neirong", sh.text,
                "date", time(sh.time), "shopname", p.name + " (第" + sh.qs + "期)", "page", page);
    }

    private Map<String, Object> prizeInfo(Prize z) {
        Period per = z.buy.per;
        Address a = z.addr;
        return obj("WinningID", "" + per.winCode, "AnnouncedTime", time(per.end), "PsStatus", "" + z.ps, "AID", "" + per.p.aid,
                "ProductName", per.p.name, "ProductBriefName", per.p.brief, "maxPeople", "" + per.p.all,
                "UserProvince", a == null ? "" : a.prov, "UserCity", a == null ? "" : a.city, "UserCounty", a == null ? "" : a.county,
                "UserAddress", a == null ? "" : a.addr, "Name", a == null ? "" : a.name, "Telephone", a == null ? "" : a.tel,
                "ProductPhoto", img(per.p.pic), "AddID", a == null ? "" : "" + a.id, "qs", "" + per.qs);
    }

    /** Warehouse stand-in: a prize waiting for delivery (1) is shipped (2) once it has been read. */
    private void ship(List<Prize> read) { for (Prize z : read) if (z.ps == 1) z.ps = 2; }

    // ---------------------------------------------------------------- routes

    private Object route(String r, Req q) {
        long now = System.currentTimeMillis();
        // ----- users and account
        if (r.equals("user/login")) {
            User u = byPhone(q.s("usernumber"));
            return u != null && !u.pw.isEmpty() && u.pw.equals(q.s("userpassword")) ? loginReply(u) : fail("用户名或密码错误");
        }
        if (r.equals("user/verifytelephone")) return obj("status", byPhone(q.s("usernumber")) != null ? 1 : 0);
        if (r.equals("user/register") || r.equals("user/resetpassword")) {
            String phone = q.s("usernumber"), pw = q.s("userpassword");
            User u = phone.isEmpty() ? null : byPhone(phone);
            boolean reg = r.equals("user/register");
            if (phone.isEmpty()) return fail("手机号不能为空");
            if (reg && u != null) return fail("该手机号已注册");
            if (!reg && u == null) return fail("该手机号未注册");
            if (pw.isEmpty()) return fail("密码不能为空");
            if (reg) { u = newUser(phone); u.nick = phone; }
            u.pw = pw;
            return ok();
        }
        if (r.equals("user/thirdlogin")) {
            String app = q.s("appid");
            if (app.isEmpty()) return obj("status", 0, "data", "AppID为空");
            for (User u : users.values()) if (u.appId.equals(app)) return loginReply(u);
            User u = newUser("");
            u.appId = app;
            if (!q.s("username").isEmpty()) u.nick = q.s("username");
            if (!q.s("userimage").isEmpty()) u.image = q.s("userimage");
            return loginReply(u);
        }
        if (r.equals("user/updatenikename")) {
            User u = user(q, "uid");
            if (u == null) return fail("用户不存在");
            if (q.s("nikename").isEmpty()) return fail("昵称不能为空");
            u.nick = q.s("nikename");
            return ok();
        }
        if (r.equals("user/updatetelephone")) {
            User u = user(q, "uid"), other = byPhone(q.s("telephone"));
            if (u == null) return fail("用户不存在");
            if (q.s("telephone").isEmpty()) return fail("手机号不能为空");
            if (other != null && other != u) return fail("该手机号已被使用");
            u.phone = q.s("telephone");
            return ok();
        }
        if (r.equals("user/recharge")) {
            User u = user(q, "userid");
            long money;
            try { money = new java.math.BigDecimal(q.s("money")).longValueExact(); } catch (Exception e) { money = -1; }
            if (u == null) return fail("用户不存在");
            if (money <= 0) return fail("充值金额无效");
            if (!paid) return fail("支付未完成");
            Recharge c = new Recharge();
            c.id = id(); c.uid = u.uid; c.money = money; c.time = now;
            recharges.add(0, c);
            u.balance += money;
            return obj("status", 1, "user_balance", "" + u.balance);
        }
        if (r.equals("user/getrechargelist")) {
            List<Object> rows = new ArrayList<Object>();
            for (Recharge c : recharges) if (c.uid == num(q.s("userid")))
                rows.add(obj("ID", "" + c.id, "UserID", "" + c.uid, "RechargePrice", "" + c.money, "RechargeType", "1",
                        "RechargePublished", "1", "AddTime", time(c.time)));
            return paged(rows, q.n("startpage", 1));
        }
        // ----- addresses
        if (r.equals("user/getaddresslist")) {
            List<Object> rows = new ArrayList<Object>();
            for (Address a : addrs) if (a.uid == num(q.s("uid")))
                rows.add(obj("ID", "" + a.id, "Name", a.name, "Telephone", a.tel, "UserProvince", a.prov, "UserCity", a.city,
                        "UserCounty", a.county, "UserAddress", a.addr));
            return obj("status", rows.isEmpty() ? 0 : 1, "addresslist", rows);
        }
        if (r.equals("user/deleteaddressbyid")) {
            for (Iterator<Address> it = addrs.iterator(); it.hasNext(); ) if (it.next().id == num(q.s("addid"))) { it.remove(); return ok(); }
            return fail("地址不存在");
        }
        if (r.equals("user/addaddress") || r.equals("user/updateaddress")) {
            Address a = null;
            if (r.equals("user/updateaddress")) {
                for (Address x : addrs) if (x.id == num(q.s("id"))) a = x;
                if (a == null) return fail("地址不存在");
            } else if (user(q, "uid") == null) return fail("用户不存在");
            if (q.s("name").isEmpty() || q.s("telephone").isEmpty() || q.s("useraddress").isEmpty())
                return fail("请填写完整的收货信息");
            if (a == null) { a = new Address(); a.id = id(); a.uid = num(q.s("uid")); addrs.add(a); }
            a.name = q.s("name"); a.tel = q.s("telephone"); a.prov = q.s("userprovince"); a.city = q.s("usercity");
            a.county = q.s("usercounty"); a.addr = q.s("useraddress");
            return obj("status", 1, "ID", "" + a.id);
        }
        // ----- catalogue and home
        if (r.equals("menu/leftmenu")) {
            List<Object> rows = new ArrayList<Object>();
            for (String[] c : cats) rows.add(obj("id", c[0], "title", c[1], "image", img(c[2])));
            return obj("repo", obj("title", "全部商品"), "data", rows);
        }
        if (r.equals("ad/index")) {
            List<Object> rows = new ArrayList<Object>();
            for (String[] a : ads) rows.add(obj("image", img(a[0]), "link", a[1]));
            return rows;
        }
        if (r.equals("menu/all")) {
            final int order = q.n("orderby", 1);
            List<Product> l = new ArrayList<Product>(products.values());
            Collections.sort(l, new Comparator<Product>() { public int compare(Product a, Product b) {
                long k = order == 2 ? (a.all - a.open().sold) - (b.all - b.open().sold)
                        : order == 3 ? b.open().start - a.open().start
                        : order == 4 ? b.all - a.all : order == 5 ? a.all - b.all : sold(b) - sold(a);
                return k != 0 ? Long.signum(k) : order == 3 ? b.aid - a.aid : a.aid - b.aid;
            } });
            List<Object> rows = new ArrayList<Object>();
            for (Product p : l) rows.add(goodsRow(p));
            return paged(rows, q.n("startpage", 1));
        }
        if (r.equals("menu/listmenu") || r.equals("menu/keymenu")) {
            String key = q.s("key").toLowerCase();
            List<Object> rows = new ArrayList<Object>();
            for (Product p : products.values())
                if (r.equals("menu/listmenu") ? p.cat == num(q.s("colum_id")) : !key.isEmpty() && p.name.toLowerCase().contains(key)) rows.add(goodsRow(p));
            return obj("data", rows);
        }
        if (r.equals("menu/winnersnotice")) {
            List<Object> rows = new ArrayList<Object>();
            for (Period per : announced()) if (rows.size() < 10)
                rows.add(obj("AnnouncedTime", time(per.end), "UserName", winner(per).nick, "ProductName", per.p.name));
            return rows;
        }
        // ----- cart and paying
        if (r.equals("shop/add_cart")) {
            Product p = products.get(num(q.s("aid")));
            int n = q.n("joinnum", -1), periods = q.s("numbersum").isEmpty() ? 1 : q.n("numbersum", -1);
            if (user(q, "uid") == null) return fail("请先登录");
            if (p == null) return fail("商品不存在");
            if (n < 1) return fail("参与人次无效");
            if (periods < 1 || periods > p.maxPeriods) return fail("期数无效");
            int uid = num(q.s("uid")), qs = q.n("numberid", p.open().qs);
            for (CartItem c : cart) if (c.uid == uid && c.aid == p.aid && c.qs == qs) { c.joinNum += n; return obj("status", 1, "info", "", "recordid", "" + c.id); }
            CartItem c = new CartItem();
            c.id = id(); c.uid = uid; c.aid = p.aid; c.qs = qs; c.joinNum = n; c.numberSum = periods;
            cart.add(c);
            return obj("status", 1, "info", "", "recordid", "" + c.id);
        }
        if (r.equals("list/index")) {
            Map<Integer, List<Object>> by = new LinkedHashMap<Integer, List<Object>>();
            for (CartItem c : cart) if (c.uid == num(q.s("userid"))) {
                Product p = products.get(c.aid);
                if (!by.containsKey(c.aid)) by.put(c.aid, new ArrayList<Object>());
                by.get(c.aid).add(obj("name", p.name, "shopphoto", img(p.pic), "status", "0", "aid", "" + p.aid, "qs", "" + p.open().qs,
                        "all", "" + p.all, "sy", "" + (p.all - p.open().sold), "recordid", "" + c.id, "minBuy", "" + p.minBuy,
                        "joinsum", "" + c.joinNum, "numberSum", "" + c.numberSum));
            }
            return new ArrayList<Object>(by.values());
        }
        if (r.equals("list/updaterecord")) {
            for (CartItem c : cart) if (c.id == num(q.s("recordid")) && q.n("joinnum", 0) > 0) { c.joinNum = q.n("joinnum", 0); return ok(); }
            return fail("修改失败");
        }
        if (r.equals("list/deleterecord")) {
            Set<Integer> del = new HashSet<Integer>();
            for (String x : q.s("recordid").split("\\D+")) del.add(num(x));
            int before = cart.size();
            for (Iterator<CartItem> it = cart.iterator(); it.hasNext(); ) if (del.contains(it.next().id)) it.remove();
            return obj("status", cart.size() < before ? 1 : 0);
        }
        if (r.equals("orderpay/pay")) {
            User u = user(q, "userid");
            if (u == null) return fail("用户不存在");
            List<CartItem> mineCart = new ArrayList<CartItem>();
            long cost = 0;
            for (CartItem c : cart) if (c.uid == u.uid) { mineCart.add(c); cost += (long) c.joinNum * c.numberSum; }
            if (mineCart.isEmpty()) return fail("清单为空");
            if (cost > u.balance) return fail("余额不足");
            int from = buys.size(), group = 0;
            for (CartItem c : mineCart) {
                if (c.numberSum > 1) { // later periods: hold their coins now, buy as they open (refund what can't be bought)
                    Pending x = new Pending();
                    x.uid = u.uid; x.aid = c.aid; x.joinNum = c.joinNum; x.left = c.numberSum - 1; x.group = group = id(); x.ip = q.ip;
                    pending.add(x);
                    u.balance -= (long) c.joinNum * x.left;
                }
                int n = buy(u.uid, products.get(c.aid), c.joinNum, c.numberSum > 1 ? group : 0, q.ip).count;
                u.balance -= n;
            }
            List<Integer> ids = new ArrayList<Integer>();
            for (Purchase b : buys.subList(from, buys.size())) if (b.uid == u.uid) ids.add(b.id);
            cart.removeAll(mineCart);
            return obj("status", 1, "recordids", join(ids, ","), "user_balance", "" + u.balance);
        }
        if (r.equals("orderpay/paysuccess")) {
            List<Object> rows = new ArrayList<Object>();
            Set<Integer> aids = new HashSet<Integer>();
            int sum = 0;
            for (String x : q.s("recordids").split("\\D+")) for (Purchase b : buys) if (b.id == num(x)) {
                rows.add(obj("JoinSum", b.count, "qs", "" + b.per.qs, "ProductName", b.per.p.name, "CodeNumber", join(codes(Collections.singletonList(b)), " ")));
                aids.add(b.per.p.aid); sum += b.count;
            }
            if (rows.isEmpty()) return fail("记录不存在");
            return obj("status", 1, "info", obj("ProductCount", aids.size(), "PaySum", sum, "record", rows));
        }
        // ----- product detail and draws
        if (r.equals("shop/index")) return detail(products.get(num(q.s("aid"))), q.n("qs", 0), num(q.s("uid")));
        if (r.equals("shop/productcontent")) {
            Product p = products.get(num(q.s("aid")));
            if (p == null) return html("商品不存在", "");
            return html(p.name, "<p>" + esc(p.brief) + "</p><p><img src=\"" + img(p.pic) + "\" width=\"240\"></p><p>" + esc(p.desc) + "</p>"
                    + "<p>每期总需 " + p.all + " 人次，当前第 " + p.open().qs + " 期</p>");
        }
        if (r.equals("shop/winnernum")) return winnerPage(products.get(num(q.s("aid"))), q.n("qs", 0));
        if (r.equals("jisuan/push_winner")) {
            for (Prize z : prizes) if (!z.seen && z.buy.uid == num(q.s("userid"))) {
                Period per = z.buy.per;
                return obj("status", "1", "data", obj("ID", "" + z.id, "AID", "" + per.p.aid, "NumberID", "" + per.qs,
                        "AnnouncedTime", time(per.end), "WinningID", "" + per.winCode, "UserName", users.get(z.buy.uid).nick, "ProductName", per.p.name));
            }
            return obj("status", "0");
        }
        if (r.equals("jisuan/update_show_flag")) {
            for (Prize z : prizes) if (z.id == num(q.s("winid"))) { z.seen = true; return ok(); }
            return fail("记录不存在");
        }
        if (r.equals("jisuan/get_winner")) {
            Product p = products.get(num(q.s("aid")));
            Period per = p == null ? null : period(p, q.n("qs", 0));
            if (per == null || per.reg != 2) return obj("status", 0);
            return obj("status", 1, "data", obj("NumberID", "" + per.qs, "AID", "" + p.aid, "UserName", winner(per).nick,
                    "JoinSum", "" + winJoin(per), "WinningID", "" + per.winCode, "AnnouncedTime", time(per.end)));
        }
        if (r.equals("djs/index")) {
            List<Period> l = new ArrayList<Period>();
            for (Product p : products.values()) for (Period per : p.periods) if (per.reg == 1) l.add(per);
            Collections.sort(l, new Comparator<Period>() { public int compare(Period a, Period b) { return Long.compare(a.end, b.end); } });
            l.addAll(announced());
            List<Object> rows = new ArrayList<Object>();
            for (Period per : l) {
                User w = winner(per);
                rows.add(obj("picker", img(per.p.pic), "id", "" + per.qs, "aiid", "" + per.p.aid, "title", per.p.name,
                        "win", w == null ? "" : w.nick, "join", w == null ? "" : "" + winJoin(per), "number", w == null ? "" : "" + per.winCode,
                        "date", time(per.end), "djs_end_time", time(per.end), "now_time", time(now)));
            }
            return paged(rows, q.n("startpage", 1));
        }
        if (r.equals("record/wqjx")) {
            Product p = products.get(num(q.s("aid")));
            List<Object> rows = new ArrayList<Object>();
            if (p != null) for (int i = p.periods.size() - 1; i >= 0; i--) {
                Period per = p.periods.get(i);
                if (per.reg == 0) continue;
                Map<String, Object> row = recRow(per, winJoin(per));
                User w = winner(per);
                row.put("join", per.sold);
                row.put("picurl", w == null ? "" : w.image);
                row.put("userid", w == null ? "" : "" + w.uid);
                if (w == null) row.put("name", "第" + per.qs + "期");
                rows.add(row);
            }
            return paged(rows, q.n("startpage", 1));
        }
        if (r.equals("record/all") || r.equals("record/ing") || r.equals("record/jx")) {
            int uid = num(q.s("userid"));
            List<Period> l = new ArrayList<Period>();
            for (int i = buys.size() - 1; i >= 0; i--) if (buys.get(i).uid == uid && !l.contains(buys.get(i).per)) l.add(buys.get(i).per);
            List<Object> rows = new ArrayList<Object>();
            for (Period per : l)
                if (r.equals("record/all") || (r.equals("record/jx") == (per.reg == 2))) rows.add(recRow(per, codes(mine(per, uid)).size()));
            return paged(rows, q.n("startpage", 1));
        }
        if (r.equals("record/dq")) {
            Map<Integer, List<Object>> groups = new LinkedHashMap<Integer, List<Object>>();
            for (int i = buys.size() - 1; i >= 0; i--) {
                Purchase b = buys.get(i);
                if (b.uid != num(q.s("userid")) || b.group == 0) continue;
                if (!groups.containsKey(b.group)) groups.put(b.group, new ArrayList<Object>());
                Map<String, Object> row = recRow(b.per, b.count);
                row.put("name", b.per.p.name + " (第" + b.per.qs + "期)"); // the rows of a group differ by period
                groups.get(b.group).add(0, row);
            }
            List<Object> rows = new ArrayList<Object>();
            for (List<Object> g : groups.values()) rows.add(obj("product", g));
            return paged(rows, q.n("startpage", 1));
        }
        // ----- prizes
        if (r.equals("award/index")) {
            List<Object> rows = new ArrayList<Object>();
            List<Prize> read = new ArrayList<Prize>();
            for (int i = prizes.size() - 1; i >= 0; i--) {
                Prize z = prizes.get(i);
                if (z.buy.uid != num(q.s("userid"))) continue;
                Period per = z.buy.per;
                rows.add(obj("id", "" + z.id, "qs", "" + per.qs, "imageurl", img(per.p.pic), "name", per.p.name, "date", time(per.end),
                        "join", "" + winJoin(per), "maxPeople", "" + per.p.all, "PsStatus", "" + z.ps, "luck_num", "" + per.winCode, "aid", "" + per.p.aid));
                read.add(z);
            }
            Map<String, Object> page = paged(rows, q.n("startpage", 1));
            int from = (Math.max(1, q.n("startpage", 1)) - 1) * PAGE;
            if (from < read.size()) ship(read.subList(from, Math.min(read.size(), from + PAGE)));
            return page;
        }
        if (r.equals("award/getwinnerinfo") || r.equals("award/updatewinnerps")) {
            Prize z = null;
            for (Prize x : prizes) if (x.id == num(q.s("winid"))) z = x;
            if (z == null) return fail("记录不存在");
            if (r.equals("award/getwinnerinfo")) {
                Map<String, Object> m = obj("status", 1, "data", prizeInfo(z));
                ship(Collections.singletonList(z));
                return m;
            }
            if (q.s("psstatus").equals("0") && z.ps == 0) {
                for (Address a : addrs) if (a.id == num(q.s("addid")) && a.uid == z.buy.uid) {
                    Address c = new Address();
                    c.id = a.id; c.uid = a.uid; c.name = a.name; c.tel = a.tel; c.prov = a.prov; c.city = a.city; c.county = a.county; c.addr = a.addr;
                    z.addr = c; z.ps = 1;
                    return ok();
                }
                return fail("请选择收货地址");
            }
            if (q.s("psstatus").equals("2") && z.ps == 2) { z.ps = 3; return ok(); }
            return fail("配送状态不符");
        }
        // ----- shares
        if (r.equals("share/upload")) {
            User u = user(q, "uid");
            Product p = products.get(num(q.s("aid")));
            if (u == null) return fail("用户不存在");
            if (p == null) return fail("商品不存在");
            if (q.s("suntitle").isEmpty()) return fail("标题不能为空");
            Share sh = new Share();
            sh.id = id(); sh.uid = u.uid; sh.aid = p.aid; sh.qs = q.n("qs", 0); sh.title = q.s("suntitle"); sh.text = q.s("suncontent"); sh.time = now;
            for (Part part : q.parts) if (part.data.length > 0 && sh.imgs.size() < 3) { int k = id(); uploads.put(k, part.data); sh.imgs.add(k); }
            shares.add(0, sh);
            return obj("status", 1, "shareid", "" + sh.id);
        }
        if (r.equals("share/index") || r.equals("share/all")) {
            List<Object> rows = new ArrayList<Object>();
            for (Share sh : shares) if (r.equals("share/all") || sh.aid == num(q.s("aid"))) rows.add(shareRow(sh, 1));
            return obj("data", rows);
        }
        if (r.equals("share/sharecon")) {
            for (Share sh : shares) if (sh.id == num(q.s("shareid"))) {
                StringBuilder b = new StringBuilder();
                b.append("<p>").append(esc(users.get(sh.uid).nick)).append(" · ").append(esc(products.get(sh.aid).name))
                        .append(" 第").append(sh.qs).append("期 · ").append(time(sh.time)).append("</p><p>").append(esc(sh.text)).append("</p>");
                for (int k : sh.imgs) b.append("<p><img src=\"").append(HOST).append("/upload/").append(k).append(".jpg\" width=\"300\"></p>");
                return html(sh.title, b.toString());
            }
            return html("晒单不存在", "");
        }
        // ----- notices and pages
        if (r.equals("article/noticelist")) {
            User u = user(q, "uid");
            List<String[]> l = new ArrayList<String[]>(notices);
            Collections.sort(l, new Comparator<String[]>() { public int compare(String[] a, String[] b) { return b[2].compareTo(a[2]); } });
            List<Object> rows = new ArrayList<Object>();
            for (String[] n : l) rows.add(obj("ID", n[0], "ArticleTitle", n[1], "ArticleClick", "" + clicks(n[0]), "ArticleTime", n[2],
                    "UserClick", u != null && u.read.contains(num(n[0])) ? "1" : "0"));
            Map<String, Object> m = paged(rows, q.n("startpage", 1));
            m.put("date", m.remove("data"));
            return m;
        }
        if (r.equals("article/noticedetail")) {
            for (String[] n : notices) if (num(n[0]) == num(q.s("id"))) {
                User u = user(q, "uid");
                if (u != null) u.read.add(num(n[0]));
                clicks.put(num(n[0]), clicks(n[0]) + 1);
                return html(n[1], "<p>" + esc(n[2]) + "</p><p>" + esc(n[3]) + "</p>");
            }
            return html("公告不存在", "");
        }
        if (r.equals("index/help")) return staticPage("help");
        return fail("unknown route");
    }

    private User newUser(String phone) {
        User u = new User();
        u.uid = nextUid++; u.phone = phone; u.nick = "用户" + u.uid; u.image = img("avatar" + u.uid);
        users.put(u.uid, u);
        return u;
    }
    private static long sold(Product p) { long s = 0; for (Period per : p.periods) s += per.sold; return s; }
    private int clicks(String id) { Integer c = clicks.get(num(id)); return c == null ? 0 : c; }

    /** The detail object GoodsContentActivity parses (shop/index). */
    private Object detail(Product p, int qs, int uid) {
        if (p == null) return fail("商品不存在");
        Period per = period(p, qs);
        List<String> my = codes(mine(per, uid));
        Map<String, Object> m = obj("reg", "" + per.reg, "QRCodeUrl", HOST + "/qr/" + p.aid + "_" + per.qs + ".png",
                "nowPeriods", "" + p.open().qs, "PeriodsFlag", p.maxPeriods > 1 ? 1 : 0, "qs", "" + per.qs);
        m.put("datamid", obj("all", "" + p.all, "join", "" + per.sold, "joinNum", join(my, " "), "joinCount", my.size(),
                "maxPeriods", "" + p.maxPeriods, "name", p.name, "minBuy", "" + p.minBuy));
        m.put("countdownTime", time(per.end));
        m.put("nowtime", time(System.currentTimeMillis()));
        User w = winner(per);
        m.put("winningImage", w == null ? "" : w.image);
        m.put("userName", w == null ? "" : w.nick);
        m.put("winningTime", time(per.end));
        m.put("winningJoinCount", w == null ? "" : "" + winJoin(per));
        m.put("winningUserID", w == null ? "" : "" + w.uid);
        m.put("winningID", w == null ? "" : "" + per.winCode);
        m.put("winningJoinList", w == null ? new ArrayList<String>() : codes(mine(per, w.uid)));
        m.put("datatop", Arrays.asList(obj("picker", img(p.pic)), obj("picker", img(p.pic + "_2"))));
        m.put("ProductBriefName", p.brief);
        m.put("addtime", time(per.start));
        List<Object> rows = new ArrayList<Object>();
        for (int i = per.buys.size() - 1; i >= 0; i--) {
            Purchase b = per.buys.get(i);
            User u = users.get(b.uid);
            rows.add(obj("img", u.image, "name", u.nick, "ip", b.ip, "joined", "" + b.count, "time", fmt(b.time, "yyyy-MM-dd HH:mm:ss.SSS")));
        }
        m.put("data", rows);
        return m;
    }

    /** The calculation page: the period's last 50 purchase times as numbers, their sum and the result. */
    private Reply winnerPage(Product p, int qs) {
        if (p == null) return html("商品不存在", "");
        Period per = period(p, qs);
        StringBuilder b = new StringBuilder("<p>" + esc(p.name) + " 第" + per.qs + "期</p><table border=\"1\"><tr><th>时间</th><th>数值</th><th>用户</th><th>人次</th></tr>");
        List<Purchase> l = new ArrayList<Purchase>(last50(per));
        Collections.reverse(l);
        long sum = 0;
        for (Purchase x : l) {
            sum += hms(x);
            b.append("<tr><td>").append(fmt(x.time, "yyyy-MM-dd HH:mm:ss.SSS")).append("</td><td>").append(hms(x)).append("</td><td>")
                    .append(esc(users.get(x.uid).nick)).append("</td><td>").append(x.count).append("</td></tr>");
        }
        b.append("</table><p>数值求和 = ").append(sum).append("</p>");
        if (per.reg == 0) b.append("<p>本期尚未满员，等待揭晓</p>");
        else b.append("<p>").append(sum).append(" % ").append(p.all).append(" = ").append(sum % p.all).append("</p><p>幸运号码 = ")
                .append(FIRST_CODE).append(" + ").append(sum % p.all).append(" = ").append(FIRST_CODE + sum % p.all)
                .append(per.reg == 1 ? "（倒计时结束后揭晓，" + time(per.end) + "）" : "，获得者：" + esc(winner(per).nick)).append("</p>");
        return html("计算详情", b.toString());
    }

    private Reply staticPage(String name) {
        if (name.equals("help")) return html("帮助中心", "<p>充值1元得1个夺宝币，1个夺宝币参与1人次。"
                + "每期商品满员后倒计时揭晓，幸运号码由最后50条购买时间计算得出。</p>");
        if (name.equals("about")) return html("什么是爱夺宝", "<p>爱夺宝：一元夺宝商城。</p>");
        return html(name, "<p>" + esc(name) + "</p>");
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static Reply html(String title, String body) {
        String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", h.getBytes(UTF8));
    }
}
