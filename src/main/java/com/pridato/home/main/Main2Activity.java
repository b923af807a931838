/*
 * Runs the app's main screen: a WebView page with native services around it, driven by JavaScript
 * calls in both directions. On create it handles any launching link and sets up views, broadcasts,
 * the floating window, BLE scanning, Facebook callbacks, a background sound service and a widget
 * host. It waits for privacy consent before it configures and loads the WebView. Native-to-page
 * calls go through the two evaluateJavascript overloads, which escape values and log each result,
 * while the page calls back through the registered interfaces. Permission results, activity
 * results, the broadcast receiver and BLE scan callbacks all report back to the page through those
 * same calls, sharing fields such as the pending file-chooser callback, the camera file, the last
 * token sent and the discovered-device maps.
 */
package com.pridato.home.main;

import android.Manifest;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridato.home.R;
import com.pridato.home.audio.AudioRecorder;
import com.pridato.home.audio.Complex;
import com.pridato.home.audio.RecordingService;
import com.pridato.home.audio.SoundVisualizerBarView;
import com.pridato.home.base.BaseActivity;
import com.pridato.home.base.BaseWebActivity;
import com.pridato.home.constants.Constants;
import com.pridato.home.ble.ScanDeviceInfo;
import com.pridato.home.ble.ScanDeviceModel;
import com.pridato.home.ble.ScanDeviceUtils;
import com.pridato.home.datacls.BindThirdPlatform;
import com.pridato.home.hilink.HilinkActivity;
import com.pridato.home.hilink.ScanRule;
import com.pridato.home.mqtt.OneNetWebInterface;
import com.pridato.home.server.BackgroundSoundService;
import com.pridato.home.server.NanoServer;
import com.pridato.home.util.AccessibilityToast;
import com.pridato.home.util.DeviceUtil;
import com.pridato.home.util.DialogUtil;
import com.pridato.home.util.FileUtil;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.LogUtil;
import com.pridato.home.util.PreferencesUtil;
import com.pridato.home.util.UriUtils;
import com.pridato.home.widget.ControlWidgetHost;
import com.pridato.home.widget.WidgetManager;
import com.bumptech.glide.Glide;
import com.clj.fastble.BleManager;
import com.pritania.onenet.studio.mqtt.MqttClientCallback;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.tencent.bugly.crashreport.CrashReport;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.MoveType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

import pub.devrel.easypermissions.EasyPermissions;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class Main2Activity extends BaseActivity implements EasyPermissions.PermissionCallbacks , ScanDeviceUtils.Callback {

    /**
     * Request codes passed to EasyPermissions; onPermissionsGranted and onPermissionsDenied branch
     * on them, so each value must stay distinct from the others.
     */
    private final static int PERMISSIONS_STORAGE = 177;
    private final static int PERMISSIONS_LOCATION = 178;
    private final static int PERMISSIONS_CAMERA = 179;
    private final static int PERMISSIONS_BLE = 242;
    private final static int PERMISSION_RECORD_CODE = 195;

    /**
     * Activity result codes checked in onActivityResult. REQUEST_CODE_INPUT_FILE is handled before
     * the RESULT_OK switch, so it also sees cancelled picks; the other three are only acted on
     * when the result is RESULT_OK.
     */
    private final static int REQUEST_CODE_PHOTO = 197;
    private final static int REQUEST_CODE_CAMERA = 198;
    private final static int REQUEST_CODE_INPUT_FILE = 199;

    private final static int GOOGLE_SIGN_CODE = 241;
    private final static int RECORD_FOR_RESULT = 2000;
    /**
     * Storage and audio permission groups. AUDIO_PERMS gates microphone recording in
     * startAudioRecordService.
     */
    private static final String[] storagePerms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] AUDIO_PERMS = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Fine location must be granted before any BLE scan starts, on every API level.
     */
    public static final String[] locationPerms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Nearby-device permissions that exist only from Android 12 (API 31). verifyLocationPermission
     * and the location-grant branch ask for them only when SDK_INT >= S.
     */
    public final static String BLEPerms[] = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    /**
     * Pull-to-refresh wrapper around the page. It starts disabled and is switched on only while a
     * first-level page is showing (see shouldInterceptRequest).
     */
    public SwipeRefreshLayout refreshLayout;
    /**
     * Stored once shown, but nothing in this class dismisses it.
     */
    private BasePopupView locationPopupView;//位置信息权限弹窗
    private BasePopupView blePermissionPopupView;//蓝牙权限弹窗
    /**
     * This activity is both the context and the scan callback, so results arrive in
     * filterScanResult, onStopScanResults and onScanFailed below.
     */
    private final ScanDeviceUtils scanUtils = new ScanDeviceUtils(this, this);

    /**
     * 判断当前是否为平板电脑
     */
    public static boolean isPad(Context context) {
        // Masks out the size bits of screenLayout and compares them with LARGE (3). For example,
        // size bits 4 (xlarge) give true, and 2 (normal) give false.
        return (context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * 发现的新设备，缓存起来
     * key： device的mac地址
     */
    public final Map<String, DiscoverDeviceModel> pushDeviceMap = new HashMap<>();

    /**
     * Stays null until the asynchronous ScanRule.getAll call in onCreate delivers its list.
     */
    private List<ScanRule> filterList;//蓝牙广播过滤规则

    private MainFragment mainFragment;
    private WebView mWebView;
    public ImageView loadingIV;

    /**
     * Kept so that a later audio-permission grant can call startAudioRecordService again with the
     * same listener.
     */
    private AudioRecorder.FFTListener audioListener;
    /**
     * Selects the FFT source. When true, microphone frames drive the visualizer. When false,
     * frames from the audio_raw_data broadcast drive it. The broadcast handler resets it on every
     * frame.
     */
    private boolean isRecordMic;

    private ControlWidgetHost controlWidgetHost;

    /**
     * Created lazily in registerFacebookCallback. onActivityResult forwards every result to it
     * first so the Facebook SDK can spot its own login result.
     */
    private CallbackManager facebookCallback;
    /**
     * Walked in order by the back key and home-key handlers; the first visible fragment found
     * wins.
     */
    List<FragmentModel> fragmentModelList = new LinkedList<>();

    /**
     * Set by the error callbacks and read by onPageFinished, which keeps the no-network view up
     * only when an error came in for this load. Each intercepted request clears it again.
     */
    private boolean isLoadError = false;
    /**
     * Updated each time a first-level page is intercepted. The error handlers show the no-network
     * view only when no cached copy of the page exists.
     */
    private boolean hasCache = false;

    private ConstraintLayout splashLayout;
    public LocalBroadcastManager broadcastManager;
    private final MainReceiver receiver = new MainReceiver();
    private BLEWebInterface bleWebInterface;
    private OneNetWebInterface oneNetWebInterface;
    private MainWebInterface webInterface;
    private NanoServer myServer;
    /**
     * Shared recorder instance. It is created per session in startAudioRecordService and released
     * in stopAudioRecordService.
     */
    private final AudioRecorder audioRecorder = AudioRecorder.getInstance();

    private SoundVisualizerBarView visualizerBarView;
    /**
     * True between onResume and onPause. New BLE devices are pushed to the page only while this is
     * true.
     */
    private boolean isShowFront = false;

    /**
     * Set when a share link opened the app. Once true, loadWebView keeps the loading GIF hidden.
     */
    public boolean hasIntentEvent = false;//当前意图打开的app，或者其他通道打开

    /**
     * One 1024-byte buffer shared by the microphone path and the broadcast path. FFT bins at index
     * 1024 or above are dropped before it is handed to the visualizer.
     */
    private final byte[] fftByteData = new byte[1024];

    /**
     * Camera target from onShowFileChooser, stored with a "file:" prefix. size receives that
     * file's length in onActivityResult, and a non-zero size means the camera shot is returned
     * instead of picked files.
     */
    private String mCameraPhotoPath = null;
    private long size = 0;
    /**
     * The privacy dialog counts as accepted only when the stored value under this key equals "1";
     * any other value shows the dialog again.
     */
    private final String SHOW_PRIVACY_KEY = "isShowPrivacy";
    private final String PRIVACY_AGREE_VALUE = "1";
    private boolean isShowPrivacy = false;//是否正在显示隐私政策，弹框

    /**
     * Pending callback from the page's file input. It must always be answered (with Uris or null)
     * and then cleared, or the page's chooser will not open again.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Target of openCamera. Read back under REQUEST_CODE_CAMERA; isOpenCamera lets a
     * camera-permission grant resume the capture.
     */
    private File currentImageFile = null;//当前拍照，获取的路径
    private boolean isOpenCamera = false;//通过 权限获取的回调，知道当前是否是打开相机

    /**
     * Last token handed to webjs.getOpenId. It is compared in the CONFIG_ID case so that the same
     * token is not pushed twice.
     */
    private String setJsToken = "";

    /**
     * Read by the CONFIG_ID case and the splash runnable. Until it is true, the token push is
     * deferred and the loading GIF stays visible once the splash hides.
     */
    public boolean isPageLoad = false;//web 界面是否加载完毕


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the intent is read before the view exists, the receiver is registered
        // before privacy handling, and the floating window must be built before hiddenFloatWindow
        // can reach it through FloatWindow.get().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_2);

        // 获取意图，并打开 意图对应的 activity
        checkIntentData();

        // Created after checkIntentData. The deep-link branches that need it reach it only from
        // delayed posts or HTTP callbacks, which run after this line.
        webInterface = new MainWebInterface(this);
        initView();

        addBroadcastAction();//广播接收

        //先处理隐私信息
        checkPrivacy();

        //创建桌面 小悬浮窗口
        createDesktopWindow();
        //隐藏悬浮窗口
        hiddenFloatWindow();

        //获取蓝牙扫描广播的 过滤规则
        ScanRule.getAll(scanRules -> {
            this.filterList = scanRules;
            return null;
        });

        //设置蓝牙扫描配置
        scanUtils.setConfig(new ScanDeviceUtils.Config(null, false, 1, 60, false));

        //注册 facebook 登录回调
        registerFacebookCallback();

        //初始化 蓝牙
        BleManager.getInstance().init(getApplication());

        // Starts the background sound service with no extras.
        startService(new Intent(this, BackgroundSoundService.class));

        // The widget host listens while the activity is resumed; onPause and onDestroy stop it and
        // onResume restarts it.
        controlWidgetHost = new ControlWidgetHost(this, 909890);
        controlWidgetHost.startListening();
        WidgetManager.getInstance().setContext(Main2Activity.this);

        //检查更新
        webInterface.checkAppUpdate(false);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the night bits of uiMode and passes "1" for night or "0" for day to
        // webjs.setDarkMode. Example: UI_MODE_NIGHT_YES gives webjs.setDarkMode('1').
        boolean isNight = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        LogUtil.d("onConfigurationChanged 是否暗黑模式： "+ isNight);
        evaluateJavascript("webjs.setDarkMode",isNight ? "1" : "0");
    }

    // 获取意图，并打开 意图对应的 activity
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that checkIntentData, which reads getIntent(), sees the
        // new link and not the one that first launched the activity.
        setIntent(intent);
        checkIntentData();
    }

    private void checkIntentData() {
        final Intent intent = getIntent();
        final Uri dataUri = intent.getData();
        LogUtil.d("intent.getAction(): " + intent.getStringExtra("scheme") + ", uri: "+dataUri);
        // Plain launches carry no data Uri and skip all deep-link handling.
        if (dataUri == null) return;

        // The scheme picks the branch: the app's own scheme carries a type query, https carries an
        // authorization callback, and widget carries a request from a home-screen widget.
        String scheme = dataUri.getScheme();
        // App指定的URI协议
        switch (scheme) {
            case "com.pridato.home" : {
                String type = dataUri.getQueryParameter("type");
                // set_ticket sends the ticket to the server behind a progress dialog. On success
                // or failure the app named by the back parameter is launched, if that package has
                // a launch intent.
                if ("set_ticket".equals(type)) {
                    String ticket = dataUri.getQueryParameter("ticket");
                    String back = dataUri.getQueryParameter("back");
                    LogUtil.d("解析URI -> ticket: "+ticket+", back: "+back);
                    // 没有 back 或 back 应用未安装时，留在本应用
                    Intent backIntent = back == null ? null : getPackageManager().getLaunchIntentForPackage(back);

                    // If back is missing or names no installed app, backIntent is null and the
                    // user stays here after the dialog.
                    DialogUtil.showProgressDialog(R.string.loading);
                    HttpUtil.setTicket(ticket, (call, response) -> {
                        DialogUtil.dismissProgress();
                        if (backIntent != null) startActivity(backIntent);
                    }, (call, e) -> {
                        DialogUtil.showStatusDialog(R.string.load_fail_try_again, DialogUtil.StatusType.failed, () -> {
                            if (backIntent != null) startActivity(backIntent);
                        });
                    });
                    return;
                }

                // For type=share, code must be present and non-empty, or a parameter-error dialog
                // is shown.
                String code = dataUri.getQueryParameter("code");
                LogUtil.d("intent uri : " + dataUri);
                LogUtil.d("type: " + type + ", code: " + code);
                if ("share".equals(type)) {
                    if (code == null || code.isEmpty()) {
                        DialogUtil.showStatusDialog(R.string.param_error_try, DialogUtil.StatusType.info);
                        return;
                    }
                    // Marks the launch as link-driven, which makes loadWebView hide the loading
                    // GIF.
                    hasIntentEvent = true;//当前是意图打开一个链接

                    // After a successful bind the page reloads its device list. A failed bind
                    // calls an empty handler, so nothing is shown.
                    HttpUtil.bindDevice(code, (c, r) -> {
                        evaluateJavascript(FuncType.REFRESH_DEVICE_LIST, null);
                    }, (c, e) -> {
                    });
                }
                //自动设置，绑定第三方app
                else if ("autoSet".equals(type)){
                    LogUtil.d("-------执行自动设置 --00000");
                    // type=autoSet starts the automatic-setup sequence (toast, then after 3 s jump
                    // to the configured app).
                    callAutoSetBindThirdApp();
                    return;
                }

            }
            break;
            case "https": {
                // https links are only acted on when they match one of the two host/path pairs in
                // checkBindAlexaStatus.
                checkBindAlexaStatus(dataUri);
            }
            break;
            case "widget": {
                String host = dataUri.getHost();
                if ("device.add".equals(host)) {
                    String widgetId = dataUri.getQueryParameter("widgetId");
                    LogUtil.d("让用户选择添加的设备到桌面 widgetId:"+widgetId);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("widgetId",widgetId);
                        jsonObject.put("count", 1);
                        evaluateJavascript("selectWidgetDevice", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    private void checkBindAlexaStatus(@Nullable Uri dataUri) {
        if (dataUri == null) return;

        // Accepts only two exact host+path pairs; any other https link is ignored.
        boolean isStatic = "cdn.example".equals(dataUri.getHost()) && "/auth/amazon.html".equals(dataUri.getPath());
        boolean isLiftServer = "portal.example".equals(dataUri.getHost()) && "/alexa".equals(dataUri.getPath());
        if (isLiftServer || isStatic) {
            String code = dataUri.getQueryParameter("code");
            LogUtil.d("Alexa返回的code: "+code);
            // A missing or empty code ends silently. The error parameter is checked only after a
            // code is present, so a link with an error but no code shows no dialog.
            if (code == null || code.isEmpty()) return;
            String error = dataUri.getQueryParameter("error");
            if (error != null) {
                DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed);
                return;
            }
            //做个延迟
            mainHandler.postDelayed(() -> {
                // Runs 1500 ms after the link when it came from the static page, 100 ms otherwise.
                // On success the page gets webjs.getSkillStatus('0'); on failure it gets '1'.
                DialogUtil.showProgressDialog(R.string.binding);
                HttpUtil.bindAlexaCode(code, webInterface.alexaStage, (call, response) -> {
                    DialogUtil.showStatusDialog(R.string.bind_success, DialogUtil.StatusType.success);
                    evaluateJavascript("webjs.getSkillStatus","0");
                }, (call, e) -> {
                    DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed);
                    evaluateJavascript("webjs.getSkillStatus","1");
                });
            },isStatic ? 1500 : 100);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes only the local-broadcast registration made in addBroadcastAction, then stops the
        // widget host.
        broadcastManager.unregisterReceiver(receiver);
        controlWidgetHost.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as in front, which allows BLE discovery pushes, and calls the page's
        // interfaceOnResume hook.
        isShowFront = true;
        webInterface.requestContext.onResume();
        LogUtil.d("---------onResumed <<<");
        //调用js的 onResume 接口
        evaluateJavascript("interfaceOnResume",null);
        // Local broadcast sent on every resume. onStop sends the matching startplay action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pridato.runnermap.stopplay"));

        controlWidgetHost.startListening();

    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowFront = false;
        //调用js的接口
        evaluateJavascript("interfaceOnPause",null);
        controlWidgetHost.stopListening();
    }


    /**
     * 返回桌面
     */
    private void goDesktop() {
        // Sends the user to the launcher instead of finishing. The activity stays alive, so the
        // page and its JavaScript state survive.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void addBroadcastAction() {
        // Registers for app-internal actions through LocalBroadcastManager. Each action listed
        // here has a matching case in MainReceiver.onReceive.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridato.home.constants.LOGIN_SUCCESS_ACTION");
        intentFilter.addAction("com.pridato.home.main.WX_AUTH_SUCCESS_ACTION");
        intentFilter.addAction("com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION");
        intentFilter.addAction("com.pridato.home.constants.ADD_DEMO_DEVICE_ACTION");
        intentFilter.addAction("com.pridato.home.constants.UPLOAD_CONFIG_LOG_ACTION");
        intentFilter.addAction("com.pridato.home.audio_raw_data");
        intentFilter.addAction("com.pridato.home.constants.become_foreground_ACTION");
        intentFilter.addAction("com.pridato.home.constants.bindAlexaCode");
        //自动设置 部分广播
        intentFilter.addAction("com.pridato.home.accessibility.open.app");
        intentFilter.addAction("com.pridato.home.lister.exception");
        broadcastManager.registerReceiver(receiver, intentFilter);

        // ACTION_CLOSE_SYSTEM_DIALOGS is a system broadcast. It is never delivered through
        // LocalBroadcastManager, so the same receiver is also registered with the context.
        registerReceiver(
                receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Asks all home-screen widgets to resync their device state as soon as the receiver is in
        // place.
        broadcastManager.sendBroadcast(new Intent("com.pridato.home.widget.sync_device"));//同步设备广播 给到 所有桌面小部件
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unwinds in three steps: first it hides the first visible overlay fragment, then it
        // goes back in the WebView history, then it goes to the launcher. Every path consumes the
        // event, so the activity is never finished by Back.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            for (FragmentModel fModel : fragmentModelList) {
                if (fModel.getFragment().isVisible()) {
                    fModel.getFragment().hidden();
                    return true;
                }
            }
            if (goBack()) {
                return true;
            } else {
                goDesktop();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pridato.runnermap.startplay"));
    }

    /**
     * Entry point for scanning; it goes through the location check, which chains to the BLE check
     * on Android 12 and above.
     */
    public void verifyPermissions() {
        verifyLocationPermission();
    }

    // Android 12 以上蓝牙权限
    public void verifyBLEPermissions() {
        // Starts scanning at once when all three nearby-device permissions are held.
        if (EasyPermissions.hasPermissions(this, BLEPerms)) {
            bleScanEnable();
        } else {
            //判断是否首次申请，调用系统的请求权限弹窗
            if (!PreferencesUtil.load("requestBlePermission").equals("1")) {
                // The system prompt is shown only until the first denial. After that,
                // onPermissionsDenied stores "1" and checkShowBlePermissionPopupView takes over,
                // sending the user to settings.
                EasyPermissions.requestPermissions(this, getString(R.string.scan_dev_nearby_device_auth), PERMISSIONS_BLE, BLEPerms);
                LogUtil.infoWrite("蓝牙相关权限未打开");
            }
        }
    }

    /**
     * 检查位置权限，之前被拒绝过则弹窗引导去设置
     */
    public boolean checkShowLocationPopupView() {
        // Returns true only when the permission is held. If it is missing and was denied before, a
        // confirm popup offers the app-details settings screen. On a first-time miss it returns
        // false with no popup, leaving the request to verifyLocationPermission.
        boolean hasLocationPermission = EasyPermissions.hasPermissions(this, locationPerms);
        if (hasLocationPermission) {
            return true;
        } else {
            LogUtil.d("------Location权限未打开----");
            if (PreferencesUtil.load("requestLocationPermission").equals("1")){
                // The settings screen is opened for this package. A missing activity is caught and
                // logged so the popup action cannot crash the app.
                locationPopupView = new XPopup.Builder(this).asConfirm("", getString(R.string.scan_dev_address_auth), () -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).show();
            }
        }
        return false;
    }

    /**
     * 检查 蓝牙扫描权限，之前被拒绝过则弹窗引导去设置
     */
    public boolean checkShowBlePermissionPopupView() {
        // Same pattern as the location check, but for the nearby-device group and its own
        // "requestBlePermission" flag.
        boolean hasBlePermission = EasyPermissions.hasPermissions(this, BLEPerms);
        if (hasBlePermission) {
            return true;
        } else {
            LogUtil.d("------Android 12 以上，蓝牙权限未打开----");
            if (PreferencesUtil.load("requestBlePermission").equals("1")){
                blePermissionPopupView = new XPopup.Builder(this).asConfirm("", getString(R.string.scan_dev_nearby_device_auth), () -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).show();
            }
        }
        return false;
    }

    /**
     * 已授予位置权限时开启蓝牙扫描（Android 12 及以上还需蓝牙权限），
     * 否则打开 获取权限 弹窗
     */
    public void verifyLocationPermission() {
        // Location comes first. With it, Android 12 and above also need the nearby-device group,
        // while lower versions scan right away.
        boolean hasLocationPermission = EasyPermissions.hasPermissions(this, locationPerms);
        if (hasLocationPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12 及以上蓝牙权限
                verifyBLEPermissions();
            }
            else {
                //Android 12 以下直接开启蓝牙扫描
                bleScanEnable();
            }
        } else {
            //判断是否首次申请，调用系统的请求权限弹窗
            if (!PreferencesUtil.load("requestLocationPermission").equals("1")){
                // Asks only while the "requestLocationPermission" flag is unset; after a denial
                // this method does nothing and the popup method must be used.
                EasyPermissions.requestPermissions(this, getString(R.string.scan_dev_address_auth),
                        PERMISSIONS_LOCATION, locationPerms);
                LogUtil.infoWrite("Location权限未打开");
            }
        }
    }

    /**
     *
     * @param callback fft 数据回调
     */
    public void startAudioRecordService(AudioRecorder.FFTListener callback) {
        // Stored before the permission check so that onPermissionsGranted can call this again with
        // the same listener after the prompt.
        this.audioListener = callback;

        // The floating visualizer is shown even when permission is still missing.
        this.showFloatWindow();

        if (EasyPermissions.hasPermissions(this, AUDIO_PERMS)) {
            isRecordMic = true;
            LogUtil.d("已授权开始录音");
            // Microphone PCM goes to a fixed file in the external cache directory and is
            // overwritten by each session.
            File outputFile = new File(getExternalCacheDir(), "audio_record_2.pcm");
            audioRecorder.createDefaultAudio(outputFile);
            // Each frame is turned into an FFT string only while a listener exists and the
            // microphone is the chosen source. The same intensities also fill fftByteData for the
            // floating bar view.
            audioRecorder.startRecord(data -> {
                if (audioListener != null && isRecordMic) {
                    // The callback gets one bin per index. Example: a bin at index 1030 is skipped
                    // because 1030 >= 1024, while index 5 writes its intensity into
                    // fftByteData[5].
                    String fftData = Complex.shortArray2FFTArray(data, ((index, real, imagine, intensity) -> {
                        if (index < fftByteData.length) {
                            fftByteData[index] = intensity;
                        }
                    }));
                    visualizerBarView.updateVisualizer(fftByteData);
                    callback.fftData(fftData);
                }
            });

            // Once recording starts it also asks for screen capture. A RESULT_OK reply with
            // RECORD_FOR_RESULT hands the grant to RecordingService as a foreground service.
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                startActivityForResult(
                        mediaProjectionManager.createScreenCaptureIntent(), RECORD_FOR_RESULT);
            }
        } else {
            // Empty rationale text. A grant comes back through PERMISSION_RECORD_CODE and calls
            // this method again.
            EasyPermissions.requestPermissions(this, "", PERMISSION_RECORD_CODE, AUDIO_PERMS);
        }
    }

    public void stopAudioRecordService() {
        LogUtil.d("录音结束");
        // Sent with the context's sendBroadcast, not the local manager, so it reaches receivers
        // registered outside LocalBroadcastManager.
        this.sendBroadcast(new Intent("com.pridato.home.stop"));

        this.hiddenFloatWindow();

        // The recorder is released after stopping, and a later startAudioRecordService builds a
        // new recording with createDefaultAudio.
        audioRecorder.stopRecord();
        audioRecorder.release();
        // Clearing the listener makes both the microphone and broadcast FFT paths stop delivering
        // data.
        this.audioListener = null;
    }

    private void registerFacebookCallback() {
        // Reuses one CallbackManager for the activity. Its callbacks fire when onActivityResult
        // forwards the login result to it.
        if (facebookCallback == null) {
            facebookCallback = CallbackManager.Factory.create();
        }
        // A successful login fetches the Graph profile behind a progress dialog. Cancel does
        // nothing, and an error shows a bind-fail dialog.
        LoginManager.getInstance().registerCallback(facebookCallback, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                DialogUtil.showProgressDialog(R.string.binding);
                requestFacebookUserInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.info);
            }
        });
    }


    private void requestFacebookUserInfo(AccessToken accessToken) {
        LogUtil.d("access token:" + accessToken);
        // The Graph callback gets a null object when the request fails, and that case shows a
        // bind-fail dialog.
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            LogUtil.d("object:" + object);
            if (object == null) {
                //请求失败时没有用户信息
                DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed);
                return;
            }
            // optString returns "" for a missing field, so the emptiness check below catches
            // absent values without null checks.
            String fid = object.optString("id");
            String email = object.optString("email");
            String name = object.optString("name");
            try {
                // The display name is URL-encoded as UTF-8 before binding. Example: "Ana Li"
                // becomes "Ana+Li".
                name = URLEncoder.encode(name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The avatar URL sits at picture.data.url. If either level is missing, imgUrl stays ""
            // and the bind is refused.
            JSONObject pictureJson = object.optJSONObject("picture");
            String imgUrl = "";
            if (pictureJson != null) {
                JSONObject imgJson = pictureJson.optJSONObject("data");
                if (imgJson != null) {
                    imgUrl = imgJson.optString("url");
                }
            }
            LogUtil.d("fid = " + fid + "\n email = " + email + "\n name = " + name + "\n imgUrl = " + imgUrl);

            // All four fields must be non-empty. Accounts without a shared email or picture
            // therefore always fail here.
            if (fid.isEmpty() || email.isEmpty() || name.isEmpty() || imgUrl.isEmpty()) {
                DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed);
                return;
            }

            // The bind is tied to the locally stored user id. On success the page reloads the user
            // info.
            String userId = PreferencesUtil.load("userid");
            BindThirdPlatform data = new BindThirdPlatform(userId, email, name, imgUrl, fid);

            HttpUtil.bindFacebook(data, (call, response1) -> {
                evaluateJavascript(FuncType.REFRESH_USER_INFO, null);
                DialogUtil.showStatusDialog(R.string.bind_success, DialogUtil.StatusType.success);
            }, (call, e) -> DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed));
        });

        Bundle parameters = new Bundle();
        // Asks for more fields than this method reads; only id, name, email and picture are used.
        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    public void startFacebookLogin() {
        // An active token skips the login UI and goes straight to the profile request.
        if (AccessToken.isCurrentAccessTokenActive()) {
            DialogUtil.showProgressDialog(R.string.binding);
            requestFacebookUserInfo(AccessToken.getCurrentAccessToken());
        } else {
            // Read permissions requested for a new login. The result comes back through
            // onActivityResult to the registered FacebookCallback.
            List<String> permissions = new LinkedList<>();
            permissions.add("public_profile");
            permissions.add("email");
            permissions.add("basic_info");
            LogUtil.d("object: facebook 开始登录");
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        }
    }



    public void startGoogleLogin() {
        // Asks for an ID token for the server client id plus the email. The result comes back in
        // onActivityResult under GOOGLE_SIGN_CODE.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        GoogleSignIn.getLastSignedInAccount(this);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 蓝牙使能
     */
    public void bleScanEnable() {
        // Stops before scanning so that a call during an active scan restarts it rather than being
        // ignored by scanBleDevice's guard.
        stopScanBleDevice();
        scanBleDevice();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Location grant: on Android 12 and above it scans only if the nearby-device group is also
        // held, otherwise it asks for it. Either way, webInterface.scanWifi then reports Wi-Fi
        // details to the page.
        switch (requestCode){
            //地理位置权限回调
            case PERMISSIONS_LOCATION:
                LogUtil.d("------地理位置授权打开");
                //Android 12 蓝牙权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (EasyPermissions.hasPermissions(this, BLEPerms))
                        bleScanEnable();
                    else{
                        verifyBLEPermissions();
                    }
                }
                else {
                    //Android 12 以下直接开启蓝牙扫描
                    bleScanEnable();
                }
                //获取 wifi相关信息 反馈给到 web
                webInterface.scanWifi();

                break;
            // Android 12权限回调
            case PERMISSIONS_BLE:
                // A nearby-device grant still needs location; without it the flow goes back to
                // verifyLocationPermission.
                if (EasyPermissions.hasPermissions(this,  locationPerms)) {
                    //能获取到定位权限，立即开启扫描
                    bleScanEnable();
                }
                else {
                    //没能获取到定位权限，重新检查
                    verifyLocationPermission();
                }
                break;
            case PERMISSIONS_CAMERA://相机权限
                // Capture resumes only if the request started from openCamera, which sets
                // isOpenCamera.
                if (isOpenCamera) {
                    openCamera();
                }
                break;

        }

        //录音服务权限回调
        if (requestCode == PERMISSION_RECORD_CODE) {
            // Checked outside the switch. It restarts recording with the listener saved by the
            // first call.
            startAudioRecordService(audioListener);
        }
    }



    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Remembers denials for location and BLE so the request methods stop prompting and the
        // popup methods offer settings instead.
        if (requestCode == PERMISSIONS_LOCATION) {
            PreferencesUtil.save("requestLocationPermission", "1");
        } else if (requestCode == PERMISSIONS_BLE) {
            PreferencesUtil.save("requestBlePermission", "1");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before any other handling so the Facebook SDK sees every result, whatever its code.
        if (facebookCallback != null) {
            facebookCallback.onActivityResult(requestCode, resultCode, data);
        }

        LogUtil.e("开始处理，返回数据requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        //处理 h5 web端的 调用 选择照片 返回值事件
        if (REQUEST_CODE_INPUT_FILE == requestCode) {
            // With no pending page callback there is nothing to answer, and the method ends here.
            if (null == mUploadMessage)
                return;
            LogUtil.e("开始处理，返回数据");
            try {
                // Measures the camera target file. When mCameraPhotoPath is null the exception is
                // caught and size keeps its previous value.
                String path = mCameraPhotoPath.replace("file:", "");
                size = new File(path).length();
            } catch (Exception e) {
                LogUtil.e("Error while opening image file" + e.getLocalizedMessage());
            }
            // No data and no usable camera shot counts as a cancel. The page is answered with null
            // so its file input can open again.
            if (data == null && (mCameraPhotoPath == null || resultCode != RESULT_OK)) {
                //取消选择：告诉网页没有文件，文件选择框才能再次打开
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            try {
                //相机拍照返回时 data 为空
                ClipData clipData = data == null ? null : data.getClipData();
                // The array length comes from the clip count when several items were picked;
                // otherwise a single slot is used.
                int numSelectedFile;
                if(clipData == null && data != null && data.getDataString() != null){
                    numSelectedFile = data.getDataString().length();
                } else if(clipData != null ){
                    numSelectedFile = clipData.getItemCount();
                } else {
                    numSelectedFile = 1;
                }
                Uri[] results = new Uri[numSelectedFile];
                if (resultCode == RESULT_OK) {
                    // A non-empty camera file wins over any picked content.
                    if (size != 0) {
                        //拍照文件有内容时，使用拍照的路径
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }

                    } else {
                        // A single pick arrives as the data string; a multi-pick is copied item by
                        // item from the ClipData.
                        if(data.getClipData() == null){
                            results = new Uri[]{Uri.parse(data.getDataString())};
                        }else {
                            for (int i = 0; i < Objects.requireNonNull(clipData).getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                    }
                }
                // When resultCode is not RESULT_OK, the page gets an array of nulls of the
                // computed length rather than null.
                mUploadMessage.onReceiveValue(results);
                mUploadMessage = null;
            } catch (Exception e) {
                LogUtil.e(Objects.requireNonNull(e.getLocalizedMessage()));
                // Any failure while building the Uris answers the page with null, so the chooser
                // is never left pending.
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            LogUtil.d("-------执行完成------");
        }


        // Forwards the screen-capture grant (result code and data intent) to RecordingService.
        if (resultCode == RESULT_OK && requestCode == RECORD_FOR_RESULT) {
            if (data != null) {
                Intent mIntent = new Intent(this, RecordingService.class);
                mIntent.putExtra("code", resultCode);
                mIntent.putExtra("data", data);
                ContextCompat.startForegroundService(this, mIntent);
            }
        }

        // Only successful results reach the photo, camera and Google branches.
        if (resultCode == RESULT_OK) {
            String path;
            switch (requestCode) {
                case REQUEST_CODE_PHOTO: {
                    // In feedback mode the image is uploaded and the response is sent to the page
                    // callback named by selectFileCallbackName. Otherwise
                    // mainFragment.startUpdateImage takes the path.
                    path = UriUtils.getImagePath(this, data);
                    LogUtil.d("REQUEST_CODE_PHOTO------路径: " + path);
                    //选择相册
                    if (webInterface.selectType == MainWebInterface.SELECT_IMAGE_FEEDBACK){
                        // A missing callback name ends the whole method.
                        if (webInterface.selectFileCallbackName == null) return;
                        mainFragment.uploadImageFromFile(new File(path), response -> {
                            evaluateJavascript(webInterface.selectFileCallbackName, response.toString());
                            return null;
                        });
                    }
                    else {
                        mainFragment.startUpdateImage(path);
                    }
                }
                break;

                case REQUEST_CODE_CAMERA: {
                    // currentImageFile was set by openCamera before the capture intent started.
                    if (currentImageFile != null) {
                        path = currentImageFile.getAbsolutePath();
                        //相机拍照
                        if (webInterface.selectType == MainWebInterface.SELECT_IMAGE_FEEDBACK){
                            if (webInterface.selectFileCallbackName != null) {
                                mainFragment.uploadImageFromFile(currentImageFile, response -> {
                                    evaluateJavascript(webInterface.selectFileCallbackName, response.toString());
                                    return null;
                                });
                            }
                        }
                        else {
                            mainFragment.startUpdateImage(path);
                            // Cleared only on the startUpdateImage path; in feedback mode the file
                            // reference is kept.
                            currentImageFile = null;
                        }
                    }
                    // Reset so a later camera-permission grant does not reopen the camera unasked.
                    isOpenCamera = false;
                }
                break;

                case GOOGLE_SIGN_CODE: {
                    // getResult throws ApiException for a failed sign-in, which is caught and only
                    // logged, so no dialog appears.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account == null) {
                            DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed);
                            return;
                        }
                        LogUtil.d("account = " + account.zac());
                        String gid = account.getId();
                        String email = account.getEmail();
                        String name = account.getDisplayName();
                        try {
                            if (name != null) name = URLEncoder.encode(name, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String imgUrl = "";
                        if (account.getPhotoUrl() != null) {
                            imgUrl = account.getPhotoUrl().toString();
                        }
                        LogUtil.d("gid = " + gid + "\n email = " + email + "\n name = " + name + "\n imgUrl = " + imgUrl);
                        // ID, email, encoded name and photo URL must all be present. Accounts
                        // without a profile photo are refused.
                        if (gid == null || email == null || name == null || gid.isEmpty() || email.isEmpty() || name.isEmpty() || imgUrl.isEmpty()) {
                            DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed);
                            return;
                        }
                        // The progress dialog appears only after validation; the success or
                        // failure dialog replaces it.
                        DialogUtil.showProgressDialog(R.string.binding);
                        String userId = PreferencesUtil.load("userid");
                        BindThirdPlatform bindThirdPlatform = new BindThirdPlatform(userId, email, name, imgUrl, gid);
                        HttpUtil.bindGoogle(bindThirdPlatform, (call, response) -> {
                            evaluateJavascript(FuncType.REFRESH_USER_INFO, null);
                            DialogUtil.showStatusDialog(R.string.bind_success, DialogUtil.StatusType.success);
                        }, (call, e) -> DialogUtil.showStatusDialog(R.string.bind_fail, DialogUtil.StatusType.failed));
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }

        }
    }

    private void checkPrivacy() {
        // Only the exact value "1" counts as consent; any other stored value shows the dialog.
        if (PRIVACY_AGREE_VALUE.equals(PreferencesUtil.load(SHOW_PRIVACY_KEY))) {
            configAfterPrivacyCheck();
        } else {
            showPrivacyDiaglog();
        }
    }

    private void configAfterPrivacyCheck() {

        // Posted with zero delay, so the splash hides on the next main-loop turn rather than
        // during this call.
        mainHandler.postDelayed(hiddenSplashRunnable,0);

        // The WebView gets its settings, bridges and first URL only after consent, so no page
        // loads before the user agrees.
        config(mWebView);
        // Crash reporting is also started only after consent.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        //检查用户token
        UserModel.requestToken(this);

        // Sets up the wx API through webInterface; it runs last, after the token request.
        webInterface.initWxApi();//初始化 微信 sdk

    }
    private void showPrivacyDiaglog() {
        // Set when the dialog opens; nothing in this class resets it.
        isShowPrivacy = true;
        String showInfo = getString(R.string.privacy_detail);
        // Agreeing stores "1" and runs the post-consent setup; disagreeing finishes the activity.
        BasePopupView popupView = new XPopup.Builder(this).asConfirm(
                getString(R.string.read_privacy_argee), showInfo, getString(R.string.disagree_exit), getString(R.string.agree_continue),
                () -> {
                    PreferencesUtil.save(SHOW_PRIVACY_KEY, PRIVACY_AGREE_VALUE);
                    configAfterPrivacyCheck();
                }, this::finish, false, R.layout.privacy_agree).show();

        //自定义隐私弹窗内容
        TextView tv = popupView.findViewById(R.id.privacy_info_tv);
        // The label must contain two 《…》 pairs. The first pair links to the privacy policy and the
        // last pair links to the user agreement.
        String textLabel = getString(R.string.read_privacy_argee);
        tv.setText(textLabel);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Span ends add 1 because span ends are exclusive. Example: for a label "读《A》和《B》", the
        // first span covers indexes 1 through 3, and the second covers 5 through 7.
        sb.append(textLabel);
        // 隐私政策
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.d("点击隐私政策");
                BaseWebActivity.start(Main2Activity.this, "http://portal.example/ios/privacy.html", getString(R.string.privacy_policy), null);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Links are drawn in the app's main color with no underline.
                ds.setColor(getResources().getColor(R.color.app_main_color));//设置文字颜色
                ds.setUnderlineText(false); // 去掉下划线
            }
        }, textLabel.indexOf("《"), textLabel.indexOf("》") + 1, 0);

        // 用户协议
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.d("点击用户协议");
                BaseWebActivity.start(Main2Activity.this, "https://portal.example/ios/agreement.html", getString(R.string.user_agreement), null);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.app_main_color));//设置文字颜色
                ds.setUnderlineText(false); // 去掉下划线
            }
        }, textLabel.lastIndexOf("《"), textLabel.lastIndexOf("》") + 1, 0);

        // 设置 TextView 的显示内容
        tv.setMovementMethod(LinkMovementMethod.getInstance()); // 使超链接可点击
        // LinkMovementMethod must be set for the ClickableSpans to receive taps.
        tv.setText(sb, TextView.BufferType.SPANNABLE);

        View viewById = popupView.findViewById(R.id.bg_layout);
        // Padding is in raw pixels, not dp.
        viewById.setPadding(90, 0, 90, 0);
    }


    private void initView() {
        loadingIV = findViewById(R.id.loading_iv);
        // Plays the animated logo until hiddenSplashRunnable or loadWebView decides whether it
        // stays visible.
        Glide.with(this).asGif().load(R.drawable.logo_loading).into(loadingIV);

        splashLayout = findViewById(R.id.splash_layout);
        // The fragment is declared in the layout. It hosts the overlays and the no-network view
        // used by the WebView callbacks.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        mWebView = findViewById(R.id.main_web_view);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh asks the page to reload its data rather than reloading the URL. It stays
        // disabled until a first-level page is seen.
        refreshLayout.setOnRefreshListener(this::webViewRefresh);
        refreshLayout.setEnabled(false);
    }

    private void webViewRefresh() {
        refreshCurrentPage();
        // The spinner is stopped after a fixed 1200 ms, whether or not the page has finished
        // refreshing.
        Main2Activity.this.postDelayed(() -> refreshLayout.setRefreshing(false), 1200);
    }

    public void refreshCurrentPage() {
        // Runs webjs.getList() then webjs.getUserInfo(); neither needs the network check.
        evaluateJavascript(FuncType.REFRESH_DEVICE_LIST, null);
        evaluateJavascript(FuncType.REFRESH_USER_INFO, null);
    }

    /**
     * 刷新首页URL
     */
    public void refreshHomeUrl() {
        // Loads the built-in main URL, ignoring any saved rootUrl.
        loadWebView(Constants.MAIN_URL);
    }

    public boolean goBack() {
        // Returns false when the WebView has no history, and onKeyDown then sends the user to the
        // launcher.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else return false;
    }


    public void selectPhotoAction() {
        String[] selectPicList = new String[]{
                getString(R.string.take_pictures),
                getString(R.string.select_photo)
        };

        new XPopup.Builder(this).asBottomList("", selectPicList,
                (position, text) -> {
                    // Item 0 is the camera; any other item opens the gallery, whose result comes
                    // back under REQUEST_CODE_PHOTO.
                    if (position == 0) {
                        //拍照
                        openCamera();
                    } else {
                        Intent photoIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(photoIntent, REQUEST_CODE_PHOTO);
                    }
                }).show();
    }

    private void openCamera(){
        // Set before the permission check so that onPermissionsGranted can resume capture after
        // the prompt.
        isOpenCamera = true;
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, getString(R.string.change_avater_camera_auth), PERMISSIONS_CAMERA, Manifest.permission.CAMERA);
        } else {
            int apiVersion = Build.VERSION.SDK_INT;
            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Names the file by the second. Example: a shot at 14:05:09 on 3 March 2021 becomes
            // 2021_03_03_14_05_09.jpg in the external cache directory.
            String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            currentImageFile = new File(getExternalCacheDir(), timeStamp + ".jpg");
            Uri photoUri;

            if (apiVersion < Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(currentImageFile);
            } else {
                String mPackage = this.getApplicationContext().getPackageName();
                photoUri = FileProvider.getUriForFile(this, mPackage + ".provider", currentImageFile);
            }

            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takeIntent, REQUEST_CODE_CAMERA);
        }
    }

    public boolean evaluateJavascript(FuncType type, String value) {
        // Returns false when there is no WebView. Otherwise it returns true whenever the call was
        // queued or CONFIG_ID chose to skip.
        if (mWebView == null) return false;
        String logValue;
        String evaluateValue = null;
        boolean needNetwork = false;

        switch (type) {
            case REFRESH_DEVICE_LIST:
                evaluateValue = "webjs.getList()";
                break;
            case REFRESH_USER_INFO:
                evaluateValue = "webjs.getUserInfo()";
                break;
            case CONFIG_ID:
                // Before the page has loaded, the token push is skipped but reported as done
                // (true).
                if (!isPageLoad){
                    LogUtil.i("----JS未加载完成----");
                    return true;
                }
                String token;
                // A non-empty argument is used as the token. Otherwise the token comes from
                // UserModel.loginInfo; the stored userToken is only logged.
                if (value != null && value.length() > 0)
                    token = value;
                else {
                    String preToken = PreferencesUtil.load("userToken");
                    if (UserModel.loginInfo != null)
                        token = UserModel.loginInfo.getToken();
                    else token = "";
                    LogUtil.d("--preToken empty: " + TextUtils.isEmpty(preToken) + ", token empty: " + TextUtils.isEmpty(token));
                }
                // With no token at all, nothing is sent and false is returned.
                if(token.isEmpty()) return false;
                // Example: if "abc" was sent before and "abc" comes again, the call is skipped but
                // true is returned. A new "xyz" is sent and becomes setJsToken.
                if (setJsToken.equals(token)){
                    LogUtil.i("---------执行设置Token，与之前设置的一致，取消调用js接口------");
                    return true;
                }
                evaluateValue = "webjs.getOpenId('" + escapeJs(token) + "')";
                setJsToken = token;
                break;
            case PUSH_HOME:
                evaluateValue = "webjs.routerReplace('/')";
                // Only the two routing calls require a network connection. Without one, the user
                // sees a check-network dialog and false is returned.
                needNetwork = true;
                break;
            case PUSH_USER_CENTER:
                evaluateValue = "webjs.routerReplace('/user')";
                needNetwork = true;
                break;
            case SET_AUTH_CODE:
                // The value is escaped so that a quote in it cannot end the JavaScript string
                // early.
                evaluateValue = "webjs.setAuthCode('" + escapeJs(value) + "')";
                break;
            case FIND_NEW_DEVICE:
                evaluateValue = "findNewDevice('" + escapeJs(value) + "')";
                break;

        }

        if (needNetwork && !HttpUtil.isNetworkAvailable()) {
            DialogUtil.showStatusDialog(R.string.check_network, DialogUtil.StatusType.info);
            return false;
        }

        logValue = "javascript:" + evaluateValue;
        // token 不写入日志
        String eventLogValue = type == FuncType.CONFIG_ID ? "javascript:webjs.getOpenId('***')" : logValue;
        // The log text for CONFIG_ID masks the token as ***. Every other call logs its full script
        // with the result.
        runOnUiThread(() -> mWebView.evaluateJavascript(logValue, result -> {
            String eventLog = eventLogValue + " - 返回值：" + result;
            LogUtil.e(eventLog);
            LogUtil.infoWrite(eventLog);
            LogUtil.upload("Web", "evaluateJavascript", eventLog);
        }));
        return true;
    }

    /**
     * 转义后放入 js 单引号字符串
     */
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are escaped before quotes, so that the backslashes added for quotes are not
        // doubled. Example: it's\x becomes it\'s\\x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 主动调用JS
     */
    public void evaluateJavascript(String method, String param) {
        if (mWebView == null) return;
        String logValue;
        // With a parameter the call becomes method('escaped'), otherwise method(). Example:
        // ("webjs.getSkillStatus", "0") becomes javascript:webjs.getSkillStatus('0').
        if (param != null) {
            param = escapeJs(param);
            logValue = "javascript:" + method + "('" + param + "')";
        } else {
            logValue = "javascript:" + method + "()";
        }
        String finalLogValue = logValue;
        runOnUiThread(() -> mWebView.evaluateJavascript(finalLogValue, value -> {
            String eventLog = finalLogValue + " - 返回值：" + value;
            LogUtil.e(eventLog);
            LogUtil.infoWrite(eventLog);
            LogUtil.upload("Web", "evaluateJavascript", eventLog);
        }));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    protected void config(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on because the page calls native code through the bridges
        // added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);

        //add js interface
        webView.addJavascriptInterface(webInterface, "Android");
        // The page reaches native code through three objects: "Android" (webInterface), "oneNet"
        // and "BLE". The last two are created here and kept in fields.
        webView.addJavascriptInterface(oneNetWebInterface = new OneNetWebInterface(mqttCallback, webView, this), "oneNet");
        webView.addJavascriptInterface(bleWebInterface = new BLEWebInterface(this), "BLE");

        // Both clients are set before the first load, so file chooser, error and interception
        // handling apply from the first request on.
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());

        // A saved rootUrl overrides the built-in main URL for the first load.
        String rootUrl = PreferencesUtil.getPreferences().getString("rootUrl", Constants.MAIN_URL);
        loadWebView(rootUrl);
    }

    public void loadWebView(String url) {
        String log;

        // The loading GIF is hidden while the splash still covers the screen or when a link opened
        // the app; otherwise it shows during the load.
        if (hasIntentEvent || splashLayout.getVisibility() == View.VISIBLE){
            loadingIV.setVisibility(View.GONE);
        }
        else {
            loadingIV.setVisibility(View.VISIBLE);
        }

        mWebView.loadUrl(url);
        log = "loading ---- url:" + url;
        LogUtil.infoWrite(log);
        LogUtil.d(log);
    }

    /**
     * 在公共 Pictures 目录下创建图片文件
     *
     * @return file
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // File.createTempFile adds a unique number between prefix and suffix. Example:
        // JPEG_20210303_140509_123456.jpg in the public Pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


    /**
     * 判断是否为一级页面
     * @param url 当前页面的url
     */
    private boolean isFirstLevelPage(String url) {
        // Matches by suffix. Uri.getPath() never contains the fragment, so path-based callers can
        // only match /index.html, while the #/ and #/user suffixes match full URLs such as
        // view.getUrl().
        return url != null && !url.isEmpty() && (url.endsWith(HOME_URL_SUFFIX) || url.endsWith(HOME_URL2_SUFFIX) || url.endsWith(USER_URL_SUFFIX));
    }

    /**
     * Answers the page's file input with a chooser offering gallery images (multi-select) plus,
     * when a camera app exists, a camera shot to a new file.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            LogUtil.d("-----执行onShowFileChooser");
            // An earlier unanswered request is closed with null before the new callback is stored.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mUploadMessage = filePathCallback;

            LogUtil.e("FileCooserParams => " + filePathCallback.toString());

            // The camera option is offered only if an app resolves the capture intent and the
            // target file could be created.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    // Puts the value mCameraPhotoPath had before this call; the new path is
                    // assigned a few lines below.
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    LogUtil.e("Unable to create Image File: " + ex);
                }
                if (photoFile != null) {
                    // Stored with a "file:" prefix so onActivityResult can parse it straight into
                    // a Uri and strip the prefix to measure the file.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // Gallery part of the chooser: openable images, with multiple selection allowed.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Returning true tells the WebView that the chooser is handled here. The callback is
            // answered in onActivityResult under REQUEST_CODE_INPUT_FILE.
            startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), REQUEST_CODE_INPUT_FILE);
            return true;
        }

    }

    /**
     * Suffixes that mark the home and user-center pages; used for cache interception and to enable
     * pull-to-refresh.
     */
    private final static String HOME_URL_SUFFIX = "/index.html";
    private final static String HOME_URL2_SUFFIX = "#/";
    private final static String USER_URL_SUFFIX = "#/user";

    
    /**
     * Handles load errors, keeps links to other hosts out of the bridged WebView, serves cached
     * first-level pages, and clears or keeps the no-network view.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            int statusCode = errorResponse.getStatusCode();

            String path = request.getUrl().getPath();
            String log = "Main onReceivedHttpError -> uri: "+request.getUrl().toString()
                    +"\nstatus code: " +statusCode
                    +"\nerror Response: "+errorResponse.getStatusCode();
            LogUtil.infoWrite(log);
            LogUtil.upload("Web", "WebViewClient", log);
            LogUtil.d(log);

            // Only 404 and 500 responses are treated as page failures; other HTTP errors are just
            // logged.
            if (404 == statusCode || 500 == statusCode) {
                // The no-network view appears only when no cache exists and either the path is a
                // first-level page or the device is offline.
                if ((!hasCache && isFirstLevelPage(path)) ||
                        (!hasCache && !HttpUtil.isNetworkAvailable())) {
                    mainFragment.setShowNoNetworkView(true);
                    isLoadError = true;
                }
                LogUtil.e("网页报错 statusCode = " + statusCode);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Uri uri = request.getUrl();
            String log = "Main onReceivedError -> url: " + uri
                    +"\nerror code: "+error.getErrorCode()
                    +"\nerror description: "+error.getDescription();
            LogUtil.e(log);
            LogUtil.infoWrite(log);
            LogUtil.upload("Web", "WebViewClient", log);

            String path = request.getUrl().getPath();
            // Same rule as for HTTP errors. A failure on a host starting with 192.168 or 172. also
            // reloads the built-in main URL.
            if ((!hasCache && isFirstLevelPage(path)) ||
                    (!hasCache && !HttpUtil.isNetworkAvailable())) {
                mainFragment.setShowNoNetworkView(true);
                isLoadError = true;
                String host = uri.getHost();
                if (host.startsWith("192.168") || host.startsWith("172.")) {
                    refreshHomeUrl();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("url = " + url);
            LogUtil.infoWrite( url);
            if (url == null)
                return true;

            // Links with this prefix open an external app. If none handles them, the app's store
            // details page is opened for that package.
            if (url.startsWith("openapp.jdmobile")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException aex) {
                    aex.printStackTrace();
                    DeviceUtil.launchAppDetail(Main2Activity.this, "com.jingdong.app.mall",null);
                }
                return true;
            } else if (url.startsWith("https://wqs.jd.com/downloadApp/download.html")) {
                // This download page is swallowed and never loaded.
                return true;
            }
            //第三方网页交给浏览器打开，不在带有 js 接口的 WebView 中加载
            Uri link = Uri.parse(url);
            String rootUrl = PreferencesUtil.getPreferences().getString("rootUrl", Constants.MAIN_URL);
            // An http(s) link to a host other than MAIN_URL's or the saved rootUrl's opens in an
            // external app. This keeps the JavaScript bridges away from other sites.
            if (url.startsWith("http") && !Objects.equals(link.getHost(), Uri.parse(Constants.MAIN_URL).getHost())
                    && !Objects.equals(link.getHost(), Uri.parse(rootUrl).getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
                } catch (ActivityNotFoundException aex) {
                    aex.printStackTrace();
                }
                return true;
            }
            // Every other URL is loaded by hand, so the method always returns true.
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.d("url加载完毕 -> "+url+", isLoadError = "+isLoadError);
            // A clean load hides the no-network view. The flag is then cleared for the next load.
            if (!isLoadError) {
                mainFragment.setShowNoNetworkView(false);
            }
            isLoadError = false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            //清除 出错状态
            isLoadError = false;
            //只在一级页面启用下拉刷新
            if (isEnabled) {
              // This callback runs off the main thread, so reading the URL and toggling refresh
              // are posted to the UI thread. Refresh is enabled only on first-level pages.
              Main2Activity.this.runOnUiThread(() -> {
                  String url = view.getUrl();
                  refreshLayout.setEnabled(isFirstLevelPage(url));
              });
            }


            // 内网请求，直接请求
            Uri uri = request.getUrl();
            String domain = uri.getHost();
            LogUtil.d("url.getHost(): -> "+domain);
            // Requests to hosts starting with 192.168 or 172. skip all caching and go to the
            // default handling.
            if (domain.startsWith("192.168") || domain.startsWith("172.")) {
                return super.shouldInterceptRequest(view, request);
            }

            // 首界面优先处理缓存
            if (isFirstLevelPage(uri.getPath())) {
                // A first-level page is read from its cache file first; hasCache is true only when
                // the stream opened and the file is non-empty.
                String urlStr = uri.toString();
                File cacheDataFile = FileUtil.cacheHtmlDataFile(urlStr);//缓存文件
                InputStream inputStream = FileUtil.readDataStream(cacheDataFile);
                // Example: a missing cache file gives a null stream, and hasCache is false.
                hasCache = (inputStream != null && cacheDataFile.length() > 0);//是否存在 网页缓存

                String log;
                log = "拦截到url: " + uri.toString();
                LogUtil.e(log);
                log = "拦截到path: " + uri.getPath();
                LogUtil.e(log);
                log = "是否存在缓存 == " + hasCache;
                LogUtil.e(log);
                // Offline, the cached stream is returned as HTML, even when the stream is null.
                if (!HttpUtil.isNetworkAvailable()) {
                    LogUtil.e("没有网络，返回缓存的 WebResourceResponse");
                    return new WebResourceResponse("text/html", "UTF-8", inputStream);
                }
                //下载 静态资源，缓存下一次的页面
                HttpUtil.downloadHtmlData(urlStr, (call, response) -> {
                    // Online, a fresh copy is downloaded in the background for the next visit,
                    // while this request is served from cache if one exists.
                    if (response != null) {
                        //缓存
                        FileUtil.writeHtmlData(response, urlStr);
                    }
                });
                if (hasCache) {
                    LogUtil.e("存在缓存，返回缓存的 WebResourceResponse");
                    return new WebResourceResponse("text/html", "UTF-8", inputStream);
                }
            }

            // Everything else, including a first-level page with no cache, goes through the
            // cache-interceptor library.
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
        }
    }


    @Override
    public void onLocationDisenable() {

        // Called by ScanDeviceUtils when location services are off. The confirm action opens the
        // location settings with request code 0, which onActivityResult does not handle.
        new XPopup.Builder(this)
                .asConfirm(getString(R.string.turn_gps_tip_title),
                        getString(R.string.turn_gps_tip_content),
                        () -> {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
                        }).show();

    }

    public void scanBleDevice(){
        // Guarded so that a second call while scanning does not start a second scan.
        if(!scanUtils.isScaning()) scanUtils.scan();
    }

    @Override
    public void onScanFailed(int errorCode) {

    }

    private void stopScanBleDevice(){
        if(scanUtils.isScaning()) scanUtils.stopScan();
    }



    @Override
    public void onStopScanResults(List<ScanResult> results) {
        // When a scan period ends it starts again at once, so scanning runs in a loop until the
        // activity stops it.
        stopScanBleDevice();
        scanBleDevice();
    }

    @Override
    public void onUpdateScanResults(List<ScanResult> scanResults) {

    }

    @Override
    public boolean filterScanResult(ScanResult result) {
        if (result.getDevice().getName() == null) return false;
        if (result.getDevice() == null) return false;
        //扫描到蓝牙信号
        String address = result.getDevice().getAddress();

        // Results are handled in the parseV2 callback. Matched advertisements (non-null bleInfo)
        // become a ScanDeviceModel keyed by MAC; others are dropped.
        ScanRule.parseV2(result, (bleInfo, matched, rawData, parseResult) -> {
            if (bleInfo != null) {
                ScanDeviceModel scanDeviceModel = new ScanDeviceModel();
                scanDeviceModel.setDeviceId(address);
                scanDeviceModel.setName(bleInfo.getDevName());
                scanDeviceModel.setType(bleInfo.getType());
                scanDeviceModel.setProductId(bleInfo.getProductId());
                scanDeviceModel.setConnectUrl(bleInfo.getConnectUrl());
                scanDeviceModel.setIconUrl(bleInfo.getIconUrl());
                // The "ff" entry of the parsed data is copied only when non-empty. The change
                // checks below compare this value.
                String ffData = parseResult.getMapData().get("ff");
                if (ffData != null && !ffData.isEmpty()) {
                    scanDeviceModel.setFfData(ffData);
                }

                String deviceData = scanDeviceModel.toJson().toString();
                //设备已配网，保存到数据库，记录该设备
                if (parseResult.getNetConfigured()) {
                    // Devices already on the network are recorded in the database by MAC. Existing
                    // rows get a new time and ff data; otherwise one row is inserted.
                    List<ScanDeviceInfo> infoList = LitePal.where("mac = ? ", address).find(ScanDeviceInfo.class);
                    if (infoList != null && infoList.size() > 0) {
                        for (ScanDeviceInfo info : infoList) {
                            info.setLastTime(System.currentTimeMillis());
                            info.setFfData(ffData);
                            info.save();
                        }
                    } else {
                        ScanDeviceInfo deviceInfo = new ScanDeviceInfo(
                                address,
                                bleInfo.getDevName(),
                                bleInfo.getType(),
                                bleInfo.getProductId(),
                                bleInfo.getIconUrl(),
                                ffData,
                                System.currentTimeMillis()
                        );
                        deviceInfo.save();
                    }

                }
                //设备未配网，直接发现设备
                else {
                    // Devices not yet on the network are offered for setup. Which map removes
                    // duplicates depends on whether the page is on the add-device view.
                    DiscoverDeviceModel discoverModel = new DiscoverDeviceModel(result, bleInfo, scanDeviceModel);
                    //处于添加设备页面
                    if (webInterface.inAddDeviceView) {
                        //如果Map表中还没有这个MAC地址，添加进发现设备Map表中
                        if (webInterface.cacheScanResultsMap.get(address) == null) {
                            // On the add-device view, a new MAC is cached and sent through
                            // addNewDevice. A known MAC is sent again only when its ff data
                            // changed.
                            webInterface.cacheScanResultsMap.put(address, discoverModel);
                            evaluateJavascript("addNewDevice", deviceData);
                        }
                        //如果发现设备信息有变化时，更新一下界面上的数据
                        else if (!webInterface.cacheScanResultsMap.get(address).getScanDeviceModel().getFfData().equals(discoverModel.getScanDeviceModel().getFfData())) {
                            webInterface.cacheScanResultsMap.put(address, discoverModel);
                            evaluateJavascript("addNewDevice", deviceData);
                        }
                    }
                    //不处于添加设备的页面
                    else {
                        //如果已经发现过了，同时缓存中的设备信息与发现的设备信息一致时，就不去重复通知给WEB页面去展示了。
                        if (pushDeviceMap.get(address) != null && pushDeviceMap.get(address).getScanDeviceModel().getFfData().equals(discoverModel.getScanDeviceModel().getFfData())) {
                            // Outside that view, a MAC already pushed with the same ff data is
                            // skipped.
                            return null;
                        }
                        //新的蓝牙设备消息，通知成功后缓存
                        if (isShowFront && evaluateJavascript(FuncType.FIND_NEW_DEVICE, deviceData)) {
                            // Recorded only after a successful push while in front. A device found
                            // in the background is pushed again on a later scan.
                            pushDeviceMap.put(address, discoverModel);
                        }
                    }
                }

            }
            return null;
        });

        // Always returns false; results are never kept by ScanDeviceUtils' own filtering.
        return false;
    }

    private void createDesktopWindow() {
        // If the floating window survives an activity rebuild, its existing sound bar is reused
        // instead of a second window being built.
        if (FloatWindow.get() != null) {
            //Activity 重建时悬浮窗已存在，沿用窗口中的声音条
            visualizerBarView = FloatWindow.get().getView().findViewById(R.id.vSoundBar);
            return;
        }

        View layoutView = LayoutInflater.from(this).inflate(R.layout.desktop_float_window, null);
        visualizerBarView = layoutView.findViewById(R.id.vSoundBar);

        View closeButton = layoutView.findViewById(R.id.bg_image_view);
        // Tapping the floating window brings this activity to the front unless it is already in
        // front.
        closeButton.setOnClickListener(v -> {
            if (!DeviceUtil.isForeground(this, Main2Activity.class.getName()))
                startActivity(new Intent(this, Main2Activity.class));
        });

        // A 180×180 window placed at 75% of screen width and 5% of screen height. It is built with
        // the application context so it outlives this activity, and it is not shown over
        // HilinkActivity.
        FloatWindow.with(getApplicationContext())
                .setView(layoutView)
                .setWidth(180)                               //设置控件宽高
                .setHeight(180)
                .setX(0, 0.75f)                                   //按屏幕宽、高的比例设置控件初始位置
                .setY(1, 0.05f)
                .setMoveType(MoveType.slide, 50, 50)
                .setMoveStyle(500, new BounceInterpolator())
                .setFilter(true, HilinkActivity.class)             //设置包的过滤
                .setDesktopShow(true)
                .build();
    }


    public void showFloatWindow() {
        // Relies on createDesktopWindow having run; FloatWindow.get() returns the window built
        // there.
        FloatWindow.get().show();
    }

    public void hiddenFloatWindow() {
        FloatWindow.get().hide();
    }

    public void clearWebCache() {
        // Runs on the UI thread because WebView, CookieManager and WebStorage calls must come from
        // it. The page reloads after cache, cookies and web storage are cleared.
        runOnUiThread(() -> {
            DialogUtil.showProgressDialog(R.string.cleaning_up);
            mWebView.clearCache(true);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
            mWebView.reload();
        });
    }


    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the local broadcasts registered in addBroadcastAction plus the system
            // dialogs-closed broadcast.
            String action = intent.getAction();
            if (action == null) return;
            switch (action){
                case "com.pridato.home.constants.LOGIN_SUCCESS_ACTION":
                    String accessToken = intent.getStringExtra("access_token");
                    // The access token extra goes through CONFIG_ID. If it is empty, the stored
                    // login token is used instead.
                    evaluateJavascript(FuncType.CONFIG_ID, accessToken);
                    break;
                case "com.pridato.home.main.WX_AUTH_SUCCESS_ACTION":
                    AuthModel authModel = intent.getParcelableExtra("authKey");

                    // A missing or empty auth code ends handling. Otherwise the wechatLogin call
                    // runs, and the page reloads user info on success.
                    if (authModel.getCode() == null || authModel.getCode().isEmpty()) return;
                    HttpUtil.wechatLogin(authModel, (call, response) -> evaluateJavascript(FuncType.REFRESH_USER_INFO, null), null);
                    break;
                case "com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION":
                    // actionType 1 opens the page's add-device flow. Any other value, including
                    // the default 0, refreshes the list and reports Wi-Fi setup success.
                    int actionType = intent.getIntExtra("actionType", 0);
                    //actionType == 1 为跳转添加设备
                    if (actionType == 1)
                        evaluateJavascript("webjs.addNewDevice", "");
                    else {
                        evaluateJavascript(FuncType.REFRESH_DEVICE_LIST, null);
                        evaluateJavascript("deviceConfigureWifiSuccess","");
                    }
                    break;
                case "com.pridato.home.constants.ADD_DEMO_DEVICE_ACTION":
                    // The extra is run as "javascript:webjs." + funcName, so it must be a full
                    // call expression such as "foo()".
                    String functionNmae = intent.getStringExtra("funcName");
                    if (functionNmae != null && !functionNmae.isEmpty())
                        mWebView.evaluateJavascript("javascript:webjs." + functionNmae, null);
                    break;
                case "com.pridato.home.constants.UPLOAD_CONFIG_LOG_ACTION":
                    String logPath = intent.getStringExtra("path");
                    if (logPath != null && !logPath.isEmpty()) {
                        File logFile = new File(logPath);
                        // The log file is deleted only after a successful upload.
                        HttpUtil.uploadFile(logFile, "text/plain", (call, response) -> {
                            if (logFile.exists()) logFile.delete();
                        }, null);
                    }
                    break;
                case "com.pridato.home.audio_raw_data":
                    // If the first four samples are all zero, the microphone is the source and
                    // this frame is ignored. Example: [0,0,0,0,12,…] selects the microphone, and
                    // [0,3,0,0,…] uses this broadcast data.
                    short[] data = intent.getShortArrayExtra("data");
                    //前四个数据全为0时，使用麦克风录音数据
                    isRecordMic = data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0;

                    if (audioListener != null && !isRecordMic) {

                        String fftData = Complex.shortArray2FFTArray(data, ((index, real, imagine, intensity) -> {
                            if (index < fftByteData.length) {
                                fftByteData[index] = intensity;
                            }
                        }));
                        visualizerBarView.updateVisualizer(fftByteData);
                        audioListener.fftData(fftData);

                    }
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                /* 监听Home键 */
                    LogUtil.d(">>>>>> ACTION_CLOSE_SYSTEM_DIALOGS");
                    // The reason extra tells a home-key press or recents opening apart from other
                    // closings.
                    String reason = intent.getStringExtra("reason");
                    if (TextUtils.equals(reason, "homekey") || TextUtils.equals(reason, "recentapps")) {

                        for (FragmentModel fModel : fragmentModelList) {
                            // The floating visualizer is shown when leaving while a light-strip
                            // overlay is visible.
                            if (fModel.getFragment().isLightstrip() && fModel.getFragment().isVisible()) {
                                showFloatWindow();
                                return;
                            }
                        }
                    }
                    break;
                case "com.pridato.home.constants.bindAlexaCode":
                    String codeUrl = intent.getStringExtra("url");
                    // The url extra is parsed and run through the same host/path check as an https
                    // deep link.
                    final Uri uri = Uri.parse(codeUrl);
                    checkBindAlexaStatus(uri);
                    break;
                //收到 打开 app 广播
                case "com.pridato.home.accessibility.open.app":
                    boolean isForAutoSet = DeviceUtil.isForeground(Main2Activity.this, Main2Activity.class.getName());
                    String autoSetLogText = "收到BROADCAST_OPEN_AIMORE打开HomeApp的广播: "+System.currentTimeMillis()
                                    +"\nActivity是否在前台"+isForAutoSet +".\n自动设置信息: " + webInterface.autoSetAppConfig;
                    LogUtil.upload("ACCESSIBILITY", "BROADCAST_OPEN_PRIDATO", autoSetLogText);
                    LogUtil.d(autoSetLogText);
                    //当前Activity不在前台时，先打开 app
                    if (!isForAutoSet) {
                        LogUtil.d("测试是否跳转了-----------");
                        Intent intentTest = new Intent(Intent.ACTION_VIEW);
                        intentTest.setData(Uri.parse("pridato://autoSet"));
                        startActivity(intentTest);
                        return;
                    }
                    callAutoSetBindThirdApp();

                    break;
                case "com.pridato.home.lister.exception":

                    // Only logs and uploads the event with a timestamp.
                    String exceptionLogText = "收到BROADCAST_LISTER_EXCEPTION异常广播: "+System.currentTimeMillis();
                    LogUtil.d("---------- BROADCAST_LISTER_EXCEPTION");
                    LogUtil.upload("SERVER", "BROADCAST_LISTER_EXCEPTION", exceptionLogText);
                    break;
                // Registered but nothing is done for this action.
                case "com.pridato.home.constants.become_foreground_ACTION":
                    break;


            }
        }
    }

    /**
     * 启动自动设置，延迟后跳转到第三方 app
     */
    private void callAutoSetBindThirdApp() {
        // Shows a long HUD toast before the delayed jump.
        AccessibilityToast.showHUD(this, R.mipmap.ic_launcher, "开始进入自动设置", Toast.LENGTH_LONG);

        // After 3000 ms it opens the third-party app from webInterface.autoSetAppConfig, read when
        // the delay ends; if that config is null then, nothing happens.
        postDelayed(()->{
            if (webInterface.autoSetAppConfig != null){
                webInterface.goToApp(webInterface.autoSetAppConfig);
            }
        }, 3000);
        LogUtil.d("调用启动绑定第三方app， postDelayed -> 3秒");
        LogUtil.upload("ACCESSIBILITY", "callAutoSetBindThirdApp", "调用启动绑定第三方app， postDelayed -> 3秒");
    }
    /**
     * Passed to OneNetWebInterface in config; incoming messages reach this empty handler and
     * nothing is done with them.
     */
    private final MqttClientCallback mqttCallback = new MqttClientCallback() {
        @Override
        public void onReceiveMessage(String topic, byte[] bytes) {
        }
    };

    /**
     * Hides the splash. If the page has not loaded yet, the loading GIF takes its place.
     */
    private final Runnable hiddenSplashRunnable = () -> {
        splashLayout.setVisibility(View.GONE);
        if (!isPageLoad) {
            loadingIV.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public int customStatusBarColor() {
        // Transparent status bar with layout drawn under it and dark status-bar icons, so the page
        // fills the screen.
        return Color.TRANSPARENT;
    }

    @Override
    public int customSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    /**
     * Gate for the pull-to-refresh toggle in shouldInterceptRequest. While false, the refresh
     * state stays as it was.
     */
    public boolean isEnabled = true;

    @Nullable
    public JsonObject getScanInfoFromMac(String eid) {
        return null;
    }
}
