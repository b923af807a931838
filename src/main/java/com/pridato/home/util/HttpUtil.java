/*
 * Wraps the app's HTTP calls on one shared OkHttp client. Each public method builds a JSON,
 * query-string or multipart request, usually with the app User-Agent and often an Authorization
 * token, and enqueues it asynchronously. Most calls go through getRequest or postRequest, which
 * fill in a default request when none is prebuilt, and then through sendRequest. sendRequest shows
 * and dismisses progress or status dialogs from the texts carried in a RequestInfo and posts the
 * results to the main thread. Replies from URLs containing HOST are read as an errno/code envelope
 * where "0" means success, and other replies are passed on as raw text under "code"; a few device
 * and download methods enqueue their own callbacks and handle threads and errors themselves.
 */
package com.pridato.home.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pridato.home.R;
import com.pridato.home.base.MainApplication;
import com.pridato.home.datacls.BindThirdPlatform;
import com.pridato.home.datacls.BindXCX;
import com.pridato.home.datacls.BleAddInfo;
import com.pridato.home.datacls.CheckCode;
import com.pridato.home.datacls.ConfigNetFail;
import com.pridato.home.datacls.ConfigNetStatus;
import com.pridato.home.datacls.ControlDeviceParam;
import com.pridato.home.datacls.ForgetPassword;
import com.pridato.home.datacls.GetCode;
import com.pridato.home.datacls.IdLogin;
import com.pridato.home.datacls.Login;
import com.pridato.home.datacls.Register;
import com.pridato.home.main.AuthModel;
import com.pridato.home.main.UserModel;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Base for most endpoints. The URL getters read it on every call, so a change made through
     * updateBaseUrl affects requests built afterwards, and sendRequest matches reply URLs against
     * its current value to decide whether to parse an envelope.
     */
    public static String HOST = "https://dev.vendor-api.example/v1/";
    public static final String DEFAULT_DOMAIN = "https://dev.vendor-api.example/";
    public static final String DATA_KEY = "data";
    /**
     * Envelope keys read by sendRequest: errno holds the status and errmsg holds the server's
     * message.
     */
    public static final String ERR_NO_KEY = "errno";
    public static final String ERR_MSG_KEY = "errmsg";
    public static final String SUCCESS_NO = "0";

    /**
     * Path segments placed between HOST and an endpoint name by the URL getters.
     */
    private static final String DEVICE = "dev/";
    private static final String USER = "user/";

    /**
     * application/json
     */
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Media type given to the single avatar part in uploadImage.
     */
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    /**
     * One client serves every request here, so all calls share its connection pool and dispatcher;
     * its callbacks run on OkHttp's background threads unless they are posted to mainHandler.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Moves callbacks and dialog work onto the UI thread, because OkHttp delivers results on
     * background threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives an IOException for network or HTTP errors, a JSONException for unreadable replies,
     * or a plain Exception when an envelope reports a non-zero code.
     */
    public interface FailureCallBack {
        void failure(Call call, Exception e);
    }

    /**
     * Gets the parsed reply: in sendRequest this is the whole envelope, or {"code": rawBody} for
     * URLs outside HOST.
     */
    public interface SuccessCallBack {
        void success(Call call, JSONObject object);
    }

    /**
     * Returns true as soon as any network reported by the system is CONNECTED. Returns false when
     * the service is missing, when the list is null or empty, or when no network is connected.
     */
    public static boolean isNetworkAvailable() {
        Context mContext = MainApplication.getContext();
        // 得到连接管理器对象
        ConnectivityManager con = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con == null) return false;
        NetworkInfo[] networkInfos = con.getAllNetworkInfo();
        if (networkInfos != null && networkInfos.length > 0) {
            for (int i = 0; i < networkInfos.length; i++) {
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) return true;
            }
        }
        return false;
    }

    // authcode生成接口
    public static void authGenCode(String openid, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // The address is fixed rather than built from HOST, and the openid is appended as is. The
        // reply is parsed as an envelope only if this address contains the current HOST; otherwise
        // it arrives as raw text under "code".
        String url = "https://iot.vendor-api.example/auth/gen_code?openid=" + openid;
        getRequest(new RequestInfo(url, null, null, null, null), successCallBack, failureCallBack);
    }

    // 获取authcode
    public static void authCode(SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // The request is prebuilt here so that it carries the user token. sendRequest reads
        // replies from this address as an envelope because of its getAuthCode prefix check.
        String url = URL.getAuthCode();
        RequestInfo info = new RequestInfo(url, null, null, null, null);
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .addHeader("Authorization", getToken())
                .get()
                .build();
        info.request = request;
        sendRequest(info, successCallBack, failureCallBack);
    }

    // 绑定ticket
    public static void setTicket(String ticket, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Fixed address outside HOST, with the ticket appended as is. No token is sent, because
        // getRequest builds a plain GET with only the User-Agent.
        String url = URL.setTicket() + "?ticket=" + ticket;
        getRequest(new RequestInfo(url, null, null, null, null), successCallBack, failureCallBack);
    }

    // id登录
    public static void sendIdLoginRequest(IdLogin data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // The device id goes in the body as "guid". Replies from this URL leave any progress
        // dialog open, because sendRequest skips dismissProgress for URLs that start with the
        // ID-login address. No loading text is set, so this call shows no dialog itself.
        RequestInfo requestInfo = new RequestInfo(URL.getIDLogin(), null, null, null, null);
        JsonObject object = new JsonObject();
        object.addProperty("guid", data.getDeviceId());
        requestInfo.requestBody = RequestBody.create(JSON_TYPE, object.toString());
        postRequest(requestInfo, callback, failureCallBack);
    }

    // 账号密码登录
    public static void accountLogin(Login data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // phoneCode with a null code yields {"phone": ...}, and the password is added to it. No
        // Authorization header is sent.
        JsonObject object = phoneCode(data.getPhone(), null);
        object.addProperty("password", data.getPasswrod());
        // 失败时提示服务器返回的 errmsg，没有 errmsg 时提示登录失败
        postJson(URL.getAccountLogin(), object, MainApplication.getContext().getString(R.string.login_fail), callback, failureCallBack);
    }

    // 发送注册验证码
    public static void sendCodeRequest(GetCode data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // Only the phone is sent because the code is null. failureText is null, so an error reply
        // shows no dialog and only reaches failureCallBack.
        postJson(URL.getSendCode(), phoneCode(data.getPhone(), null), null, callback, failureCallBack);
    }

    // 发送找回密码验证码
    public static void sendForgetCode(GetCode data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        postJson(URL.getSendForgetCode(), phoneCode(data.getPhone(), null), null, callback, failureCallBack);
    }

    // 校验注册验证码
    public static void checkRegisterCode(CheckCode data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // Sends both phone and code. As with the other code checks, failureText is null, so errors
        // show no dialog.
        postJson(URL.getCheckRegisterCode(), phoneCode(data.getPhone(), data.getCode()), null, callback, failureCallBack);
    }

    // 校验找回密码验证码
    public static void checkForgetCode(CheckCode data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        postJson(URL.getCheckForgetCode(), phoneCode(data.getPhone(), data.getCode()), null, callback, failureCallBack);
    }

    // 校验绑定手机验证码
    public static void checkBindCode(CheckCode data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        postJson(URL.getCheckBindCode(), phoneCode(data.getPhone(), data.getCode()), null, callback, failureCallBack);
    }

    // 注册
    public static void sendRegisterRequest(Register data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // The body holds phone, code, password and nickname; no token is sent.
        JsonObject object = phoneCode(data.getPhone(), data.getCode());
        object.addProperty("password", data.getPasswrod());
        object.addProperty("nickname", data.getNickname());
        postJson(URL.getRegister(), object, null, callback, failureCallBack);
    }

    // 重置密码
    public static void forgetPswd(ForgetPassword data, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // The body holds phone, code and the new password.
        JsonObject object = phoneCode(data.getPhone(), data.getCode());
        object.addProperty("password", data.getPasswrod());
        postJson(URL.getForgetPswd(), object, null, callback, failureCallBack);
    }

    /**
     * Builds the shared phone/code body. The "code" key is left out entirely when code is null
     * rather than sent as null.
     */
    private static JsonObject phoneCode(String phone, String code) {
        JsonObject object = new JsonObject();
        object.addProperty("phone", phone);
        if (code != null) object.addProperty("code", code);
        return object;
    }

    // 用户接口的 json post 请求
    private static void postJson(String url, JsonObject object, String failureText, SuccessCallBack callback, FailureCallBack failureCallBack) {
        // Only failureText is set, so no progress or success dialog appears. postRequest builds a
        // POST with this body and the User-Agent, but with no Authorization header.
        RequestInfo requestInfo = new RequestInfo(url, RequestBody.create(JSON_TYPE, object.toString()), null, null, failureText);
        postRequest(requestInfo, callback, failureCallBack);
    }

    // 配网失败日志接口
    public static void configNetFail(ConfigNetFail data) {
        // The result is only logged. The success callback does nothing, failureCallBack is null,
        // and with no texts set no dialog appears, even for a non-zero errno.
        RequestInfo info = new RequestInfo(URL.getConfigNetFail(), null, null, null, null);
        JsonObject object = new JsonObject();
        object.addProperty("uid", data.getUid());
        object.addProperty("did", data.getDid());
        object.addProperty("content", data.getContent());
        info.requestBody = RequestBody.create(JSON_TYPE, object.toString());
        postRequest(info, (call, jsonObject) -> {}, null);
    }

    // 添加认证设备
    public static void addAuthDevice(String authcode, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // A prebuilt request is passed, so getRequest keeps it as is and the token header is sent,
        // instead of a plain GET being built.
        String url = URL.addAuthDevice() + "?authcode=" + authcode;
        RequestInfo info = new RequestInfo(url, null, null, null, null);
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .addHeader("Authorization", getToken())
                .get()
                .build();
        info.request = request;
        getRequest(info, successCallBack, failureCallBack);
    }

    // 设备列表接口
    public static void getDeviceList(SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Uses the same prebuilt-request pattern as addAuthDevice. The URL is under HOST, so the
        // reply is checked as an errno/code envelope before successCallBack runs.
        String url = URL.getDeviceList();
        RequestInfo info = new RequestInfo(url, null, null, null, null);
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .addHeader("Authorization", getToken())
                .get()
                .build();
        info.request = request;
        getRequest(info, successCallBack, failureCallBack);
    }

    // 设备控制接口
    public static void deviceControl(ControlDeviceParam param, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Handled with its own callback rather than sendRequest. No dialog is shown, and neither
        // the HTTP status nor errno is checked, so any JSON body, success or error, reaches
        // successCallBack.
        String url = URL.getDeviceControl();
        JsonObject object = new JsonObject();
        object.addProperty("did", param.getDid());
        // power and direction are sent only when set, so a command may change just one of them;
        // did is always written.
        if (param.getPower() != null) object.addProperty("power", param.getPower());
        if (param.getDirection() != null) object.addProperty("direction", param.getDirection());
        String requestParams = object.toString();
        RequestBody body = RequestBody.create(JSON_TYPE, requestParams);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
        // Unlike bleDeviceAdd, this calls failureCallBack directly on OkHttp's thread for both
        // network and parse errors; only successCallBack is posted to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.d("请求失败地址: " + url + "\nException: " + e);
                if (failureCallBack != null) {
                    failureCallBack.failure(call, e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    String responseStr = response.body().string();
                    LogUtil.d("请求地址: " + url + "\nresponse: " + responseStr);
                    JSONObject object = new JSONObject(responseStr);
                    if (successCallBack != null) {
                        object.put("url", url);
                        // Puts the param object under "param", whereas bleDeviceAdd and
                        // checkConfigNetStatus put the JSON request string there.
                        object.put("param", param);
                        mainHandler.post(() -> successCallBack.success(call, object));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    if (failureCallBack != null) {
                        failureCallBack.failure(call, e);
                    }
                }
            }
        });
    }

    // 添加设备给后台
    public static void bleDeviceAdd(BleAddInfo info, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        String url = URL.addDevice();
        JsonObject object = new JsonObject();
        object.addProperty("did", info.getDid());
        // device_type, client_type and name are added only when non-null; did and mac are always
        // written.
        if (info.getDevType() != null) object.addProperty("device_type", info.getDevType());
        if (info.getClientType() != null) object.addProperty("client_type", info.getClientType());
        if (info.getName() != null) object.addProperty("name", info.getName());
        object.addProperty("mac", info.getMac());
        String requestParams = object.toString();
        RequestBody body = RequestBody.create(JSON_TYPE, requestParams);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
        // Network failures reach failureCallBack on the main thread; a body that cannot be read
        // or parsed reaches it on the OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.d("请求失败地址: " + url + "\nException: " + e);
                if (failureCallBack != null) mainHandler.post(() -> failureCallBack.failure(call, e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    String responseStr = response.body().string();
                    LogUtil.d("请求地址: " + url + "\nresponse: " + responseStr);
                    JSONObject object = new JSONObject(responseStr);
                    if (successCallBack != null) {
                        object.put("url", url);
                        // The object handed to successCallBack carries the request JSON under
                        // "param" and the URL under "url", next to the server's own fields.
                        object.put("param", requestParams);
                        mainHandler.post(() -> successCallBack.success(call, object));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    if (failureCallBack != null) {
                        failureCallBack.failure(call, e);
                    }
                }
            }
        });
    }

    /**
     * 检测设备配网状态 是否 已经跟服务器绑定了
     * Check the device distribution network status
     */
    public static void checkConfigNetStatus(ConfigNetStatus info
            , SuccessCallBack successCallBack
            , FailureCallBack failureCallBack) {
        // uid comes from the cached login info. If none is cached, it is first loaded from storage
        // into UserModel.loginInfo; an empty string is sent if no user is stored. This request
        // carries no Authorization header.
        String url = URL.getCheckConfigNet();
        String uid = "";
        if (UserModel.loginInfo == null) {
            UserModel.loginInfo = UserModel.getUserInfo();
            uid = UserModel.loginInfo !=null ? UserModel.loginInfo.getUid() : "";
        } else {
            uid = UserModel.loginInfo.getUid();
        }
        JsonObject object = new JsonObject();
        object.addProperty("did", info.getDid());
        object.addProperty("mac", info.getMac());
        object.addProperty("uid", uid);
        String params = object.toString();
        RequestBody body = RequestBody.create(JSON_TYPE, params);
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
        LogUtil.d("device check url-----url: " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.d("请求失败地址: " + url + "\nException: " + e);
                if (failureCallBack != null) mainHandler.post(() -> failureCallBack.failure(call, e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read outside the try, so only JSONException is caught here and a
                // read failure propagates out of onResponse instead of reaching failureCallBack.
                // Parse failures call failureCallBack on OkHttp's thread.
                String responseBody = response.body().string();
                try {
                    LogUtil.d("请求地址: " + url + "\nresponse: " + responseBody);
                    JSONObject object = new JSONObject(responseBody);
                    if (successCallBack != null) {
                        object.put("url", url);
                        object.put("param", params);
                        mainHandler.post(() -> successCallBack.success(call, object));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (failureCallBack != null) failureCallBack.failure(call, e);
                }
            }
        });
    }

    /**
     * 确认设备已入网
     * confirm that the device is already on the network
     */
    public static String confirmDeviceNetwork(String did, String mac, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Loading the stored user here also fills the static UserModel.loginInfo for later
        // callers.
        String uid;
        if (UserModel.loginInfo == null) {
            UserModel.loginInfo = UserModel.getUserInfo();
            // As in checkConfigNetStatus, uid is sent as an empty string when no user is stored.
            uid = UserModel.loginInfo != null ? UserModel.loginInfo.getUid() : "";
        } else {
            uid = UserModel.loginInfo.getUid();
        }
        // did, mac and uid are joined into the query string as is, and no token header is sent.
        String url = URL.getConfigRegNet() + "?did=" + did +"&mac=" + mac + "&uid=" + uid;
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.d("请求失败地址: " + url + "\nException: " + e);
                if (failureCallBack != null) mainHandler.post(() -> failureCallBack.failure(call, e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseStr = response.body().string();
                try {
                    LogUtil.d("请求地址: " + url + "\nresponse: " + responseStr);
                    JSONObject object = new JSONObject(responseStr);
                    object.put("url", url);
                    if (successCallBack != null) {
                        mainHandler.post(() -> successCallBack.success(call, object));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (failureCallBack != null) failureCallBack.failure(call, e);
                }
            }
        });
        // Returned as soon as the call is enqueued, before any reply arrives, so the caller gets
        // the exact URL that was requested.
        return url;
    }

    // 微信登录
    public static void wechatLogin(AuthModel login, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // The request is prebuilt as a GET, and postRequest only builds a POST when none is given,
        // so this GET is sent unchanged. The loading, success and failure texts make sendRequest
        // show a progress dialog and then a status dialog.
        String url = URL.getBindWx() + "?code=" + login.getCode();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .get()
                .build();
        RequestInfo info = new RequestInfo();
        info.url = url;
        info.request = request;
        Context context = MainApplication.getContext();
        info.loadingText = context.getString(R.string.binding);
        info.failureText = context.getString(R.string.bind_fail);
        info.successText = context.getString(R.string.bind_success);
        postRequest(info, successCallBack, failureCallBack);
    }

    // 绑定小程序
    public static void bindXCX(BindXCX bindXCX, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Sends "Bearer " plus the token saved in preferences under "userToken". getToken, by
        // contrast, sends the stored user's token with no prefix.
        String url = URL.getBindXcx() + "?code=" + bindXCX.getXcxId() + "&openid=" + bindXCX.getUid();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + PreferencesUtil.load("userToken"))
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .get()
                .build();
        RequestInfo info = new RequestInfo();
        info.url = url;
        info.request = request;
        Context context = MainApplication.getContext();
        info.loadingText = context.getString(R.string.binding);
        info.failureText = context.getString(R.string.bind_fail);
        info.successText = context.getString(R.string.bind_success);
        postRequest(info, successCallBack, failureCallBack);
    }

    // 绑定Alexa
    public static void bindAlexaCode(String code, String state, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Sent as a GET for the same reason as wechatLogin. The address is fixed outside HOST, so
        // unless it contains the current HOST, sendRequest returns the raw body under "code" and
        // turns a non-2xx status into a failure.
        String url = URL.getBindAlexa() + "?code=" + code + "&stage=" + state;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .get()
                .build();
        RequestInfo info = new RequestInfo();
        info.url = url;
        info.request = request;
        postRequest(info, successCallBack, failureCallBack);
    }

    // 绑定Facebook
    public static void bindFacebook(BindThirdPlatform data, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Posts avatar_url, id and name as JSON with the user token. No texts are set, so no
        // dialogs appear.
        String url = URL.getBindFacebook();
        JsonObject object = new JsonObject();
        object.addProperty("avatar_url", data.getAvatar());
        object.addProperty("id", data.getTid());
        object.addProperty("name", data.getName());
        RequestBody body = RequestBody.create(JSON_TYPE, object.toString());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
        RequestInfo info = new RequestInfo();
        info.url = url;
        info.request = request;
        postRequest(info, successCallBack, failureCallBack);
    }

    // 绑定Google
    public static void bindGoogle(BindThirdPlatform data, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Same body and headers as bindFacebook, except that the request body is also written to
        // the log.
        String url = URL.getBindGoogle();
        JsonObject object = new JsonObject();
        object.addProperty("avatar_url", data.getAvatar());
        object.addProperty("id", data.getTid());
        object.addProperty("name", data.getName());
        String params = object.toString();
        RequestBody body = RequestBody.create(JSON_TYPE, params);
        LogUtil.d("url: " + url + "\nparam body: " + params);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
        RequestInfo info = new RequestInfo();
        info.url = url;
        info.request = request;
        postRequest(info, successCallBack, failureCallBack);
    }

    // 绑定设备
    public static void bindDevice(String code, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // The bind code goes in a JSON body sent with the user token. info.url is set to the same
        // address, so the reply is checked as a HOST envelope and the progress dialog is dismissed
        // when it arrives.
        JsonObject object = new JsonObject();
        object.addProperty("code", code);
        RequestBody body = RequestBody.create(JSON_TYPE, object.toString());
        Request request = new Request.Builder()
                .url(URL.getScanBindDevice())
                .addHeader("Authorization", getToken())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
        RequestInfo info = new RequestInfo();
        info.url = URL.getScanBindDevice();
        info.request = request;
        Context context = MainApplication.getContext();
        info.loadingText = context.getString(R.string.binding);
        info.failureText = context.getString(R.string.bind_fail);
        info.successText = context.getString(R.string.bind_success);
        postRequest(info, successCallBack, failureCallBack);
    }

    // 下载网页数据
    public static void downloadHtmlData(String url, DownloadSuccessCallBack downloadCallBack) {
        // No method is set, so OkHttp sends a GET, and no token header is added.
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.d("怎么出错了: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The response body stream is handed over unread and never closed here, so the
                // callback owns it and must close it. Nothing is reported on network failure, and
                // an error status (e.g. 404) is not handed over, so its body is never cached.
                if (downloadCallBack != null && response.isSuccessful()) {
                    try {
                        // An IOException thrown by the callback is only printed and is not
                        // reported anywhere else.
                        downloadCallBack.success(call, response.body().byteStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Closes the response when no callback is given or the status is an error,
                    // which releases its connection.
                    response.close();
                }
            }
        });
    }

    // 上传图片
    public static void uploadImage(File f, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // The progress dialog is shown here by resource. sendRequest shows it again from
        // loadingText, which holds the same string.
        DialogUtil.showProgressDialog(R.string.updating);
        RequestBody fileBody = RequestBody.create(f, MEDIA_TYPE_JPEG);
        String token = getToken();
        // One multipart part named "avatar", whose filename is the current time in milliseconds
        // followed by ".jpg".
        RequestBody req = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("avatar", System.currentTimeMillis() + ".jpg", fileBody)
                .build();
        Request request = new Request.Builder()
                .url(URL.getUpdateAvatar())
                .addHeader("Authorization", token)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(req)
                .build();
        Context context = MainApplication.getContext();
        // The url is not a login prefix, so the dialog is dismissed on response. It contains
        // HOST, so the reply is checked as an errno/code envelope.
        RequestInfo info = new RequestInfo(URL.getUpdateAvatar(), null, context.getString(R.string.updating),
                context.getString(R.string.update_success), context.getString(R.string.update_error_try));
        info.request = request;
        sendRequest(info, successCallBack, failureCallBack);
    }

    // 上传任意文件接口
    public static void uploadFile(File f, String fileName, String mediaType, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // mediaType is parsed as given, and the part is named "file" with the caller's fileName.
        RequestBody fileBody = RequestBody.create(f, MediaType.parse(mediaType));
        RequestBody req = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName ,fileBody)
                .build();
        // As in bindXCX, the Authorization value is "Bearer " plus the token saved in preferences.
        String token = PreferencesUtil.load("userToken");
        Request request = new Request.Builder()
                .url(URL.getUploadFile())
                .addHeader("Authorization", "Bearer " + token)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .post(req)
                .build();
        // No url is set, so sendRequest logs the request's own URL, parses the reply as an
        // envelope and leaves any progress dialog open. With no texts set, no dialog is shown.
        RequestInfo info = new RequestInfo();
        info.request = request;
        sendRequest(info, successCallBack, failureCallBack);
    }

    //上传任意文件接口
    public static void uploadFile(File f, String mediaType, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Names the upload from the current time to the second, as
        // year_month_day_hour_minute_second with no extension, so two uploads in the same second
        // get the same name.
        @SuppressLint("SimpleDateFormat") String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        uploadFile(f, fileName, mediaType, successCallBack, failureCallBack);
    }

    // get请求
    private static void getRequest(RequestInfo info, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // A prebuilt request is kept unchanged. Otherwise a plain GET with only the User-Agent is
        // built, so no Authorization header is sent.
        if (info.request == null) {
            info.request = new Request.Builder()
                    .url(info.url)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent())
                    .get()
                    .build();
        }
        sendRequest(info, successCallBack, failureCallBack);
    }

    // post请求
    private static void postRequest(RequestInfo info, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        // Builds a POST from info.requestBody only when no request was prebuilt, so prebuilt GET
        // requests passed here stay GET.
        if (info.request == null) {
            info.request = new Request.Builder()
                    .url(info.url)
                    .post(info.requestBody)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent())
                    .build();
        }
        sendRequest(info, successCallBack, failureCallBack);
    }

    /**
     * Shows a progress dialog when loadingText is non-empty, then enqueues info.request. Every
     * outcome posts its dialogs and callbacks to the main thread, and nothing is retried.
     */
    private static void sendRequest(RequestInfo info, SuccessCallBack successCallBack, FailureCallBack failureCallBack) {
        if (info.loadingText != null && info.loadingText.length() > 0) {
            DialogUtil.showProgressDialog(info.loadingText);
        }
        client.newCall(info.request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A ConnectException always shows the check-network dialog, even when failureText
                // is null; other network errors show failureText only if it is non-empty.
                // failureCallBack runs after the dialog.
                mainHandler.post(() -> {
                    DialogUtil.dismissProgress();
                    if (e instanceof ConnectException) {
                        DialogUtil.showStatusDialog(R.string.check_network, DialogUtil.StatusType.failed);
                    } else if (info.failureText != null && info.failureText.length() > 0) {
                        DialogUtil.showStatusDialog(info.failureText, DialogUtil.StatusType.failed);
                    }
                    if (failureCallBack != null) {
                        failureCallBack.failure(call, e);
                    }
                    LogUtil.d("请求地址: " + info.url + "\nerror: " + e.toString());
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // 登录请求不在这里关闭进度框
                if (info.url == null || info.url.startsWith(URL.getIDLogin())) {
                } else {
                    // Only requests with no url and the ID-login URL keep the progress dialog open
                    // at this point. All others dismiss it before the body is read, even if
                    // reading then fails.
                    DialogUtil.dismissProgress();
                }
                try {
                    String responseStr = response.body().string();
                    // Requests without a url, such as uploadFile, are logged under their request's
                    // own URL.
                    String url = info.url == null ? info.request.url().toString() : info.url;
                    LogUtil.d("请求地址: " + url + "\nresponse: " + responseStr);
                    // Envelope handling applies to requests with no url, to any URL containing the
                    // current HOST, and to the auth-code address; everything else takes one of the
                    // raw-body branches below.
                    if (info.url == null
                            || info.url.contains(HttpUtil.HOST)
                            || info.url.startsWith(URL.getAuthCode())) {
                        JSONObject object = new JSONObject(responseStr);
                        String code = "";
                        // errno takes precedence over code; if neither key exists, code stays
                        // empty and the reply is treated as a failure. Example: {"errno":0} gives
                        // "0" and succeeds, {"code":"0"} succeeds, and {"errno":3,"errmsg":"x"}
                        // fails with message "x".
                        if (object.has(ERR_NO_KEY)) {
                            code = object.getString(ERR_NO_KEY);
                        } else if (object.has("code")) {
                            code = object.getString("code");
                        }
                        // getString returns a number as its text, so both a numeric 0 and the
                        // string "0" match SUCCESS_NO.
                        if (SUCCESS_NO.equals(code)) {
                            mainHandler.post(() -> {
                                if (info.successText != null) {
                                    DialogUtil.showStatusDialog(info.successText, DialogUtil.StatusType.success);
                                }
                                if (successCallBack != null) successCallBack.success(call, object);
                            });
                        } else {
                            // getString throws JSONException when errmsg is missing. A failed
                            // envelope without errmsg therefore goes to the catch below, which
                            // reports that exception and shows the failureText dialog.
                            String message = object.getString(ERR_MSG_KEY);
                            mainHandler.post(() -> {
                                // The server message is shown only when the caller supplied a
                                // failureText, even an empty one. Callers with a null failureText
                                // get no dialog here.
                                if (!message.isEmpty() && info.failureText != null) {
                                    DialogUtil.showStatusDialog(message, DialogUtil.StatusType.failed);
                                } else if (info.failureText != null && info.failureText.length() > 0) {
                                    DialogUtil.showStatusDialog(info.failureText, DialogUtil.StatusType.failed);
                                }
                                // failureCallBack gets a generic Exception whose message is fixed
                                // text, not the server's errmsg, which only appears in the dialog.
                                if (failureCallBack != null) failureCallBack.failure(call, new Exception("未获取到json数据"));
                            });
                        }
                    } else if (!response.isSuccessful()) {
                        // 非本服务接口返回错误状态(如404)时按失败处理
                        throw new IOException("HTTP " + response.code() + ": " + responseStr);
                    } else {
                        // 非本服务接口的返回内容原样放在 code 字段中
                        JSONObject object = new JSONObject();
                        // For example, a 200 reply with the plain-text body ok reaches
                        // successCallBack as {"code":"ok"}; the body is not parsed even if it is
                        // JSON.
                        object.put("code", responseStr);
                        mainHandler.post(() -> {
                            if (successCallBack != null) successCallBack.success(call, object);
                        });
                    }
                } catch (IOException | JSONException e) {
                    // Covers body read errors, JSON parse errors and the non-2xx IOException. Here
                    // failureCallBack runs before the dialog, and the failureText dialog is shown
                    // whenever failureText is non-null.
                    e.printStackTrace();
                    mainHandler.post(() -> {
                        if (failureCallBack != null) failureCallBack.failure(call, e);
                        if (info.failureText != null) {
                            DialogUtil.showStatusDialog(info.failureText, DialogUtil.StatusType.failed);
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the caller's own request and callback straight to the client. No User-Agent, token,
     * dialogs or main-thread posting are added.
     */
    public static void sendRequest(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    /**
     * Changes the base for every HOST-based URL built afterwards. The fixed addresses returned by
     * some URL getters are not affected.
     */
    public static void updateBaseUrl(String baseUrl) {
        HOST = baseUrl;
    }

    /**
     * Built on the first getUserAgent call and reused afterwards.
     */
    private static String USER_AGENT = null;

    // 系统 User-Agent 中的非可见 ASCII 字符转义为 \\uXXXX
    public static String getUserAgent() {
        if (USER_AGENT != null) return USER_AGENT;
        String defaultAgent = System.getProperty("http.agent");
        StringBuilder sb = new StringBuilder();
        int length = defaultAgent.length();
        for (int i = 0; i < length; i++) {
            char c = defaultAgent.charAt(i);
            if (c > 0x1f && c < 0x7f) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        // The app prefix goes in front of the escaped system agent, separated by one space.
        USER_AGENT = "HomeApp/2.6.10 " + sb.toString();
        return USER_AGENT;
    }

    /**
     * Calls UserModel.getUserInfo each time rather than reading the static UserModel.loginInfo.
     */
    private static String getToken() {
        UserModel userModel = UserModel.getUserInfo();
        // Empty if no user is stored, so the API refuses the request. The value is sent as the
        // Authorization header as is, with no "Bearer " prefix added.
        return userModel == null ? "" : userModel.getToken();
    }

    /**
     * Carries one request through getRequest or postRequest to sendRequest. url drives logging,
     * envelope parsing and dialog dismissal, and the three texts choose which dialogs appear; a
     * null text shows no dialog.
     */
    private static class RequestInfo {
        public RequestInfo(String url, RequestBody body, String loadingText, String successText, String failureText) {
            this.url = url;
            this.requestBody = body;
            this.loadingText = loadingText;
            this.successText = successText;
            this.failureText = failureText;
        }

        public RequestInfo(String url, RequestBody body) {
            this(url, body, null, null, null);
        }

        public RequestInfo() {
        }

        String url;
        /**
         * Used only by postRequest, and only while request is still null.
         */
        RequestBody requestBody;
        /**
         * Once set, it is sent as is; getRequest and postRequest build one only when it is null.
         */
        Request request;
        String loadingText;
        String successText;
        String failureText;
    }

    /**
     * Gets the unread body stream of a successful download. It may throw IOException, which
     * downloadHtmlData only prints.
     */
    public interface DownloadSuccessCallBack {
        void success(Call call, InputStream in) throws IOException;
    }

    /**
     * Each getter concatenates at call time, so HOST changes apply to later requests. getAuthCode,
     * getBindAlexa, getUploadFile, log and setTicket return fixed addresses that do not use HOST.
     */
    public static class URL {
        /**
         * sendRequest checks this as a prefix to keep the progress dialog open after the reply.
         */
        static String getIDLogin() {
            return HOST + USER + "login";
        }

        static String getAccountLogin() {
            return HOST + USER + "accountLogin";
        }

        static String getSendCode() {
            return HOST + USER + "sendCodeRequest";
        }

        static String getSendForgetCode() {
            return HOST + USER + "sendForgetCode";
        }

        static String getCheckRegisterCode() {
            return HOST + USER + "checkRegisterCode";
        }

        static String getCheckForgetCode() {
            return HOST + USER + "checkForgetCode";
        }

        static String getCheckBindCode() {
            return HOST + USER + "checkBindCode";
        }

        static String getRegister() {
            return HOST + USER + "sendRegisterRequest";
        }

        static String getForgetPswd() {
            return HOST + USER + "forgetPswd";
        }

        static String getUpdateAvatar() {
            return HOST + USER + "upload_avatar";
        }

        static String getBindWx() {
            return HOST + "bind/wechat";
        }

        static String getBindFacebook() {
            return HOST + "bind/facebook";
        }

        static String getBindGoogle() {
            return HOST + "bind/google";
        }

        static String getBindXcx() {
            return HOST +  DEVICE + "littleBind";
        }

        // 检查设备是否已经绑定了服务器
        static String getCheckConfigNet() {
            return HOST + "device/check";
        }

        // 扫码绑定设备
        static String getScanBindDevice() {
            return HOST + "share/add";
        }

        static String getConfigNetFail() {
            return HOST + "device/network_failed";
        }

        static String addDevice() {
            return HOST + "device/add";
        }

        // 添加认证设备
        static String addAuthDevice() {
            return HOST + "didAuth/parseCode";
        }

        // 获取st
        static String getAuthBind() {
            return HOST + "auth/st";
        }


        // 检查设备是否跟服务器联网了
        static String getConfigRegNet() {
            return HOST + "test/reg";
        }
        // 设备列表
        static String getDeviceList() {
            return HOST + "device/list";
        }
        // 设备控制
        static String getDeviceControl() {
            return HOST + "device/control";
        }

        // 获取 authcode
        static String getAuthCode() {
            // Also matched as a prefix in sendRequest, so its replies are parsed as envelopes even
            // though the address is not built from HOST.
            return "https://dev.vendor-api.example/auth/get_auth_code";
        }

        // 绑定 Alexa
        static String getBindAlexa() {
            return "https://dev.vendor-api.example//amazon/skill_bind";
        }

        static String getUploadFile() {
            return "https://dev.upload-host.example/test/upload";
        }

        // 上传日志接口
        static String log() {
            return "https://dev.vendor-api.example/client_log/add";
        }

        // 绑定ticket接口
        static String setTicket() {
            return "https://dev.vendor-api.example/auth/set_ticket";
        }
    }
}
