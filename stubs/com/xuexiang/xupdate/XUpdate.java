/**
 * Stand-in for XUpdate (com.xuexiang.xupdate), not served here: fetches the update url with
 * okhttp off the main thread, parses the body with the given parser and, when the entity says
 * there is an update, shows a prompt dialog on the main thread. Its button opens the download
 * url with ACTION_VIEW.
 */
package com.xuexiang.xupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class XUpdate {
    private static final String TAG = "XUpdate";

    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String url;
        private IUpdateParser parser;
        private int themeColor = 0xFF1E88E5, topResId, buttonTextColor = 0xFFFFFFFF;
        private float widthRatio = 0.8f;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder updateParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        public Builder promptThemeColor(int color) {
            this.themeColor = color;
            return this;
        }

        public Builder promptTopResId(int resId) {
            this.topResId = resId;
            return this;
        }

        public Builder promptButtonTextColor(int color) {
            this.buttonTextColor = color;
            return this;
        }

        public Builder promptWidthRatio(float ratio) {
            this.widthRatio = ratio;
            return this;
        }

        public void update() {
            Handler main = new Handler(Looper.getMainLooper());
            // Unlike the real XUpdate, which needs a global init and an IUpdateHttpService before
            // it can check, this stub needs no setup and fetches the url itself with a new
            // OkHttpClient doing a plain GET.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "检查更新失败: " + url, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "检查更新失败: HTTP " + response.code());
                            return;
                        }
                        String json = body.string();
                        if (parser.isAsyncParser()) {
                            parser.parseJson(json, entity -> main.post(() -> prompt(entity)));
                        } else {
                            UpdateEntity entity = parser.parseJson(json);
                            main.post(() -> prompt(entity));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "更新信息解析失败", e);
                    }
                }
            });
        }

        private void prompt(UpdateEntity entity) {
            if (entity == null || !entity.isHasUpdate()) return;
            if (context instanceof Activity && ((Activity) context).isFinishing()) return;
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (16 * density);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            if (topResId != 0) {
                ImageView top = new ImageView(context);
                top.setImageResource(topResId);
                top.setAdjustViewBounds(true);
                box.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView title = new TextView(context);
            title.setText(String.format(Locale.ROOT, "是否升级到%s版本？", entity.getVersionName()));
            title.setTextSize(17);
            title.setPadding(pad, pad, pad, 0);
            box.addView(title);
            TextView content = new TextView(context);
            String size = entity.getSize() > 0 ? String.format(Locale.ROOT, "新版本大小：%.1fM\n\n", entity.getSize() / 1024f) : "";
            content.setText(size + (entity.getUpdateContent() == null ? "" : entity.getUpdateContent()));
            content.setPadding(pad, pad / 2, pad, pad);
            box.addView(content);
            Button button = new Button(context);
            button.setText("升级");
            button.setTextColor(buttonTextColor);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(themeColor);
            bg.setCornerRadius(4 * density);
            button.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, pad);
            box.addView(button, lp);
            box.setGravity(Gravity.CENTER_HORIZONTAL);

            AlertDialog dialog = new AlertDialog.Builder(context).setView(box).create();
            button.setOnClickListener(v -> {
                dialog.dismiss();
                try {
                    // The real XUpdate downloads and installs the new APK inside the app, but this
                    // stub only passes the download url to whatever app handles ACTION_VIEW, which
                    // is usually a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entity.getDownloadUrl()));
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "无法打开下载地址: " + entity.getDownloadUrl(), e);
                }
            });
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
