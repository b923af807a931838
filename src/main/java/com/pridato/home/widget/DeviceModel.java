/*
 * Turns the device-list JSON from the server into DeviceModel rows for the home-screen grid
 * widget, and back into JSON. getDeviceModelList walks the "data" array and builds each entry with
 * createModel. It keeps only WiFi devices (netMode 0) whose type or format maps to a drawable
 * through getImageId, and stores that drawable id on the model. toJson writes the keys createModel
 * reads, so a saved string can be parsed back into a model with the same fields. Instances extend
 * LitePalSupport, so the LitePal library can also store them.
 */
package com.pridato.home.widget;

import com.pridato.home.R;
import com.pridato.home.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.LitePalSupport;

public class DeviceModel extends LitePalSupport {
    private String name;    // 名称
    private String did;     // did
    private String type;    // 类型
    private String format;  // 规格
    private String mac;     // mac地址
    private int power;      // 用电量
    /**
     * 0 is read as WiFi by isWiFi; getDeviceModelList drops every other value.
     */
    private int netMode;    // 蓝牙还是wifi
    private boolean online; // 是否在线
    private boolean shared; // 是否共享
    /**
     * A drawable resource id, set from getImageId for listed devices or read back from an optional
     * "imageId" key.
     */
    private int imageId;    // 图标
    /**
     * Read only from an optional "state" key; stays 0 when the key is absent.
     */
    private int state;      // 状态
    private String group;  // 分组信息

    /**
     * Returns an empty list when "data" is missing. A JSONException on any entry, such as a
     * missing required key, stops the loop and returns only the devices added before it.
     */
    public static List<DeviceModel> getDeviceModelList(JSONObject json) {
        List<DeviceModel> deviceModels = new ArrayList<>();
        try {
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                DeviceModel model = createModel(array.getJSONObject(i));
                LogUtil.e("添加到列表中: " + model);
                if (model.isWiFi()) {
                    int imageId = getImageId(model.type, model.format);
                    // -1 means no icon matches the type or format, so such devices are left out
                    // and the grid never gets a -1 image id.
                    if (imageId != -1) {
                        model.imageId = imageId;
                        deviceModels.add(model);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceModels;
    }

    /**
     * Every key except imageId and state is required, and a missing one throws JSONException for
     * the whole model. "online" arrives as a number, so any nonzero value counts as online.
     */
    public static DeviceModel createModel(JSONObject jsonObject) throws JSONException {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.name = jsonObject.getString("name");
        deviceModel.did = jsonObject.getString("did");
        deviceModel.type = jsonObject.getString("type");
        deviceModel.format = jsonObject.getString("format");
        deviceModel.mac = jsonObject.getString("mac");
        deviceModel.power = jsonObject.getInt("power");
        deviceModel.netMode = jsonObject.getInt("net_mod");
        deviceModel.online = jsonObject.getInt("online") != 0;
        deviceModel.shared = jsonObject.getBoolean("shared");
        deviceModel.group = jsonObject.getString("group");
        if (jsonObject.has("imageId")) {
            deviceModel.imageId = jsonObject.getInt("imageId");
        }
        if (jsonObject.has("state")) {
            deviceModel.state = jsonObject.getInt("state");
        }
        return deviceModel;
    }

    /**
     * Checks type first, then format, and returns the first match, or -1 when nothing matches. The
     * type tests use equals, so "switch" and "switcha" cannot shadow each other.
     */
    public static int getImageId(String type, String format) {
        LogUtil.d("type: " + type + ", format: " + format);

        // led 灯
        if (type.equals("led") || type.equals("ledr") || type.equals("led2")) {
            return R.drawable.deng_pao;
        }
        // 彩灯
        if (type.equals("rgblight") || type.equals("zlight")) {
            return R.drawable.qiu_pao_deng;
        }
        // 单联插座
        if (type.equals("socket")) {
            return R.drawable.cha_zuo;
        }
        // 通断器
        if (type.equals("relay")) {
            return R.drawable.tong_duan_qi;
        }
        // 普通开关
        if (type.equals("switch")) {
            return R.drawable.switch_normal;
        }
        // 双联开关
        if (type.equals("switcha")) {
            // The format picks between two icons: one containing "swic-m" gets switchamk, any
            // other gets switchak.
            if (format.contains("swic-m")) {
                return R.drawable.switchamk;
            } else {
                return R.drawable.switchak;
            }
        }
        if (type.equals("hub")) {
            return R.drawable.socketb;
        }
        // zplug插座
        if (type.equals("zplug")) {
            return R.drawable.plug_m;
        }

        // 下面为单插座图标
        if (format != null && !format.isEmpty()) {
            // The exact matches must run before the contains checks, because "plug-ml0" also
            // contains "plug-m" and would otherwise get the generic plug_m icon.
            switch (format) {
                case "plug-ml0":
                    return R.drawable.plug_ml0;
                case "plug-ml1":
                    return R.drawable.plug_ml1;
            }
            // Worked case: "plug-mlg" matches neither exact case but contains "plug-m", so it
            // returns plug_m.
            if (format.contains("plug-m")) {
                return  R.drawable.plug_m;
            } else if (format.contains("plug-o")) {
                return  R.drawable.plug_o;
            } else if (format.contains("plug-g")) {
                return  R.drawable.plugb;
            }
        }
        return -1;
    }
    /**
     * Sample reply with four devices: two have net_mod 1 and are dropped, and the other two
     * (formats "plug-mlg" and "plug-mln") both map to plug_m, so getTestDeviceList yields two
     * models.
     */
    public static final String testDeviceJson = "{\"code\":0,\"data\":[{\"did\":\"c2a0f287ece3bb62\",\"type\":\"plugb\",\"name\":\"smart plug\",\"format\":\"plug-mlg\",\"group\":\"\",\"show_power\":true,\"power\":0,\"online\":1,\"shared\":false,\"sort\":3,\"net_mod\":0,\"mac\":\"34:B4:72:19:B8:C5\",\"uuid\":\"\",\"version\":\"1.4.0cb\",\"js_version\":\"dayu1.5\",\"create_at\":\"2022-10-20T02:59:46Z\"},{\"did\":\"df3f17df8eb35b54\",\"type\":\"plugb\",\"name\":\"smart plug\",\"format\":\"plug-mln\",\"group\":\"\",\"show_power\":true,\"power\":1,\"online\":0,\"shared\":false,\"sort\":2,\"net_mod\":1,\"mac\":\"34:B4:72:1B:3D:DD\",\"uuid\":\"\",\"version\":\"\",\"js_version\":\"dayu1.7\",\"create_at\":\"2022-10-13T09:23:27Z\"},{\"did\":\"DWKIWJADU0UTZBWV\",\"type\":\"socketn2\",\"name\":\"smart device\",\"format\":\"\",\"group\":\"\",\"show_power\":true,\"power\":-1,\"online\":0,\"shared\":false,\"sort\":1,\"net_mod\":1,\"mac\":\"7C:DF:A1:E0:C9:4E\",\"uuid\":\"\",\"version\":\"\",\"js_version\":\"\",\"create_at\":\"2022-10-13T02:06:44Z\"},{\"did\":\"4ab7482b09749ad4\",\"type\":\"plugb\",\"name\":\"smart plug\",\"format\":\"plug-mln\",\"group\":\"\",\"show_power\":true,\"power\":0,\"online\":0,\"shared\":false,\"sort\":0,\"net_mod\":0,\"mac\":\"34:B4:72:1B:46:A5\",\"uuid\":\"\",\"version\":\"1.4.2cb\",\"js_version\":\"dayu1.8\",\"create_at\":\"2022-10-09T07:43:19Z\"}]}";

    /**
     * The declared JSONException can only come from parsing the outer string; errors inside
     * entries are caught by getDeviceModelList.
     */
    public static List<DeviceModel> getTestDeviceList() throws JSONException {
        return getDeviceModelList(new JSONObject(testDeviceJson));
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public int getNetMode() {
        return netMode;
    }

    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public boolean isWiFi() {
        return netMode == 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    /**
     * online is written as 1 or 0 because createModel reads it with getInt; imageId and state are
     * included so createModel's optional branches restore them.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("did", did);
            json.put("type", type);
            json.put("format", format);
            json.put("group", group);
            json.put("power", power);
            json.put("online", online ? 1 : 0);
            json.put("shared", shared);
            json.put("net_mod", netMode);
            json.put("mac", mac);
            json.put("imageId", imageId);
            json.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "DeviceModel{" +
                "name='" + name + '\'' +
                ", did='" + did + '\'' +
                ", type='" + type + '\'' +
                ", format='" + format + '\'' +
                ", power=" + power +
                ", online=" + online +
                ", shared=" + shared +
                ", netMode=" + netMode +
                ", mac='" + mac + '\'' +
                ", imageId=" + imageId +
                ", state=" + state +
                ", group=" + group +
                '}';
    }
}
