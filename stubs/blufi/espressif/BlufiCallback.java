package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.util.List;

/**
 * Stand-in for the Espressif BluFi client library (blufi.espressif), not served here:
 * the results of BlufiClient, called on the main looper. status is STATUS_SUCCESS or a failure code.
 */
public abstract class BlufiCallback {

    public static final int STATUS_SUCCESS = 0;

    /** 服务或特征没找到时 service / writeChar / notifyChar 为 null */
    public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    public void onConfigureResult(BlufiClient client, int status) {
    }

    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
    }

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    /** 设备上报的错误码(BluFi 错误帧), 或本端收到无法解析的帧时为 -1 */
    public void onError(BlufiClient client, int errCode) {
    }
}
