/*
 * Each request goes through serve, which logs it, parses a JSON body and the first value of each
 * query parameter, strips "Bearer " from the authorization header, and then calls answer under the
 * server's own lock, so every map is read and changed by one request at a time. answer dispatches
 * on the path with the "/v1/" prefix removed. Calls depend on earlier ones: a token issued by
 * user/login, sendRegisterRequest or accountLogin must be sent back as the bearer token, and a
 * code must be sent before it can be checked. Failures still come back as HTTP 200 with errno "1",
 * and an unknown path gives a 404.
 */
package vendorapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the vendor's REST API (HttpUtil.HOST, https://dev.vendor-api.example/v1/), which
 * commands real devices and cannot be had here. A small HTTP server on 127.0.0.1 that answers the
 * HOST-relative paths HttpUtil calls, in the envelope HttpUtil reads ({"errno":"0","code":0,
 * "errmsg":"","data":...}). It keeps what it is sent (users, accounts, devices, share codes), so
 * answers follow the input. Point the app at it with the page's Android.setApiBaseUrl(baseUrl()).
 * What a real device would report to the cloud (that it joined Wi-Fi) is played by deviceOnline().
 */
public class VendorApiServer extends NanoHTTPD {

    private final Map<String, JsonObject> usersByToken = new HashMap<>();
    private final Map<String, JsonObject> usersByGuid = new HashMap<>();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> shareCodes = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int nextUid = 1000;

    public VendorApiServer() {
        super("127.0.0.1", 0);
    }

    public VendorApiServer(int port) {
        super("127.0.0.1", port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/v1/";
    }

    /** Each request as "METHOD path?query body", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** A device the server knows, in the device-list shape (did, name, type, format, mac, power, ...). */
    public synchronized void putDevice(JsonObject device) {
        devices.put(device.get("did").getAsString(), device);
    }

    public synchronized JsonObject device(String did) {
        return devices.get(did);
    }

    /** The device reports that it joined the network (what a real device tells the cloud). */
    public synchronized void deviceOnline(String did, String mac) {
        JsonObject device = devices.computeIfAbsent(did, k -> newDevice(did, mac, "", "", ""));
        device.addProperty("online", 1);
        device.addProperty("network", "connection");
    }

    /** A share code (QR share or authcode) that names a device another user owns. */
    public synchronized void addShareCode(String code, JsonObject device) {
        shareCodes.put(code, device);
    }

    /** The verification code last sent to an account (the SMS the user would read). */
    public synchronized String sentCode(String account) {
        return sentCodes.get(account);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD keeps the last query string on a kept-alive connection: take it only when this request has one
        String queryString = session.getParameters().isEmpty() ? "" : "?" + session.getQueryParameterString();
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }
        String body = files.containsKey("postData") ? files.get("postData") : "";
        String path = session.getUri().replaceFirst("^/v1/", "");
        requests.add(session.getMethod() + " " + path + queryString + " " + body);
        JsonObject in = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        Map<String, String> query = new HashMap<>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            query.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String token = session.getHeaders().get("authorization");
        synchronized (this) {
            return answer(path, in, query, token == null ? "" : token.replaceFirst("^Bearer ", ""));
        }
    }

    private Response answer(String path, JsonObject in, Map<String, String> query, String token) {
        JsonObject user = usersByToken.get(token);
        switch (path) {
            case "user/login": {
                String guid = str(in, "guid");
                JsonObject u = usersByGuid.get(guid);
                if (u == null) {
                    u = newUser("");
                    usersByGuid.put(guid, u);
                }
                return ok(u);
            }
            case "user/sendCodeRequest":
            case "user/sendForgetCode": {
                String account = str(in, "phone");
                if (account.isEmpty()) return fail("账号为空");
                boolean registered = accounts.containsKey(account);
                if (path.endsWith("sendCodeRequest") == registered) {
                    return fail(registered ? "账号已注册" : "账号未注册");
                }
                sentCodes.put(account, String.valueOf(100000 + Math.abs(account.hashCode() % 900000)));
                return ok(null);
            }
            case "user/checkRegisterCode":
            case "user/checkForgetCode":
            case "user/checkBindCode": {
                String account = str(in, "phone");
                String code = str(in, "code");
                return code.equals(sentCodes.get(account)) ? ok(null) : fail("验证码错误");
            }
            case "user/sendRegisterRequest": {
                String account = str(in, "phone");
                if (!str(in, "code").equals(sentCodes.get(account))) return fail("验证码错误");
                if (accounts.containsKey(account)) return fail("账号已注册");
                JsonObject u = newUser(account);
                u.addProperty("password", str(in, "password"));
                accounts.put(account, u);
                return ok(publicUser(u));
            }
            case "user/forgetPswd": {
                String account = str(in, "phone");
                JsonObject u = accounts.get(account);
                if (u == null) return fail("账号未注册");
                if (!str(in, "code").equals(sentCodes.get(account))) return fail("验证码错误");
                u.addProperty("password", str(in, "password"));
                return ok(null);
            }
            case "user/accountLogin": {
                JsonObject u = accounts.get(str(in, "phone"));
                if (u == null || !str(u, "password").equals(str(in, "password"))) return fail("账号或密码错误");
                return ok(publicUser(u));
            }
            case "user/upload_avatar":
                if (user == null) return unauthorized();
                user.addProperty("avatar", "/avatar/" + str(user, "uid") + ".jpg");
                return ok(str(user, "avatar"));
            case "bind/wechat":
                if (user == null) return unauthorized();
                user.addProperty("wechat", query.get("code"));
                return ok(null);
            case "bind/facebook":
            case "bind/google":
                if (user == null) return unauthorized();
                user.add(path.substring(5), in);
                return ok(null);
            case "device/list": {
                if (user == null) return unauthorized();
                JsonArray list = new JsonArray();
                for (JsonObject d : devices.values()) {
                    if (str(user, "uid").equals(str(d, "uid"))) list.add(d);
                }
                return ok(list);
            }
            case "device/control": {
                JsonObject d = devices.get(str(in, "did"));
                if (user == null || d == null || !str(user, "uid").equals(str(d, "uid"))) return fail("设备不存在");
                if (in.has("power")) d.add("power", in.get("power"));
                return ok("ok");
            }
            case "device/add": {
                if (user == null) return unauthorized();
                String did = str(in, "did");
                if (did.isEmpty()) return fail("did 为空");
                JsonObject d = devices.computeIfAbsent(did, k -> newDevice(did, str(in, "mac"), str(in, "name"),
                        str(in, "device_type"), str(in, "client_type")));
                if (!str(in, "name").isEmpty()) d.addProperty("name", str(in, "name"));
                d.addProperty("uid", str(user, "uid"));
                return ok(d);
            }
            case "share/add": {
                if (user == null) return unauthorized();
                JsonObject shared = shareCodes.get(str(in, "code"));
                if (shared == null) return fail("分享码无效");
                JsonObject d = shared.deepCopy();
                d.addProperty("uid", str(user, "uid"));
                d.addProperty("shared", true);
                devices.put(str(d, "did"), d);
                return ok(d);
            }
            case "didAuth/parseCode": {
                if (user == null) return unauthorized();
                JsonObject shared = shareCodes.get(query.get("authcode"));
                return shared == null ? fail("授权码无效") : ok(shared);
            }
            case "device/check":
            case "test/reg": {
                String did = path.equals("device/check") ? str(in, "did") : query.get("did");
                JsonObject d = did == null ? null : devices.get(did);
                JsonObject data = new JsonObject();
                data.addProperty("network", d != null && d.has("network") ? str(d, "network") : "disconnection");
                if (d != null && d.has("network")) {
                    // a user who provisions a device that is on line owns it
                    String uid = path.equals("device/check") ? str(in, "uid") : query.get("uid");
                    if (uid != null && !uid.isEmpty()) d.addProperty("uid", uid);
                }
                return ok(data);
            }
            case "device/network_failed": {
                JsonObject d = devices.get(str(in, "did"));
                if (d != null) d.addProperty("last_fail", str(in, "content"));
                return ok(null);
            }
            case "dev/littleBind":
                if (user == null) return unauthorized();
                user.addProperty("xcx", query.get("code"));
                return ok(null);
            case "auth/st":
                if (user == null) return unauthorized();
                return ok(UUID.randomUUID().toString());
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such path: " + path);
        }
    }

    private JsonObject newUser(String account) {
        JsonObject u = new JsonObject();
        u.addProperty("uid", String.valueOf(nextUid++));
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("account", account);
        usersByToken.put(str(u, "token"), u);
        return u;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("password");
        return p;
    }

    private static JsonObject newDevice(String did, String mac, String name, String type, String clientType) {
        JsonObject d = new JsonObject();
        d.addProperty("did", did);
        d.addProperty("mac", mac);
        d.addProperty("name", name);
        d.addProperty("type", type);
        d.addProperty("format", "");
        d.addProperty("client_type", clientType);
        d.addProperty("group", "");
        d.addProperty("power", 0);
        d.addProperty("online", 0);
        d.addProperty("shared", false);
        d.addProperty("net_mod", 0);
        return d;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private Response ok(Object data) {
        JsonObject out = new JsonObject();
        out.addProperty("errno", "0");
        out.addProperty("code", 0);
        out.addProperty("errmsg", "");
        if (data instanceof JsonElement) out.add("data", (JsonElement) data);
        else if (data != null) out.addProperty("data", data.toString());
        return newFixedLengthResponse(Response.Status.OK, "application/json", out.toString());
    }

    private Response fail(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("errno", "1");
        out.addProperty("code", 1);
        out.addProperty("errmsg", message);
        return newFixedLengthResponse(Response.Status.OK, "application/json", out.toString());
    }

    private Response unauthorized() {
        return fail("未登录");
    }
}
