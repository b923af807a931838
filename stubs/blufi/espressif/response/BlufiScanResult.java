package blufi.espressif.response;

/** Stand-in for the Espressif BluFi client library (blufi.espressif), not served here: one entry of the device's Wi-Fi list. */
public class BlufiScanResult {

    private final String ssid;
    private final int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
