/*
 * Stand-in for the outside services the app calls, which cannot be had here: the shop API (catalogue,
 * product detail, customize, main menu, IP type, product images under /media/catalog/product), the
 * link service (POST /v1/url), the earrings service (/products/, and [/images]/products/{id}/model.json
 * and cropped_NNN.png) and the try-on session service (/sessions/..., and the transport's multipart
 * upload and result poll). It keeps a log of the requests it was sent (requests()). Every answer is
 * computed from the data file stubs/standin/catalog.json (system property standin.catalog) or from
 * the request. The session processing (3-D head fitting) is not rebuilt: this plain stand-in answers
 * a well-formed result.ipad, in the layout VTOGLSession.loadSession reads, derived from the upload.
 * JDK HttpServer, bound to 127.0.0.1 only.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * A single handle method routes each request by method and path pattern to the builders below,
 * which shape JSON maps from the loaded catalogue products and their variants (val prefers a
 * variant's field over the product's). Uploads, session data and short links are held only in
 * in-memory maps. The RUNNING registry returns the same instance when a port is started again, and
 * stores it under both the requested port and the bound port. Any RuntimeException thrown in a
 * handler becomes a 500 JSON error, and handle's finally block closes every exchange.
 */
public class StandInServer {

    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();
    /** Variant axes: product field, section heading, in section order. */
    private static final String[][] AXES = {{"metal_color", "Colour"}, {"purity", "Purity"}, {"diamond_type", "Diamond"}, {"size", "Size"}};
    private static final int TEXTURE_PX = 64, IMAGE_PX = 300, FRAMES = 15, GLASSES = 3;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject catalog;
    private final List<JsonObject> products = new ArrayList<>();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>(), sessionData = new ConcurrentHashMap<>(), transport = new ConcurrentHashMap<>();
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public static synchronized StandInServer start(int port) {
        if (RUNNING.containsKey(port)) return RUNNING.get(port);
        try {
            StandInServer s = new StandInServer(port);
            RUNNING.put(port, s);
            RUNNING.put(s.getPort(), s);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The port of the vto.host setting (host:port), 18080 when it names none. */
    public static int port() {
        String host = System.getProperty("vto.host", "127.0.0.1:18080");
        return host.contains(":") ? Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)) : 18080;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(port());
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort() + "/ (" + s.products.size() + " products)");
        Thread.currentThread().join();
    }

    private StandInServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String path = System.getProperty("standin.catalog", "stubs/standin/catalog.json");
        try (InputStream in = new FileInputStream(path)) {
            catalog = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : catalog.getAsJsonArray("products")) products.add(e.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "METHOD /path" of each request so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        synchronized (StandInServer.class) {
            RUNNING.values().removeIf(s -> s == this);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            requests.add(method + " " + path);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String[] g;
            if (method.equals("GET") && path.equals("/v5/products/catalog/")) {
                json(ex, 200, listing(q));
            } else if (method.equals("GET") && (g = match("/v5/products/([^/]+)/customize/", path)) != null) {
                JsonObject[] pv = find(g[0]);
                json(ex, pv == null ? 404 : 200, pv == null ? error(404, "No product with sku " + g[0]) : customize(pv[0], pv[1]));
            } else if (method.equals("GET") && (g = match("/v5/products/([^/]+)/", path)) != null) {
                JsonObject[] pv = find(g[0]);
                json(ex, pv == null ? 404 : 200, pv == null ? error(404, "No product with sku " + g[0]) : detail(g[0], pv[0], pv[1]));
            } else if (method.equals("GET") && path.equals("/v3/menu/main/")) {
                json(ex, 200, menu());
            } else if (method.equals("GET") && path.equals("/v2/ip/type/")) {
                InetAddress a = ex.getRemoteAddress().getAddress();
                json(ex, 200, map("type", a.isLoopbackAddress() ? "local" : a.isSiteLocalAddress() ? "private" : "public"));
            } else if (method.equals("POST") && path.equals("/v1/url")) {
                link(ex, body);
            } else if (method.equals("GET") && (g = match("/link/([0-9a-f]+)", path)) != null && links.containsKey(g[0])) {
                send(ex, 200, "application/json; charset=UTF-8", links.get(g[0]).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/products/")) {
                List<String> ids = new ArrayList<>();
                for (JsonObject p : products) {
                    if (str(p, "vto_path") != null) ids.add(str(p, "vto_path"));
                }
                json(ex, 200, map("products", ids));
            } else if (method.equals("GET") && (g = match("/media/catalog/product(/.+)", path)) != null) {
                productImage(ex, g[0]);
            } else if (method.equals("GET") && (g = match("(?:/images)?/products/([^/]+)/(model\\.json|cropped_(\\d{3})\\.png)", path)) != null) {
                earring(ex, g[0], g[2]);
            } else if (method.equals("PUT") && (g = match("/sessions/([^/]+)\\.zip", path)) != null) {
                if (!isZip(body)) {
                    json(ex, 400, error(400, "Body of " + g[0] + ".zip is not a zip"));
                } else {
                    zips.put(g[0], body);
                    json(ex, 200, map("session", g[0], "bytes", body.length));
                }
            } else if (method.equals("GET") && (g = match("/sessions/([^/]+)/result\\.ipad", path)) != null) {
                byte[] zip = zips.get(g[0]);
                if (zip == null) json(ex, 404, error(404, "No upload for session " + g[0]));
                else send(ex, 200, "application/result.ipad", result(zip));
            } else if ((g = match("/sessions/([^/]+)/sessionData\\.json", path)) != null && (method.equals("PUT") || method.equals("GET"))) {
                if (method.equals("PUT")) {
                    sessionData.put(g[0], body);
                    json(ex, 200, map("session", g[0], "bytes", body.length));
                } else if (sessionData.containsKey(g[0])) {
                    send(ex, 200, "application/json; charset=UTF-8", sessionData.get(g[0]));
                } else {
                    json(ex, 404, error(404, "No session data for " + g[0]));
                }
            } else if (method.equals("POST") && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/")) {
                transportUpload(ex, lastSegment(path), body);
            } else if (method.equals("GET") && transport.containsKey(lastSegment(path))) {
                send(ex, 200, "application/result.ipad", result(transport.get(lastSegment(path))));
            } else {
                json(ex, 404, error(404, "Nothing at " + method + " " + path));
            }
        } catch (RuntimeException e) {
            json(ex, 500, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- shop API

    private Map<String, Object> listing(Map<String, String> q) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : products) {
            boolean keep = !"true".equalsIgnoreCase(q.get("only_vto")) || str(p, "vto_path") != null;
            for (Map.Entry<String, String> o : q.entrySet()) {
                String value = field(p, o.getKey());
                if (value != null && !o.getValue().isEmpty() && !Arrays.asList(o.getValue().toLowerCase(Locale.ROOT).split(",")).contains(value.toLowerCase(Locale.ROOT))) {
                    keep = false;
                }
            }
            if (keep) hits.add(p);
        }
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
        int page = q.containsKey("page") ? Math.max(1, Integer.parseInt(q.get("page"))) : 1;
        List<Object> pageHits = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(hits.size(), page * limit); i++) {
            JsonObject p = hits.get(i), v = variants(p).get(0);
            Map<String, Object> h = prices(p, v);
            h.putAll(map("sku", str(p, "sku"), "id", str(p, "sku"), "name", str(p, "name"), "type", str(p, "type"),
                    "category", str(p, "category"), "material", str(p, "material"), "purity", val(p, v, "purity"),
                    "vto_path", vtoPath(p), "image", images(p).get(0), "offer_text", val(p, v, "offer_text")));
            pageHits.add(h);
        }
        Map<String, Object> m = map("hits", pageHits, "total", String.valueOf(hits.size()), "limit", limit, "category", q.get("category"));
        m.putAll(currency());
        return m;
    }

    private Map<String, Object> detail(String sku, JsonObject p, JsonObject v) {
        List<JsonObject> vs = variants(p);
        boolean tah = bool(p, "tah_available");
        Map<String, Object> d = prices(p, v);
        d.putAll(currency());
        d.putAll(map("sku", sku, "base_sku", str(p, "sku"), "orig_sku", str(p, "sku"), "wishlist_sku", sku,
                "name", str(p, "name"), "type", str(p, "type"), "category", str(p, "category"), "material", str(p, "material"),
                "description", str(p, "description"), "offer_text", val(p, v, "offer_text"), "images", images(p),
                "vto_path", vtoPath(p), "customize_available", vs.size() > 1, "cod_available", bool(p, "cod_available"),
                "tah_available", tah, "tah_sku", tah ? sku : null, "tah_name", tah ? str(p, "name") : null,
                "tah_image", tah ? images(p).get(0) : null, "tah_description", tah ? str(p, "description") : null));
        List<Object> sections = new ArrayList<>();
        List<String[]> metal = new ArrayList<>();
        metal.add(new String[]{"Metal", str(p, "material")});
        for (String[] axis : AXES) {
            d.put(axis[0], val(p, v, axis[0]));
            if (val(p, v, axis[0]) != null) metal.add(new String[]{axis[1], val(p, v, axis[0])});
        }
        JsonArray details = p.has("details") ? p.getAsJsonArray("details") : new JsonArray();
        for (JsonElement e : details) {
            String[][] rows = gson.fromJson(e.getAsJsonObject().get("rows"), String[][].class);
            sections.add(section(str(e.getAsJsonObject(), "heading"), rows));
        }
        sections.add(section("Metal Details", metal.toArray(new String[0][])));
        d.put("detail_sections", sections);
        List<Object> similar = new ArrayList<>();
        for (JsonObject o : products) {
            if (o != p && str(o, "category").equals(str(p, "category"))) {
                Map<String, Object> s = prices(o, variants(o).get(0));
                s.putAll(map("sku", str(o, "sku"), "vto_path", vtoPath(o), "image", images(o).get(0)));
                similar.add(s);
            }
        }
        d.put("similar_products", similar);
        String price = (String) d.get("final_price");
        d.put("share_text", str(p, "name") + " for " + str(catalog, "currency_symbol") + price);
        d.put("vto_share_text", "I tried on " + str(p, "name") + " (" + sku + ")");
        return d;
    }

    private Map<String, Object> section(String heading, String[][] rows) {
        int columns = 0;
        for (String[] r : rows) columns = Math.max(columns, r.length);
        return map("heading", heading, "rows", rows, "column_count", columns);
    }

    private Map<String, Object> customize(JsonObject p, JsonObject v) {
        List<JsonObject> vs = variants(p);
        List<String> keys = new ArrayList<>(), headings = new ArrayList<>(), selected = new ArrayList<>();
        List<List<String>> options = new ArrayList<>();
        for (String[] axis : AXES) {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            for (JsonObject o : vs) {
                if (val(p, o, axis[0]) != null) values.add(val(p, o, axis[0]));
            }
            if (!values.isEmpty()) {
                keys.add(axis[0]);
                headings.add(axis[1]);
                options.add(new ArrayList<>(values));
                selected.add(val(p, v, axis[0]));
            }
        }
        List<Object> sections = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            sections.add(map("heading", headings.get(i), "selected", selected.get(i), "options", optionList(p, vs, keys, selected.subList(0, i), options.get(i))));
        }
        // next_options: every choice of rows 0..i, joined with "_", gives the options of row i+1
        Map<String, Object> next = new LinkedHashMap<>();
        List<List<String>> prefixes = new ArrayList<>();
        prefixes.add(new ArrayList<String>());
        for (int i = 0; i < keys.size() - 1; i++) {
            List<List<String>> longer = new ArrayList<>();
            for (List<String> pre : prefixes) {
                for (String o : options.get(i)) {
                    List<String> l = new ArrayList<>(pre);
                    l.add(o);
                    longer.add(l);
                    next.put(String.join("_", l), optionList(p, vs, keys, l, options.get(i + 1)));
                }
            }
            prefixes = longer;
        }
        Map<String, Object> finals = new LinkedHashMap<>();
        for (JsonObject o : vs) {
            List<String> combo = new ArrayList<>();
            for (String k : keys) combo.add(val(p, o, k));
            Map<String, Object> f = prices(p, o);
            f.putAll(map("sku", str(o, "sku"), "orig_sku", str(p, "sku"), "display_text", val(p, o, "offer_text"),
                    "size", val(p, o, "size"), "diamond_type", val(p, o, "diamond_type"),
                    "variant_metal_color", val(p, o, "metal_color"), "purity", val(p, o, "purity"), "chain_length", val(p, o, "chain_length")));
            finals.put(String.join("_", combo), f);
        }
        Map<String, Object> m = map("title", str(p, "name"), "sections", sections, "next_options", next, "final_selection", finals,
                "tah_available", bool(p, "tah_available"));
        m.putAll(currency());
        return m;
    }

    /** The options of one row, each enabled when some variant has the chosen earlier rows and it. */
    private List<Object> optionList(JsonObject p, List<JsonObject> vs, List<String> keys, List<String> chosen, List<String> titles) {
        List<Object> list = new ArrayList<>();
        for (String t : titles) {
            boolean enabled = false;
            for (JsonObject o : vs) {
                boolean all = t.equals(val(p, o, keys.get(chosen.size())));
                for (int i = 0; i < chosen.size(); i++) all &= chosen.get(i).equals(val(p, o, keys.get(i)));
                enabled |= all;
            }
            list.add(map("title", t, "enabled", enabled));
        }
        return list;
    }

    /** MenuItemModel list: one listing per product type, one per category of it, and the try-on listing. */
    private List<Object> menu() {
        Map<String, LinkedHashSet<String>> byType = new LinkedHashMap<>();
        for (JsonObject p : products) {
            if (!byType.containsKey(str(p, "type"))) byType.put(str(p, "type"), new LinkedHashSet<String>());
            byType.get(str(p, "type")).add(str(p, "category"));
        }
        List<Object> menu = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> t : byType.entrySet()) {
            menu.add(menuItem(t.getKey(), map("type", t.getKey())));
            for (String c : t.getValue()) {
                menu.add(menuItem(c.substring(0, 1).toUpperCase(Locale.ROOT) + c.substring(1), map("type", t.getKey(), "category", c)));
            }
        }
        menu.add(menuItem("Try On", map("only_vto", "true")));
        return menu;
    }

    private Map<String, Object> menuItem(String title, Map<String, Object> params) {
        return map("type", "listing", "title", title, "screen_title", title, "params", params);
    }

    // ---- link service: a plain stand-in; the url it makes is named after the posted data, served back at /link/{hash}

    private void link(HttpExchange ex, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> f;
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json")) {
            f = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                f.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            f = query(text);
        }
        if (f.get("branch_key") == null || f.get("data") == null || f.get("data").isEmpty()) {
            json(ex, 400, error(400, "branch_key and data are required"));
            return;
        }
        String hash = hex(f.get("data").getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        links.put(hash, f.get("data"));
        json(ex, 200, map("url", "http://127.0.0.1:" + getPort() + "/link/" + hash));
    }

    // ---- earrings service

    private void earring(HttpExchange ex, String id, String angle) throws IOException {
        JsonObject p = null;
        for (JsonObject o : products) if (id.equals(str(o, "vto_path"))) p = o;
        if (p == null || (angle != null && Integer.parseInt(angle) >= 360)) {
            json(ex, 404, error(404, "No earring " + id));
            return;
        }
        JsonArray mm = p.getAsJsonArray("earring_mm");
        float w = mm.get(0).getAsFloat(), h = mm.get(1).getAsFloat();
        if (angle == null) {
            // corners of the card in mm around the hanging point, y downwards
            json(ex, 200, map("originalSize", TEXTURE_PX, "newSize", Arrays.asList(w, h),
                    "topLeft", Arrays.asList(-w / 2, 0f), "topRight", Arrays.asList(w / 2, 0f),
                    "bottomRight", Arrays.asList(w / 2, h), "bottomLeft", Arrays.asList(-w / 2, h)));
            return;
        }
        // the earring seen from that angle: its width shrinks as the card turns away
        BufferedImage img = new BufferedImage(TEXTURE_PX, TEXTURE_PX, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = img.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gr.setColor(metalColour(p));
        float scale = (TEXTURE_PX - 4) / Math.max(w, h);
        int ph = Math.round(h * scale), pw = Math.max(2, Math.round(w * scale * (float) Math.abs(Math.sin(Math.toRadians(Integer.parseInt(angle))))));
        gr.fillOval((TEXTURE_PX - pw) / 2, 2, pw, ph);
        gr.dispose();
        png(ex, img);
    }

    /** A product image of the catalogue, as a PNG whatever its name: one solid disc in the product's metal colour on a plain ground. */
    private void productImage(HttpExchange ex, String image) throws IOException {
        JsonObject p = null;
        for (JsonObject o : products) if (images(o).contains(image)) p = o;
        if (p == null) {
            json(ex, 404, error(404, "No image " + image));
            return;
        }
        BufferedImage img = new BufferedImage(IMAGE_PX, IMAGE_PX, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = img.createGraphics();
        gr.setColor(new Color(245, 245, 245));
        gr.fillRect(0, 0, IMAGE_PX, IMAGE_PX);
        gr.setColor(metalColour(p));
        gr.fillOval(IMAGE_PX / 6, IMAGE_PX / 6, IMAGE_PX * 2 / 3, IMAGE_PX * 2 / 3);
        gr.dispose();
        png(ex, img);
    }

    private static void png(HttpExchange ex, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private Color metalColour(JsonObject p) {
        String colour = String.valueOf(val(p, variants(p).get(0), "metal_color"));
        return colour.equals("White") ? new Color(222, 222, 228) : colour.equals("Rose") ? new Color(222, 160, 146) : new Color(212, 175, 55);
    }

    // ---- try-on session service

    private void transportUpload(HttpExchange ex, String key, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] zip = null;
        for (int at = indexOf(body, boundary, 0); at >= 0 && zip == null; ) {
            int next = indexOf(body, boundary, at + boundary.length);
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at) + 4;
            if (next < 0 || start < 4 || start > next) break;
            byte[] part = Arrays.copyOfRange(body, start, next - 2);
            if (isZip(part)) zip = part;
            at = next;
        }
        if (zip == null) {
            json(ex, 400, error(400, "No zip part in the upload to " + key));
            return;
        }
        transport.put(key, zip);
        json(ex, 200, map("session", key, "bytes", zip.length));
    }

    /** result.ipad, little-endian, as VTOGLSession.loadSession reads it; the pose jitter comes from the upload. */
    private byte[] result(byte[] upload) {
        CRC32 crc = new CRC32();
        crc.update(upload);
        Random r = new Random(crc.getValue());
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) FRAMES);
        for (int i = 0; i < FRAMES; i++) b.putShort((short) i);
        for (int i = 0; i < FRAMES; i++) {
            // head pose in mm, row-major: yaw sweeping -45..45 degrees, about 40 cm before the camera
            double yaw = Math.toRadians(-45 + 90.0 * i / (FRAMES - 1));
            float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
            float tx = (float) r.nextGaussian() * 3, ty = (float) r.nextGaussian() * 3, tz = 400 + (float) r.nextGaussian() * 5;
            for (float f : new float[]{c, 0, s, tx, 0, 1, 0, ty, -s, 0, c, tz, 0, 0, 0, 1}) b.putFloat(f);
        }
        b.putShort((short) GLASSES);
        for (int k = 0; k < GLASSES; k++) {
            // glasses seat on the nose bridge, relative to the head (y down, the face towards -z, as assets/head)
            for (float f : new float[]{1, 0, 0, 0, 0, 1, 0, -30 - k * 2, 0, 0, 1, -90 - k * 2, 0, 0, 0, 1}) b.putFloat(f);
        }
        // no principal-component coefficients: the project holds no head/base_k.vtx morph files
        b.putShort((short) 0);
        b.putFloat(1 + (float) r.nextGaussian() * 0.02f);      // head scale
        b.putFloat(140 + (float) r.nextGaussian() * 4);        // ear distance
        b.putFloat(63 + (float) r.nextGaussian() * 2);         // pupil distance in head space
        b.putInt(0);                                           // shape count
        b.putFloat(700);                                       // focal length in pixels of a 640-pixel film
        return Arrays.copyOf(b.array(), b.position());
    }

    // ---- data helpers

    private JsonObject[] find(String sku) {
        for (JsonObject p : products) {
            if (sku.equals(str(p, "sku"))) return new JsonObject[]{p, variants(p).get(0)};
        }
        for (JsonObject p : products) {
            for (JsonObject v : variants(p)) if (sku.equals(str(v, "sku"))) return new JsonObject[]{p, v};
        }
        return null;
    }

    private List<JsonObject> variants(JsonObject p) {
        List<JsonObject> list = new ArrayList<>();
        if (p.has("variants")) for (JsonElement e : p.getAsJsonArray("variants")) list.add(e.getAsJsonObject());
        if (list.isEmpty()) list.add(p);
        return list;
    }

    private List<String> images(JsonObject p) {
        List<String> list = new ArrayList<>();
        if (p.has("images")) for (JsonElement e : p.getAsJsonArray("images")) list.add(e.getAsString());
        if (list.isEmpty()) list.add(null);
        return list;
    }

    /** A listing option's value on the product, or on its first variant; null when no field has that name. */
    private String field(JsonObject p, String name) {
        JsonElement e = p.has(name) ? p.get(name) : variants(p).get(0).get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private Map<String, Object> prices(JsonObject p, JsonObject v) {
        int price = (int) Double.parseDouble(val(p, v, "price"));
        int special = val(p, v, "special_price") == null ? 0 : (int) Double.parseDouble(val(p, v, "special_price"));
        int fin = special > 0 ? special : price;
        return map("price", money(price), "final_price", money(fin), "special_price", special > 0 ? money(special) : null,
                "price_number", price, "final_price_number", fin);
    }

    private Map<String, Object> currency() {
        return map("currency", str(catalog, "currency"), "currency_symbol", str(catalog, "currency_symbol"), "currency_language", str(catalog, "currency_language"));
    }

    /** Plain digits: the app reads the price strings back with Integer.parseInt (its analytics). */
    private static String money(int amount) {
        return String.valueOf(amount);
    }

    private static String val(JsonObject p, JsonObject v, String k) {
        return str(v, k) != null ? str(v, k) : str(p, k);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    /** A product without try-on answers an empty vto_path, which the app reads as "no try-on". */
    private static String vtoPath(JsonObject p) {
        return p.has("vto_path") ? p.get("vto_path").getAsString() : "";
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(int status, String msg) {
        return map("status", String.valueOf(status), "msg", msg);
    }

    // ---- HTTP helpers

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!k.isEmpty()) q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return q;
    }

    private static String lastSegment(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    private static boolean isZip(byte[] b) {
        return b.length >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String hex(byte[] data) {
        try {
            return String.format("%040x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
