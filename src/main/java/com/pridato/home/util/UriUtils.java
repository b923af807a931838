/*
 * Turns a picked image Uri into a usable file path, and splits URL query strings into maps.
 * getImagePath tries three sources in turn: a file Uri's own path, the media store's DATA column,
 * and finally a copy in the cache folder. An empty string means every source failed.
 */
package com.pridato.home.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class UriUtils {

    /**
     * 相册返回的图片 Uri 转为文件路径，取不到路径时复制到缓存目录
     */
    public static String getImagePath(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri == null) return "";
        if ("file".equals(uri.getScheme())) return uri.getPath();

        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path != null) return path;
            }
        } catch (Exception e) {
            LogUtil.e("查询图片路径失败: " + e);
        }

        // The name carries the current milliseconds, so copies made at different times get
        // separate files.
        File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e("复制图片失败: " + e);
            return "";
        }
    }

    /**
     * url 的参数转为 Map
     */
    public static Map<String, String> getUrlKeyValue(String url) {
        Map<String, String> map = new HashMap<>();
        Uri uri = Uri.parse(url);
        // getQueryParameterNames throws for opaque URIs such as mailto:a, so those return an empty
        // map instead.
        if (uri.isOpaque()) return map;
        for (String key : uri.getQueryParameterNames()) {
            // For a repeated key only the first value is kept, because getQueryParameter returns
            // the first one.
            map.put(key, uri.getQueryParameter(key));
        }
        return map;
    }
}
