// Stands in for the app's protocol server: a small local replacement for tests, not the real one.
// Every answer is built from the data folder (stubs/server-data); PDFs and icons are made at start.
package com.draritia.pppbase.host;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerReplacement {
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class).serializeNulls();
    /** Page-text link markup: [label](node:UID#PAGE) or [label](https://...). */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One generated file: where it lives and what the server says about it. */
    private static final class Gen {
        File path; String type; int size; String md5, sha256; Integer pages; String text;
        List<Map<String, Object>> links = new ArrayList<>();
    }

    private static final class User {
        String username, password, email; boolean isAppReview;
        List<Integer> accessible, verified, acknowledged;
    }

    private final File dataDir;
    private final Map<String, Object> global;
    private final List<Map<String, Object>> sets = new ArrayList<>();       // ascending id
    private final List<Map<String, Object>> contacts;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // token -> username
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> downloadLog = new ArrayList<>();
    private final List<Map<String, Object>> registered = new ArrayList<>();
    private final Map<Integer, Map<String, Gen>> setFiles = new HashMap<>(); // set id -> name -> file
    private File tmp;
    private HttpServer server;
    private ExecutorService pool;

    @SuppressWarnings("unchecked")
    public ServerReplacement(File dataDir) {
        this.dataDir = dataDir;
        try {
            global = (Map<String, Object>) readJson("global.json");
            for (Object s : (List<Object>) readJson("sets.json")) sets.add(new LinkedHashMap<>((Map<String, Object>) s));
            sets.sort(Comparator.comparingInt(s -> num(s.get("id"))));
            contacts = (List<Map<String, Object>>) readJson("contacts.json");
            for (Object o : (List<Object>) readJson("users.json")) {
                Map<String, Object> m = (Map<String, Object>) o;
                User u = new User();
                u.username = (String) m.get("username");
                u.password = (String) m.get("password");
                u.email = (String) m.get("email");
                u.isAppReview = Boolean.TRUE.equals(m.get("isAppReview"));
                u.accessible = ints(m.get("accessibleSetMetas"));
                u.verified = ints(m.get("verifiedSetMetas"));
                u.acknowledged = ints(m.get("acknowledgedSets"));
                users.put(u.username, u);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read server data in " + dataDir, e);
        }
    }

    // ---- lifecycle -------------------------------------------------------------------------

    public synchronized int start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        tmp = Files.createTempDirectory("pppbase-server").toFile();
        makeFiles();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "server-replacement"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        if (tmp != null) {
            File[] list = tmp.listFiles();
            if (list != null) for (File f : list) f.delete();
            tmp.delete();
        }
        server = null; pool = null; tmp = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/server-data");
        ServerReplacement s = new ServerReplacement(data);
        s.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.url());
    }

    // ---- admin actions and test getters ----------------------------------------------------

    /** Publishes a set version held unpublished (pubLevel 2) in the data. */
    public synchronized void publish(int setId) {
        Map<String, Object> s = set(setId);
        if (s == null) throw new IllegalArgumentException("No set " + setId);
        s.put("pubLevel", 1);
        s.put("publishedDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    /** While set, a file request loses its connection before any answer, as on a dropped network. */
    public volatile boolean dropFileConnections;

    public void revokeTokens(String username) {
        tokens.values().removeIf(username::equals);
        refreshTokens.values().removeIf(username::equals);
    }

    public List<Map<String, Object>> downloadLog() {
        synchronized (downloadLog) { return new ArrayList<>(downloadLog); }
    }

    public List<Map<String, Object>> registeredSets() {
        synchronized (registered) { return new ArrayList<>(registered); }
    }

    // ---- file generation -------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private void makeFiles() throws IOException {
        Map<String, Gen> made = new HashMap<>();   // same text or icon -> same bytes in every set
        Map<String, Object> colours = (Map<String, Object>) global.get("icons");
        for (Map<String, Object> s : sets) {
            Map<String, Gen> files = new LinkedHashMap<>();
            List<Map<String, Object>> todo = new ArrayList<>();
            todo.add((Map<String, Object>) s.get("tree"));
            while (!todo.isEmpty()) {
                Map<String, Object> n = todo.remove(0);
                if (n.get("children") != null) todo.addAll((List<Map<String, Object>>) n.get("children"));
                String icon = (String) n.get("icon");
                if (icon != null) {
                    String name = icon + ".png";
                    Gen g = made.get(name);
                    if (g == null) made.put(name, g = save(name, "image/png", png((String) colours.get(icon))));
                    files.put(name, g);
                }
                String text = (String) n.get("file");
                if (text != null) {
                    String name = text + ".pdf";
                    Gen g = made.get(name);
                    if (g == null) {
                        String src = new String(Files.readAllBytes(new File(dataDir, "texts/" + text + ".txt").toPath()), StandardCharsets.UTF_8);
                        if (Boolean.TRUE.equals(n.get("notPdf"))) {
                            g = save(name, "application/pdf", src.getBytes(StandardCharsets.UTF_8)); // a broken file
                        } else {
                            g = new Gen();
                            byte[] pdf = pdf(src, g);
                            save(g, name, "application/pdf", pdf);
                            PdfReader reader = new PdfReader(pdf);
                            g.pages = reader.getNumberOfPages();
                            reader.close();
                        }
                        made.put(name, g);
                    }
                    files.put(name, g);
                }
            }
            setFiles.put(num(s.get("id")), files);
        }
    }

    private Gen save(String name, String type, byte[] bytes) throws IOException {
        return save(new Gen(), name, type, bytes);
    }

    private Gen save(Gen g, String name, String type, byte[] bytes) throws IOException {
        g.path = new File(tmp, name);
        Files.write(g.path.toPath(), bytes);
        g.type = type;
        g.size = bytes.length;
        g.md5 = hex(digest("MD5", bytes), false);
        g.sha256 = hex(digest("SHA-256", bytes), false);
        return g;
    }

    private static byte[] png(String colour) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Lays out the page text (pages split by "----" lines, "# " headings) and records links. */
    private static byte[] pdf(String source, Gen g) throws IOException {
        String[] pages = source.trim().split("(?m)^----\\s*$");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.LETTER);
        StringBuilder text = new StringBuilder();
        try {
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            doc.open();
            BaseFont regular = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
            BaseFont bold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, false);
            for (int p = 0; p < pages.length; p++) {
                if (p > 0) doc.newPage();
                PdfContentByte cb = writer.getDirectContent();
                float y = PageSize.LETTER.getHeight() - 72;
                for (String raw : pages[p].trim().split("\r?\n")) {
                    boolean heading = raw.startsWith("# ");
                    String line = heading ? raw.substring(2) : raw;
                    BaseFont font = heading ? bold : regular;
                    float size = heading ? 16 : 11, x = 72;
                    Matcher m = LINK.matcher(line);
                    int at = 0;
                    while (m.find()) {
                        String before = line.substring(at, m.start()), label = m.group(1), target = m.group(2);
                        x = show(cb, font, size, before, x, y, Color.BLACK);
                        float lo = font.getFontDescriptor(BaseFont.DESCENT, size), hi = font.getFontDescriptor(BaseFont.ASCENT, size);
                        float w = font.getWidthPoint(label, size);
                        Map<String, Object> link = new LinkedHashMap<>();
                        link.put("pageNumber", p);
                        link.put("rect", "{{" + pt(x) + "," + pt(y + lo) + "},{" + pt(w) + "," + pt(hi - lo) + "}}");
                        if (target.startsWith("node:")) {
                            String[] t = target.substring(5).split("#");
                            link.put("targetUID", Integer.parseInt(t[0]));
                            link.put("targetUIDPage", t.length > 1 ? Integer.parseInt(t[1]) : 1);
                        } else {
                            link.put("targetURI", target);
                            cb.setAction(new PdfAction(target), x, y + lo, x + w, y + hi);
                        }
                        g.links.add(link);
                        x = show(cb, font, size, label, x, y, Color.BLUE);
                        text.append(before).append(label);
                        at = m.end();
                    }
                    show(cb, font, size, line.substring(at), x, y, Color.BLACK);
                    text.append(line.substring(at)).append('\n');
                    y -= heading ? 26 : 16;
                }
                show(cb, regular, 8, "Page " + (p + 1) + " of " + pages.length + " - sample text for testing, not for clinical use", 72, 40, Color.GRAY);
                text.append('\n');
            }
            doc.close();
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        }
        g.text = text.toString().trim();
        return out.toByteArray();
    }

    private static float show(PdfContentByte cb, BaseFont font, float size, String s, float x, float y, Color c) {
        if (s.isEmpty()) return x;
        cb.beginText();
        cb.setFontAndSize(font, size);
        cb.setColorFill(c);
        cb.showTextAligned(Element.ALIGN_LEFT, s, x, y, 0);
        cb.endText();
        return x + font.getWidthPoint(s, size);
    }

    private static String pt(float v) {
        return new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private static Reply error(int status, String detail) {
        return new Reply(status, map("detail", detail));
    }

    private void handle(HttpExchange ex) throws IOException {
        if (dropFileConnections && ex.getRequestURI().getPath().startsWith("/files/")) {
            ex.close();
            return;
        }
        int status = 200;
        Object body;
        try {
            body = route(ex);
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (Exception e) {
            status = 500;
            body = map("detail", "Server error: " + e);
        }
        try {
            byte[] bytes;
            if (body instanceof Gen) {
                bytes = Files.readAllBytes(((Gen) body).path.toPath());
                ex.getResponseHeaders().set("Content-Type", ((Gen) body).type);
            } else if (body instanceof String) {   // plain-text answer (the 503 of a broken set)
                bytes = ((String) body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            } else {
                bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            }
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = path.split("/");
        if (p.length == 3 && p[0].equals("files")) return file(p[1], p[2]);
        if (!path.startsWith("api/v1/")) throw error(404, "Not found.");
        String api = path.substring(7);
        boolean post = api.equals("auth/login") || (api.startsWith("user/") && !api.equals("user/me"));
        boolean known = api.equals("index") || api.equals("contact") || api.matches("set/[^/]+") || api.equals("auth/login")
                || api.equals("user/me") || api.equals("user/acknowledge") || api.equals("user/download-log") || api.equals("user/register-set");
        if (!known) throw error(404, "Not found.");
        if (!method.equals(post ? "POST" : "GET")) throw error(405, "Method \"" + method + "\" not allowed.");
        if (api.equals("index")) return index(q.get("setMeta"));
        if (api.startsWith("set/")) return verboseSet(api.substring(4), caller(ex));
        if (api.equals("contact")) return contacts(q.get("setMeta"), caller(ex));
        if (api.equals("auth/login")) return login(body(ex));
        User u = caller(ex);
        if (u == null) throw error(401, "Invalid token.");
        if (api.equals("user/me")) return me(u);
        Map<String, Object> b = body(ex);
        if (api.equals("user/acknowledge")) {
            if (!(b.get("acknowledgmentSetID") instanceof Number)) throw error(400, "acknowledgmentSetID is required.");
            synchronized (u) { if (!u.acknowledged.contains(num(b.get("acknowledgmentSetID")))) u.acknowledged.add(num(b.get("acknowledgmentSetID"))); }
            return me(u);
        }
        if (!(b.get("set") instanceof Number) || !(b.get("setMeta") instanceof Number)) throw error(400, "set and setMeta are required.");
        Map<String, Object> entry = map("username", u.username, "set", num(b.get("set")), "setMeta", num(b.get("setMeta")));
        if (api.equals("user/download-log")) {
            entry.put("updating", Boolean.TRUE.equals(b.get("updating")));
            synchronized (downloadLog) { downloadLog.add(entry); }
            return map("logged", true);
        }
        synchronized (registered) { registered.add(entry); }
        return map("registered", true);
    }

    // ---- endpoints ---------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private synchronized Object index(String onlyMeta) {
        List<Object> metas = new ArrayList<>(), list = new ArrayList<>(), messages = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) global.get("setMetas"))
            if (onlyMeta == null || onlyMeta.equals(String.valueOf(num(m.get("id"))))) metas.add(setMeta(m));
        if (metas.isEmpty()) throw error(404, "Not found.");
        // Each set meta's newest published version only (sets are kept in ascending id order).
        Map<Integer, Map<String, Object>> latest = new TreeMap<>();
        for (Map<String, Object> s : sets)
            if (num(s.get("pubLevel")) == 1 && (onlyMeta == null || onlyMeta.equals(String.valueOf(num(s.get("setMeta"))))))
                latest.put(num(s.get("setMeta")), s);
        for (Map<String, Object> s : latest.values()) list.add(documentSet(s));
        for (Map<String, Object> m : (List<Map<String, Object>>) global.get("messages"))
            messages.add(map("message", m.get("message"), "restricted", Boolean.TRUE.equals(m.get("restricted")),
                    "androidMessage", Boolean.TRUE.equals(m.get("androidMessage")),
                    "minAppVersionCodeAndroid", intOrNull(m.get("minAppVersionCodeAndroid")),
                    "maxAppVersionCodeAndroid", intOrNull(m.get("maxAppVersionCodeAndroid")),
                    "expireOn", m.get("expireOn"), "targetSetMeta", intOrNull(m.get("targetSetMeta"))));
        List<Object> regions = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) global.get("regions"))
            regions.add(map("id", num(r.get("id")), "shortName", r.get("shortName"), "longName", r.get("longName"), "sortOrder", num(r.get("sortOrder"))));
        return map("globalData", global.get("globalData"), "messages", messages, "regions", regions, "setMetas", metas, "sets", list);
    }

    private Map<String, Object> setMeta(Map<String, Object> m) {
        String password = (String) m.get("restrictedPassword");
        Map<String, Object> o = map("id", num(m.get("id")), "region", num(m.get("region")), "setName", m.get("setName"),
                "displayName", m.get("displayName"), "isOffline", flag(m, "isOffline"), "offlineReason", m.get("offlineReason"),
                "discontinued", flag(m, "discontinued"), "invisible", flag(m, "invisible"), "isSponsored", flag(m, "isSponsored"),
                "enforcesEnterpriseSecurity", flag(m, "enforcesEnterpriseSecurity"), "companyNumberLabel", m.get("companyNumberLabel"),
                "customBundleId", m.get("customBundleId"), "restrictedMD5", null,
                "restrictedSHA256", password == null ? null : hex(digest("SHA-256", password.getBytes(StandardCharsets.UTF_8)), true),
                "betaEnabled", flag(m, "betaEnabled"), "requiresAccount", flag(m, "requiresAccount"));
        o.put("hasTerms", flag(m, "hasTerms"));
        return o;
    }

    private Map<String, Object> documentSet(Map<String, Object> s) {
        String[] v = ((String) s.get("version")).split("\\.");
        int total = 0;
        for (Gen g : setFiles.get(num(s.get("id"))).values()) total += g.size;
        Map<String, Object> o = map("id", num(s.get("id")), "setMeta", num(s.get("setMeta")),
                "originSetNotDeleted", intOrNull(s.get("originSetNotDeleted")),
                "majorVersion", v[0], "minorVersion", v.length > 1 ? v[1] : "0", "revisionVersion", v.length > 2 ? v[2] : "0",
                "pubLevel", num(s.get("pubLevel")), "qaDate", s.get("qaDate"), "publishedDate", s.get("publishedDate"),
                "cumulativeFileSize", total);
        if (s.containsKey("acknowledgmentSetID")) {
            o.put("acknowledgmentSetID", num(s.get("acknowledgmentSetID")));
            o.put("receiptAckText", s.get("receiptAckText"));
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private synchronized Object verboseSet(String id, User caller) {
        Map<String, Object> s = id.matches("\\d+") ? set(Integer.parseInt(id)) : null;
        if (s == null) throw error(404, "Not found.");
        if (s.get("broken") != null) throw new Reply(503, s.get("broken"));
        int setId = num(s.get("id"));
        boolean verified = codeProtected(num(s.get("setMeta"))) || caller != null && caller.verified.contains(num(s.get("setMeta")));
        Set<Integer> stripped = new TreeSet<>();
        if (!verified) collectRestricted((Map<String, Object>) s.get("tree"), false, stripped);
        Set<String> icons = new TreeSet<>();
        Map<String, Object> tree = node((Map<String, Object>) s.get("tree"), setId, true, stripped, icons);
        List<Object> support = new ArrayList<>();
        for (String name : icons) support.add(baseFile(setId, name));
        return map("set", documentSet(s), "nodeTree", tree, "supportFiles", support);
    }

    @SuppressWarnings("unchecked")
    private static void collectRestricted(Map<String, Object> n, boolean inherited, Set<Integer> out) {
        boolean r = inherited || Boolean.TRUE.equals(n.get("restricted"));
        if (r) out.add(num(n.get("uid")));
        if (n.get("children") != null) for (Map<String, Object> c : (List<Map<String, Object>>) n.get("children")) collectRestricted(c, r, out);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> node(Map<String, Object> n, int setId, boolean root, Set<Integer> stripped, Set<String> icons) {
        int uid = num(n.get("uid"));
        boolean isStripped = stripped.contains(uid);
        Object icon = null, file = null, children = null;
        if (n.get("icon") != null) {
            icons.add(n.get("icon") + ".png");
            icon = baseFile(setId, n.get("icon") + ".png");
        }
        if (n.get("file") != null && !isStripped) {
            String name = n.get("file") + ".pdf";
            Gen g = setFiles.get(setId).get(name);
            Map<String, Object> f = baseFile(setId, name);
            List<Object> links = new ArrayList<>();
            for (Map<String, Object> l : g.links) {
                Object target = l.get("targetUID");
                links.add(map("rect", l.get("rect"), "targetURI", l.get("targetURI"), "targetUID", target,
                        "targetUIDPage", l.get("targetUIDPage"), "pageNumber", l.get("pageNumber"),
                        "isStripped", target != null && stripped.contains((Integer) target)));
            }
            f.put("extractedText", g.text);
            f.put("pages", g.pages);
            f.put("hyperlinkFile", links);
            file = f;
        }
        if (n.get("children") != null) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) n.get("children")) list.add(node(c, setId, false, stripped, icons));
            children = list;
        }
        return map("uid", uid, "longName", n.get("longName"), "shortName", n.get("shortName"), "isRoot", root,
                "icon", icon, "file", file, "restricted", Boolean.TRUE.equals(n.get("restricted")), "isStripped", isStripped,
                "isShortcut", Boolean.TRUE.equals(n.get("isShortcut")), "children", children,
                "isDocument", n.get("file") != null, "isGroup", n.get("children") != null);
    }

    private Map<String, Object> baseFile(int setId, String name) {
        Gen g = setFiles.get(setId).get(name);
        return map("name", name, "directDownloadUri", url() + "files/" + setId + "/" + name, "fileSize", g.size, "md5", g.md5, "sha256", g.sha256);
    }

    private Object file(String setId, String name) {
        Map<String, Gen> files = setId.matches("\\d+") ? setFiles.get(Integer.parseInt(setId)) : null;
        Gen g = files == null ? null : files.get(name);
        if (g == null || !g.path.exists()) throw error(404, "Not found.");
        return g;
    }

    // Restricted data of a set meta with a password is sent whole: the app asks for the password.
    @SuppressWarnings("unchecked")
    private boolean codeProtected(int setMetaId) {
        for (Map<String, Object> m : (List<Map<String, Object>>) global.get("setMetas")) {
            if (num(m.get("id")) == setMetaId) return m.get("restrictedPassword") != null;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Object contacts(String setMeta, User caller) {
        if (setMeta == null || !setMeta.matches("\\d+")) throw error(400, "setMeta is required.");
        int id = Integer.parseInt(setMeta);
        boolean exists = false;
        for (Map<String, Object> m : (List<Map<String, Object>>) global.get("setMetas")) exists |= num(m.get("id")) == id;
        if (!exists) throw error(404, "Not found.");
        boolean verified = codeProtected(id) || caller != null && caller.verified.contains(id);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : contacts) {
            if (num(c.get("setMeta")) != id) continue;
            boolean restricted = Boolean.TRUE.equals(c.get("restricted")), strip = restricted && !verified;
            Map<String, Object> address = c.get("address") == null || strip ? new HashMap<String, Object>() : (Map<String, Object>) c.get("address");
            List<Object> numbers = new ArrayList<>();
            if (!strip && c.get("numbers") != null)
                for (Map.Entry<String, Object> e : ((Map<String, Object>) c.get("numbers")).entrySet())
                    numbers.add(map("label", e.getKey(), "number", e.getValue(), "sortOrder", numbers.size()));
            out.add(map("setMeta", id, "name", c.get("name"), "sortOrder", num(c.get("sortOrder")),
                    "organization", c.get("organization"), "title", c.get("title"), "email", strip ? null : c.get("email"),
                    "capability", c.get("capability") == null ? new ArrayList<>() : c.get("capability"),
                    "street", address.get("Street"), "city", address.get("City"), "state", address.get("State"),
                    "country", address.get("Country"), "zip", address.get("ZIP"),
                    "notes", strip ? null : c.get("notes"), "url", strip ? null : c.get("url"), "type", c.get("type"),
                    "isHospital", flag(c, "isHospital"), "restricted", restricted, "isStripped", strip, "number", numbers));
        }
        return out;
    }

    private Object login(Map<String, Object> b) {
        User u = users.get(String.valueOf(b.get("username")));
        if (u == null || !u.password.equals(b.get("password"))) throw error(401, "Invalid username or password.");
        String token = randomToken(), refresh = randomToken();
        tokens.put(token, u.username);
        refreshTokens.put(refresh, u.username);
        return map("token", token, "refreshToken", refresh, "username", u.username);
    }

    private Object me(User u) {
        synchronized (u) {
            return map("username", u.username, "email", u.email, "accessibleSetMetas", new ArrayList<>(u.accessible),
                    "verifiedSetMetas", new ArrayList<>(u.verified), "acknowledgedSets", new ArrayList<>(u.acknowledged),
                    "isAppReview", u.isAppReview);
        }
    }

    /** The user of the request's "Authorization: Token ..." header, or null. */
    private User caller(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Token ")) return null;
        String name = tokens.get(h.substring(6).trim());
        return name == null ? null : users.get(name);
    }

    // ---- helpers -----------------------------------------------------------------------------

    private Map<String, Object> set(int id) {
        for (Map<String, Object> s : sets) if (num(s.get("id")) == id) return s;
        return null;
    }

    private Object readJson(String name) throws IOException {
        return JSON.fromJson(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            bytes = out.toByteArray();
        }
        try {
            Object o = JSON.fromJson(new String(bytes, StandardCharsets.UTF_8));
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (IOException | RuntimeException ignored) {
            // fall through
        }
        throw error(400, "Invalid JSON body.");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static Integer intOrNull(Object o) {
        return o == null ? null : num(o);
    }

    private static boolean flag(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    private static List<Integer> ints(Object list) {
        List<Integer> out = new ArrayList<>();
        if (list != null) for (Object o : (List<?>) list) out.add(num(o));
        return out;
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, boolean upper) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(upper ? "%02X" : "%02x", b));
        return sb.toString();
    }

    private static String randomToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return hex(b, false);
    }
}
