/*
 * Turns the server's update JSON into an UpdateEntity for the XUpdate library. It chooses the
 * release notes by locale and sets hasUpdate by comparing the remote versionName with the
 * installed one.
 */
package com.pridato.home.util;

import com.pridato.home.base.MainApplication;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import org.json.JSONObject;

/**
 *  Json解析接口
 */

public class UpdateParserUtil implements IUpdateParser {

    /**
     * 从服务端获取json字段解析出版本更新实体类UpdateEntity
     *
     * @param json 后台约定的json字符串
     */
    @Override
    public UpdateEntity parseJson(String json) throws Exception {
        JSONObject jo = new JSONObject(json);
        /**
         * 获取当前版本名称
         */

        String locVersionName = DeviceUtil.getVersionName(MainApplication.getContext());

        String remark;

        // Chinese locales use remark as it is; other locales use remark_en. Because optString
        // yields an empty string for a missing key, the English fallback text applies in that
        // case.
        if (LocaleUtils.isChinese()) {
            remark = jo.optString("remark");
        } else {
            remark = jo.optString("remark_en");
            if (remark == null || remark.length() == 0) {
                remark = "Please download and experience it! ! !";
            }
        }

        boolean hasUpDate = false;

        String versionName = jo.optString("versionName");

        hasUpDate = DeviceUtil.compareVersions(versionName, locVersionName);

        // versionCode must be an integer string and size must be a number followed by MB.
        // Otherwise parsing throws, and parseJson passes the exception on.
        return new UpdateEntity()
                .setHasUpdate(hasUpDate)
                .setIsIgnorable(false)
                .setVersionCode(Integer.parseInt(jo.optString("versionCode")))
                .setVersionName(jo.optString("versionName"))
                .setUpdateContent(remark)
                .setDownloadUrl(jo.optString("downloadUrl"))
                .setSize(dataMBtoKB(jo.optString("size")));
    }

    /**
     * Converts a size such as "12.5MB" to 12.5 * 1024 = 12800 by splitting on MB and scaling the
     * leading number.
     */
    private long dataMBtoKB(String mbs) {
        String[] ms = mbs.split("MB");
        return (long) (Float.parseFloat(ms[0]) * 1024);
    }

    /**
     * 是否异步解析
     */
    @Override
    public boolean isAsyncParser() {
        // Returns false, since only the synchronous parseJson(String) above is implemented.
        return false;
    }

    /**
     * 异步解析方式，未使用
     *
     * @param json     后台约定的json字符串
     * @param callback 解析回调
     */
    @Override
    public void parseJson(String json, IUpdateParseCallback callback) throws Exception {

    }
}
