/*
 * Drives Wi-Fi provisioning over Bluetooth for one or more devices in turn, using parallel arrays
 * of devices, names and image strings taken from the launching intent, with configIndex selecting
 * the current device. After creation it connects through BlufiManager and arms a 10-second timeout
 * runnable. Manager events arrive in mBlufiCallback, which cancels the timeout, shows the scanned
 * Wi-Fi list, animates the progress ring and routes each success or failure. Success stores the
 * SSID and password in the "wifi" preferences. After each outcome the flow either moves to the
 * next device through nextConfig or ends, opening a results screen built from configResultModels
 * when several devices were passed, or leaving the screen for a single device.
 */
package com.pridato.home.ble;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import blufi.espressif.response.BlufiScanResult;

import com.pridato.home.R;
import com.pridato.home.base.BaseActivity;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.DialogUtil;
import com.pridato.home.util.ExtensionKt;
import com.pridato.home.util.LogUtil;
import com.pridato.home.util.PreferencesUtil;
import com.king.view.circleprogressview.CircleProgressView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.BottomListPopupView;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWifiActivity extends BaseActivity {
    /**
     * SSID前缀
     */
    private static final String SSID_PREFIX = "  ";
    /**
     * Keys for the most recent SSID and password; each network's password is also stored under the
     * MD5 of its SSID.
     */
    private static final String SSID_KEY = "ssid";
    private static final String PASSWORD_KEY = "password";
    /**
     * Intent extra keys for the name and image arrays; the device list travels under the literal
     * "key_ble_device".
     */
    private static final String DEV_NAME_KEY = "devNameKey";
    private static final String IMAGE_URL_KEY = "imgUrlKey";

    /**
     * Created in onCreate with mBlufiCallback and closed on destroy, on confirmed exit, before
     * each next device and when a multi-device run ends.
     */
    private BlufiManager blufiManager;
    private EditText ssidEditText;
    private EditText pswdEditText;
    private Button lookWifiButton;
    private BluetoothDevice mDevice;
    private Button configButton;


    /**
     * 加载Wi-Fi列表后是否自动弹出列表
     */
    private boolean isAutoShowWifi = true;
    /**
     * 弹出的Wi-Fi列表最大高度
     */
    private int wifiListMaxHeight = 0;

    private BottomListPopupView popupWifiView;

    /**
     * Cached scan result; once it is non-empty, requestWifiList shows it again without asking the
     * device.
     */
    private List<? extends BlufiScanResult> wifiResults;

    /**
     * True when more than one device was passed; decides whether outcomes are recorded and whether
     * the flow advances after each device.
     */
    private boolean isMultiDevice = false;
    /**
     * Shared index into deviceList, devNameArr and imgUrlArr; success and failure each increment
     * it, so it equals deviceList.size() after the last device.
     */
    private int configIndex = 0;

    private ConstraintLayout configPprogressLayout;
    private CircleProgressView configPprogressView;

    private TextView configDevNameView;
    private Banner devBanner;


    /**
     * The three arrays are read together at configIndex, so names and image strings must line up
     * with the devices (for a single device onCreate replaces the image array).
     */
    private ArrayList<BluetoothDevice> deviceList;
    private String[] devNameArr;
    /**
     * 图片地址或者图片资源Id。
     */
    private String[] imgUrlArr;

    /**
     * One outcome per device, matched by MAC with colons removed; handed to
     * MultipleDevConfigActivity when a multi-device run ends.
     */
    private ArrayList<DevConfigResultModel> configResultModels = new ArrayList<>();

    /**
     * Packs the three parallel arrays into the intent; onCreate reads them back with the same keys
     * and expects at least one device.
     */
    public static void start(Context context, String[] devNames, String [] devImgUrls, ArrayList<BluetoothDevice> devices) {
        Intent intent = new Intent(context, ConfigWifiActivity.class);
        intent.putParcelableArrayListExtra("key_ble_device", devices);
        intent.putExtra(IMAGE_URL_KEY, devImgUrls);
        intent.putExtra(DEV_NAME_KEY, devNames);
        context.startActivity(intent);
    }

    @Override
    protected int getNavigationViewId() {
        return R.id.navigation_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi);
        // The callback object is a field initialised before onCreate runs, so it already exists
        // when it is passed here.
        blufiManager = new BlufiManager(this, mBlufiCallback);
        blufiManager.setUserId(PreferencesUtil.load("userid"));

        // deviceList.get(0) and devNameArr[0] below assume both arrays are non-empty.
        deviceList = getIntent().getParcelableArrayListExtra("key_ble_device");
        imgUrlArr = getIntent().getStringArrayExtra(IMAGE_URL_KEY);
        devNameArr = getIntent().getStringArrayExtra(DEV_NAME_KEY);

        configDevNameView = findViewById(R.id.config_dev_name_view);
        String devName = "\""+devNameArr[0]+"\"";
        // The string resource holds an empty pair of double quotes that is replaced by the quoted
        // name; a device named Lamp shows as "Lamp" inside the sentence.
        String tips = getString(R.string.config_dev_net_desc).replace("\"\"", devName);
        configDevNameView.setText(tips);

        mDevice = deviceList.get(0);

        isMultiDevice = deviceList.size() > 1;

        // For a single device the passed image strings are dropped in favour of one numeric
        // string, which onBindView parses with Integer.parseInt and passes to setImageResource.
        if (deviceList.size() == 1) {
            // 单个设备使用本地图片资源
            imgUrlArr = new String[] {"2131230869"};
        }
        LogUtil.d("deviceList.size() = "+deviceList.size() +", imgLength = "+imgUrlArr.length);
        devBanner = findViewById(R.id.dev_banner);
        // One banner page per image string; swiping and auto-loop are off, so the page only moves
        // when nextConfig advances it.
        devBanner.setAdapter(new BannerImageAdapter<String>(Arrays.asList(imgUrlArr)) {

            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
            //图片加载自己实现
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                // Strings starting with http are loaded with Picasso after every "/mini" segment
                // is removed; any other string must parse as an int, otherwise the launcher icon
                // is shown.
                if (data.startsWith("http")) {
                    // 网络图片
                    String imgUrl = data.replace("/mini", "");
                    Picasso.get().load(imgUrl).into(holder.imageView);
                } else {
                    // 本地图片资源
                    try {
                        int imgResId= Integer.parseInt(data);
                        holder.imageView.setImageResource(imgResId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        holder.imageView.setImageResource(R.mipmap.ic_launcher);
                    }

                }


            }
        }).addBannerLifecycleObserver(this)
                .setUserInputEnabled(false)
                .setIndicator(new CircleIndicator(this))
                .setIndicatorNormalColorRes(R.color.gray_color_98)
                .setIndicatorSelectedColorRes(R.color.app_main_color)
                .isAutoLoop(false);

        configPprogressLayout = findViewById(R.id.config_progress_layout);
        configPprogressView = findViewById(R.id.config_progress_view);
        // The progress ring stays hidden until configWifi starts sending credentials.
        hiddenProgressLayout();


        // Both action buttons start unclickable and the list button starts hidden; showWiFiiList
        // enables them once a scan arrives.
        setButtonListener();
        ssidEditText = findViewById(R.id.edit_ssid);
        pswdEditText = findViewById(R.id.edit_password);
        //从sharedPreferences中取SSID密码

        SharedPreferences shareprefer = getPreferences();
        // Pre-fills the fields with the pair saved after the last successful configuration; both
        // default to empty on first use.
        String ssid = shareprefer.getString(SSID_KEY, "");
        String password = shareprefer.getString(PASSWORD_KEY, "");
        ssidEditText.setText(ssid);
        pswdEditText.setText(password);

        //如果上次设置的SSID不为空，则加载Wi-Fi列表后不自动弹出
        if (ssid != null && !ssid.isEmpty()) {
            isAutoShowWifi = false;
        }


        // Screen height is read once here; showWiFiiList caps the popup at half of it.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Wi-Fi列表弹窗最大高度为屏幕高度的一半
        wifiListMaxHeight = metric.heightPixels/2;
    }

    @Override
    protected boolean navigationBackAction(View v) {
        showExitConfigWifiAlert();
        return true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blufiManager != null) {
            blufiManager.close();
        }
    }



    /**
     * Wires the configure, Wi-Fi list and password-visibility buttons and sets their starting
     * state.
     */
    private void setButtonListener() {
        configButton = findViewById(R.id.config_btn);
        configButton.setOnClickListener(v -> {
            configWifi();
        });

        lookWifiButton = findViewById(R.id.look_wifi_btn);
        lookWifiButton.setOnClickListener((v) -> {
            LogUtil.d("点击查看Wi-Fi列表");
            // Without a live Bluetooth link there is nothing to ask, so only an error status is
            // shown.
            if (!blufiManager.getConnected()) {
                DialogUtil.showStatusDialog(R.string.main_ble_unconnected, DialogUtil.StatusType.failed);
                return;
            }
            // Both buttons stay disabled until showWiFiiList re-enables them, so no second request
            // can start while one is pending.
            configButton.setClickable(false);
            lookWifiButton.setClickable(false);
            DialogUtil.showProgressDialog(R.string.config_request_wifi);

            //用户主动点击查看Wi-Fi列表时设置为true
            this.isAutoShowWifi = true;
            requestWifiList();
        });

        configButton.setClickable(false);
        lookWifiButton.setClickable(false);
        lookWifiButton.setVisibility(View.GONE);

        Button passwordLookButton = findViewById(R.id.look_password_btn);

        // Tag "1" marks a hidden password. Clicking with tag "1" switches to "0", the open icon
        // and plain text; any other tag switches to "1", the closed icon and the password
        // variation.
        passwordLookButton.setOnClickListener( (View v) -> {

            Button button = (Button) v;
            int inputType = InputType.TYPE_CLASS_TEXT;

            if ("1".equals(button.getTag())) {
                button.setTag("0");
                button.setBackground(getDrawable(R.drawable.password_open));
            } else {
                button.setTag("1");
                button.setBackground(getDrawable(R.drawable.password_close));
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

            pswdEditText.setInputType(inputType);
        });
    }

    /**
     * Requires a live link and a non-empty SSID; an empty password is accepted. After sending, the
     * ring jumps to 5 and animates to 20 over one second, and updateProgress's end listener chains
     * the slower steps from there.
     */
    private void configWifi() {
        if (!blufiManager.getConnected()) {
            DialogUtil.showStatusDialog(R.string.main_ble_unconnected, DialogUtil.StatusType.failed);
            return;
        }

        String ssid = ssidEditText.getText().toString();
        String password = pswdEditText.getText().toString();

        if (ssid.isEmpty()) {
            DialogUtil.showStatusDialog(R.string.enter_wifi_account, DialogUtil.StatusType.failed);
            return ;
        }

        blufiManager.configWifi(ssid, password);
        showProgressLayout();
        configPprogressView.setLabelText(getString(R.string.sending_config_info));
        updateProgress(5, 0);
        updateProgress(20, 1000);
    }

    /**
     * Tears everything down before finishing. The pending connect timeout is removed so it cannot
     * fire afterwards, and the oversized configIndex makes nextConfig return at once.
     */
    private void releaseAndFinish() {
        if (blufiManager != null) {
            blufiManager.close();
        }

        DialogUtil.dismissProgress();
        if (popupWifiView != null) {
            popupWifiView.dismiss();
        }
        popupWifiView = null;
        // Once cleared, hiddenProgressLayout and showProgressLayout do nothing.
        configPprogressLayout = null;
        mainHandler.removeCallbacks(connectBleTimeout);
        configIndex = 10000;
        if (!this.isFinishing()) {
            finish();
        }

    }

    /**
     * Only the confirm action releases and finishes; dismissing the popup leaves provisioning
     * running.
     */
    private void showExitConfigWifiAlert() {
        new XPopup.Builder(this)
                .asConfirm(getString(R.string.config_tips), getString(R.string.config_tips_content), () -> {
                    releaseAndFinish();
                }).show();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts the first connection after setup, unless the manager already reports a connection
        // or success.
        if ((!blufiManager.getConnected() && blufiManager.getStep() != BlufiManager.STEP_SUCCESS)){
            connect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press is consumed: the progress dialog closes and the exit confirmation opens
        // instead of the activity finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            DialogUtil.dismissProgress();
            showExitConfigWifiAlert();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Does nothing once the manager reports success. Each call posts a new timeout;
     * STEP_CONNECTED, STEP_DISCONNECT, a confirmed STEP_NOT_FOUND dialog and releaseAndFinish
     * remove it.
     */
    private void connect() {
        if (blufiManager.getStep() == BlufiManager.STEP_SUCCESS) {
            return;
        }

        // An already visible progress dialog, such as one shown after the previous device, is kept
        // instead of stacking a second.
        if (!DialogUtil.isShowingProgress()) {
            DialogUtil.showProgressDialog(R.string.connecting);
        }
        blufiManager.connect(mDevice);
        // 10s连接超时定时器
        mainHandler.postDelayed(connectBleTimeout, 10000);
    }

    private void requestWifiList() {

        // A cached non-empty result is shown directly; otherwise the answer arrives later through
        // receiveWifiInfo.
        if (null != this.wifiResults && this.wifiResults.size() > 0) {
            // 如果已经取到Wi-Fi列表则直接显示
            showWiFiiList();
        } else {
            blufiManager.setRepeatRequestWifi(true);
            blufiManager.requestWifiList();
        }

    }

    /**
     * Builds matching name and signal-icon arrays from wifiResults. The popup opens only while
     * isAutoShowWifi is set and configuration has not started, but the buttons and list visibility
     * are updated in every case.
     */
    private void showWiFiiList() {

        configButton.setClickable(true);
        lookWifiButton.setClickable(true);

        int count = wifiResults.size();
        String[] wifiNamesArr = new String[count];
        int [] wifiImgIdArr = new int[count];
        int index = 0;
        for (BlufiScanResult wifi : wifiResults) {
            // The prefix is added for display only; the select listener strips exactly
            // SSID_PREFIX.length() characters to get the raw SSID back.
            wifiNamesArr[index] = SSID_PREFIX + wifi.getSsid();

            // Inclusive RSSI buckets: -50 gives signal_4, exactly -70 gives signal_3, -80 gives
            // signal_2 and -90 gives signal_1.
            if (wifi.getRssi() >= -55) {
                wifiImgIdArr[index] = R.drawable.signal_4;
            } else if (wifi.getRssi() >= -70){
                wifiImgIdArr[index] = R.drawable.signal_3;
            } else if (wifi.getRssi() >= -85){
                wifiImgIdArr[index] = R.drawable.signal_2;
            } else {
                wifiImgIdArr[index] = R.drawable.signal_1;
            }

            index++;
        }

        DialogUtil.dismissProgress();
        if (isAutoShowWifi && !blufiManager.isStartConfig()) {

            /**
             *  这里判断Wi-Fi个数，0个不显示
             */
            if (count > 0 && wifiImgIdArr.length > 0) {
                // A popup that is already showing is reused. The select listener clears
                // popupWifiView, so the next call builds a new one with fresh arrays.
                if (null == popupWifiView || !popupWifiView.isShow()) {
                    //弹出WiFi列表前去掉输入框焦点，收起软键盘
                    ssidEditText.clearFocus();
                    pswdEditText.clearFocus();
                    hiddenKeyboard();


                    popupWifiView = new XPopup.Builder(this)
                            .maxHeight(wifiListMaxHeight)
                            .asBottomList(getString(R.string.choose_wifi), wifiNamesArr, wifiImgIdArr
                                    ,
                                    (OnSelectListener) (position, ssid) -> {
                                        // The text passed in is replaced by the entry from this
                                        // method's own array at the same position, minus the
                                        // prefix.
                                        ssid = wifiNamesArr[position].substring(SSID_PREFIX.length());

                                        /**************************************************************
                                         *   记住密码：用SSID的MD5作为KEY存储，每个Wi-Fi的密码独立保存，
                                         *   选择Wi-Fi后自动填入该Wi-Fi保存的密码
                                         */
                                        ssidEditText.setText(ssid);
                                        // Reads the password setConfigSuccess saved under this
                                        // SSID's MD5; a network never configured here fills in an
                                        // empty password.
                                        String ssidMd5 = ExtensionKt.md5(ssid);

                                        String pwd = getPreferences().getString(ssidMd5, "");
                                        pswdEditText.setText(pwd);

                                        popupWifiView = null;
                                    }
                            );
                }

                popupWifiView.show();
            }
        }

        // The list button is offered only when the scan found at least one network.
        if (count > 0){
            lookWifiButton.setVisibility(View.VISIBLE);
        } else {
            lookWifiButton.setVisibility(View.GONE);
        }
    }


    /**
     * Order matters: credentials are saved, the ring finishes and the bind broadcast is sent
     * before configIndex advances. With three devices, success on index 0 gives configIndex 1,
     * which is below 3, so the next-device prompt appears; after the third success 3 >= 3 opens
     * the results screen.
     */
    private void setConfigSuccess() {
        /**
         * 记住SSID密码功能
         *  1. 以SSID的MD5为KEY保存对应的密码
         *  2. 将最近一次连接的SSID和密码写入SharePreference中
         */
        SharedPreferences shareprefer = getPreferences();
        SharedPreferences.Editor edit = shareprefer.edit();
        String ssid = ssidEditText.getText().toString();
        String password = pswdEditText.getText().toString();
        // Writes the latest pair for pre-filling the fields and a per-network entry for the list's
        // password lookup; apply writes asynchronously.
        edit.putString(SSID_KEY, ssid);
        edit.putString(PASSWORD_KEY, password);
        edit.putString(ExtensionKt.md5(ssid), password);
        edit.apply();
        // Cancels whatever chained animation is running and fills the ring to 100 in 200 ms.
        updateProgress(100, 200);
        configPprogressView.setLabelText(getString(R.string.config_net_success));
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ConfigWifiActivity.this);
        lbm.sendBroadcast(new Intent("com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION"));
        configIndex++;
        if (!isMultiDevice || configIndex >= deviceList.size()) {
            if (isMultiDevice) {
                blufiManager.close();
                MultipleDevConfigActivity.start(ConfigWifiActivity.this, configResultModels);
            } else {
                // A single device stays on the success status, and Main2Activity starts from the
                // dialog's callback.
                DialogUtil.showStatusDialog(R.string.config_net_success, DialogUtil.StatusType.success
                        , () ->  startActivity(new Intent(ConfigWifiActivity.this, Main2Activity.class))
                    );
            }
        } else {
            DialogUtil.showStatusDialog(R.string.configuring_next_device, DialogUtil.StatusType.info, () -> nextConfig() );
        }
    }


    /**
     * Only one progress animation runs at a time; every updateProgress call cancels the previous
     * one first.
     */
    private ValueAnimator animator;

    /**
     * 更新配网进度
     * @param progress 进度值
     * @param time 动画执行时长
     */
    private void updateProgress(int progress, int time) {
        //若已在执行动画，则执行下一个动画前取消之前的动画
        if(animator != null) {
            animator.cancel();
        }

        // -1 therefore means stop the current animation and keep the ring where it is.
        if (progress == -1) {
            // -1 表示不更新进度
            return;
        }
        // A zero duration sets the value directly, including values lower than the current one.
        if(time == 0){
            configPprogressView.setProgress(progress);
            return ;
        }
        // Animations only move forward. At 60, a call to reach 20 over 1000 ms only cancels the
        // running animation and leaves the ring at 60.
        int from = configPprogressView.getProgress();
        if ( from >= progress){
            return;
        }

        animator = ValueAnimator.ofInt(from, progress);
        animator.setDuration(time);

        LogUtil.d("from = " + from + ", to = " + progress + ", duration = " + time);
        animator.addUpdateListener(animation -> {
            // 在这里处理动画数值和图像的更新
            int currentValue = (Integer) animation.getAnimatedValue();
            configPprogressView.setProgress(currentValue);
        });

        // On a natural end the listener chains a slow 10-second climb: to 75 while the manager is
        // still at STEP_SEND_WIFI_INFO, otherwise to 98. The chain stops by itself once the ring
        // already holds the target, because the from >= progress check returns.
        animator.addListener(new Animator.AnimatorListener() {
            // ValueAnimator reports onAnimationCancel before onAnimationEnd, so this flag keeps a
            // cancelled animation from starting the next step of the chain; it is reset so the
            // listener starts clean.
            private boolean canceled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                // 被取消的动画结束时不再继续更新进度
                if (canceled) {
                    canceled = false;
                    return;
                }
               if (blufiManager.getStep() == BlufiManager.STEP_SEND_WIFI_INFO) {
                    // 将进度值更新为75
                    updateProgress(75, 10000);

                } else {
                   updateProgress(98, 10000);
               }
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // 动画被取消时执行的操作
                canceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // 启动动画
        animator.start();
    }

    /**
     * 配置下一个设备
     */
    private void nextConfig() {
        // Runs from the next-device dialog after success or failure; configIndex has already been
        // advanced.
        LogUtil.d("开始配置下一个设备 configIndex = "+configIndex);
        hiddenProgressLayout();
        // Guards against a stale dialog callback after the run ended or after releaseAndFinish.
        if (configIndex >= deviceList.size()) {
            return;
        }
        // Clears the step left by the previous device, which connect below compares against
        // STEP_SUCCESS before connecting.
        blufiManager.setStep(0);
        blufiManager.close();
        mDevice = deviceList.get(configIndex);
        // Moves the banner one page, in step with configIndex, since each device advances it
        // exactly once.
        devBanner.setCurrentItem(devBanner.getCurrentItem() + 1);

        String devName = "\"" + devNameArr[configIndex] + "\"";
        String tips = getString(R.string.config_dev_net_desc).replace("\"\"", devName);
        configDevNameView.setText(tips);
        connect();
    }


    /**
     * Same advance rule as setConfigSuccess without saving credentials. A single device finishes
     * the screen, while a multi-device run either prompts for the next device or opens the results
     * screen once configIndex reaches the list size.
     */
    private void configFailure() {
        configIndex++;
        LogUtil.d("配置失败 isMultiDevice = "+isMultiDevice+", configIndex = "+configIndex+", size = "+deviceList.size());
        if (!isMultiDevice || configIndex >= deviceList.size()) {
            if (isMultiDevice) {
                blufiManager.close();
                MultipleDevConfigActivity.start(ConfigWifiActivity.this, configResultModels);
            } else if (!this.isFinishing()) {
                finish();
            }
        } else {
            DialogUtil.showStatusDialog(R.string.configuring_next_device, DialogUtil.StatusType.info, () -> nextConfig() );
        }
    }

    /**
     * 配网失败弹窗处理
     * @param timeout 是否为设备连接Wi-Fi超时
     * @return 所有错误信息
     */
    private String showFailureDialog(boolean timeout) {
        // Builds numbered lines. With timeout true and a reason of 0 the text is "1、" plus the
        // timeout message, a newline, then "2、" plus the time label and the current time.
        StringBuilder failureInfo = new StringBuilder();
        int order = 1;
        if (timeout) {
            // 配网超时
            failureInfo.append(order++).append("、").append(getString(R.string.dev_connect_timeout))
                    .append("\n");

        } else if (blufiManager.getWifiConnected()) {
            failureInfo.append(order++).append("、").append(getString(R.string.dev_connect_errror_1))
                    .append("\n");
        } else {
            failureInfo.append(order++).append("、").append(getString(R.string.dev_connect_errror_2))
                    .append("\n");
        }

        // order only grows when a line is added, so the numbering has no gaps whether or not a
        // reason code is present.
        if (blufiManager.getWifiReason() > 0) {
            // 具体失败原因
            failureInfo.append(order++).append("、").append(getString(R.string.dev_connect_status))
                    .append(blufiManager.getWifiReason())
                    .append("\n");
        }
        // 当前时间
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        failureInfo.append(order).append("、").append(getString(R.string.dev_failure_time)).append(currentTime);

        // The text is returned at once for the result record, but configFailure runs only when the
        // user confirms the popup.
        ConfirmPopupView poView = new XPopup.Builder(this)
                .asConfirm(getString(R.string.config_net_failure), failureInfo.toString(), () -> {
                    hiddenProgressLayout();
                    configFailure();
                });

        // Multi-line failure text reads better left-aligned than centred.
        poView.getContentTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        poView.show();
        return failureInfo.toString();
    }

    private DevConfigResultModel addConfigResultModel(int index, boolean success, String failInfo) {
        // With a single device, only index 0 gets a record. An index that has run past the list
        // (releaseAndFinish sets configIndex to 10000) gets none either.
        if(index >= deviceList.size() || (!isMultiDevice && index > 0)){
            // 超出设备列表, 或不是多设备且 不是第一个设备直接跳过
            return null;
        }
        DevConfigResultModel configResultModel = new DevConfigResultModel();
        // The stored MAC drops the colons, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; the same
        // form is used to find an existing record.
        configResultModel.setMac(deviceList.get(index).getAddress().replace(":", ""));
        configResultModel.setName(devNameArr[index]);
        configResultModel.setImage(imgUrlArr[index]);
        configResultModel.setSuccess(success);
        configResultModel.setFailInfo(failInfo);
        LogUtil.d("--------"+configResultModel);

        // A later outcome for the same device replaces the earlier record in place, so the list
        // keeps the position of each device's first outcome.
        for (int i = 0; i < configResultModels.size(); i++) {
            if (configResultModels.get(i).getMac().equals(configResultModel.getMac())) {
                configResultModels.set(i, configResultModel);
                return configResultModel;
            }
        }

        configResultModels.add(configResultModel);
        return configResultModel;
    }

    private SharedPreferences getPreferences() {
        // One private file named "wifi" holds both the latest SSID/password pair and the
        // per-network entries keyed by MD5.
        return getSharedPreferences("wifi", MODE_PRIVATE);
    }

    /**
     * 隐藏配网进度布局
     */
    private void hiddenProgressLayout() {
        // The layout is nulled by releaseAndFinish, so both show and hide check it first.
        if (null != configPprogressLayout) {
            configPprogressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示配网进度布局
     */
    private void showProgressLayout() {
        if (null != configPprogressLayout) {
            configPprogressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted by connect with a 10-second delay. When it fires it closes the link and, once the
     * dialog is acknowledged, records a failure and advances in a multi-device run, or finishes
     * the screen for a single device.
     */
    private final Runnable connectBleTimeout = () -> {
                blufiManager.close();
                DialogUtil.showStatusDialog(R.string.conn_timeout_check_device, DialogUtil.StatusType.info, () -> {
                    if (isMultiDevice) {
                        // configIndex is read when the dialog callback runs, which is still the
                        // device that timed out because nothing else advances it meanwhile.
                        addConfigResultModel(configIndex, false, "设备未连接成功，请检查设备是否开启");
                        configFailure();
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
            };

    /**
     * Blufi连接状态回调。
     */
    private final BlufiManager.Callback mBlufiCallback = new BlufiManager.Callback(){

        // Maps each step code from the manager to a UI reaction. Codes not listed in the switch
        // are ignored.
        @Override
        public void configWifiStatus(BlufiManager manager, int code) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("status", code);

                switch (code) {

                    case BlufiManager.STEP_ERR_CODE:
                        // 配Wi-Fi时Blufi校验出错
                        if (manager.isStartConfig()) {
                            LogUtil.d("blufi校验出错，开始重新配网");
                            manager.configWifi(ssidEditText.getText().toString(),
                                    pswdEditText.getText().toString());
                        } else {
                            LogUtil.d("blufi校验出错，断开重新连接");
                        }
                        break;
                    case BlufiManager.STEP_FAILURE:
                        // 配网失败，弹出失败对话框及错误信息
                        LogUtil.d("配网失败----------");
                        // The record is keyed to the current device; configIndex only advances
                        // later, in configFailure, after the user confirms the failure popup.
                        int configDevIndex = configIndex;
                        String failInfo = showFailureDialog(false);
                        addConfigResultModel(configDevIndex, false, failInfo);
                        break;
                    case BlufiManager.STEP_WIFI_CONN_TIME_OUT:
                        // 设备连接Wi-Fi超时
                        LogUtil.d("设备连接Wi-Fi超时");
                        int timeoutIndex = configIndex;
                        String timeoutInfo = showFailureDialog(true);
                        addConfigResultModel(timeoutIndex, false, timeoutInfo);
                        break;
                    case BlufiManager.STEP_SUCCESS:
                        //配Wi-Fi 配网成功
                        LogUtil.d("配网完成");
                        // Recorded before setConfigSuccess because that method advances
                        // configIndex and may hand configResultModels to the results screen
                        // straight away.
                        addConfigResultModel(configIndex, true, "");
                        setConfigSuccess();
                        break;
                    case BlufiManager.STEP_REVICED_JSON_DID:
                        obj.put("did", manager.getDeviceId());
                        break;
                    case BlufiManager.STEP_NOT_FOUND:
                        // Posted to the main thread because the dialog and configFailure touch
                        // views; the timeout is removed only when the user acknowledges.
                        runOnUiThread(() -> {
                            DialogUtil.showStatusDialog(R.string.connect_error, DialogUtil.StatusType.info, () -> {
                                mainHandler.removeCallbacks(connectBleTimeout);
                                addConfigResultModel(configIndex, false, getString(R.string.connect_error));
                                configFailure();
                            });
                        });
                        break;
                    case BlufiManager.STEP_DISCONNECT:
                        // Cancels the timeout and informs the user, but neither records a result
                        // nor advances to another device.
                        runOnUiThread(() -> {
                            mainHandler.removeCallbacks(connectBleTimeout);
                            DialogUtil.showStatusDialog(R.string.check_dev_close, DialogUtil.StatusType.info);
                        });
                        break;

                    case BlufiManager.STEP_CONNECTED:
                        // The link is up, so the 10-second timeout must not close it.
                        mainHandler.removeCallbacks(connectBleTimeout);
                        break;

                    case BlufiManager.STEP_SEND_WIFI_INFO:
                        configPprogressView.setLabelText(getString(R.string.waiting_dev_conn_net));
                        // Animates to 60 over six seconds; while this step remains current, the
                        // end listener then creeps on toward 75.
                        updateProgress(60, 6000);
                        break;
                    case BlufiManager.STEP_REVICED_STATUS:
                        // Jumps the animation target to 75 over two seconds once a status report
                        // arrives from the device.
                        updateProgress(75, 2000);
                        configPprogressView.setLabelText((getString(R.string.dev_connected_init)));
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void receiveWifiInfo(List<? extends BlufiScanResult> results) {
            // 单设备或者配第一个设备时正常处理
            if (isMultiDevice && configIndex > 0) {
                DialogUtil.dismissProgress();
                configWifi();
            } else {
                // Only the first or single device caches the result and shows the list.
                wifiResults = results;
                showWiFiiList();
            }
        }

        @Override
        public void failureLog(File path) {
            // 发送配网失败日志广播
            LogUtil.d("配网失败日志文件 path = "+path.getAbsolutePath());
            // Passes only the log file's absolute path, as the "path" extra of a local broadcast,
            // to whatever receiver registers for the upload action.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ConfigWifiActivity.this);
            Intent intent = new Intent("com.pridato.home.constants.UPLOAD_CONFIG_LOG_ACTION");
            intent.putExtra("path", path.getAbsolutePath());
            lbm.sendBroadcast(intent);
        }
    };
}
