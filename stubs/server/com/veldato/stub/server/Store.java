// 替身：应用后端的业务状态与接口逻辑（账号、栏目、内容、互动、评论审核、反馈），种子数据取自 stubs/server/data。
// 种子数据里以 "_" 开头的键只供本类内部使用，不发给应用。
package com.veldato.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Store {
    static final String BASE = "http://app.example/static/", APP_KEY = "app-1";
    static final String[] VO = {"", "newsArticleVo", "onDemandVideoVo", "liveBroadcastVo"};

    static final class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    final SecureRandom rnd = new SecureRandom();
    final JsonObject config, ad, weather;
    final JsonArray boots, groups, banners, specials;
    final Map<String, JsonObject> sections = new HashMap<>(), users = new LinkedHashMap<>(), items = new LinkedHashMap<>();
    // sent：最后一次发出的验证码（供测试读取）；codes：尚未使用的验证码
    final Map<String, String> tokens = new HashMap<>(), binds = new HashMap<>(), sent = new HashMap<>(), codes = new HashMap<>();
    final Map<String, JsonObject> profiles = new HashMap<>();
    final Map<String, List<String>> subs = new HashMap<>(), collects = new HashMap<>();
    final Set<String> likes = new HashSet<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<String> feedback = new ArrayList<>();
    int seq;

    Store(File dir) throws Exception {
        long now = System.currentTimeMillis();
        config = read(dir, "config");
        weather = read(dir, "weather");
        JsonObject news = read(dir, "news"), media = read(dir, "media"), misc = read(dir, "misc");
        sections.put("home", news);
        sections.put("demand", media);
        for (JsonObject s : sections.values())
            for (JsonElement e : s.getAsJsonArray("channels")) {
                channel(e.getAsJsonObject());
                for (JsonElement c : e.getAsJsonObject().getAsJsonArray("children")) channel(c.getAsJsonObject());
            }
        banners = news.getAsJsonArray("banners");
        specials = news.getAsJsonArray("specials");
        for (JsonElement e : news.getAsJsonArray("articles")) item(e.getAsJsonObject(), 1, "articleid", now);
        for (JsonElement e : media.getAsJsonArray("videos")) item(e.getAsJsonObject(), 2, "videoid", now);
        for (JsonElement e : media.getAsJsonArray("lives")) item(e.getAsJsonObject(), 3, "liveid", now);
        boots = misc.getAsJsonArray("boots");
        ad = misc.getAsJsonObject("ad");
        groups = misc.getAsJsonArray("groups");
        for (JsonElement e : misc.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String id = s(u, "userid");
            users.put(id, u);
            for (JsonElement l : u.getAsJsonArray("_likes")) likes.add(id + "|" + l.getAsString());
            List<String> c = new ArrayList<>();
            for (JsonElement l : u.getAsJsonArray("_collects")) c.add(l.getAsString());
            collects.put(id, c);
        }
        for (JsonElement e : misc.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            long t = now - c.get("_t").getAsLong() * 60000;
            c.addProperty("commentid", "cm" + (++seq));
            c.addProperty("createtime", t);
            c.addProperty("audit_time", t + 60000);
            c.addProperty("_ok", true);
            if (!c.has("top")) c.addProperty("top", false);
            comments.add(c);
        }
    }

    static JsonObject read(File dir, String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(dir, name + ".json").toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace("@/", BASE)).getAsJsonObject();
    }

    static void channel(JsonObject c) {
        if (!c.has("fixed")) c.addProperty("fixed", false);
        if (!c.has("children")) c.add("children", new JsonArray());
    }

    void item(JsonObject o, int type, String idKey, long now) {
        String id = s(o, idKey);
        o.addProperty("_type", type);
        o.addProperty("_id", id);
        for (String k : new String[]{"allow_like", "allow_comment", "allow_share", "allow_collect"})
            if (!o.has(k)) o.addProperty(k, true);
        if (!o.has("top")) o.addProperty("top", false);
        if (!o.has("likeNumber")) o.addProperty("likeNumber", 0);
        if (type == 1) {
            if (!o.has("cover_photo")) o.addProperty("cover_photo", "");
            o.addProperty("article_url", BASE + "page/article/" + id);
        } else if (!o.has("count_play")) o.addProperty("count_play", 0);
        if (type == 3) {
            // Seed schedules are relative in this stub: _from and _to are hours from load time,
            // and _t elsewhere is minutes before it. Dates therefore move with each start instead
            // of staying fixed.
            long start = now + (long) (o.get("_from").getAsDouble() * 3600000);
            o.addProperty("expiry_date_start", start);
            o.addProperty("expiry_date_end", now + (long) (o.get("_to").getAsDouble() * 3600000));
            o.addProperty("createtime", start - 86400000L);
        } else o.addProperty("updatetime", now - o.get("_t").getAsLong() * 60000);
        items.put(id, o);
    }

    // ---- 小工具 ----
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String k, int def) {
        try {
            return Integer.parseInt(s(o, k).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean b(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    static JsonObject strip(JsonObject o) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getKey().startsWith("_")) v.add(e.getKey(), e.getValue().deepCopy());
        return v;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    String need(String uid) {
        if (uid == null) throw new Fail("请先登录");
        return uid;
    }

    // ---- 内容 ----
    JsonObject item(String id, String type) {
        JsonObject o = items.get(id);
        if (o == null || !s(o, "_type").equals(type)) throw new Fail("内容不存在");
        return o;
    }

    // 带当前用户点赞/收藏状态与已审核评论数的内容
    JsonObject view(JsonObject o, String uid) {
        JsonObject v = strip(o);
        String id = s(o, "_id");
        int n = 0;
        for (JsonObject c : comments) if (b(c, "_ok") && id.equals(s(c, "_target"))) n++;
        v.addProperty("commentNumber", n);
        v.addProperty("whetherLike", likes.contains(uid + "|" + id));
        v.addProperty("whetherCollect", uid != null && collects.get(uid).contains(id));
        return v;
    }

    List<JsonObject> list(int type, String ch) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : items.values())
            if (s(o, "_type").equals("" + type) && (ch == null || ch.equals(s(o, "_ch")))) l.add(o);
        Collections.sort(l, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("updatetime").getAsLong(), a.get("updatetime").getAsLong());
            }
        });
        return l;
    }

    JsonObject topNormal(List<JsonObject> l, String uid) {
        JsonArray top = new JsonArray(), normal = new JsonArray();
        for (JsonObject o : l) (b(o, "top") ? top : normal).add(view(o, uid));
        return obj("topList", top, "normalList", normal);
    }

    String liveState(JsonObject o) {
        long now = System.currentTimeMillis();
        return now < o.get("expiry_date_start").getAsLong() ? "1" : now < o.get("expiry_date_end").getAsLong() ? "0" : "2";
    }

    // ---- 栏目 ----
    JsonObject channel(String sec, String id, boolean deep) {
        for (JsonElement e : sections.get(sec).getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (id.equals(s(c, "channelid"))) return c;
            if (deep) for (JsonElement k : c.getAsJsonArray("children"))
                if (id.equals(s(k.getAsJsonObject(), "channelid"))) return k.getAsJsonObject();
        }
        return null;
    }

    List<String> subs(String sec, String uid) {
        List<String> l = uid == null ? null : subs.get(sec + "|" + uid);
        if (l == null) {
            l = new ArrayList<>();
            for (JsonElement e : sections.get(sec).getAsJsonArray("channels"))
                if (b(e.getAsJsonObject(), "_def")) l.add(s(e.getAsJsonObject(), "channelid"));
            if (uid != null) subs.put(sec + "|" + uid, l);
        }
        return l;
    }

    JsonObject userChannels(String sec, String uid) {
        JsonArray fixed = new JsonArray(), def = new JsonArray(), mine = new JsonArray();
        for (JsonElement e : sections.get(sec).getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (b(c, "fixed")) fixed.add(strip(c));
            else if (b(c, "_def")) def.add(strip(c));
        }
        for (String id : subs(sec, uid)) mine.add(strip(channel(sec, id, false)));
        return obj("using_FixedChannel", fixed, "using_NotFixedChannel", def, "subscribeList", mine);
    }

    JsonArray usable(String sec) {
        JsonArray r = new JsonArray();
        for (JsonElement t : sections.get(sec).getAsJsonArray("types")) {
            JsonArray l = new JsonArray();
            for (JsonElement e : sections.get(sec).getAsJsonArray("channels")) {
                JsonObject c = e.getAsJsonObject();
                if (!b(c, "fixed") && s(c, "channel_typeid").equals(s(t.getAsJsonObject(), "channel_typeid"))) l.add(strip(c));
            }
            if (l.size() > 0) {
                JsonObject g = t.getAsJsonObject().deepCopy();
                g.add("channel_list", l);
                r.add(g);
            }
        }
        return r;
    }

    JsonElement subscribe(String sec, String uid, JsonObject b, boolean on) {
        List<String> l = subs(sec, need(uid));
        String id = s(b, "channelid");
        JsonObject c = channel(sec, id, false);
        if (c == null) throw new Fail("栏目不存在");
        if (b(c, "fixed")) throw new Fail("固定栏目不可更改");
        if (on && !l.contains(id)) l.add(id);
        if (!on) l.remove(id);
        return null;
    }

    JsonObject homeData(JsonObject b, String uid) {
        String ch = s(b, "channelid");
        if (channel("home", ch, true) == null) throw new Fail("栏目不存在");
        int size = Math.max(1, num(b, "pageSize", 10));
        List<JsonObject> all = list(1, ch), top = new ArrayList<>(), normal = new ArrayList<>();
        for (JsonObject o : all) (b(o, "top") ? top : normal).add(o);
        String cur = s(b, "updatetime").trim();
        int from;
        if (!cur.isEmpty() && !cur.equals("0")) { // 游标：取早于该时间的文章
            long t;
            try {
                t = Long.parseLong(cur);
            } catch (NumberFormatException e) {
                throw new Fail("参数错误");
            }
            from = 0;
            while (from < normal.size() && normal.get(from).get("updatetime").getAsLong() >= t) from++;
            top.clear();
        } else { // 页码（缺省为第一页）
            int p = Math.max(1, num(b, "pageNo", 1));
            from = Math.min(normal.size(), (p - 1) * size);
            if (p > 1) top.clear();
        }
        int to = Math.min(normal.size(), from + size);
        JsonArray bl = new JsonArray(), sl = new JsonArray(), tl = new JsonArray(), al = new JsonArray();
        for (JsonElement e : banners) if (ch.equals(s(e.getAsJsonObject(), "_ch"))) bl.add(strip(e.getAsJsonObject()));
        for (JsonElement e : specials) if (ch.equals(s(e.getAsJsonObject(), "channelid"))) sl.add(special(e.getAsJsonObject()));
        for (JsonObject o : top) tl.add(view(o, uid));
        for (JsonObject o : normal.subList(from, to)) al.add(view(o, uid));
        return obj("banner_list", bl, "special_list", sl, "top_list", tl, "article_list", al, "hasMore", to < normal.size());
    }

    JsonObject special(JsonObject sp) {
        JsonObject v = strip(sp);
        v.addProperty("article_number", sp.getAsJsonArray("_articles").size());
        return v;
    }

    // ---- 账号 ----
    JsonObject byPhone(String phone) {
        for (JsonObject u : users.values()) if (phone.equals(s(u, "phone"))) return u;
        return null;
    }

    static String phone(JsonObject b) {
        String p = s(b, "phone").trim();
        if (!p.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        return p;
    }

    static String password(String p) {
        if (p.length() < 8 || p.length() > 16) throw new Fail("密码长度应为8-16位");
        return p;
    }

    /**
     * In this stub no text message goes out: the six-digit code is only printed to standard output
     * and kept under purpose|phone in sent and codes, where tests read it through StubServer.code.
     */
    JsonElement sendCode(String purpose, String phone) {
        String c = String.format("%06d", rnd.nextInt(1000000));
        sent.put(purpose + "|" + phone, c);
        codes.put(purpose + "|" + phone, c);
        System.out.println("[短信] " + phone + " " + purpose + " 验证码 " + c);
        return null;
    }

    void useCode(String purpose, String phone, JsonObject b) {
        String c = codes.get(purpose + "|" + phone);
        if (c == null || !c.equals(s(b, "code").trim())) throw new Fail("验证码错误");
        codes.remove(purpose + "|" + phone);
    }

    JsonObject newUser(String phone, String pwd, String nickname, String head) {
        int n = users.size() + 1;
        while (users.containsKey("u" + n)) n++;
        JsonObject u = obj("userid", "u" + n, "phone", phone, "nickname", nickname,
                "head_url", head.isEmpty() ? BASE + "img/avatar.png" : head, "_joined", new JsonArray());
        if (pwd != null) u.addProperty("password", pwd);
        users.put("u" + n, u);
        collects.put("u" + n, new ArrayList<String>());
        return u;
    }

    JsonObject session(JsonObject u, String loginType, String openid) {
        byte[] t = new byte[16];
        rnd.nextBytes(t);
        String token = hex(t);
        tokens.put(token, s(u, "userid"));
        JsonObject v = userView(u, loginType, openid);
        v.addProperty("token", token);
        return v;
    }

    static JsonObject userView(JsonObject u, String loginType, String openid) {
        JsonObject v = obj("userid", s(u, "userid"), "phone", s(u, "phone"), "head_url", s(u, "head_url"), "loginType", loginType);
        if (u.has("nickname")) v.add("nickname", u.get("nickname"));
        if (openid != null) v.addProperty("openid", openid);
        return v;
    }

    void revoke(String uid) {
        tokens.values().removeAll(Collections.singleton(uid));
    }

    String hmac(Mac mac, long t) {
        return hex(mac.doFinal(String.valueOf(t).getBytes(StandardCharsets.UTF_8)));
    }

    JsonElement authorized(JsonObject b) throws Exception {
        String lt = s(b, "loginType"), oid;
        if (lt.equals("weixin")) {
            String code = s(b, "weixinCode");
            if (code.isEmpty()) throw new Fail("授权失败");
            // 没有微信服务可问：由授权码导出固定的 openid
            oid = "wx" + hex(MessageDigest.getInstance("SHA-1").digest(code.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } else if (lt.equals("qq")) {
            // As with weixin, no QQ service is asked here: the openid inside qqParams is accepted
            // as sent. The whole object is kept as the profile that bindPhone later uses for
            // nickname and figureurl.
            JsonObject q = b.has("qqParams") && b.get("qqParams").isJsonObject() ? b.getAsJsonObject("qqParams") : null;
            oid = s(q, "openid");
            if (oid.isEmpty()) throw new Fail("授权失败");
            profiles.put(lt + "|" + oid, q);
        } else throw new Fail("不支持的登录方式");
        String uid = binds.get(lt + "|" + oid);
        return uid == null ? obj("userid", "", "loginType", lt, "openid", oid) : userView(users.get(uid), lt, oid);
    }

    JsonElement bindPhone(JsonObject b) {
        String p = phone(b), lt = s(b, "loginType"), oid = s(b, "openid");
        if (lt.isEmpty() || oid.isEmpty()) throw new Fail("参数错误");
        useCode("bind", p, b);
        JsonObject u = byPhone(p);
        if (u == null) {
            JsonObject q = profiles.get(lt + "|" + oid);
            u = newUser(p, null, q == null ? null : s(q, "nickname"), s(q, "figureurl"));
        }
        binds.put(lt + "|" + oid, s(u, "userid"));
        return userView(u, lt, oid);
    }

    JsonElement automatic(JsonObject b) throws Exception {
        String lt = s(b, "loginType"), oid = s(b, "openid"), secret = s(b, "secret");
        long ts;
        try {
            ts = Long.parseLong(s(b, "timestamp"));
        } catch (NumberFormatException e) {
            throw new Fail("参数错误");
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        boolean ok = false;
        for (long t = ts - 1000; t <= ts + 1000 && !ok; t++) ok = hmac(mac, t).equals(secret);
        if (!ok) throw new Fail("签名校验失败");
        String uid = binds.get(lt + "|" + oid);
        if (uid == null) throw new Fail("账号未绑定");
        return session(users.get(uid), lt, oid);
    }

    // ---- 互动 ----
    JsonElement interact(String what, String uid, JsonObject b) {
        need(uid);
        String id = s(b, "targetid");
        JsonObject o = item(id, s(b, "type"));
        String key = uid + "|" + id;
        List<String> mine = collects.get(uid);
        if (what.equals("comment")) {
            if (!b(o, "allow_comment")) throw new Fail("该内容不允许评论");
            String text = s(b, "content").trim();
            if (text.isEmpty()) throw new Fail("请输入评论内容");
            // New comments are stored with _ok false and stay out of counts and lists. The only
            // way to publish them here is StubServer.approve or approveComments, since this stub
            // has no moderation side.
            comments.add(obj("commentid", "cm" + (++seq), "_uid", uid, "_target", id, "comment_content", text,
                    "createtime", System.currentTimeMillis(), "_ok", false, "top", false));
        } else if (what.equals("like")) {
            if (!b(o, "allow_like")) throw new Fail("该内容不允许点赞");
            if (likes.add(key)) o.addProperty("likeNumber", o.get("likeNumber").getAsInt() + 1);
        } else if (what.equals("unLike")) {
            if (likes.remove(key)) o.addProperty("likeNumber", Math.max(0, o.get("likeNumber").getAsInt() - 1));
        } else if (what.equals("collect")) {
            if (!b(o, "allow_collect")) throw new Fail("该内容不允许收藏");
            if (!mine.contains(id)) mine.add(0, id);
        } else if (what.equals("unCollect")) {
            mine.remove(id);
        } else throw new Fail("接口不存在");
        return null;
    }

    JsonObject commentList(JsonObject b) {
        String id = s(item(s(b, "targetid"), s(b, "type")), "_id");
        JsonArray top = new JsonArray(), normal = new JsonArray();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JsonObject c = comments.get(i);
            if (!b(c, "_ok") || !id.equals(s(c, "_target"))) continue;
            JsonObject u = users.get(s(c, "_uid"));
            (b(c, "top") ? top : normal).add(obj("user_nickname", s(u, "nickname"), "user_head_url", s(u, "head_url"),
                    "comment_content", s(c, "comment_content"), "audit_time", c.get("audit_time")));
        }
        return obj("topList", top, "normalList", normal);
    }

    JsonArray myComments(String uid) {
        JsonArray r = new JsonArray();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JsonObject c = comments.get(i);
            if (!uid.equals(s(c, "_uid"))) continue;
            JsonObject o = items.get(s(c, "_target"));
            int t = o.get("_type").getAsInt();
            r.add(obj("type", t, "commentid", s(c, "commentid"), "comment_content", s(c, "comment_content"),
                    "createtime", c.get("createtime"), VO[t], view(o, uid)));
        }
        return r;
    }

    JsonElement removeComment(String uid, JsonObject b) {
        String id = s(b, "commentid");
        for (JsonObject c : comments)
            if (id.equals(s(c, "commentid")) && uid.equals(s(c, "_uid")) && s(b, "targetid").equals(s(c, "_target"))) {
                comments.remove(c);
                return null;
            }
        throw new Fail("评论不存在");
    }

    JsonArray myCollect(String uid) {
        JsonArray r = new JsonArray();
        for (String id : collects.get(uid)) {
            JsonObject o = items.get(id);
            int t = o.get("_type").getAsInt();
            r.add(obj("type", t, VO[t], view(o, uid)));
        }
        return r;
    }

    JsonArray myActivity(String uid) {
        JsonArray r = new JsonArray();
        for (JsonElement j : users.get(uid).getAsJsonArray("_joined"))
            for (JsonElement g : groups)
                for (JsonElement a : g.getAsJsonObject().getAsJsonArray("appActivityVoList"))
                    if (j.getAsString().equals(s(a.getAsJsonObject(), "activityid"))) r.add(a.deepCopy());
        return r;
    }

    JsonArray search(String uid, JsonObject b) {
        String type = s(b, "type"), info = s(b, "info").trim().toLowerCase();
        if (!type.matches("[123]")) throw new Fail("参数错误");
        JsonArray r = new JsonArray();
        for (JsonObject o : items.values())
            if (s(o, "_type").equals(type) && (s(o, "title") + s(o, "live_name")).toLowerCase().contains(info)) r.add(view(o, uid));
        return r;
    }

    // ---- 路由 ----
    JsonElement call(String route, JsonObject b, String token) throws Exception {
        String uid = tokens.get(token == null ? "" : token.trim());
        switch (route) {
            case "app/user/login": {
                JsonObject u = byPhone(s(b, "phone").trim());
                if (u == null || !u.has("password") || !s(u, "password").equals(s(b, "password")))
                    throw new Fail("用户名或密码错误");
                return session(u, "phone", null);
            }
            case "app/user/getRegisterCode": {
                String p = phone(b);
                if (byPhone(p) != null) throw new Fail("该手机号已注册");
                return sendCode("register", p);
            }
            case "app/user/register": {
                String p = phone(b), pwd = password(s(b, "password"));
                if (byPhone(p) != null) throw new Fail("该手机号已注册");
                useCode("register", p, b);
                newUser(p, pwd, null, "");
                return null;
            }
            case "app/user/getForgetPasswordCode": {
                String p = phone(b);
                if (byPhone(p) == null) throw new Fail("该手机号未注册");
                return sendCode("forget", p);
            }
            case "app/user/forgetPassword": {
                String p = phone(b), pwd = password(s(b, "password"));
                JsonObject u = byPhone(p);
                if (u == null) throw new Fail("该手机号未注册");
                useCode("forget", p, b);
                u.addProperty("password", pwd);
                revoke(s(u, "userid"));
                return null;
            }
            case "app/user/changePassword": {
                JsonObject u = users.get(need(uid));
                if (!u.has("password") || !s(u, "password").equals(s(b, "oldPassword"))) throw new Fail("原密码错误");
                u.addProperty("password", password(s(b, "newPassword")));
                revoke(uid);
                return null;
            }
            case "app/user/authorizedLogin":
                return authorized(b);
            case "app/user/getAuthorizedLoginBindPhoneCode": {
                String p = phone(b);
                sendCode("bind", p);
                return obj("phone", p);
            }
            case "app/user/authorizedLoginBindPhone":
                return bindPhone(b);
            case "app/user/automaticLogin":
                return automatic(b);
            case "app/config/getConfig":
                return config.deepCopy();
            case "app/BootPage/getBootPage":
                return boots.deepCopy();
            case "app/BootPage/getEmbeddedAdv":
                return ad.deepCopy();
            case "app/HomePage/getUserChannelList":
                return userChannels("home", uid);
            case "app/HomePage/getUsableChannelList":
                return usable("home");
            case "app/HomePage/subscribeChannel":
                return subscribe("home", uid, b, true);
            case "app/HomePage/unsubscribeChannel":
                return subscribe("home", uid, b, false);
            case "app/HomePage/appHomeData":
                return homeData(b, uid);
            case "app/HomePage/getNewsSpecialList": {
                for (JsonElement e : specials)
                    if (s(b, "specialid").equals(s(e.getAsJsonObject(), "specialid"))) {
                        JsonArray r = new JsonArray();
                        for (JsonElement a : e.getAsJsonObject().getAsJsonArray("_articles"))
                            r.add(view(items.get(a.getAsString()), uid));
                        return r;
                    }
                throw new Fail("专题不存在");
            }
            case "app/newsArticle/newsArticleDetails": { // 已下线的文章答空
                JsonObject o = item(s(b, "articleid"), "1");
                return b(o, "_offline") ? null : view(o, uid);
            }
            case "app/onDemand/getDemandChannelList":
                return userChannels("demand", uid);
            case "app/onDemand/getUsableChannelList":
                return usable("demand");
            case "app/onDemand/subscribe":
                return subscribe("demand", uid, b, true);
            case "app/onDemand/unsubscribe":
                return subscribe("demand", uid, b, false);
            case "app/onDemand/demandVideoList": {
                String ch = s(b, "channelid");
                if (channel("demand", ch, true) == null) throw new Fail("栏目不存在");
                return topNormal(list(2, ch), uid);
            }
            case "app/onDemand/demandVideoDetails":
                return view(item(s(b, "videoid"), "2"), uid);
            case "app/onDemand/addPlayCount":
            case "app/liveBroad/addPlayCount": {
                boolean video = route.startsWith("app/onDemand");
                JsonObject o = item(s(b, video ? "videoid" : "liveid"), video ? "2" : "3");
                o.addProperty("count_play", o.get("count_play").getAsInt() + 1);
                return null;
            }
            case "app/liveBroad/liveBroadList": {
                String type = s(b, "type");
                if (!type.matches("[012]")) throw new Fail("参数错误");
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject o : items.values())
                    if (s(o, "_type").equals("3") && liveState(o).equals(type)) l.add(o);
                return topNormal(l, uid);
            }
            case "app/liveBroad/liveBroadcastDetails":
                return view(item(s(b, "liveid"), "3"), uid);
            case "app/Interaction/getUserCommentList":
                return commentList(b);
            case "app/Interaction/comment":
            case "app/Interaction/like":
            case "app/Interaction/unLike":
            case "app/Interaction/collect":
            case "app/Interaction/unCollect":
                return interact(route.substring(16), uid, b);
            case "app/personCenter/getMyCollect":
                return myCollect(need(uid));
            case "app/personCenter/getMyComment":
                return myComments(need(uid));
            case "app/personCenter/removeMyComment":
                return removeComment(need(uid), b);
            case "app/personCenter/myActivity":
                return myActivity(need(uid));
            case "app/personCenter/suggestionsBack": {
                String text = s(b, "content").trim();
                if (text.isEmpty()) throw new Fail("请输入反馈内容");
                feedback.add(text);
                return null;
            }
            case "app/activity/activityList":
                return groups.deepCopy();
            case "app/search/searchByTypeInfo":
                return search(uid, b);
            default:
                throw new Fail("接口不存在");
        }
    }
}
