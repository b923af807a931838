/*
 * App-wide constants: the base domain and the page URLs built from it, app IDs for third-party
 * SDKs, and account-linking authorization URLs. It also holds a default MTU, SharedPreferences
 * keys and their flag values, broadcast action strings, a JavaScript bridge name, agreement and
 * privacy page URLs, log file and directory names, and a copy prefix. Everything is static final,
 * so each value is fixed at compile time and callers read it directly.
 */
package com.pridato.home.constants;

public class Constants {
    public static final boolean DEBUG = false;
    /**
     * Both MAIN_URL and DEBUG_MAIN_URL are built by appending the same path to this domain, so
     * they resolve to the same string.
     */
    public static final String MAIN_DOMAIN_NAME = "https://cdn.sample-vendor.example";
    public static final String MAIN_URL = MAIN_DOMAIN_NAME+"/app/v2/index.html";
    public static final String DEBUG_MAIN_URL = MAIN_DOMAIN_NAME+"/app/v2/index.html";

    /**
     * Both SDK IDs are plain strings taken as they are; nothing here checks or changes them.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    /**
     * Both authorization URLs carry a redirect URI and a state value already percent-encoded in
     * the query, so they must not be encoded again before use.
     */
    public static final String ALEXA_AUTH_URL = "https://www.amazon.com/ap/oa?client_id=YOUR_ALEXA_CLIENT_ID&scope=alexa%3A%3Askills%3Aaccount_linking&response_type=code&redirect_uri=https%3A%2F%2Fcdn.sample-vendor.example%2Fauth%2Famazon.html&state=homeapp";
    public static final String ALEXA_AUTH_OPEN_APP_URL = "https://alexa.amazon.com/spa/skill-account-linking-consent?fragment=skill-account-linking-consent&client_id=YOUR_ALEXA_CLIENT_ID&scope=alexa%3A%3Askills%3Aaccount_linking&response_type=code&redirect_uri=https%3A%2F%2Fportal.sample-vendor.example%2Falexa&state=homeapp";

    /**
     * BLEWebInterface does not read this value; its sendCommandV1 requests an MTU of 500 directly.
     */
    public static final int DEFAULT_MTU_LENGTH = 128;
    public static final String PREFERENCES_HOST_KEY = "host";
    public static final String PREFERENCES_ACCOUNT_KEY = "account";
    public static final String PREFERENCES_TOKEN_KEY = "userToken";
    public static final String PREFERENCES_UID_KEY = "userid";
    public static final String PREFERENCES_ROOT_URL_KEY = "rootUrl";
    public static final String PREFERENCES_WIFI_KEY = "wifi";
    public static final String PREFERENCES_SPLASH_KEY = "splashKey";

    /**
     * Unlike the other PREFERENCES_ constants, this key has no matching value constant next to it.
     */
    public static final String PREFERENCES_DATA_TAG = "data_tag";

    /**
     * Every broadcast action string shares the constants package as its prefix, which keeps them
     * apart from actions defined by other apps.
     */
    public static final String BIND_ALEXA_CODE_ACTION = "com.pridato.home.constants.bindAlexaCode";

    public static final String LOGIN_SUCCESS_BROADCAST_ACTION = "com.pridato.home.constants.LOGIN_SUCCESS_ACTION";
    public static final String DEVICE_BIND_SUCCESS_ACTION = "com.pridato.home.constants.DEVICE_BIND_SUCCESS_ACTION";
    public static final String BECOME_FOREGROUND_ACTION = "com.pridato.home.constants.become_foreground_ACTION";

    public static final String ADD_DEMO_DEVICE_SUCCESS_ACTION = "com.pridato.home.constants.ADD_DEMO_DEVICE_SUCCESS_ACTION";
    public static final String ADD_DEMO_DEVICE_FAILURE_ACTION = "com.pridato.home.constants.ADD_DEMO_DEVICE_FAILURE_ACTION";
    public static final String ADD_DEMO_DEVICE_ACTION = "com.pridato.home.constants.ADD_DEMO_DEVICE_ACTION";
    public static final String BLE_ACTION = "com.pridato.home.constants.ble_send_command_ACTION";
    public static final String WEB_BRIDGE_NAME = "Android";
    public static final String USER_AGREEMENT = "https://portal.sample-vendor.example/ios/user_agreement.html";
    public static final String PRIVACY = "http://portal.sample-vendor.example/ios/app_privacy.html";
    public static final String PREFERENCES_REQUEST_BLE_PERMISSION_KEY = "requestBlePermission";
    /**
     * The value stored under the permission keys marks that the request has already been made; the
     * location flag below uses the same marker.
     */
    public static final String PREFERENCES_HAS_REQUEST_BLE_PERMISSION_VALUE = "1";
    public static final String PREFERENCES_REQUEST_LOCATION_PERMISSION_KEY = "requestLocationPermission";
    public static final String PREFERENCES_HAS_REQUEST_LOCATION_PERMISSION_VALUE = "1";

    public static final String KEY_BLE_DEVICE = "key_ble_device";
    public static final String UPLOAD_CONFIG_LOG_ACTION = "com.pridato.home.constants.UPLOAD_CONFIG_LOG_ACTION";

    public static final String CONFIG_LOG_FILE_NAME = "config_log.txt";
    public static final String CONFIG_ACTION_LOG_DIR = "action_log";

    /**
     * A prefix string; its use is not shown here.
     */
    public static final String WX_COPY_PREFIX = "wx_pridato:";
}
