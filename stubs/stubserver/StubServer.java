/*
 * Stand-in for the app's server (the paths under Config.IP listed in shared/api.md) and for the
 * outside services the app calls by address: Tencent map reverse geocoding (ws/geocoder/v1/),
 * Baidu translation (api/trans/vip/translate), WeChat sign-in (sns/...), Weibo user info
 * (2/users/show.json) and the H5 pages under Config.H5_BASE (h5/...). All state is kept in memory
 * and starts from seed.json; uploaded files are served back under files/.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String PENDING = "10150001", AGREED = "10150002", REFUSED = "10150003";

    private HttpServer server;
    private String baseUrl;
    /** The whole state: seed.json as loaded, changed by the requests. */
    private JSONObject db;
    private final Map<String, Part> files = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // token -> userNo
    private final Map<String, String> codes = new HashMap<>();      // phoneCode-phoneNo -> code
    private final Map<String, String> wxTokens = new HashMap<>();   // WeChat token -> openid
    private final Random random = new Random();
    private String bdAppId = "", bdKey = "";
    private int seq = 60000;

    // The request being handled (handle is synchronized).
    private Map<String, String> p;
    private List<Part> parts;

    static class Part {
        String name, file, type;
        byte[] data;
    }

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getBaseUrl());
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and loads the seed. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        db = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", baseUrl), Feature.OrderedField);
        for (Map.Entry<String, Object> e : ((JSONObject) db.remove("files")).entrySet()) {
            Part f = new Part();
            f.type = "image/png";
            f.data = Base64.getDecoder().decode((String) e.getValue());
            files.put(e.getKey(), f);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The app's Config.BDFY_KEY (appid) and Config.BDFY_PWD (key) that translation signs with. */
    public void setTranslateKeys(String appid, String key) {
        bdAppId = appid;
        bdKey = key;
    }

    /** The code last sent by sendSecurityCode to this phone, null when none is pending. */
    public synchronized String getSentCode(String phoneCode, String phoneNo) {
        return codes.get(phoneCode + "-" + phoneNo);
    }

    /** Signs in the phone's user (made if new) as securityCodeLogin does: the user with a fresh token. */
    public synchronized JSONObject signIn(String phoneCode, String phoneNo) {
        JSONObject u = find(users(), "phoneNo", phoneNo, "phoneCode", phoneCode);
        if (u == null) u = newUser("用户" + phoneNo.substring(Math.max(0, phoneNo.length() - 4)), "", "");
        u.put("phoneCode", phoneCode);
        u.put("phoneNo", phoneNo);
        return login(u);
    }

    public synchronized void addBalance(String userNo, int peaches) {
        JSONObject u = users().getJSONObject(userNo);
        u.put("accountAmount", u.getIntValue("accountAmount") + peaches);
    }

    /** Marks a WeChat recharge order paid and credits its peaches; false if unknown or paid. */
    public synchronized boolean payOrder(String prepayid) {
        JSONObject o = db.getJSONObject("orders").getJSONObject(prepayid);
        if (o == null || o.getBooleanValue("paid")) return false;
        o.put("paid", true);
        addBalance(o.getString("userNo"), o.getIntValue("peachNumber") + o.getIntValue("givpeachNumbe"));
        return true;
    }

    /** The live state (users, groups, friends, groupInvites, notices, circles, jobs, deals, orders...). */
    public JSONObject getState() {
        return db;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        p = new HashMap<>();
        parts = new ArrayList<>();
        form(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9));
        else form(new String(body, StandardCharsets.UTF_8));
        System.out.println("[StubServer] " + ex.getRequestMethod() + " " + path + " " + p);
        int status = 200;
        String contentType = "application/json;charset=utf-8";
        byte[] out;
        if (path.startsWith("h5/")) {
            contentType = "text/html;charset=utf-8";
            out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head><body><p>"
                    + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("files/")) {
            Part f = files.get(path.substring(6));
            status = f == null ? 404 : 200;
            contentType = f == null ? "text/plain" : f.type;
            out = f == null ? new byte[0] : f.data;
        } else {
            Object reply;
            try {
                reply = outside(path);
                if (reply == null) reply = api(path);
            } catch (Fail f) {
                reply = row("code", f.code, "message", f.getMessage());
                if ("404".equals(f.code)) status = 404;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = row("code", "500", "message", "服务器错误");
                status = 500;
            }
            out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---- the app's server ----

    private Object api(String path) {
        if (path.startsWith("v2/merchants/pageQuery") && path.endsWith("Merchants")) {
            JSONArray list = db.getJSONObject("merchants").getJSONArray(path.substring(22, path.length() - 9));
            if (list == null) throw new Fail("404", "接口不存在");
            List<Object> rows = new ArrayList<>();
            for (JSONObject m : each(list)) if (has(m.getString("merchantName"), s("keyWord"))) rows.add(m);
            return page(rows);
        }
        JSONObject me, u, g, r;
        List<Object> rows = new ArrayList<>();
        switch (path) {
            // users and login
            case "v2/userLogin/getMobilePrefixs":
                return ok(db.getJSONArray("prefixes"), null);
            case "v2/userLogin/sendSecurityCode": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(s("phoneCode") + "-" + need("phoneNo"), code);
                System.out.println("[StubServer] 验证码 " + s("phoneCode") + " " + s("phoneNo") + ": " + code);
                return ok(null, "验证码已发送");
            }
            case "v2/userLogin/securityCodeLogin": {
                String key = s("phoneCode") + "-" + need("phoneNo");
                if (!need("securityCode").equals(codes.get(key))) throw fail("验证码错误，请重新输入");
                codes.remove(key);
                return ok(signIn(s("phoneCode"), s("phoneNo")), "登录成功");
            }
            case "v2/user/otherlogin": {
                String app = need("otherAppName"), id = need("otherAppId");
                u = null;
                for (JSONObject x : each(users().values())) if (id.equals(apps(x).getString(app))) u = x;
                if (u == null) {
                    u = newUser(s("nickName"), s("userHead"), s("sexNo"));
                    apps(u).put(app, id);
                }
                u.put("deviceNo", s("deviceNo"));
                return ok(login(u), "登录成功");
            }
            case "v2/usersetting/bindotherlogin": {
                me = me();
                String app = "10320001".equals(s("otherAppType")) ? "微信" : "10320002".equals(s("otherAppType")) ? "QQ"
                        : "10320003".equals(s("otherAppType")) ? "新浪" : null;
                if (app == null) throw fail("不支持的账号类型");
                String id = need("otherAppId");
                for (JSONObject x : each(users().values()))
                    if (x != me && id.equals(apps(x).getString(app))) throw fail("该账号已绑定其他用户");
                apps(me).put(app, id);
                return ok(null, "绑定成功");
            }
            case "v2/userLogin/userstates":
                me = me();
                me.put("lat", s("latCode"));
                me.put("log", s("logCode"));
                return ok(null, null);
            case "v2/userLogin/userNoLogin":
            case "v2/user/findbyiduserinfo":
                return ok(me(), null);

            // home and lists
            case "v2/uiControl/homepage": {
                String city = s("cityName");
                final double lat = num(s("lat")), log = num(s("log"));
                List<JSONObject> circles = new ArrayList<>();
                for (JSONObject c : each(db.getJSONArray("circles"))) if (sameCity(c, city)) circles.add(0, c);
                if (!Double.isNaN(lat + log))
                    circles.sort(Comparator.comparingDouble(c -> km(lat, log, num(c.get("lat")), num(c.get("lng")))));
                for (JSONObject c : circles) {
                    u = users().getJSONObject(c.getString("userNo"));
                    double d = km(lat, log, num(c.get("lat")), num(c.get("lng")));
                    rows.add(row("circleNo", c.get("circleNo"), "circleImg", c.get("circleImg"), "likeNum", c.get("likeNum"),
                            "userHead", u.get("userHead"), "userName", u.get("nickName"),
                            "distance", Double.isNaN(d) ? "" : d < 1 ? Math.round(d * 1000) + "m" : String.format("%.1fkm", d)));
                }
                r = page(rows);
                r.put("navigation", db.getJSONArray("navigation"));
                JSONArray people = new JSONArray(), hot = new JSONArray();
                for (JSONObject x : each(users().values()))
                    if (x.getBooleanValue("isCattlePeople") && sameCity(x, city)) people.add(cattle(x));
                List<JSONObject> groups = new ArrayList<>();
                for (JSONObject x : each(groups().values())) if (sameCity(x, city)) groups.add(x);
                groups.sort(Comparator.comparingInt(x -> -x.getJSONArray("members").size()));
                for (JSONObject x : groups.subList(0, Math.min(10, groups.size())))
                    hot.add(row("group_no", x.get("groupNo"), "group_name", x.get("groupName"), "group_head", x.get("groupHead")));
                r.put("cityCattlePeople", people);
                r.put("hotGroup", hot);
                return r;
            }
            case "v2/uiControl/cattlepeople":
                for (JSONObject x : each(users().values()))
                    if (x.getBooleanValue("isCattlePeople") && sameCity(x, s("cityName")) && has(x.getString("nickName"), s("userName")))
                        rows.add(cattle(x));
                return page(rows);
            case "v2/uiControl/details": {
                me = me();
                u = user(need("cattelUserNo"));
                r = cattle(u);
                r.put("enough", me.getIntValue("accountAmount") >= u.getIntValue("cattle_worth"));
                // a request the viewer has sent counts too, so the add button stays hidden
                boolean sent = false;
                for (JSONObject f : each(db.getJSONArray("friends")))
                    sent |= PENDING.equals(f.get("state")) && f.get("userNo").equals(me.get("userNo"))
                            && f.get("friendNo").equals(u.get("userNo"));
                r.put("friend", sent || friendship(me, u) != null);
                return ok(r, null);
            }
            case "v2/choiceUserPay/flatPeachPay": {
                me = me();
                u = user(need("friendNo"));
                int worth = u.getIntValue("cattle_worth");
                if (me.getIntValue("accountAmount") < worth) throw fail("蟠桃不足，请先充值");
                JSONObject invite = applyFriend(me, u, worth > 0 ? "已支付" + worth + "蟠桃" : "");
                addBalance(me.getString("userNo"), -worth);
                addBalance(u.getString("userNo"), worth);
                return ok(row("inviteNo", invite.get("inviteNo")), null);
            }
            case "v2/companyRecruitment/pageQueryList":
                for (JSONObject j : reversed("jobs")) {
                    String type = typeName("positionTypes", j.getString("positionType"));
                    if (sameCity(j, s("cityName")) && (has(j.getString("companyName"), s("keyWord"))
                            || has(j.getString("jobDescription"), s("keyWord")) || has(type, s("keyWord"))))
                        rows.add(row("recruitmentNo", j.get("recruitmentNo"), "companyLogo", j.get("companyLogo"),
                                "companyName", j.get("companyName"), "positionType", type, "staffSize", j.get("staffSize"),
                                "jobSalary", j.get("jobSalary"), "jobDescription", j.get("jobDescription")));
                }
                return page(rows);
            case "v2/companyRecruitment/queryPositionTypeList":
                return ok(db.getJSONArray("positionTypes"), null);
            case "v2/companyRecruitment/release":
                me = me();
                need("companyName");
                need("positionType");
                return ok(post("jobs", "recruitmentNo", me).get("recruitmentNo"), "发布成功");
            case "v2/overseasBusiness/pageQueryList":
                for (JSONObject b : each(db.getJSONArray("overseas")))
                    if (has(b.getString("businessTitle"), s("keyWord")) || has(b.getString("targetContent"), s("keyWord"))) rows.add(b);
                return page(rows);
            case "v2/onetomorecity/listmorecity":
                return ok(row("inlandcity", db.get("inlandcity"), "foreigncity", db.get("foreigncity")), null);
            case "v2/chineseCircle/releaseCircle": {
                me = me();
                List<String> img = store("img");
                if (img.isEmpty()) throw fail("请选择图片");
                p.put("circleImg", img.get(0));
                r = post("circles", "circleNo", me);
                r.put("likeNum", 0);
                return ok(r.get("circleNo"), "发布成功");
            }
            case "v2/upload/ftpImg": {
                me();
                List<String> img = store("img");
                if (img.isEmpty()) throw fail("请选择图片");
                return ok(img.get(0), null);
            }
            case "v2/usedDeal/queryUsedType":
                return ok(db.getJSONArray("usedTypes"), null);
            case "v2/usedDeal/releaseUsedDeal": {
                me = me();
                need("usedTitle");
                need("price");
                List<String> img = store("usedImg");
                r = post("deals", "usedNo", me);
                r.put("usedImg", img);
                return ok(r.get("usedNo"), "发布成功");
            }
            case "v2/mobileVersion/queryMobileVersion":
                return ok(db.get("version"), null);
            case "v2/marketingPopSet/queryMarketingPop":
                return ok(db.get("marketingPop"), null);
            case "v2/myWalletApi/queryUserAccount":
                return ok(row("accountAmount", me().getIntValue("accountAmount")), null);
            case "v2/myWalletApi/queryRechargeSetMealList":
                return ok(db.getJSONArray("rechargeSets"), null);
            case "v2/myWalletApi/wxRecharge": {
                me = me();
                JSONObject order = row("prepayid", "wx" + no(), "userNo", me.get("userNo"), "amount", need("amount"),
                        "peachNumber", (int) num(need("peachNumber")), "givpeachNumbe", (int) num(s("givpeachNumbe")), "paid", false);
                db.getJSONObject("orders").put(order.getString("prepayid"), order);
                r = row("partnerid", "1900000109", "prepayid", order.get("prepayid"), "noncestr", token().substring(0, 16),
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay");
                r.put("sign", md5("noncestr=" + r.get("noncestr") + "&package=Sign=WXPay&partnerid=1900000109&prepayid="
                        + r.get("prepayid") + "&timestamp=" + r.get("timestamp")).toUpperCase());
                return ok(r, null);
            }

            // friends
            case "v2/friendApi/pageQueryFriend":
                me = me();
                for (JSONObject f : each(db.getJSONArray("friends"))) {
                    u = other(f, me);
                    if (u != null && AGREED.equals(f.get("state")) && has(u.getString("nickName"), s("keyWord")))
                        rows.add(row("userNo", u.get("userNo"), "nickName", u.get("nickName"), "userHead", u.get("userHead"),
                                "inviteNo", f.get("inviteNo")));
                }
                return page(rows);
            case "v2/friendApi/applyFriend":
                return ok(row("inviteNo", applyFriend(me(), user(need("friendUserNo")), s("verifyInfo")).get("inviteNo")), "申请已发送");
            case "v2/friendApi/delFriend":
                me = me();
                for (JSONObject f : each(db.getJSONArray("friends")))
                    if (f.get("inviteNo").equals(s("inviteNo")) && AGREED.equals(f.get("state")) && other(f, me) != null) {
                        db.getJSONArray("friends").remove(f);
                        return ok(null, "删除成功");
                    }
                throw fail("好友不存在");
            case "v2/userInfo/pageSearchUser":
                me = me();
                for (JSONObject x : each(users().values()))
                    if (x != me && (has(x.getString("nickName"), s("keyWord")) || s("keyWord").equals(x.get("phoneNo"))
                            || s("keyWord").equals(x.get("userNo"))))
                        rows.add(row("userNo", x.get("userNo"), "nickName", x.get("nickName"), "userHead", x.get("userHead"),
                                "friend", friendship(me, x) != null));
                return page(rows);
            case "v2/friendinvite/auditfriendinvite": {
                me = me();
                JSONObject f = find(db.getJSONArray("friends"), "inviteNo", s("inviteNo"), "friendNo", me.getString("userNo"));
                if (f == null) throw fail("申请不存在");
                if (!PENDING.equals(f.get("state"))) throw fail("该申请已处理");
                boolean agree = AGREED.equals(s("auditState"));
                f.put("state", agree ? AGREED : REFUSED);
                return ok(null, agree ? "已添加好友" : "已拒绝");
            }

            // groups
            case "v2/friendGroup/createGroup":
                me = me();
                g = row("groupNo", no(), "groupName", need("groupName"), "groupHead", s("groupHead"), "groupNode", s("groupNode"),
                        "joinMark", Boolean.parseBoolean(s("joinMark")), "cityName", s("cityNo"), "owner", me.get("userNo"),
                        "ifPayGroup", s("ifPayGroup"), "payAmount", s("payAmount"), "members", new JSONArray());
                g.getJSONArray("members").add(me.get("userNo"));
                groups().put(g.getString("groupNo"), g);
                return ok(g.get("groupNo"), null);
            case "v2/friendGroup/queryGroupDetails":
                me = me();
                g = group();
                JSONArray users = new JSONArray();
                for (JSONObject x : members(g)) users.add(row("userNo", x.get("userNo"), "nickName", x.get("nickName"), "userHead", x.get("userHead")));
                return ok(row("groupNo", g.get("groupNo"), "groupName", g.get("groupName"), "groupHead", g.get("groupHead"),
                        "groupNode", g.get("groupNode"), "joinMark", g.get("joinMark"), "groupCount", users.size(),
                        "isokJoin", isMember(g, me), "isokOwner", isOwner(g, me), "groupUsers", users), null);
            case "v2/friendGroup/updateGroupData":
                g = owned();
                for (String k : new String[]{"groupName", "groupHead", "groupNode"}) if (p.containsKey(k)) g.put(k, p.get(k));
                if (p.containsKey("joinMark")) g.put("joinMark", Boolean.parseBoolean(p.get("joinMark")));
                return ok(null, "修改成功");
            case "v2/friendGroup/pageSearchGroup": {
                me = me();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject x : each(groups().values()))
                    if (has(x.getString("groupName"), s("keyWord")) || s("keyWord").equals(x.get("groupNo"))) found.add(x);
                found.sort(Comparator.comparingInt(x -> -x.getJSONArray("members").size()));
                for (JSONObject x : found) rows.add(groupRow(x, me));
                return page(rows);
            }
            case "v2/friendGroup/dissolveGroup":
            case "v2/friendgroup/writedissolve":
                groups().remove(owned().getString("groupNo"));
                return ok(null, "群已解散");
            case "v2/friendGroupUser/applyJoin":
                me = me();
                g = group();
                if (isMember(g, me)) throw fail("您已是群成员");
                if (!g.getBooleanValue("joinMark")) {
                    g.getJSONArray("members").add(me.get("userNo"));
                    return ok(null, null);
                }
                groupInvite(g, me, user(g.getString("owner")), "apply", "入群申请",
                        me.getString("nickName") + "申请加入" + g.getString("groupName") + verify(s("verifyInfo")));
                return ok(null, null);
            case "v2/friendGroupUser/exitGroup":
            case "v2/friendgroup/writeexit":
                me = me();
                g = group();
                if (isOwner(g, me)) throw fail("群主不能退群，请解散该群");
                if (!g.getJSONArray("members").remove(me.get("userNo"))) throw fail("您不是群成员");
                return ok(null, "已退出该群");
            case "v2/friendGroupUser/batchDelGroupUser":
                g = owned();
                for (String no : userNos()) if (!no.equals(g.get("owner"))) g.getJSONArray("members").remove(no);
                return ok(null, "删除成功");
            case "v2/friendGroupUser/inviteJoin":
                me = me();
                g = group();
                if (!isMember(g, me)) throw fail("您不是群成员");
                for (String no : userNos()) {
                    u = users().getJSONObject(no);
                    if (u != null && !isMember(g, u))
                        groupInvite(g, u, u, "invite", "入群邀请", me.getString("nickName") + "邀请您加入" + g.getString("groupName"));
                }
                return ok(null, null);
            case "v2/friendGroupUser/pageQueryGroupUser":
                g = group();
                me();
                for (JSONObject x : members(g))
                    if (has(x.getString("nickName"), s("content")))
                        rows.add(row("userNo", x.get("userNo"), "nickName", x.get("nickName"), "userHead", x.get("userHead"),
                                "isokOwner", isOwner(g, x)));
                return page(rows);
            case "v2/friendGroupUser/pageQueryInviteGroupUser":
                me = me();
                g = group();
                for (JSONObject f : each(db.getJSONArray("friends"))) {
                    u = other(f, me);
                    if (u != null && AGREED.equals(f.get("state")) && !isMember(g, u) && has(u.getString("nickName"), s("content")))
                        rows.add(row("userNo", u.get("userNo"), "nickName", u.get("nickName"), "userHead", u.get("userHead")));
                }
                return page(rows);
            case "v2/friendGroupUser/pageQueryUserGroup":
            case "friendgroup/querypageusergroups":
                me = me();
                for (JSONObject x : each(groups().values()))
                    if (isMember(x, me) && has(x.getString("groupName"), s("keyWord"))) rows.add(groupRow(x, me));
                return page(rows);
            case "v2/friendGroupUser/auditInvite": {
                me = me();
                JSONObject inv = find(db.getJSONArray("groupInvites"), "inviteNo", s("inviteNo"), "auditor", me.getString("userNo"));
                if (inv == null) throw fail("邀请不存在");
                if (!PENDING.equals(inv.get("state"))) throw fail("该邀请已处理");
                boolean agree = "true".equals(s("auditState")) || AGREED.equals(s("auditState"));
                inv.put("state", agree ? AGREED : REFUSED);
                g = groups().getJSONObject(inv.getString("groupNo"));
                if (agree && g == null) throw fail("群不存在");
                if (agree && !g.getJSONArray("members").contains(inv.get("userNo"))) g.getJSONArray("members").add(inv.get("userNo"));
                return ok(null, agree ? "已同意" : "已拒绝");
            }

            // service notices
            case "chatservicemessage/querypagechatservicemessage":
                me = me();
                for (JSONObject n : reversed("notices")) if (me.get("userNo").equals(n.get("userNo"))) rows.add(n);
                return page(rows);
            case "v2/serviceMessage/setServiceMessageReadState": {
                JSONObject n = find(db.getJSONArray("notices"), "id", s("id"), "userNo", me().getString("userNo"));
                if (n == null) throw fail("消息不存在");
                n.put("readState", need("readState"));
                return ok(null, null);
            }
            default:
                throw new Fail("404", "接口不存在");
        }
    }

    private JSONObject ok(Object data, String message) {
        return row("code", "200", "message", message, "data", data);
    }

    private static Fail fail(String message) {
        return new Fail("500", message);
    }

    /** One page of rows by pageNo/pageSize, with the paging fields. */
    private JSONObject page(List<Object> rows) {
        int no = Math.max(1, (int) num(s("pageNo"))), size = (int) num(s("pageSize"));
        if (!(size > 0)) size = 10;
        int from = Math.min(rows.size(), (no - 1) * size);
        JSONObject r = ok(new JSONArray(rows.subList(from, Math.min(rows.size(), from + size))), null);
        r.put("currentPage", String.valueOf(no));
        r.put("totalCount", String.valueOf(rows.size()));
        r.put("totalPage", String.valueOf((rows.size() + size - 1) / size));
        return r;
    }

    private JSONObject me() {
        String no = sessions.get(s("token"));
        if (no == null) throw new Fail("401", "登录已失效，请重新登录");
        return users().getJSONObject(no);
    }

    private JSONObject login(JSONObject u) {
        sessions.remove(u.getString("token"));
        u.put("token", token());
        sessions.put(u.getString("token"), u.getString("userNo"));
        return u.clone();
    }

    private JSONObject newUser(String nickName, String head, String sexNo) {
        JSONObject u = row("userNo", no(), "nickName", nickName, "userHead", head, "sexNo", sexNo, "cityName", "",
                "lat", "", "log", "", "userType", "普通用户", "isCattlePeople", false, "accountAmount", 0);
        users().put(u.getString("userNo"), u);
        return u;
    }

    private JSONObject users() {
        return db.getJSONObject("users");
    }

    private JSONObject groups() {
        return db.getJSONObject("groups");
    }

    private JSONObject user(String no) {
        JSONObject u = users().getJSONObject(no);
        if (u == null) throw fail("用户不存在");
        return u;
    }

    private static JSONObject apps(JSONObject u) {
        if (u.getJSONObject("otherApps") == null) u.put("otherApps", new JSONObject());
        return u.getJSONObject("otherApps");
    }

    private static JSONObject cattle(JSONObject u) {
        return row("user_no", u.get("userNo"), "cattle_people_name", u.get("nickName"), "cattle_people_photo", u.get("userHead"),
                "cattle_people_work", u.get("cattle_people_work"), "cattle_people_address", u.get("cattle_people_address"),
                "cattle_people_abstract", u.get("cattle_people_abstract"), "cattle_people_label", u.get("cattle_people_label"),
                "cattle_worth", u.getIntValue("cattle_worth"));
    }

    /** The agreed friendship between two users, null when none. */
    private JSONObject friendship(JSONObject a, JSONObject b) {
        for (JSONObject f : each(db.getJSONArray("friends")))
            if (AGREED.equals(f.get("state")) && other(f, a) == b) return f;
        return null;
    }

    /** The other side of a friends row when u is one of its sides. */
    private JSONObject other(JSONObject f, JSONObject u) {
        Object no = u.get("userNo");
        if (no.equals(f.get("userNo"))) return users().getJSONObject(f.getString("friendNo"));
        if (no.equals(f.get("friendNo"))) return users().getJSONObject(f.getString("userNo"));
        return null;
    }

    private JSONObject applyFriend(JSONObject me, JSONObject u, String verifyInfo) {
        if (me == u) throw fail("不能添加自己为好友");
        if (friendship(me, u) != null) throw fail("你们已经是好友");
        JSONObject f = row("inviteNo", no(), "userNo", me.get("userNo"), "friendNo", u.get("userNo"), "verifyInfo", verifyInfo, "state", PENDING);
        db.getJSONArray("friends").add(f);
        notice(u, "10390002", "好友申请", me.getString("nickName") + "申请添加您为好友" + verify(verifyInfo), f.getString("inviteNo"));
        return f;
    }

    private void notice(JSONObject to, String type, String title, String text, String serviceNo) {
        db.getJSONArray("notices").add(row("id", no(), "userNo", to.get("userNo"), "readState", "10200001", "noticeType", type,
                "sendTitle", title, "sendText", text, "serviceNo", serviceNo, "sendUrl", ""));
    }

    /** A pending join: "apply" (auditor = owner) or "invite" (auditor = the invited user). */
    private void groupInvite(JSONObject g, JSONObject joiner, JSONObject auditor, String kind, String title, String text) {
        JSONObject inv = row("inviteNo", no(), "groupNo", g.get("groupNo"), "userNo", joiner.get("userNo"), "auditor", auditor.get("userNo"),
                "kind", kind, "verifyInfo", s("verifyInfo"), "state", PENDING);
        db.getJSONArray("groupInvites").add(inv);
        notice(auditor, "10390003", title, text, inv.getString("inviteNo"));
    }

    private static String verify(String info) {
        return info.isEmpty() ? "" : "：" + info;
    }

    private JSONObject group() {
        JSONObject g = groups().getJSONObject(need("groupNo"));
        if (g == null) throw fail("群不存在");
        return g;
    }

    private JSONObject owned() {
        JSONObject g = group();
        if (!isOwner(g, me())) throw fail("只有群主可以操作");
        return g;
    }

    private static boolean isOwner(JSONObject g, JSONObject u) {
        return u.get("userNo").equals(g.get("owner"));
    }

    private static boolean isMember(JSONObject g, JSONObject u) {
        return g.getJSONArray("members").contains(u.get("userNo"));
    }

    private List<JSONObject> members(JSONObject g) {
        List<JSONObject> list = new ArrayList<>();
        for (Object no : g.getJSONArray("members")) list.add(users().getJSONObject((String) no));
        return list;
    }

    private static JSONObject groupRow(JSONObject g, JSONObject me) {
        int count = g.getJSONArray("members").size();
        // The older list (friendgroup/querypageusergroups) gives its groupPersonNo as text, shown as it comes.
        return row("groupNo", g.get("groupNo"), "groupName", g.get("groupName"), "groupHead", g.get("groupHead"),
                "groupNode", g.get("groupNode"), "joinMark", g.get("joinMark"), "personCount", count, "groupPersonNo", String.valueOf(count),
                "isokJoin", isMember(g, me), "isokOwner", isOwner(g, me));
    }

    /** userNos as the app sends it: a list of {userNo} maps, as JSON or as Java's toString. */
    private List<String> userNos() {
        List<String> list = new ArrayList<>();
        Matcher m = Pattern.compile("userNo\"?\\s*[=:]\\s*\"?([^\",}\\s]+)").matcher(s("userNos"));
        while (m.find()) list.add(m.group(1));
        return list;
    }

    /** A new post in the named list from the request's fields. */
    private JSONObject post(String list, String key, JSONObject me) {
        JSONObject r = new JSONObject(new HashMap<>(p));
        r.remove("token");
        r.put(key, no());
        r.put("userNo", me.get("userNo"));
        db.getJSONArray(list).add(r);
        return r;
    }

    /** Stores the uploaded files of one form field; their URLs. */
    private List<String> store(String field) {
        List<String> urls = new ArrayList<>();
        for (Part f : parts)
            if (f.name.equals(field)) {
                String name = no() + (f.file.contains(".") ? f.file.substring(f.file.lastIndexOf('.')) : ".jpg");
                files.put(name, f);
                urls.add(baseUrl + "files/" + name);
            }
        return urls;
    }

    private String typeName(String list, String typeNo) {
        JSONObject t = find(db.getJSONArray(list), "typeNo", typeNo, "typeNo", typeNo);
        return t == null ? typeNo : t.getString("typeName");
    }

    private List<JSONObject> reversed(String list) {
        List<JSONObject> rows = each(db.getJSONArray(list));
        Collections.reverse(rows);
        return rows;
    }

    private static boolean sameCity(JSONObject x, String city) {
        return city.isEmpty() || city.equals(x.get("cityName"));
    }

    // ---- outside services ----

    private Object outside(String path) {
        switch (path) {
            case "ws/geocoder/v1/":
            case "ws/geocoder/v1": {
                String[] at = s("location").split(",");
                double lat = num(at[0]), log = num(at.length > 1 ? at[1] : "");
                if (Double.isNaN(lat + log)) return row("status", 310, "message", "请求参数信息有误");
                JSONObject best = null;
                boolean foreign = false;
                // The reply is built from the seeded city nearest to the point and names only that
                // city, unlike the real reverse-geocoding service, which resolves any coordinates
                // to a full address with province, district and street.
                for (String list : new String[]{"inlandcity", "foreigncity"})
                    for (JSONObject c : each(db.getJSONArray(list)))
                        if (best == null || km(lat, log, num(c.get("lat")), num(c.get("log")))
                                < km(lat, log, num(best.get("lat")), num(best.get("log")))) {
                            best = c;
                            foreign = list.equals("foreigncity");
                        }
                String name = best.getString("cityName");
                JSONObject address = foreign ? row("city", "", "locality", name) : row("nation", "中国", "city", name);
                return row("status", 0, "message", "query ok",
                        "result", row("location", row("lat", lat, "lng", log), "address", name, "address_component", address));
            }
            case "api/trans/vip/translate": {
                if (!bdAppId.equals(s("appid"))) return row("error_code", "52003", "error_msg", "UNAUTHORIZED USER");
                if (!md5(s("appid") + s("q") + s("salt") + bdKey).equals(s("sign").toLowerCase()))
                    return row("error_code", "54001", "error_msg", "Invalid Sign");
                JSONObject dict = db.getJSONObject("dictionary").getJSONObject(s("to"));
                // Text missing from the seeded dictionary comes back tagged instead of translated,
                // e.g. to=en and q=早 give "[en] 早", where the real translation API returns an
                // actual translation for any supported text.
                String dst = dict != null && dict.containsKey(s("q")) ? dict.getString(s("q")) : "[" + s("to") + "] " + s("q");
                JSONArray result = new JSONArray();
                result.add(row("src", s("q"), "dst", dst));
                return row("from", s("from"), "to", s("to"), "trans_result", result);
            }
            case "sns/oauth2/access_token":
                // Any non-empty code is accepted, and appid, secret and grant_type are ignored,
                // while the real endpoint checks them and takes each code only once; here the same
                // code always yields the same openid.
                if (s("code").isEmpty()) return row("errcode", 40029, "errmsg", "invalid code");
                return wxToken("o" + md5(s("code")).substring(0, 16));
            case "sns/oauth2/refresh_token": {
                String openid = wxTokens.get("r:" + s("refresh_token"));
                return openid == null ? row("errcode", 40030, "errmsg", "invalid refresh_token") : wxToken(openid);
            }
            case "sns/userinfo": {
                String openid = wxTokens.get("a:" + s("access_token"));
                if (openid == null) return row("errcode", 40001, "errmsg", "invalid credential");
                String name = "微信用户" + openid.substring(openid.length() - 4);
                // A valid token always gives the same made-up profile, with sex 1, the seeded
                // image and a nickname from the openid's last four characters, where the real
                // endpoint returns the signed-in user's own profile.
                return row("openid", openid, "nickname", name, "sex", 1, "headimgurl", baseUrl + "files/seed.png");
            }
            case "2/users/show.json":
                // No access_token is needed, and any uid, even an empty one, gets a made-up
                // profile, while the real user-info API requires a token and fails for unknown
                // users.
                return row("id", s("uid"), "screen_name", "微博用户" + s("uid"), "profile_image_url", baseUrl + "files/seed.png");
            default:
                return null;
        }
    }

    private JSONObject wxToken(String openid) {
        // expires_in reports 7200 seconds, but tokens issued here never expire or get revoked,
        // unlike the real service, where an access token lapses after that time.
        JSONObject r = row("access_token", token(), "refresh_token", token(), "expires_in", 7200, "openid", openid, "scope", "snsapi_userinfo");
        wxTokens.put("a:" + r.get("access_token"), openid);
        wxTokens.put("r:" + r.get("refresh_token"), openid);
        return r;
    }

    // ---- small helpers ----

    private String s(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private String need(String key) {
        if (s(key).isEmpty()) throw fail("缺少参数 " + key);
        return s(key);
    }

    private String no() {
        return String.valueOf(++seq);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject row(Object... kv) {
        JSONObject r = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> each(Iterable<?> list) {
        List<JSONObject> copy = new ArrayList<>();
        for (Object o : list) copy.add((JSONObject) o);
        return copy;
    }

    /** The first row whose two fields have the given values. */
    private static JSONObject find(JSONArray list, String k1, String v1, String k2, String v2) {
        for (JSONObject x : each(list)) if (v1.equals(x.getString(k1)) && v2.equals(x.getString(k2))) return x;
        return null;
    }

    private static JSONObject find(JSONObject map, String k1, String v1, String k2, String v2) {
        return find(new JSONArray(new ArrayList<>(map.values())), k1, v1, k2, v2);
    }

    private static boolean has(String text, String key) {
        return key.isEmpty() || text != null && text.contains(key);
    }

    private static double num(Object o) {
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double log1, double lat2, double log2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(log2 - log1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void form(String text) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts into the params, file parts into parts. */
    private void multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0 && at + delim.length + 2 <= body.length && body[at + delim.length] != '-') {
            int head = at + delim.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int next = indexOf(body, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) break;
            String h = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
            Part f = new Part();
            f.name = match(h, "\\bname=\"([^\"]*)\"");
            f.file = match(h, "filename=\"([^\"]*)\"");
            f.type = match(h, "(?i)content-type:\\s*(\\S+)");
            if (f.type == null) f.type = "application/octet-stream";
            f.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (f.file == null) p.put(f.name, new String(f.data, StandardCharsets.UTF_8));
            else parts.add(f);
            at = next;
        }
    }

    private static String match(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] key, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - key.length; i++) {
            for (int j = 0; j < key.length; j++) if (data[i + j] != key[j]) continue outer;
            return i;
        }
        return -1;
    }
}
