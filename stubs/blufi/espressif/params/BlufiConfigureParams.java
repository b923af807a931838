package blufi.espressif.params;

/** Stand-in for the Espressif BluFi client library (blufi.espressif), not served here: what BlufiClient.configure sends. */
public class BlufiConfigureParams {

    private int opMode;
    private byte[] staSSIDBytes;
    private String staBSSID;
    private String staPassword;

    /** 0 NULL, 1 STA, 2 SoftAP, 3 SoftAP + STA */
    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public byte[] getStaSSIDBytes() {
        return staSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        this.staSSIDBytes = staSSIDBytes;
    }

    public String getStaBSSID() {
        return staBSSID;
    }

    public void setStaBSSID(String staBSSID) {
        this.staBSSID = staBSSID;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }
}
