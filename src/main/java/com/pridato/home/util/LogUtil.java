/*
 * Logging front end with three outlets: logcat through d, i, w and e; local text files through
 * infoWrite and record; and a server endpoint through upload. Logcat output is filtered by LEVEL,
 * which drops everything below WARN unless LOG_DEBUG is set. Without LOG_DEBUG, infoWrite and
 * upload do nothing, while record always writes. Both file writers share append, which creates
 * missing folders and adds one line per call.
 */
package com.pridato.home.util;

import android.content.Context;
import android.util.Log;

import com.pridato.home.BuildConfig;
import com.pridato.home.base.MainApplication;
import com.pridato.home.constants.Constants;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogUtil {

    private static final String TAG = "PridatoHome";
    /**
     * LOG_DEBUG 打开时输出全部日志，否则只输出 WARN 及以上
     */
    private static final LogLevel LEVEL = BuildConfig.LOG_DEBUG ? LogLevel.VERBOSE : LogLevel.WARN;

    public enum Module {BLE}

    public enum Action {WIFI_CONFIG, BLE_CONFIG}

    public enum Result {SUCCESS, FAILURE}

    /**
     * 一条操作记录
     */
    public static class Info {
        final Module module;
        final Action action;
        final Result result;
        final String msg;

        public Info(Module module, Action action, Result result, String msg) {
            this.module = module;
            this.action = action;
            this.result = result;
            this.msg = msg;
        }

        @Override
        public String toString() {
            // Each line starts with the time it is formatted, not the time the Info was created.
            return now() + " " + module + " " + action + " " + result + " " + msg;
        }
    }

    private static boolean enabled(LogLevel level) {
        // Compares declaration order: a level passes when it is declared at or after LEVEL in
        // LogLevel.
        return level.ordinal() >= LEVEL.ordinal();
    }

    public static void d(String msg) {
        if (enabled(LogLevel.DEBUG)) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (enabled(LogLevel.INFO)) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (enabled(LogLevel.WARN)) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (enabled(LogLevel.ERROR)) Log.e(TAG, msg);
    }

    /**
     * 调试日志写入文件 files/log/info_log.txt
     */
    public static void infoWrite(String msg) {
        if (!BuildConfig.LOG_DEBUG) return;
        append(new File(MainApplication.getContext().getFilesDir(), "log/info_log.txt"), now() + " " + msg);
    }

    /**
     * 上传日志到服务器
     */
    public static void upload(String module, String function, String msg) {
        if (!BuildConfig.LOG_DEBUG) return;
        JsonObject object = new JsonObject();
        object.addProperty("module", module);
        object.addProperty("function", function);
        object.addProperty("msg", msg);
        object.addProperty("time", now());
        Request request = new Request.Builder()
                .url(HttpUtil.URL.log())
                .post(RequestBody.create(object.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        HttpUtil.sendRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                w("日志上传失败: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response body is closed unread so that its connection resources are
                // released.
                response.close();
            }
        });
    }

    /**
     * 操作记录写入 files/action_log/yyyy-MM-dd.txt
     */
    public static void record(Info info) {
        Context context = MainApplication.getContext();
        // Records go to one file per day, named from the current date, so entries from the same
        // day build up in one file.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        append(new File(new File(context.getFilesDir(), Constants.CONFIG_ACTION_LOG_DIR), day + ".txt"), info.toString());
    }

    private static void append(File file, String line) {
        File dir = file.getParentFile();
        // mkdirs creates every missing parent folder. Its result is not checked, and a failure
        // surfaces as an IOException below.
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The file is opened in append mode and closed by try-with-resources after each line.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "写入日志失败: " + e);
        }
    }

    private static String now() {
        // A new formatter is built per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
