// 替身：应用后端（http://app.example/app/...）与天气服务（aliv18.data.moji.com）的 HTTP 入口，
// 也答代理形式（绝对 URI）的请求；另有静态图片、网页和视频。Java API 供测试与启动命令使用。
package com.veldato.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Set<String> broken = Collections.synchronizedSet(new HashSet<String>());

    private StubServer(int port) throws Exception {
        store = new Store(new File("stubs/server/data"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", this);
        http.start();
    }

    /** 启动服务，port 为 0 时取空闲端口；状态每次从种子数据重新载入。 */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** 最后一次发给该手机的验证码；purpose 为 register、forget 或 bind。 */
    public String code(String purpose, String phone) {
        synchronized (store) {
            return store.sent.get(purpose + "|" + phone);
        }
    }

    /** 审核通过一条评论（内容管理端的替身）。 */
    public boolean approve(String commentid) {
        synchronized (store) {
            for (JsonObject c : store.comments)
                if (commentid.equals(Store.s(c, "commentid")) && !Store.b(c, "_ok")) {
                    c.addProperty("_ok", true);
                    c.addProperty("audit_time", System.currentTimeMillis());
                    return true;
                }
            return false;
        }
    }

    /** 审核通过全部待审评论，返回条数。 */
    public int approveComments() {
        synchronized (store) {
            int n = 0;
            for (JsonObject c : store.comments) if (approve(Store.s(c, "commentid"))) n++;
            return n;
        }
    }

    public List<String> feedback() {
        synchronized (store) {
            return new ArrayList<>(store.feedback);
        }
    }

    /** 按手机号查用户（userid、phone、nickname、head_url），没有则为 null。 */
    public JsonObject user(String phone) {
        synchronized (store) {
            JsonObject u = store.byPhone(phone);
            return u == null ? null : Store.userView(u, "phone", null);
        }
    }

    /** 此后该接口（如 app/user/login）答 HTTP 500 和一页 HTML，如同出错的网关。 */
    public void breakPath(String apiPath) {
        broken.add(apiPath);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().toString(), query = "";
            if (raw.matches("(?i)https?://.*")) { // 代理形式：去掉协议与主机
                int i = raw.indexOf('/', raw.indexOf("://") + 3);
                raw = i < 0 ? "/" : raw.substring(i);
            }
            int q = raw.indexOf('?');
            if (q >= 0) {
                query = raw.substring(q + 1);
                raw = raw.substring(0, q);
            }
            String path = raw.replaceAll("/+", "/"), body = read(ex.getRequestBody());
            int app = path.indexOf("/app/");
            if (path.startsWith("/static/img/")) {
                // Every image path gets a generated 8x8 solid-colour PNG instead of a stored
                // picture. The colour comes from the path's hash, so the same path always yields
                // the same image.
                send(ex, "image/png", png(path.hashCode()));
            } else if (path.startsWith("/static/page/")) {
                // Any page path gets a generated HTML page that just shows the decoded path and
                // query, not real article content.
                String t = esc(path.substring(13)), body2 = esc(query);
                send(ex, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t
                        + "</title></head><body><h3>" + t + "</h3><p>" + body2 + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/static/video/") || path.startsWith("/static/live/")) {
                // 最小的 MP4 文件头（ftyp box）加一段空数据
                byte[] v = new byte[1024];
                System.arraycopy(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0}, 0, v, 0, 16);
                send(ex, "video/mp4", v);
            } else if (path.startsWith("/whapi/json/alicityweather/")) {
                String city = form(body + "&" + query, "cityId");
                JsonElement r;
                synchronized (store) {
                    // Weather answers come only from the seed file keyed by cityId, with forecast
                    // dates shifted to start today. No outside weather service is called.
                    r = weather(path.substring(27), city);
                }
                send(ex, "application/json;charset=UTF-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
            } else if (app >= 0 && broken.contains(path.substring(app + 1))) {
                send(ex, 500, "text/html; charset=utf-8", "<html><body><h1>500 Internal Server Error</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                JsonObject env = new JsonObject();
                try {
                    if (app < 0) throw new Store.Fail("接口不存在");
                    if (!Store.APP_KEY.equals(ex.getRequestHeaders().getFirst("appKey"))) throw new Store.Fail("appKey无效");
                    JsonObject b = new JsonObject();
                    if (!body.trim().isEmpty()) {
                        JsonElement e = new JsonParser().parse(body);
                        if (!e.isJsonObject()) throw new Store.Fail("参数错误");
                        b = e.getAsJsonObject();
                    }
                    JsonElement r;
                    synchronized (store) {
                        r = store.call(path.substring(app + 1), b, ex.getRequestHeaders().getFirst("token"));
                    }
                    env.addProperty("status", true);
                    env.addProperty("errormsg", "");
                    env.add("result", r);
                } catch (Store.Fail f) {
                    env.addProperty("status", false);
                    env.addProperty("errormsg", f.getMessage());
                    env.add("result", null);
                } catch (RuntimeException e) { // 请求体不是合法 JSON 等
                    env.addProperty("status", false);
                    env.addProperty("errormsg", "参数错误");
                    env.add("result", null);
                }
                send(ex, "application/json;charset=UTF-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, "application/json;charset=UTF-8",
                    "{\"status\":false,\"errormsg\":\"服务器错误\",\"result\":null}".getBytes(StandardCharsets.UTF_8));
        }
    }

    // 天气：condition、forecast15days、aqi，按城市 id 取种子数据
    private JsonElement weather(String kind, String city) {
        JsonObject c = store.weather.has(city) ? store.weather.getAsJsonObject(city) : null;
        if (c == null || !kind.matches("condition|forecast15days|aqi")) return Store.obj("code", 1, "msg", "城市不存在");
        JsonObject data = Store.obj("city", c.get("city").deepCopy());
        if (kind.equals("forecast15days")) {
            JsonArray f = c.getAsJsonArray("forecast").deepCopy();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            for (int i = 0; i < f.size(); i++)
                f.get(i).getAsJsonObject().addProperty("predictDate", day.format(new Date(System.currentTimeMillis() + i * 86400000L)));
            data.add("forecast", f);
        } else data.add(kind, c.get(kind).deepCopy());
        return Store.obj("code", 0, "msg", "success", "data", data);
    }

    private static String form(String body, String key) throws IOException {
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && URLDecoder.decode(kv.substring(0, i), "UTF-8").equals(key))
                return URLDecoder.decode(kv.substring(i + 1), "UTF-8").trim();
        }
        return "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (Exception ignored) {
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
        send(ex, 200, type, b);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        OutputStream o = ex.getResponseBody();
        o.write(b);
        o.close();
    }

    // 8x8 纯色 PNG，颜色由路径决定，便于区分不同图片
    static byte[] png(int seed) throws IOException {
        int n = 8, rgb = (seed & 0x9F9F9F) + 0x202020;
        byte[] raw = new byte[n * (1 + 3 * n)];
        for (int p = 0; p < raw.length; p++) {
            int x = p % (1 + 3 * n);
            raw[p] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw);
        d.close();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
