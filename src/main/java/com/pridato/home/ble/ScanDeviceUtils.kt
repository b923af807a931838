/*
 * Runs Bluetooth LE scans in low-latency mode, optionally filtered by service UUIDs, and keeps one
 * ScanResult per device address in a list shared by the scan callback and a single worker thread.
 * scan() checks location (API 23 to 31), the adapter and the scanner, clears state, starts the
 * scan and submits a timing loop. When interval is above zero the loop reports the list every
 * interval seconds; otherwise the scan callback reports on each result. After duration seconds the
 * worker stops the scan and hands the final list to onStopScanResults, while stopScan() ends a
 * scan early by cancelling that worker.
 */
package com.pridato.home.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.annotation.RequiresPermission
import androidx.core.location.LocationManagerCompat
import com.pridato.home.util.LogUtil
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

@SuppressLint("MissingPermission")
class ScanDeviceUtils(context: Context, callback: Callback) {

    companion object {
        /**
         * Read once for the whole class; when it is null, bleEnable reads false and assigning it
         * does nothing.
         */
        private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        var bleEnable: Boolean
            get() = adapter?.isEnabled ?: false
            @RequiresPermission(value = "android.permission.BLUETOOTH_ADMIN")
            set(value) {
                if (value) adapter?.enable() else adapter?.disable()
            }
    }

    /**
     * Set only after startScan succeeds in scan(); cleared by stopScan() or by the final report,
     * and scan() refuses to start while it is true.
     */
    var isScaning = false
        private set
    private val mContext: Context = context
    private val mCallback: Callback = callback
    /**
     * With one thread, a scan started from inside onStopScanResults has its loop queued until the
     * current task returns.
     */
    private val mThreadPool: ExecutorService = Executors.newSingleThreadExecutor()
    private var mUpdateFuture: Future<*>? = null
    private val noAddedMap: MutableMap<String, ScanResult> = HashMap<String, ScanResult>()
    // The scan callback adds to the list while the worker thread hands it to the callback, so
    // every read works on a snapshot.
    private val mDeivcesList = CopyOnWriteArrayList<ScanResult>()
    /**
     * Milliseconds of elapsedRealtime at scan start, read by the worker to end the scan after
     * config.duration seconds.
     */
    private var mScanStartTime = AtomicLong(0L)
    private var mScanCallback: LeCallback = LeCallback()
    private var locationManager: LocationManager? = null
    /**
     * Read afresh at every use by both the callback and the worker, so a change made mid-scan
     * applies at the next check.
     */
    var config: Config = Config.default()

    private inner class LeCallback : ScanCallback() {

        // isScaning is not cleared here, so the timing loop keeps running until duration or
        // stopScan().
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            mCallback.onScanFailed(errorCode)
            LogUtil.infoWrite("蓝牙扫描失败 error code: ${errorCode}")
        }

        // Every result in the batch is merged first, then the batch is reported once.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::onLeScan)
            checkUpdateResult(results)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onLeScan(result)
            checkUpdateResult(listOf(result))
        }

        // Reports only when interval is zero or less; otherwise the worker reports.
        // allowDuplicates passes just the new results, repeat sightings included, and the live
        // deduplicated list is passed when it is false.
        private fun checkUpdateResult(results: List<ScanResult>) {
            if (isRealUpdate) {
                if (config.allowDuplicates)
                    mCallback.onUpdateScanResults(results)
                else
                    mCallback.onUpdateScanResults(mDeivcesList)
            }
        }

        // Matches by device address: a known device is replaced only when isCoverAdv is set, and
        // the return leaves onLeScan because forEachIndexed is inline. Example: device A seen
        // twice with isCoverAdv false keeps its first result, size 1. A new address is asked about
        // on every sighting until filterScanResult accepts it.
        private fun onLeScan(scanResult: ScanResult) {
            val device: BluetoothDevice = scanResult.device
            try {
                mDeivcesList.forEachIndexed { index, result ->
                    if (result.device.address == device.address) {
                        if (config.isCoverAdv) {
                            mDeivcesList[index] = scanResult
                        }
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (mCallback.filterScanResult(scanResult)){
                mDeivcesList.add(scanResult)
            }

        }
    }

    /**
     * Zero or negative means per-result reporting; the default interval of 2 means a report every
     * 2 seconds from the worker.
     */
    private val isRealUpdate: Boolean
        get() = config.interval <= 0

    @RequiresPermission(value = "android.permission.BLUETOOTH_ADMIN")
    fun scan(): Boolean {
        //安卓23 - 31 判断 location 是否开启
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 31) {
            // Fetched on first need and kept for later scans.
            if (locationManager == null) {
                locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            }
            if (!LocationManagerCompat.isLocationEnabled(locationManager!!)) {
                mCallback.onLocationDisenable()
                LogUtil.infoWrite("sdk version: ${Build.VERSION.SDK_INT}, Location Disenable 地址不可用")
                return false
            }
        }

        val adapter = adapter ?: return false
        if (isScaning) return false

        val scanner = adapter.bluetoothLeScanner
        // enable() is only requested and the scan goes on; a scanner taken while Bluetooth was off
        // can be null, and the next check then returns false.
        if (!adapter.isEnabled) {
            LogUtil.d("蓝牙未开启，即将开启")
            adapter.enable()
        }

        if (scanner == null) {
            LogUtil.d("scanner == null")
            return false
        }

        // Cleared before startScan so the new scan's list and timer begin empty.
        noAddedMap.clear()
        mDeivcesList.clear()
        mScanStartTime.set(SystemClock.elapsedRealtime())

        // Null when services is null, empty or all blank, which scans without filters; each
        // non-blank entry must parse as a UUID or UUID.fromString throws out of scan().
        val filters = config.services?.let {
            if (it.isNotEmpty()){
                val filters = arrayListOf<ScanFilter>()
                it.forEach { uuid ->
                    if (uuid.isNotBlank()) {
                        val parcelUuid = ParcelUuid(UUID.fromString(uuid))
                        filters.add(ScanFilter.Builder().setServiceUuid(parcelUuid).build())
                    }
                }
                filters
            } else null
        }

        scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback)
        isScaning = true
        LogUtil.infoWrite("启动蓝牙设备扫描")
        // Example with the defaults (interval 2, duration 8): the loop sleeps 2 s and reports, and
        // it leaves after the fourth or fifth sleep once more than 8000 ms have passed. With
        // interval 0 it sleeps duration seconds once and then leaves.
        mUpdateFuture = mThreadPool.submit {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    if (isRealUpdate)
                        Thread.sleep(config.duration * 1000L)
                    else
                        Thread.sleep(config.interval * 1000L)
                } catch (ignored: InterruptedException) {
                    ignored.printStackTrace()
                    // stopScan already stopped the scan; a new scan may be running by now.
                    return@submit
                }

                // Checked after each sleep, so a scan can run past duration by up to one sleep.
                if (SystemClock.elapsedRealtime() - mScanStartTime.get()
                    > config.duration * 1000L
                ) break

                if (!isRealUpdate)
                    onIntervalScanUpdate(false)
            }

            // The final stop runs on the worker thread and reads the default adapter again. Only a
            // scan that ran out its duration is stopped and reported here through
            // onStopScanResults; after stopScan the worker ends without touching a newer scan.
            if (Thread.currentThread().isInterrupted) return@submit
            val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
                scanner?.stopScan(mScanCallback)
                onIntervalScanUpdate(true)
            }
        return true
    }

    @RequiresPermission(value = "android.permission.BLUETOOTH_ADMIN")
    fun stopScan() {
        // Uses the adapter read at class load, unlike the worker's final stop.
        val scanner = adapter?.bluetoothLeScanner
        scanner?.stopScan(mScanCallback)
        // Cancelling with interruption breaks the worker out of its sleep, and it then ends without
        // the stop-and-report block, so a scan started right after is left running.
        mUpdateFuture?.cancel(true)
        isScaning = false
        LogUtil.infoWrite("停止蓝牙设备扫描")
    }

    /**
     * The live list is handed over, not a copy, and the next scan() clears it.
     */
    private fun onIntervalScanUpdate(over: Boolean) {
        val list: List<ScanResult> = mDeivcesList
        if (over) {
            // Cleared before the callback, which may start the next scan.
            isScaning = false
            // Runs on the worker thread.
            mCallback.onStopScanResults(list)
        } else {
            mCallback.onUpdateScanResults(list)
        }
    }

    /**
     * interval and duration are in seconds; services holds UUID strings turned into scan filters.
     */
    data class Config(
        var services: Array<String>?,
        var allowDuplicates: Boolean,
        var interval: Int,
        var duration: Int,
        var isCoverAdv: Boolean,
    ) {
        companion object {
            fun default() = Config(
                null,
                false,
                2,
                8,
                false
            )
        }

        /**
         * services are compared only when both sides are non-null, so a null array on either side
         * matches any array.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Config

            if (services != null && other.services != null) {
                if (!services!!.contentEquals(other.services!!)) return false
            }
            if (allowDuplicates != other.allowDuplicates) return false
            if (interval != other.interval) return false
            if (duration != other.duration) return false
            if (isCoverAdv != other.isCoverAdv) return false

            return true
        }

        override fun hashCode(): Int {
            var result = services.contentHashCode()
            result = 31 * result + allowDuplicates.hashCode()
            result = 31 * result + interval
            result = 31 * result + isCoverAdv.hashCode()
            return result
        }
    }

    /**
     * The defaults accept every result, log and upload failures, and ignore the result reports.
     */
    interface Callback {
        fun filterScanResult(result: ScanResult): Boolean {
            return true
        }

        /**
         * Called on the thread that called scan(), which then returns false.
         */
        fun onLocationDisenable() {
            kotlin.run {
                val msg = "onLocationDisenable -> 地址不可用，无法启用蓝牙扫描"
                LogUtil.d(msg)
                LogUtil.infoWrite(msg)
                LogUtil.upload("BLE", "Scan Callback", msg)
            }
        }

        fun onScanFailed(errorCode: Int) {
            kotlin.run {
                val msg = "onScanFailed errorCode：${errorCode}"
                LogUtil.d(msg)
                LogUtil.infoWrite(msg)
                LogUtil.upload("BLE", "Scan Callback", msg)
            }
        }

        fun onStopScanResults(results: List<ScanResult>) {

        }

        fun onUpdateScanResults(results: List<ScanResult>) {

        }
    }
}
