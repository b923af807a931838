package blufi.espressif.response;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Espressif BluFi client library (blufi.espressif), not served here:
 * the device's Wi-Fi connection state report (BluFi data frame subtype 0x0f).
 */
public class BlufiStatusResponse {

    private final int opMode;
    private final int staConnectionStatus;
    private final int softAPConnectionCount;
    private String staBSSID;
    private String staSSID;
    private Integer staConnEndReason;
    private Integer staConnRssi;

    private BlufiStatusResponse(int opMode, int staConnectionStatus, int softAPConnectionCount) {
        this.opMode = opMode;
        this.staConnectionStatus = staConnectionStatus;
        this.softAPConnectionCount = softAPConnectionCount;
    }

    /**
     * data[0] opmode, data[1] STA 连接状态(0 已连接并有 IP, 1 未连接, 2 连接中, 3 已连接无 IP),
     * data[2] SoftAP 连接数, 之后是 [子类型, 长度, 值] 的附加信息。格式不对时返回 null。
     */
    public static BlufiStatusResponse parse(byte[] data) {
        if (data == null || data.length < 3) {
            return null;
        }
        BlufiStatusResponse r = new BlufiStatusResponse(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff);
        int i = 3;
        while (i + 2 <= data.length) {
            int type = data[i] & 0xff;
            int len = data[i + 1] & 0xff;
            int at = i + 2;
            if (at + len > data.length) {
                return null;
            }
            if (type == 0x01 && len == 6) {
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < 6; k++) {
                    sb.append(k == 0 ? "" : ":").append(String.format("%02x", data[at + k] & 0xff));
                }
                r.staBSSID = sb.toString();
            } else if (type == 0x02) {
                r.staSSID = new String(data, at, len, StandardCharsets.UTF_8);
            } else if (type == 0x15 && len > 0) {
                r.staConnEndReason = data[at] & 0xff;
            } else if (type == 0x16 && len > 0) {
                r.staConnRssi = (int) data[at];
            }
            i = at + len;
        }
        return r;
    }

    /** 设备以 STA 模式连上了 Wi-Fi 并拿到 IP */
    public boolean isStaConnectWifi() {
        return (opMode & 0x01) != 0 && staConnectionStatus == 0;
    }

    public String generateValidInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("OpMode: ").append(opMode)
                .append("\nStation connection status: ").append(staConnectionStatus)
                .append("\nSoftAP connection count: ").append(softAPConnectionCount);
        if (staBSSID != null) sb.append("\nStation BSSID: ").append(staBSSID);
        if (staSSID != null) sb.append("\nStation SSID: ").append(staSSID);
        if (staConnEndReason != null) sb.append("\nStation connection end reason: ").append(staConnEndReason);
        if (staConnRssi != null) sb.append("\nStation connection RSSI: ").append(staConnRssi);
        return sb.toString();
    }
}
