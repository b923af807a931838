/*
 * Bridges the WebView's JavaScript to native Android features: each @JavascriptInterface method
 * parses the JSON string the page sends, then starts an activity, manages a device fragment, bonds
 * or unbonds a Bluetooth device, drives Wi-Fi provisioning, or returns a value directly. Answers
 * reach the page through activity.evaluateJavascript with a function name, often one the page
 * supplied as "callback". Calls share state: startScanDevice clears cacheScanResultsMap, which the
 * add-device and provisioning methods read by MAC. getWifiInfo stores a callback name that
 * wifiReceiver later answers, and sharewx stores shareWxJson before picassoTarget passes an image
 * to shareContentToWx. initWxApi must run before bindWx or sharewx, which use wxApi.
 */
package com.pridato.home.main;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.R;
import com.pridato.home.base.BaseWebActivity;
import com.pridato.home.ble.ConfigWiFiV2Activity;
import com.pridato.home.ble.ConfigWifiActivity;
import com.pridato.home.ble.ConfigWifiManager;
import com.pridato.home.ble.ScanBleActivity;
import com.pridato.home.ble.ScanCodeActivity;
import com.pridato.home.ble.ScanDeviceInfo;
import com.pridato.home.constants.Version;
import com.pridato.home.hilink.BleClientImpl;
import com.pridato.home.hilink.ExpandInfo;
import com.pridato.home.hilink.HilinkActivity;
import com.pridato.home.hilink.HilinkFragment;
import com.pridato.home.hilink.JsonExtensionKt;
import com.pridato.home.hilink.ScanBleInfo;
import com.pridato.home.server.AppServer;
import com.pridato.home.util.AlexaAppUtil;
import com.pridato.home.util.DeviceUtil;
import com.pridato.home.util.DialogUtil;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.LocaleUtils;
import com.pridato.home.util.LogUtil;
import com.pridato.home.util.PreferencesUtil;
import com.pridato.home.util.UpdateParserUtil;
import com.pridato.home.widget.ControlDev_2Provider;
import com.pridato.home.widget.ControlDeviceProvider;
import com.pridato.home.widget.DeviceModel;
import com.pridato.home.widget.WidgetManager;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xuexiang.xupdate.XUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 供http请求的js调用的桥接类
 */
public class MainWebInterface {
    /**
     * Values of selectType. The page picks one through the "type" field of onSelectFile, and 0
     * (avatar) is also the fallback when that field is absent or the JSON cannot be parsed.
     */
    public static final int SELECT_IMAGE_AVATAR = 0;
    public static final int SELECT_IMAGE_FEEDBACK = 1;

    /**
     * App identifier sent to the WeChat SDK on registration, and on every login and share request.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Client ID embedded both in the Alexa app-to-app consent URL and in the web login fallback
     * built by openAlexaApp.
     */
    private static final String ALEXA_CLIENT_ID = "YOUR_ALEXA_CLIENT_ID";

    private final Main2Activity activity;
    /**
     * Every share built in shareContentToWx goes to this scene, a WeChat chat session rather than
     * the timeline.
     */
    private final int mTargetScene = SendMessageToWX.Req.WXSceneSession;
    /**
     * Null until initWxApi runs; bindWx and shareContentToWx use it without a null check.
     */
    private IWXAPI wxApi;
    /**
     * Created lazily by whichever of boundDevice or removeBondDevice runs first, then reused for
     * every MAC. Its GATT callback captures the MAC of that first call, so a status-133 retry
     * reconnects that first address.
     */
    private BleClientImpl bleClient;
    /**
     * Login with Amazon request context. The constructor registers its authorize listener, which
     * goes on to fetch the user profile on success.
     */
    public RequestContext requestContext;
    private WifiManager wifiManager;
    /**
     * Phone-side 2.4 GHz scan results keyed by SSID. wifiReceiver replaces the whole map on each
     * scan, and wifiInfoToJson merges it with the networks the device reported.
     */
    private Map<String, ConfigWifiManager.WifiInfo> wifiInfoMap = new HashMap<>();
    /**
     * Public fields set by onSelectFile just before the photo picker opens, recording which kind
     * of image the page asked for and which JS function it named.
     */
    public int selectType = SELECT_IMAGE_AVATAR;
    public String selectFileCallbackName = null;

    /**
     * True from startScanDevice until stopScanDevice; both calls also empty cacheScanResultsMap.
     */
    public boolean inAddDeviceView = false;
    /**
     * ARGB colour applied as the prompt theme in checkAppUpdate.
     */
    private final int updateViewThemeColor = 0xff32b4e4;
    /**
     * Scan results keyed by MAC address. Within this class the map is only cleared
     * (startScanDevice, stopScanDevice) and read (confirmAddDeviceV2, startConfigDeviceWiFi).
     */
    public final Map<String, DiscoverDeviceModel> cacheScanResultsMap = new HashMap<>();

    /**
     * JS function named by the last getWifiInfo call; wifiReceiver sends the merged Wi-Fi list to
     * it.
     */
    private String getWifiInfoCallbackName = null;

    /**
     * Registered by scanWifi and unregistered on its first delivery, so each scanWifi call yields
     * one answer to getWifiInfoCallbackName.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> list = wifiManager.getScanResults();
            activity.unregisterReceiver(this);
            Map<String, ConfigWifiManager.WifiInfo> infoMap = new HashMap<>();
            for (ScanResult result : list) {
                String ssid = result.SSID != null ? result.SSID : "";
                // A frequency strictly between 4900 and 5900 MHz marks a 5 GHz network; those and
                // empty SSIDs are dropped. For example, a router broadcasting "Home" at 2412 MHz
                // and at 5180 MHz leaves a single "Home" entry, the 2412 one. When two 2.4 GHz
                // access points share an SSID, the later one in the scan list overwrites the
                // earlier.
                boolean is5GHz = result.frequency > 4900 && result.frequency < 5900;
                if (ssid.length() > 0 && !is5GHz) {
                    infoMap.put(ssid, new ConfigWifiManager.WifiInfo(ssid, result.level));
                }
            }
            // The map is replaced rather than merged, so networks missing from this scan drop out
            // of later lists.
            wifiInfoMap = infoMap;
            LogUtil.d("scan size: " + wifiInfoMap.size() + ", wifiInfoMap: " + wifiInfoMap);
            // Type 1 tells the page this list came from the phone's own scan; the provisioning
            // callback sends the same structure with type 2.
            activity.evaluateJavascript(getWifiInfoCallbackName, wifiInfoToJson(1));
        }
    };
    /**
     * Set by alexaAuth or alexaAuthDev to "live" or "development" and sent as the skill_stage
     * parameter.
     */
    public String alexaStage = "live";

    /**
     * Set by sharewx before the image load starts and read by shareContentToWx when Picasso
     * reports back. A second share started before the first image arrives overwrites it.
     */
    private JSONObject shareWxJson = null;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a local
     * instance could be collected before either callback fires. Both outcomes lead to
     * shareContentToWx, so a share goes out even when the image fails to load.
     */
    private final Target picassoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            shareContentToWx(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Falls back to the launcher icon as the thumbnail when imgUrl cannot be loaded.
            Bitmap defBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            shareContentToWx(defBitmap);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Raw JSON of the last goToApp call, stored only after Gson has parsed it; it is public and
     * not read within this class.
     */
    public String autoSetAppConfig = null;

    /**
     * Sets up the Amazon authorization listener and the Wi-Fi manager; the WeChat API is left for
     * initWxApi.
     */
    public MainWebInterface(Main2Activity activity) {
        this.activity = activity;

        this.requestContext = RequestContext.create(activity);
        // Only a successful authorization leads further, to fetchUserProfile. Errors and
        // cancellations are logged, and the page is not told about them.
        requestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult result) {
                final String returnedClientId = result.getClientId();
                LogUtil.d("授权成功\nclientId = " + returnedClientId);
                fetchUserProfile();
            }

            @Override
            public void onError(AuthError ae) {
                LogUtil.e("AuthError during authorization: " + ae);
            }

            @Override
            public void onCancel(AuthCancellation cancellation) {
                LogUtil.e("User cancelled authorization");
            }
        });
        // Obtained from the application context. When Wi-Fi is off, the constructor asks to turn
        // it on so that later scans and getConnectionInfo have data.
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Must run before bindWx or sharewx: it creates wxApi and registers the app ID with WeChat.
     */
    public void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(activity, WX_APP_ID);
        regToWx();
    }

    /**
     * wifiReceiver is registered before startScan so the results broadcast cannot arrive before
     * anything listens. The results reach getWifiInfoCallbackName asynchronously.
     */
    public void scanWifi() {
        activity.registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
        wifiManager.startScan();
    }

    /**
     * Registers the app ID now, and again on each ACTION_REFRESH_WXAPP broadcast through the
     * receiver added below.
     */
    private void regToWx() {
        // 将该app注册到微信
        wxApi.registerApp(WX_APP_ID);

        // 将应用的appId注册到微信
        activity.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(WX_APP_ID);
            }
        }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    /**
     * Runs after a successful authorization. On success, the profile fields are read in the SDK
     * callback and handed to updateProfileData on the UI thread; a failed fetch is ignored.
     */
    private void fetchUserProfile() {
        User.fetch(activity, new Listener<User, AuthError>() {
            /* fetch 成功后调用 */
            @Override
            public void onSuccess(User user) {
                // 可以从返回的信息中获取任何示需要的信息
                final String name = user.getUserName();
                final String email = user.getUserEmail();
                final String userId = user.getUserId();
                final String zipCode = user.getUserPostalCode();
                if (user.getUserInfo() != null) {
                    for (String key : user.getUserInfo().keySet()) {
                        LogUtil.d("用户信息 key = " + key + ", value = " + user.getUserInfo().get(key));
                    }
                }

                // update UI 以及其他操作只能在主线程中完成
                activity.runOnUiThread(() -> updateProfileData(name, email, userId, zipCode));
            }

            /* 如果 fetch 失败，会调用次 onError() 以及提供的 AuthError 信息 */
            @Override
            public void onError(AuthError ae) {
            }
        });
    }

    private void updateProfileData(@NonNull String name,
                                   @NonNull String email,
                                   @NonNull String id,
                                   @NonNull String zipCode) {

        // The profile text is only logged; no view or preference is updated.
        final String accountData = String.format("Welcome, %s!\n", name)
                + String.format("Your account is %s\n", id)
                + String.format("Your email is %s\n", email)
                + String.format("Your zipCode is %s\n", zipCode);

        LogUtil.d("Profile Response: " + accountData);
    }

    /**
     * 切换服务器地址（内网 / 外网）
     *
     * @param host 服务器地址
     */
    @JavascriptInterface
    public void changeUrl(String host) {
        // Only values starting with "http" (which includes "https") are accepted; anything else,
        // including null, is ignored. The load and the save run together after 50 ms through the
        // activity, so the saved rootUrl is the one just loaded.
        if (host != null && host.startsWith("http")) {
            activity.postDelayed(() -> {
                activity.loadWebView(host);
                PreferencesUtil.save("rootUrl", host);
            }, 50);

        }
    }

    /**
     * 添加到桌面
     *
     * @param model 可控制的设备信息--handleID 和 hcID
     */
    @JavascriptInterface
    public void addToDesk(String model) {
        WidgetManager widgetManager = WidgetManager.getInstance();
        // The capacity check comes before parsing, so an over-limit request shows the toast even
        // for malformed JSON.
        if (widgetManager.isOutOfRange()) {
            // 显示添加的数量超出范围toast
            DialogUtil.showStatusDialog(R.string.out_of_dev_add, DialogUtil.StatusType.info);
            return;
        }

        try {
            DeviceModel device = DeviceModel.createModel(new JSONObject(model));
            // Duplicates are detected by did alone; a device already on a widget only gets the
            // "already added" dialog.
            boolean isExist = false;
            List<DeviceModel> list = widgetManager.getAllDevInfoList();
            for (DeviceModel deviceModel : list) {
                if (deviceModel.getDid().equals(device.getDid())) {
                    isExist = true;
                    break;
                }
            }

            if (isExist) {
                DialogUtil.showStatusDialog(R.string.dev_added, DialogUtil.StatusType.info);
                return;
            }

            // The raw JSON is stored as the current device info before the pin request is made.
            widgetManager.setCurrentDevInfo(model);
            LogUtil.d("开始自动添加widget---");
            Context context = activity.getBaseContext();
            ComponentName provider = new ComponentName(context, ControlDev_2Provider.class);

            // requestPinAppWidget exists from API 26. On older systems only the current device
            // info is stored, and no pin dialog appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                mAppWidgetManager.requestPinAppWidget(provider, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 新打开一个webView
     *
     * @param json url | title
     */
    @JavascriptInterface
    public void pushWebView(String json) {
        LogUtil.d(json);
        try {
            // optString yields "" for a missing url or title, so a page that omits them still
            // opens BaseWebActivity, with empty values.
            JSONObject jsonObject = new JSONObject(json);
            String url = jsonObject.optString("url");
            String title = jsonObject.optString("title");


            BaseWebActivity.start(activity, url, title, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 控制设备
     *
     * @param jsonSTR address | from | to | .....
     */
    @JavascriptInterface
    public void newWebview(String jsonSTR) {
        // Device pages are HilinkFragments tracked in activity.fragmentModelList by did. A did
        // already in the list is shown and moved to index 0, and no new fragment is made.
        // Otherwise, when the list holds more than three entries, the entry at index 1 is closed
        // and removed before the new fragment is appended; index 0 is kept. Example: [A, B, C, D]
        // opening E gives [A, C, D, E]. A missing did or type throws JSONException, which is
        // caught here, and nothing is shown.
        LogUtil.d(jsonSTR);
        try {
            JSONObject jsonObject = new JSONObject(jsonSTR);
            String address = jsonObject.getString("did");
            String type = jsonObject.getString("type");
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            List<FragmentModel> fragmentModelList = activity.fragmentModelList;
            for (int i = 0; i < fragmentModelList.size(); i++) {
                FragmentModel fragmentModel = fragmentModelList.get(i);
                if (fragmentModel.getAddress().equals(address)) {
                    fragmentTransaction.show(fragmentModel.getFragment());
                    fragmentModelList.remove(i);
                    fragmentModelList.add(0, fragmentModel);
                    fragmentTransaction.commit();
                    return;
                }
            }
            if (fragmentModelList.size() > 3) {
                FragmentModel fragmentModel = fragmentModelList.remove(1);
                fragmentModel.getFragment().close();
                fragmentTransaction.remove(fragmentModel.getFragment());
            }
            HilinkFragment fragment = HilinkFragment.newInstance(jsonSTR, null);
            fragmentTransaction.add(R.id.main_content_layout, fragment
            );
            fragmentTransaction.commit();
            // The model is appended after the commit; the fragment itself is built from the full
            // JSON string, not just did and type.
            activity.fragmentModelList.add(new FragmentModel(address, fragment, type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置导购API的服务地址
     *
     * @param base_url 保存的API地址
     */
    @JavascriptInterface
    public void setApiBaseUrl(String base_url) {
        // Only URLs starting with "http" are saved, applied to the HTTP client and followed by a
        // fresh token request; other values are logged and dropped.
        LogUtil.d("baseUrl: " + base_url);
        if (base_url != null && base_url.startsWith("http")) {
            PreferencesUtil.save("host", base_url);
            // 更新 OkHttp 的 baseURL
            HttpUtil.updateBaseUrl(base_url);
            // 更新鉴权
            UserModel.requestToken(activity);
        }
    }

    /**
     * 关闭ble
     *
     * @param jsonStr did
     */
    @JavascriptInterface
    public void closeBLE(String jsonStr) {
        // Finds the fragment by did, closes its BLE connection and the fragment, then removes it
        // from the fragment manager and from the list. Returning right after the removal keeps the
        // for-each loop from touching the list it just changed, which would throw
        // ConcurrentModificationException. An unknown did does nothing.
        try {
            JSONObject obj = new JSONObject(jsonStr);
            String did = obj.optString("did");
            LogUtil.d("----<<<>>>" + activity.fragmentModelList.size());
            for (FragmentModel fragmentModel : activity.fragmentModelList) {
                if (fragmentModel.getAddress().equals(did)) {
                    fragmentModel.getFragment().getBleClient().close(did);
                    fragmentModel.getFragment().close();
                    activity.getSupportFragmentManager().beginTransaction().remove(fragmentModel.getFragment()).commit();
                    activity.fragmentModelList.remove(fragmentModel);
                    LogUtil.d("移除后----<<<>>>" + activity.fragmentModelList.size());
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定设备
     *
     * @param jsonStr mac
     */
    @JavascriptInterface
    public void boundDevice(String jsonStr) {
        // An op of "1" bonds the device with the given MAC; any other value, including a missing
        // op, unbonds it. The page hears "0" on deviceBoundResult when bonding cannot be started,
        // and after every unbond.
        LogUtil.d(jsonStr);
        try {
            JSONObject object = new JSONObject(jsonStr);
            String mac = object.optString("mac");
            String op = object.optString("op");
            boolean flag = "1".equals(op);
            if (bleClient == null) {
                bleClient = new BleClientImpl(activity, new BluetoothGattCallback() {
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // 133: GATT_ERROR
                        if (status == 133) {
                            bleClient.connect(mac);
                        }
                        LogUtil.d("连接的mac: " + mac + ", status = " + status + ", newState = " + newState);
                    }
                });
            }
            // Any existing bond is removed first without a report, then createBoundDevice runs 1 s
            // later. Only a null result is reported, so a bond that starts sends nothing from
            // here.
            if (flag) {
                removeBondDevice(mac, false);
                activity.postDelayed(() -> {
                    BluetoothDevice boundDevice = bleClient.createBoundDevice(mac);
                    if (boundDevice == null) {
                        activity.evaluateJavascript("deviceBoundResult", "0");
                    }
                }, 1000);

            } else {
                // The connection is closed before the bond is removed.
                bleClient.close(mac);
                removeBondDevice(mac, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With flag true, every path ends in exactly one "0" sent to deviceBoundResult: removal
     * refused, reflection failure, success, or MAC not bonded. With flag false nothing is sent.
     */
    private void removeBondDevice(String mac, boolean flag) {
        if (bleClient == null) {
            bleClient = new BleClientImpl(activity, new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // 133: GATT_ERROR
                    if (status == 133) {
                        bleClient.connect(mac);
                    }
                    LogUtil.d("连接的mac: " + mac + ", status = " + status + ", newState = " + newState);
                }
            });
        }
        Set<BluetoothDevice> bondedDevices = bleClient.getBoundDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice bluetoothDevice : bondedDevices) {
                LogUtil.d(bluetoothDevice.toString());
                if (mac != null && mac.equals(bluetoothDevice.getAddress())) {
                    // 移除配对
                    try {
                        // removeBond is a hidden BluetoothDevice method, so it is reached by
                        // reflection; its Boolean result tells whether the removal request was
                        // accepted.
                        Method removeBondMethod = bluetoothDevice.getClass().getMethod("removeBond");
                        Boolean returnValue = (Boolean) removeBondMethod.invoke(bluetoothDevice);
                        LogUtil.d("removeBondDevice return: " + returnValue);
                        // A refused or null result returns early, after reporting when flag is
                        // set, so the report at the end is not sent a second time.
                        if (returnValue == null || !returnValue) {
                            if (flag)
                                activity.evaluateJavascript("deviceBoundResult", "0");
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        if (flag)
            activity.evaluateJavascript("deviceBoundResult", "0");
    }

    /**
     * 添加新设备
     *
     * @param json did
     */
    @JavascriptInterface
    public void newDevice(String json) {
        // Opens the BLE scan screen; the JSON argument is not read.
        ScanBleActivity.start(activity);
    }

    /** 确认添加设备 V2 */
    @JavascriptInterface
    public void confirmAddDeviceV2(String json) {
        // Resolves the BluetoothDevice for the page's MAC, then opens provisioning for that one
        // device. A FastBle connection to that MAC is preferred, and it is disconnected first;
        // otherwise the device from cacheScanResultsMap is used. With neither, a dialog asks the
        // user to check Bluetooth and nothing starts. A network_mode starting with "mesh_" selects
        // ConfigWiFiV2Activity; any other mode, or none, selects ConfigWifiActivity.
        LogUtil.d("添加设备 V2 ----- " + json);
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        String mac = JsonExtensionKt.getAsString(jsonObject, "mac");
        String mode = JsonExtensionKt.getAsString(jsonObject, "network_mode");
        String name = JsonExtensionKt.getAsString(jsonObject, "name");


        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        LogUtil.d("获取所有的连接设备: " + devices.size());
        LogUtil.d("获取缓存扫描的设备: " + cacheScanResultsMap);

        BluetoothDevice connDevice = null;

        for (BleDevice device : devices) {
            LogUtil.d("address: " + device.getMac());
            if (device.getMac().equals(mac)) {
                connDevice = device.getDevice();
                BleManager.getInstance().disconnect(device);
                LogUtil.d("断开连接: " + connDevice.getAddress());
                break;
            }
        }
        if (connDevice == null) {
            DiscoverDeviceModel model = cacheScanResultsMap.get(mac);
            if (model == null || model.getScanResult() == null) {
                DialogUtil.showStatusDialog("请检查设备蓝牙是否开启", DialogUtil.StatusType.info);
                return;
            }
            connDevice = model.getScanResult().getDevice();
        }


        LogUtil.d("connDevice: " + connDevice);

        // Single-element arrays: the name is the one the page sent, and the icon entry is a fixed
        // value.
        String[] image_names = {name};
        String[] image_urls = {"2131755008"};
        ArrayList<BluetoothDevice> configDevices = new ArrayList<>();

        configDevices.add(connDevice);

        if (mode != null && mode.startsWith("mesh_")) {
            ConfigWiFiV2Activity.start(activity, image_names, image_urls, configDevices);
        } else {
            ConfigWifiActivity.start(activity, image_names, image_urls, configDevices);
        }

    }

    /**
     * 确认添加设备
     * 这个是在第二页点击开始配网的事件回调
     *
     * @param json did
     */
    @JavascriptInterface
    public void confirmAddDevice(String json) {
        // Looks up the scanned device by deviceId in activity.pushDeviceMap; without a model or
        // its scan result, nothing happens. With scan info whose connect URL is non-empty,
        // HilinkActivity opens with an ExpandInfo JSON that carries the skip URL, plus the scan
        // result. Otherwise provisioning starts for this one device, named and iconed from the
        // scan info or from generic defaults.
        LogUtil.d("添加设备 ----- " + json);
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        String deviceId = JsonExtensionKt.getAsString(jsonObject, "deviceId");
        DiscoverDeviceModel model = activity.pushDeviceMap.get(deviceId);
        if (model != null && model.getScanResult() != null) {
            ScanBleInfo bleInfo = model.getInfo();
            if (bleInfo != null && !bleInfo.getConnectUrl().isEmpty()) {
                // connect url 不为空的时候, 才直接打开distribution network页面
                String connectUrl = bleInfo.getSkipUrl();
                ExpandInfo expandInfo = new ExpandInfo();
                expandInfo.setConnect(true);
                expandInfo.setDeviceId(deviceId);
                expandInfo.setDeviceName(bleInfo.getDevName());
                expandInfo.setProductId(bleInfo.getProductId());
                expandInfo.setTitle(activity.getString(R.string.conn_dev));
                expandInfo.setType(bleInfo.getType());
                expandInfo.setUrl(connectUrl);
                String expandInfoJson = new Gson().toJson(expandInfo);
                HilinkActivity.start(activity, expandInfoJson, model.getScanResult());

            } else {
                String[] image_names = new String[1];
                String[] image_urls = new String[1];
                ArrayList<BluetoothDevice> devices = new ArrayList<>();

                // The loop runs once, building one-element arrays in the same shape that
                // confirmAddDeviceList passes for a batch.
                for (int i = 0; i < 1; i++) {
                    devices.add(model.getScanResult().getDevice());
                    if (bleInfo != null) {
                        image_names[i] = bleInfo.getDevName();
                        image_urls[i] = bleInfo.getIconUrl();
                    } else {
                        image_names[i] = activity.getString(R.string.smart_dev);
                        image_urls[i] = "2131755008";
                    }
                }
                // Mesh products go to ConfigWiFiV2Activity; missing scan info counts as not mesh.
                if (bleInfo != null && bleInfo.isMeshProduct()) {
                    ConfigWiFiV2Activity.start(activity, image_names, image_urls, devices);
                } else {
                    ConfigWifiActivity.start(activity, image_names, image_urls, devices);
                }

            }
        }
    }

    /**
     * 批量添加设备
     *
     * @param json did
     */
    @JavascriptInterface
    public void confirmAddDeviceList(String json) {
        // The arrays are sized by the JSON array, but a deviceId missing from pushDeviceMap adds
        // no device and leaves its name and icon slots null. isMesh takes the value of the last
        // device that has scan info, so [mesh, non-mesh] opens ConfigWifiActivity for both. An
        // icon_url from the page is used only when it starts with "http"; otherwise the scan
        // info's icon is used.
        LogUtil.d("添加设备列表 ----- " + json);
        try {
            JSONArray array = new JSONArray(json);
            int size = array.length();
            String[] image_names = new String[size];
            String[] image_urls = new String[size];
            ArrayList<BluetoothDevice> devices = new ArrayList<>();
            boolean isMesh = false;
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String deviceId = jsonObject.optString("deviceId");

                DiscoverDeviceModel model = activity.pushDeviceMap.get(deviceId);
                if (model != null) {
                    devices.add(model.getScanResult().getDevice());
                    ScanBleInfo bleInfo = model.getInfo();
                    if (bleInfo != null) {
                        image_names[i] = bleInfo.getDevName();
                        isMesh = bleInfo.isMeshProduct();
                        if (jsonObject.has("icon_url")) {
                            if (jsonObject.optString("icon_url").startsWith("http")) {
                                image_urls[i] = jsonObject.optString("icon_url");
                                LogUtil.d("---------" + jsonObject.optString("icon_url"));
                            } else {
                                image_urls[i] = bleInfo.getIconUrl();
                            }
                        } else {
                            image_urls[i] = bleInfo.getIconUrl();
                        }
                    } else {
                        image_names[i] = activity.getString(R.string.smart_dev);
                        image_urls[i] = "2131755008";
                    }
                }
            }
            if (isMesh) {
                // mesh类型
                ConfigWiFiV2Activity.start(activity, image_names, image_urls, devices);
            } else {
                ConfigWifiActivity.start(activity, image_names, image_urls, devices);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面回退
     *
     * @param json 无用参数
     */
    @JavascriptInterface
    public void goBack(String json) {
        // Delegates back navigation to the activity; the argument is ignored.
        activity.goBack();
    }

    /**
     * H5请求打开相册上传图片
     */
    @JavascriptInterface
    public void onSelectFile(String json) {
        // Records the requested image kind and the JS callback name, then opens the photo picker.
        // A missing type means avatar. Malformed JSON resets both fields to avatar and null and
        // still opens the picker.
        try {
            JSONObject object = new JSONObject(json);
            selectType = object.optInt("type", SELECT_IMAGE_AVATAR);
            selectFileCallbackName = object.optString("callback");

            activity.selectPhotoAction();
        } catch (JSONException e) {
            e.printStackTrace();
            selectType = SELECT_IMAGE_AVATAR;
            selectFileCallbackName = null;
            activity.selectPhotoAction();
        }
    }

    /**
     * 绑定微信
     *
     */
    @JavascriptInterface
    public void bindWx(String json) {
        // Starts a WeChat login that asks for user info. The state value carries the current time
        // in milliseconds, so each request is distinct; the result is not returned through this
        // method.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "pridato_" + System.currentTimeMillis();
        req.openId = WX_APP_ID;
        wxApi.sendReq(req);
    }

    /**
     * 授权 Alexa 登陆
     */
    @JavascriptInterface
    public void alexaAuth(String json) {
        // Opens Alexa skill account linking for the live skill stage. The scope is the URL-encoded
        // account_linking scope, and state is a fixed value.
        alexaStage = "live";
        String url = "https://alexa.amazon.com/spa/skill-account-linking-consent?" +
                "fragment=skill-account-linking-consent&" +
                "client_id=" + ALEXA_CLIENT_ID + "&" +
                "scope=alexa%3A%3Askills%3Aaccount_linking&" +
                "response_type=code&" +
                "redirect_uri=https%3A%2F%2Flife.vendor.example%2Falexa&" +
                "state=pridato&" +
                "skill_stage=" + alexaStage;
        openAlexaApp(url);
    }
    /**
     * Same as alexaAuth, but sets alexaStage to "development" before building the URL.
     */
    @JavascriptInterface
    public void alexaAuthDev(String json) {
        alexaStage = "development";
        String url = "https://alexa.amazon.com/spa/skill-account-linking-consent?" +
                "fragment=skill-account-linking-consent&" +
                "client_id=" + ALEXA_CLIENT_ID + "&" +
                "scope=alexa%3A%3Askills%3Aaccount_linking&" +
                "response_type=code&" +
                "redirect_uri=https%3A%2F%2Flife.vendor.example%2Falexa&" +
                "state=pridato&" +
                "skill_stage=" + alexaStage;
        openAlexaApp(url);
    }

    /**
     * When the installed Alexa app supports app-to-app linking, the consent URL is opened with
     * ACTION_VIEW for it to handle. Otherwise the Login with Amazon web page opens in
     * BaseWebActivity; that URL carries no skill_stage, so alexaStage plays no part in it.
     */
    private void openAlexaApp(String url) {
        boolean installedAlexa = AlexaAppUtil.doesAlexaAppSupportAppToApp(activity);
        LogUtil.d("是否安装Alexa: " + installedAlexa + ", url: " + url);
        if (installedAlexa) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } else {
            // 如果没有安装Alexa app，就使用web页面
            String demoUrl = "https://www.amazon.com/ap/oa?" +
                    "client_id=" + ALEXA_CLIENT_ID +
                    "&scope=alexa%3A%3Askills%3Aaccount_linking&response_type=code&" +
                    "redirect_uri=https%3A%2F%2Fstatic.partner.example%2Fauth%2Famazon.html" +
                    "&state=pridato";
            BaseWebActivity.start(activity, demoUrl, "亚马逊登录", null);
        }
    }

    /**
     * 绑定Facebook
     */
    @JavascriptInterface
    public void bindFacebook(String json) {
        activity.startFacebookLogin();
    }

    /**
     * Login runs in the activity; the argument is ignored, as in bindFacebook.
     */
    @JavascriptInterface
    public void bindgoogle(String json) {
        activity.startGoogleLogin();
    }

    /**
     * 扫码
     *
     * @param json 无用参数
     */
    @JavascriptInterface
    public void scan(String json) {
        // Opens the code scanner; the argument is ignored.
        ScanCodeActivity.start(activity);
    }

    /**
     * 分享
     *
     * @param json title shows link image
     */
    @JavascriptInterface
    public void sharewx(String json) {
        // imgUrl is required: without it a JSONException is logged, and neither the progress
        // dialog nor a share happens. The whole object is kept so that link, title and show can be
        // read once the image arrives.
        try {
            JSONObject object = new JSONObject(json);
            shareWxJson = object;
            String imgUrl = object.getString("imgUrl");

            DialogUtil.showProgressDialog("正在分享...");
            // Picasso's into() must be called on the main thread, while JavaScript bridge calls
            // arrive on a background thread.
            activity.runOnUiThread(() -> Picasso.get()
                    .load(imgUrl)
                    .into(picassoTarget));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 分享内容到微信 */
    private void shareContentToWx(Bitmap bitmap) {
        // Builds a webpage message from the stored share JSON and the loaded bitmap. A missing
        // link, title or show throws before anything is sent, and a failure dialog is shown
        // instead.
        try {
            WXWebpageObject webPage = new WXWebpageObject();
            // 设置分享的URl链接名
            webPage.webpageUrl = shareWxJson.getString("link");
            WXMediaMessage msg = new WXMediaMessage(webPage);
            // 分享的标题
            msg.title = shareWxJson.getString("title");
            // 分享的内容
            msg.description = shareWxJson.getString("show");

            // The thumbnail is the whole bitmap encoded as PNG; needRecycle is false, so the
            // bitmap stays usable afterwards.
            msg.thumbData = bmpToByteArray(bitmap, false);
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Yields "webpage" followed by the current time in milliseconds.
            req.transaction = buildTransaction("webpage"); // transaction唯一标识一个请求
            req.message = msg;
            req.scene = mTargetScene;
            req.userOpenId = WX_APP_ID;
            // 调用api接口, 发送数据到微信
            wxApi.sendReq(req);
            // 分享是个异步过程, 这里不好判断是否分享成功, 只在延时后关闭提示
            activity.postDelayed(() -> {
                // 关闭分享提示
                DialogUtil.dismissProgress();
            }, 1000);
        } catch (JSONException e) {
            e.printStackTrace();
            DialogUtil.showStatusDialog("分享失败", DialogUtil.StatusType.failed);
        }
    }

    @JavascriptInterface
    public void addDemoSuccess(String json) {
        // Tells local listeners the demo device was added, then asks the page to reload its device
        // list. addDemoError sends only the failure broadcast.
        Intent intent = new Intent("com.pridato.home.constants.ADD_DEMO_DEVICE_SUCCESS_ACTION");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.evaluateJavascript(FuncType.REFRESH_DEVICE_LIST, null);
    }

    @JavascriptInterface
    public String getAppVersion(String json) {
        // The value goes straight back to the calling JavaScript, as with the other methods here
        // that return String or int.
        return DeviceUtil.getVersionName(activity);
    }

    @JavascriptInterface
    public String getguid(String json){
        return DeviceUtil.getDeviceId(activity);
    }

    @JavascriptInterface
    public void addDemoError(String json) {
        Intent intent = new Intent("com.pridato.home.constants.ADD_DEMO_DEVICE_FAILURE_ACTION");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * 授权 Alexa 生成code
     */
    @JavascriptInterface
    public void getAuthCode(String json) {
        // Forwards the page's JSON to the code-generation request. On success, the "code" field is
        // sent to the page's SET_AUTH_CODE function; a response without a code is only logged, and
        // no failure handler is passed.
        HttpUtil.authGenCode(json, (call, jsonObject) -> {
            try {
                String code = jsonObject.getString("code");
                activity.evaluateJavascript(FuncType.SET_AUTH_CODE, code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, null);
    }

    /**
     * 跳转到指定package的app
     *
     * @param json {"name":"xxx", "package":"com.tuya.smartlife", "code":"xxx", "isAuto":"1"}
     */
    @JavascriptInterface
    public void goToApp(String json) {
        // Launches another installed app by package name and, where needed, starts the local
        // AppServer with the page's "code" (empty when absent). A missing app leads to a confirm
        // dialog that opens its store detail page. With isAuto "1", the app is launched only when
        // BindAccessibilityService is on; otherwise the package is stored for the service,
        // accessibility settings open, and no server starts. Without isAuto, the app launches and
        // the server starts directly.
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            autoSetAppConfig = json;

            LogUtil.d("跳转app -> " + jsonObject);

            String packageName = jsonObject.get("package").getAsString();
            String appName = jsonObject.get("name").getAsString();
            // isAuto counts only when present and exactly the string "1".
            boolean isAuto = jsonObject.has("isAuto") && "1".equals(jsonObject.get("isAuto").getAsString());
            boolean shouldAccess = false;
            String key = "";
            if (jsonObject.has("code")) {
                key = jsonObject.get("code").getAsString();
            }

            LogUtil.upload("ACCESSIBILITY","MainWebInterface.goToApp()", "启动第三方APP, 配置信息: " + json);
            if (!DeviceUtil.checkPackage(activity, packageName)) {
                DialogUtil.showConfirmAlert("未安装提示",
                        "您的手机上并未安装'" + appName + "'APP，如需继续使用此功能，请前往应用市场下载",
                        () -> DeviceUtil.launchAppDetail(activity, packageName, null));
                return;
            }

            if (isAuto) {
                if (BindAccessibilityService.isAccessibilityServiceOn(activity)) {
                    LogUtil.d("BindAccessibilityService 服务权限已开启");
                    try {
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        activity.startActivity(intent);
                        shouldAccess = true;
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        LogUtil.upload("ACCESSIBILITY", "MainWebInterface.goToApp()", "启动第三方APP失败, exception: " + e);
                    }
                } else {
                    LogUtil.d("BindAccessibilityService 服务权限未开启-------");
                    BindAccessibilityService.setStartConfigInfo(packageName);
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }

                // Reached only after a successful launch in auto mode. The accessibility service
                // is restarted for the target package, and AppServer starts only if it is not
                // already running, so repeated calls do not start a second one.
                if (shouldAccess) {
                    // 重启辅助功能服务
                    BindAccessibilityService.restartAccessibility(packageName, activity.broadcastManager, activity);
                    // 开启服务
                    if (!AppServer.isRunning()) {
                        AppServer.start(activity, key);
                    }
                }

            } else {
                try {
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    activity.startActivity(intent);
                    // 开启服务
                    if (!AppServer.isRunning()) {
                        AppServer.start(activity, key);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    LogUtil.upload("ACCESSIBILITY", "MainWebInterface.goToApp()", "启动第三方APP失败, exception: " + e);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void clearCache(String json) {
        activity.clearWebCache();
    }

    @JavascriptInterface
    public void playvideo(String url) {
        // A null URL is ignored; any other string opens the video player.
        if (url != null) {
            PlayerVideoActivity.start(activity, url);
        }
    }

    /** 获取系统的语言代码 */
    @JavascriptInterface
    public String getSystemLanguage(String json) {
        String lang = LocaleUtils.languageCode();
        LogUtil.d("------ js 获取系统语言 -> " + lang);
        return lang;
    }

    /** 获取当前版本类型 */
    @JavascriptInterface
    public String getVersionType(String json) {
        // Any type other than OVERSEAS reads as "mainland".
        return Version.CURRENT == Version.Type.OVERSEAS ? "overseas" : "mainland";
    }

    /** 初始化获取token接口 */
    @JavascriptInterface
    public void updatetoken(String json) {
        UserModel.requestToken(activity);
    }

    @JavascriptInterface
    public String getSystemInfo(String json) {
        // Returns device and app facts as a JSON string with errCode 0; width and height come from
        // the default display's metrics.
        DisplayMetrics dm = new DisplayMetrics();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        JsonObject object = new JsonObject();
        object.addProperty("errCode", 0);
        object.addProperty("brand", Build.BRAND);
        object.addProperty("model", Build.MODEL);
        // 字体大小 标准：1
        object.addProperty("fontSizeSetting", 1);
        // pixelRatio carries the resolution as width-x-height text, e.g. "1080x2340" for a 1080 by
        // 2340 display, not a density ratio.
        object.addProperty("pixelRatio", width + "x" + height);
        object.addProperty("platform", "Android");
        object.addProperty("screenWidth", width);
        object.addProperty("screenHeight", height);
        object.addProperty("system", Build.VERSION.RELEASE);
        object.addProperty("AppCode", DeviceUtil.getVersionCode(activity));
        object.addProperty("AppName", "com.pridato.home");
        object.addProperty("AppVersion", DeviceUtil.getVersionName(activity));
        object.addProperty("MobileOperator", DeviceUtil.getNetworkOperatorName());

        return object.toString();
    }

    /**
     * web页加载完成通知
     */
    @JavascriptInterface
    public void pageLoaded(String json) {
        // webview 是否加载完毕
        activity.isPageLoad = true;
        // The page calls this once loaded. After progress and the loading image are hidden, the
        // page learns whether dark mode is on ("1" or "0"), its CONFIG_ID function is called, and
        // only then is BLE scanning enabled.
        DialogUtil.dismissProgress();

        // View changes must run on the UI thread, which bridge calls are not on.
        activity.runOnUiThread(() -> activity.loadingIV.setVisibility(View.GONE));
        // 通知给 webview -> 是否暗黑模式
        boolean isDarkMode = DeviceUtil.isDarkMode(activity);
        LogUtil.d("pageLoaded 是否暗黑模式： " + isDarkMode);

        activity.evaluateJavascript("webjs.setDarkMode", isDarkMode ?  "1" : "0");
        activity.evaluateJavascript(FuncType.CONFIG_ID, null);

        activity.bleScanEnable();
    }

    /** 获取状态栏的高度 */
    @JavascriptInterface
    public int getBarHeight(String json) {
        return DeviceUtil.statusBarHeight(activity);
    }

    /** 获取手机硬件厂商 */
    @JavascriptInterface
    public String getManufacturer(String json) {
        return DeviceUtil.getManufacturer();
    }

    /** 打开辅助功能界面 */
    @JavascriptInterface
    public void openAccessibility(String json) {
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /**
     * 设置下拉刷新enable状态
     * @param isEnabled 是否开启下拉刷新
     */
    @JavascriptInterface
    public void refreshEnabled(boolean isEnabled) {
        // The flag is stored and applied to the pull-to-refresh layout together on the UI thread,
        // so the stored flag and the layout change as one.
        LogUtil.d("isEnabled:, param: " + isEnabled);
        activity.runOnUiThread(()-> {
            activity.isEnabled = isEnabled;
            activity.refreshLayout.setEnabled(isEnabled);
        });
    }

    @JavascriptInterface
    public void checkUpdate(String json) {
        try {
            // Tries the Play Store app first, via a market URI restricted to its package. If no
            // activity resolves, the store's web page is offered to any handler; if that does not
            // resolve either, nothing happens and the page gets no answer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 选择小部件设备完成
     *
     * @param json {"widgetId":"xxx", "list":[{"did":"xxx", "type":"xxx", "format":"xxx", "group":"", ...}]}
     */
    @JavascriptInterface
    public void selectWidgetDeviceComplete(String json) {
        // Configures a home-screen widget from the page's selection; only the first entry of list
        // is used. An empty list, a grouped device, a device that is not Wi-Fi, or one with no
        // local icon (getImageId returns -1) is rejected with a dialog. On success the page's
        // editOnclick is called, then the device and its icon are handed to ControlDeviceProvider
        // for widgetId.
        try {
            JSONObject jsonObject = new JSONObject(json);
            // widgetId arrives as a string and is parsed to int.
            int widgetId = Integer.parseInt(jsonObject.getString("widgetId"));
            JSONArray list = jsonObject.getJSONArray("list");
            if (list.length() == 0) {
                // 数据格式不正确
                DialogUtil.showStatusDialog(R.string.add_fail_try_again, DialogUtil.StatusType.failed);
                return;
            }

            DeviceModel deviceModel = DeviceModel.createModel(list.getJSONObject(0));
            if (!deviceModel.getGroup().isEmpty()) {
                DialogUtil.showStatusDialog("不允许添加分组设备", DialogUtil.StatusType.info);
                return;
            }
            if (!deviceModel.isWiFi()) {
                // 请选择wifi设备
                DialogUtil.showStatusDialog("不允许添加未联网设备", DialogUtil.StatusType.info);
                return;
            }
            // 根据类型和format, 获取到本地对应的图标id
            int imgId = DeviceModel.getImageId(deviceModel.getType(), deviceModel.getFormat());
            if (imgId == -1) {
                DialogUtil.showStatusDialog("请选择其它支持的设备", DialogUtil.StatusType.info);
                return;
            }
            deviceModel.setImageId(imgId);
            // 发送点击事件
            activity.evaluateJavascript("editOnclick", null);
            LogUtil.d("要发送的widgetId:" + widgetId + ", 设备信息：" + deviceModel);
            // 将数据设置到 widget
            ControlDeviceProvider.setSelectDevInfo(deviceModel, widgetId);
        } catch (JSONException e) {
            e.printStackTrace();
            DialogUtil.showStatusDialog(R.string.add_fail_try_again, DialogUtil.StatusType.failed);
        }
    }

    /**
     * Guards checkAppUpdate: while it is true, further calls return at once.
     */
    private boolean isCheckingUpdate = false;
    public void checkAppUpdate(boolean loading) {
        LogUtil.d("调用检查更新: " + isCheckingUpdate);
        if (isCheckingUpdate) {
            return;
        }

        isCheckingUpdate = true;
        // Fetches the update JSON, parses it with UpdateParserUtil and styles the prompt: theme
        // colour, top image, white button text, and 70% of the screen width.
        XUpdate.newBuild(activity)
                .updateUrl("https://life.vendor.example/appnet/apphome/index.json")
                .updateParser(new UpdateParserUtil())
                .promptThemeColor(updateViewThemeColor)
                .promptTopResId(R.mipmap.top_3)
                .promptButtonTextColor(Color.WHITE)
                .promptWidthRatio(0.7f)
                .update();
    }


    @JavascriptInterface
    public void getNetDevice(String json) {
        LogUtil.d("获取已配网的设备: " + json);
        // Queries stored ScanDeviceInfo rows, using the page's condition string as the LitePal
        // where clause, and sends them as a JSON array to findAllDevice. When no row matches,
        // nothing is sent and the page gets no reply.
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        String condition = JsonExtensionKt.getAsString(jsonObject, "condition");
        List<ScanDeviceInfo> list = LitePal.where(condition)
                .find(ScanDeviceInfo.class);

        JsonArray array = new JsonArray();
        for (ScanDeviceInfo info : list) {
            array.add(info.toJson());
        }
        if (array.size() > 0) {
            String deviceList = array.toString();
            LogUtil.d("扫描到的配网设备: " + deviceList);
            activity.evaluateJavascript("findAllDevice", deviceList);
        } else {
            LogUtil.d("没有扫描到配网设备----");
        }
    }

    @JavascriptInterface
    public void startConfigDeviceWiFi(String json) {
        LogUtil.d("开始配置设备网络--> " + json);
        // Starts provisioning. The shared ConfigWifiManager gets configCallback, the SSID and
        // password, and the page's callback name before any device is added. Each maclist entry
        // becomes a config device: BLE when type is "ble" and Wi-Fi otherwise, with productId and
        // BluetoothDevice taken from cacheScanResultsMap when the MAC is cached.
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        JsonArray array = JsonExtensionKt.getJsonArray(jsonObject, "maclist");
        String ssid = JsonExtensionKt.getAsString(jsonObject, "ssid");
        String password = JsonExtensionKt.getAsString(jsonObject, "password");
        String callback = JsonExtensionKt.getAsString(jsonObject, "callback");

        ConfigWifiManager manager = ConfigWifiManager.Companion.getInstance();
        manager.setCallback(configCallback);
        manager.setWifiInfo(ssid, password);
        // 设置web回调函数名
        manager.setWebCallbackValue(callback);

        LogUtil.d("ConfigWifiManager --> s: " + manager.getSsid());

        for (JsonElement item : array) {
            try {
                JsonObject temp = item.getAsJsonObject();

                // {"maclist": [{"mac": "xxx", "type": "wifi"}], "ssid": "xxx", "password": "xxx"}
                String mac = JsonExtensionKt.getAsString(temp, "mac");
                String type = JsonExtensionKt.getAsString(temp, "type");
                String ff =JsonExtensionKt.getAsString(temp, "ff");

                // An uncached MAC leaves productId empty and device null. A cached model without
                // scan info throws, and the catch below skips just that entry, so the rest are
                // still added.
                DiscoverDeviceModel model = cacheScanResultsMap.get(mac);
                String productId = "";
                if (model != null) {
                    productId = model.getInfo().getProductId();
                }
                String config = "";
                if (temp.has("config")) {
                    config = JsonExtensionKt.getAsString(temp, "config");
                }

                BluetoothDevice device = null;
                if (model != null) {
                    device = model.getScanResult().getDevice();
                }

                manager.addConfigDevice(mac, "ble".equals(type) ? ConfigWifiManager.Type.BLE : ConfigWifiManager.Type.WIFI, productId, ff, config, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void stopConfigDeviceWiFi(String json) {
        LogUtil.d("结束配置设备网络--> " + json);
        // Stops provisioning for the MACs in "macList"; a missing, unreadable or empty list stops
        // all devices instead. Each MAC is closed separately, so one bad entry does not block the
        // rest.
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        JsonArray macList;
        try {
            macList = JsonExtensionKt.getJsonArray(jsonObject, "macList");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("------maclist: " + null + ", macList == null || macList.size() == 0: " + true);
            ConfigWifiManager.Companion.getInstance().closeAllConfigWifi();
            return;
        }
        LogUtil.d("------maclist: " + macList + ", macList == null || macList.size() == 0: " + (macList == null || macList.size() == 0));

        ConfigWifiManager manager = ConfigWifiManager.Companion.getInstance();
        if (macList == null || macList.size() == 0) {
            manager.closeAllConfigWifi();
            return;
        }

        for (JsonElement item : macList) {
            try {
                // 关闭配网状态
                manager.closeConfigWifi(item.getAsString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void startScanDevice(String json) {
        // Prepares the add-device page. Permissions are checked, then the location popup shows, or
        // else the Bluetooth one. The manager's Wi-Fi prompt and command status are reset, the
        // add-device view is marked active, and the scan cache is emptied.
        activity.verifyPermissions();
        if (activity.checkShowLocationPopupView()) {
            // 如果没有显示打开“定位服务”弹窗, 则请求打开“蓝牙”
            activity.checkShowBlePermissionPopupView();
        }
        ConfigWifiManager wifiManager = ConfigWifiManager.Companion.getInstance();
        wifiManager.setShowWifi(false);
        wifiManager.setWifiCmdStatus(ConfigWifiManager.CmdStatus.NOT_SENT);

        inAddDeviceView = true;
        cacheScanResultsMap.clear();
    }

    @JavascriptInterface
    public void stopScanDevice(String json) {
        ConfigWifiManager manager = ConfigWifiManager.Companion.getInstance();

        inAddDeviceView = false;
        cacheScanResultsMap.clear();
    }

    @JavascriptInterface
    public void setConfigWifi(String json) {
        LogUtil.d("--设备配置的网络--> " + json);
        // Supplies the network chosen on the page after provisioning paused at STEP_GET_WIFI_LIST.
        // The credentials are stored, and the paused configuration resumes with them.
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        String ssid = JsonExtensionKt.getAsString(jsonObject, "ssid");
        String password = JsonExtensionKt.getAsString(jsonObject, "password");
        ConfigWifiManager manager = ConfigWifiManager.Companion.getInstance();
        manager.setWifiInfo(ssid, password);
        manager.continueConfigureNetwork(ssid, password);
    }

    @JavascriptInterface
    public void getWifiInfo(String json) {
        LogUtil.d("获取Wi-Fi信息--> " + json);
        // Only records the callback name and starts a scan; the list reaches that function later,
        // from wifiReceiver. Malformed JSON returns without scanning.
        JsonObject jsonObject = JsonExtensionKt.toJsonObject(json);
        if (jsonObject == null) return;
        this.getWifiInfoCallbackName = JsonExtensionKt.getAsString(jsonObject, "callback");

        scanWifi();
    }

    /** 页面回调 codeV2 */
    private final ConfigWifiManager.Callback configCallback = new ConfigWifiManager.Callback() {
        // Receives each provisioning state from ConfigWifiManager. The checks are independent, not
        // else-if. GET_DID starts sending Wi-Fi to that address. GET_WIFI_LIST marks the command
        // done, pauses, and sends the merged list to wifilistCallback with type 2. Failure or
        // success, over Wi-Fi or BLE, closes that device's configuration. The state is then
        // forwarded as JSON to the page's callback, if one was set.
        @Override
        public void configWifiStatus(ConfigWifiManager manager, ConfigWifiManager.State state) {
            String json = state.toJson();
            LogUtil.d("configWifiStatus -> " + json);

            int status = state.getStatus();
            String ssid = manager.getSsid();
            String password = manager.getPassword();
            String address = state.getAddress();

            if (status == ConfigWifiManager.STEP_GET_DID) {
                // 开始发送Wi-Fi
                manager.startSendWifi(address);
            }

            if (status == ConfigWifiManager.STEP_GET_WIFI_LIST) {
                // 停掉网络连接
                manager.setWifiCmdStatus(ConfigWifiManager.CmdStatus.COMPLETED);
                manager.setShowWifi(true);
                manager.pauseConfigureNetwork();
                // 显示搜索wifi
                activity.evaluateJavascript("wifilistCallback", wifiInfoToJson(2));
            }

            if (status == ConfigWifiManager.STEP_FAILURE
                    || status == ConfigWifiManager.STEP_SUCCESS
                    || status == ConfigWifiManager.STEP_BLE_FAIL
                    || status == ConfigWifiManager.STEP_BLE_SUCCESS) {
                // 关闭配网
                manager.closeConfigWifi(state.getAddress());
            }

            String callbackName = manager.getWebCallbackValue();
            if (callbackName != null && !callbackName.isEmpty()) {
                // 这里是回调到web中
                activity.evaluateJavascript(callbackName, json);
            }
        }

        @Override
        public void actionLog(File fileRecord, String fileNameParam) {
            // Uploads a provisioning log named with a yyyy_MM_dd_HH_mm_ss timestamp, an underscore
            // and fileNameParam. The local file is deleted inside the first handler passed to
            // uploadFile.
            HttpUtil.uploadFile(fileRecord, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + "_" + fileNameParam, "text/plain", (call, object) -> {
                if (fileRecord.exists()) {
                    fileRecord.delete();
                }
            }, null);
        }
    };

    /**
     * Builds the Wi-Fi list JSON for the page. Device-reported networks go in first and the
     * phone's scan second, so for a shared SSID the phone's entry wins. The strongest RSSI picks
     * "nearby": with "A" at -70 and "B" at -45, nearby is "B"; with no networks, nearby is
     * omitted. Passwords and cached values are sent empty, and connectSSID comes from
     * getConnectWifiInfo.
     */
    private String wifiInfoToJson(int type) {
        ConfigWifiManager manager = ConfigWifiManager.Companion.getInstance();
        JsonObject jsonObject = new JsonObject();
        JsonArray scanArray = new JsonArray();

        // 展示发现的wifi列表
        Map<String, ConfigWifiManager.WifiInfo> map = new HashMap<>();
        map.putAll(manager.getScanWifiMap());
        map.putAll(wifiInfoMap);

        ConfigWifiManager.WifiInfo bestWifiInfo = null;
        // 扫描Wi-Fi列表
        for (Map.Entry<String, ConfigWifiManager.WifiInfo> entry : map.entrySet()) {
            ConfigWifiManager.WifiInfo info = entry.getValue();
            JsonObject temp = new JsonObject();
            temp.addProperty("ssid", info.getSsid());
            temp.addProperty("rssi", info.getRssi());
            temp.addProperty("password", "");
            scanArray.add(temp);

            if (bestWifiInfo == null || info.getRssi() > bestWifiInfo.getRssi()) {
                bestWifiInfo = info;
            }
        }

        jsonObject.add("scanList", scanArray);
        jsonObject.addProperty("cacheSSID", "");
        jsonObject.addProperty("cachePassword", "");
        jsonObject.addProperty("type", type);

//       实际未连接则连接wifi不显示
        String connectSSID = getConnectWifiInfo();
        if (bestWifiInfo != null) {
            jsonObject.addProperty("nearby", bestWifiInfo.getSsid());
        }
        jsonObject.addProperty("connectSSID", connectSSID);

        String wifiListJson = jsonObject.toString();
        LogUtil.d("获取扫描的Wi-Fi: " + wifiListJson);

        return wifiListJson;
    }

    /**
     * A null prefix gives only the millisecond timestamp; otherwise the prefix and the timestamp
     * are joined.
     */
    private String buildTransaction(String transaction) {
        return transaction == null ? String.valueOf(System.currentTimeMillis()) : transaction + System.currentTimeMillis();
    }

    // 微信分享
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Encodes as PNG, where the quality argument has no effect. The source is recycled only
        // when asked, and only after compressing.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private SharedPreferences getWifiPreferences() {
        return activity.getSharedPreferences("wifi", Context.MODE_PRIVATE);
    }

    /**
     * Returns the name of the connected network for the page, or "" when disconnected or when
     * Android reports "<unknown ssid>".
     */
    private String getConnectWifiInfo() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String orgSSID = wifiInfo.getSSID();
        SupplicantState supState = wifiInfo.getSupplicantState();
        if (supState == SupplicantState.DISCONNECTED || orgSSID.equals("<unknown ssid>")) return "";

        // 移除双引号
        int count = orgSSID.length();
        // Android wraps a readable SSID in double quotes, so the first and last characters are
        // dropped: "\"Home\"" becomes "Home".
        String connectSSID = orgSSID.substring(1, count - 1);

        LogUtil.d("wifi info: " + wifiInfo + ", connSSID: " + connectSSID);

        // A 2.4 GHz name is returned as is. On 5 GHz, a name ending in -5g or -5G loses that
        // suffix, so "Home-5G" becomes "Home"; any other 5 GHz name gives "".
        boolean is5GHz = wifiInfo.getFrequency() > 4900 && wifiInfo.getFrequency() < 5900;
        if (connectSSID.length() > 0) {
            if (!is5GHz) {
                return connectSSID;
            } else if (connectSSID.endsWith("-5g") || connectSSID.endsWith("-5G")) {
                return connectSSID.substring(0, connectSSID.length() - 3);
            }
        }

        if (connectSSID.length() > 0 && !is5GHz) {
            return connectSSID;
        }

        return "";
    }
}
