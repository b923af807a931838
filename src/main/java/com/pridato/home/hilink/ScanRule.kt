/*
 * Identifies BLE devices by matching their advertisements against JSON-configured rules, each
 * giving a matching strategy, a key and the candidate products of one factory. getAll fills the
 * shared companion filterList from a cache file (seeded from a bundled asset when the file is
 * empty or unparsable) and hands it to the caller, then fetches a remote list that replaces both
 * the cache and filterList. For each scan, parseBleAdv decodes the raw record into an AdData,
 * isContainBle tests one rule, and parse, parseV2 or parseMeshDevice turns the first decisive rule
 * into a callback with the matched ScanBleInfo. parseV2 and parseMeshDevice read filterList, so
 * until getAll has filled it they return without calling back.
 */
package com.pridato.home.hilink

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.pridato.home.base.MainApplication
import com.pridato.home.util.FileUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.toHexString
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.regex.Pattern

/**
 * Filled by Gson from the rule JSON: type picks how matchKey is applied to a scan, factory is
 * reported with every match, and matchList holds the candidate products whose productId is
 * compared with the device name.
 */
class ScanRule {
    var type: Int = 0
    var factory: String = ""

    /**
     * Its meaning depends on type: a regex (1), a name prefix (2), suffix (3) or substring (4), a
     * UUID fragment (5), a hex suffix of manufacturer data (6), or a "|"-separated list of
     * manufacturer-data prefixes (7).
     */
    @SerializedName("match_key_android")
    var matchKey: String = ""

    @SerializedName("match_list")
    var matchList: ArrayList<ScanBleInfo>? = null

    /**
     * Returns TRUE, FALSE or another string: type 6 yields the first matchList productId, type 7
     * may yield MESH_NOT_CONFIGURE, and type 1 yields regex group 2; callers treat any other
     * string as a product id. An empty matchKey, an unknown type or no hit all give FALSE.
     */
    fun isContainBle(name: String, record: ScanRecord?, adObj: AdData): String {
        var result = FALSE
        if (matchKey.isEmpty()) {
            return FALSE
        }
        when (type) {
            PREFIX -> return if (name.startsWith(matchKey)) TRUE else result
            3 -> return if (name.endsWith(matchKey)) TRUE else result
            4 -> return if (name.contains(matchKey)) TRUE else result
            // UUID.toString() is lowercase, so the key is lowercased too; e.g. key "FE2C" hits the
            // 16-bit UUID parsed as 0000fe2c-0000-1000-8000-00805f9b34fb.
            ADVERTISING_ID -> {
                return if (null != record && null != record.bytes) {
                    val advData = parseBleAdv(record.bytes)
                    val id = matchKey.lowercase()
                    var contain = false
                    for (uuid in advData.UUIDs) { // 每个UUID元素
                        val uid = uuid.toString()
                        if (uid.contains(id)) {
                            contain = true;
                            break;
                        }
                    }
                    if (contain) TRUE else result
                } else {
                    FALSE
                }
            }
            // Android's manufacturer SparseArray holds each payload without its company id, so
            // only the bytes after the id are hex-encoded and tested. The first payload ending in
            // matchKey picks the first product; otherwise the result stays FALSE.
            6 -> {
                // 蓝牙广播数据厂商ID
                val manufacturerData = record?.manufacturerSpecificData
                if (manufacturerData != null) {
                    for (i in 0 until manufacturerData.size()) {
                        val manufacturerId = manufacturerData.keyAt(i)
                        val data = manufacturerData.get(manufacturerId)
                        val macKey = data?.toHexString() ?: ""
                        if (macKey.endsWith(matchKey)) {
                            result = matchList?.first()?.productId ?: ""
                            break
                        }
                    }
                }
            }

            // The "ff" entry is the hex of the whole manufacturer structure, company id included.
            // Any listed prefix gives TRUE; otherwise a payload beginning "FE" with at least two
            // bytes (four hex chars) is reported as an unconfigured mesh device.
            7 -> {
                val matchKeys = matchKey.split("|")
                // Mesh匹配
                val md = adObj.mapData["ff"]
                for (key in matchKeys) {
                    if (null != md && md.startsWith(key)) {
                        return TRUE
                    }
                }
                if (null != md && md.startsWith("FE") && md.length >= 4) {
                    result =
                        MESH_NOT_CONFIGURE // mesh设备
                }
            }

            // matchKey is a regex searched anywhere in the name, and its second group becomes the
            // result; e.g. "^(HL)-(\w+)" on "HL-A12" gives "A12". A pattern without a second group
            // throws inside the try, the exception is dropped and the result stays FALSE.
            1 -> {
                val pattern = Pattern.compile(matchKey)
                val matcher = pattern.matcher(name)

                if (matcher.find()) {
                    try {
                        val factoryTag = matcher.group(2)
                        result = factoryTag
                    } catch (e: Exception) {
                    }
                }
            }
        }

        return result
    }

    override fun toString(): String {
        return "type = $type, factory = $factory, matckKey = $matchKey, matchList.size = ${matchList?.size}"
    }

    companion object {
        private const val FILE_NAME = "device_filter.json"
        const val TRUE = "true"
        const val FALSE = "false"

        /**
         * Process-wide rule cache: null until getAll runs, then replaced whenever a valid remote
         * list arrives.
         */
        private var filterList: List<ScanRule>? = null

        const val PREFIX = 2;

        const val ADVERTISING_ID = 5;

        const val DAYU = "dayu"

        // mesh未配网
        const val MESH_NOT_CONFIGURE = "MESH_NOT_CONFIGURE"

        /**
         * Reads the rule list bundled in the app assets under the same name as the cache file.
         */
        private fun readDeviceFilter(): String {
            val assets = MainApplication.getContext().resources.assets
            return FileUtil.readData(assets.open(FILE_NAME))

        }

        /**
         * Prefers the cache file; when it is empty, or its JSON fails to parse, the bundled asset
         * is written over it and parsed instead, so a corrupt cache is repaired on the next read.
         */
        private fun getLocal(): ArrayList<ScanRule> {
            val file = FileUtil.createFile(FILE_NAME)
            val gson = Gson()
            if (file.length() > 0L) {
                val deviceSource = FileUtil.readData(file)
                return try {
                    gson.fromJson(deviceSource, TYPE)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val data = readDeviceFilter()
                    FileUtil.writeData(data, file)
                    gson.fromJson(data, TYPE)
                }
            } else {
                val data = readDeviceFilter()
                FileUtil.writeData(data, file)
                return gson.fromJson(data, TYPE)
            }
        }

        /**
         * A TypeToken subclass keeps the generic element type, which erasure would otherwise lose,
         * so Gson builds ScanRule objects rather than maps.
         */
        private val TYPE = object : TypeToken<ArrayList<ScanRule>>() {}.type

        /**
         * With an empty cache the callback runs up to twice: once synchronously with the local
         * list, and again with the remote list if the request returns errno "0" and a non-empty
         * data array. Network failures are ignored and the local list stays in use. With a filled
         * cache only the first call happens and no request is sent.
         */
        @JvmStatic
        fun getAll(callback: (List<ScanRule>) -> Unit) {
            if (null == filterList || filterList?.isEmpty() == true) {
                filterList = getLocal()
                callback(filterList!!)
                HttpUtil.sendRequest(
                    Request.Builder()
                        .url("https://life.example/bluetooth_config.json")
                        .get()
                        .build(),
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val body = response.body
                            val jsonStr = body?.string()
                            if (null == jsonStr) {
                                return
                            }
                            // Any body that is not a JSON object with a "data" array leaves the
                            // current list untouched.
                            val json = jsonStr.toJsonObject() ?: return
                            val data = json.getAsJsonArray("data") ?: return
                            val errno = json.getAsString("errno")
                            if ("0" == errno && data.size() > 0) {
                                try {
                                    val gson = Gson()
                                    filterList = gson.fromJson(data, TYPE)
                                    callback(filterList!!)
                                    val file = FileUtil.createFile(FILE_NAME)
                                    // Only the data array is written, which is the same bare list
                                    // format getLocal parses on the next start.
                                    FileUtil.writeData(data.toString(), file)
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                }
                            }

                        }

                    })
            } else {
                callback(filterList!!)
            }
        }

        /**
         * Only the first type-7 rule is consulted. A matching manufacturer prefix reports a match
         * even when no product name prefix fits (info is then null); without a prefix match a
         * product must fit by name, and the device is flagged as configured. The "FE" check of
         * isContainBle is not applied here.
         */
        @JvmStatic
        fun parseMeshDevice(
            scanRecord: ByteArray,
            callback: (ScanBleInfo?, isMatched: Boolean, factory: String, adObj: AdData) -> Unit
        ) {
            // only the first mesh rule (type 7) is used
            val rule = filterList?.firstOrNull { it.type == 7 } ?: return
            val adObj = parseBleAdv(scanRecord)
            val name = adObj.name ?: ""
            val md = adObj.mapData["ff"]
            val matchKeys = rule.matchKey.split("|")
            val ruleList = rule.matchList
            for (key in matchKeys) {
                if (null != md && md.startsWith(key)) {
                    val scanBleInfo = ruleList?.firstOrNull { name.startsWith(it.productId) }
                    callback.invoke(scanBleInfo, true, rule.factory, adObj)
                    return
                }
            }
            // otherwise match the pid by name prefix and mark the device as configured
            val scanBleInfo = ruleList?.firstOrNull { name.startsWith(it.productId) } ?: return
            adObj.netConfigured = true
            callback.invoke(scanBleInfo, true, rule.factory, adObj)
        }

        /**
         * Rules are tried in list order and the first whose isContainBle answer is not FALSE
         * decides the outcome; a scan without record bytes, or with no rule answering, produces no
         * callback.
         */
        @JvmStatic
        fun parseV2(
            result: ScanResult,
            callback: (ScanBleInfo?, isMatched: Boolean, factory: String, adObj: AdData) -> Unit
        ) {
            // The local copy pins the list reference for this scan, so a list replaced by getAll
            // mid-loop does not change what is iterated.
            val filterList = filterList ?: return
            val scanRecord = result.scanRecord
            val bytes = scanRecord?.bytes ?: return
            val adObj = parseBleAdv(bytes)
            val name = adObj.name ?: ""
            var scanBleInfo: ScanBleInfo? = null
            var factory: String = ""
            for (item in filterList) {
                val productId = item.isContainBle(name, scanRecord, adObj)
                val ruleList = item.matchList
                when (productId) {
                    // A mesh device is reported only when a product's id prefixes the name; either
                    // way no later rule is tried.
                    MESH_NOT_CONFIGURE -> {
                        // mesh设备，匹配对应的pid
                        scanBleInfo = ruleList?.firstOrNull { name.startsWith(it.productId) }
                        if (null != scanBleInfo) {
                            adObj.netConfigured = true
                            callback.invoke(scanBleInfo, true, item.factory, adObj)
                        }
                        return
                    }
                    FALSE -> continue
                    TRUE -> {
                        if (null != ruleList && ruleList.isNotEmpty()) {
                            for (rule in ruleList) {
                                val productId =
                                    rule.productId
                                val hasPidPrefix = name.startsWith(productId)
                                // For mesh rules the first product whose id prefixes the name is
                                // reported and scanning ends; if none fits, control falls through
                                // to the null-info callback below.
                                if (item.type == 7) {
                                    if (hasPidPrefix) {
                                        callback.invoke(rule, true, item.factory, adObj)
                                        return
                                    }
                                } else {
                                    val isAdvertisingId = item.type == ADVERTISING_ID
                                    // && binds tighter than ||, so an exact name match counts for
                                    // any type, while a prefix match counts only for PREFIX and
                                    // ADVERTISING_ID rules; e.g. name "AB12-x" with productId
                                    // "AB12" matches a type-2 rule but not a type-3 one.
                                    if (name == productId || item.type == PREFIX && hasPidPrefix || (isAdvertisingId && hasPidPrefix)) {
                                        scanBleInfo = rule
                                        factory = item.factory
                                        break
                                    }
                                }
                            }
                            if (scanBleInfo != null) {
                                callback.invoke(scanBleInfo, true, factory, adObj)
                                break
                            }

                        }
                        // Reached when no product fits or matchList is empty: the device is still
                        // reported as matched, with the rule's factory but no product info.
                        callback.invoke(null, true, item.factory, adObj);
                        break
                    }
                    else -> {
                        if (null != ruleList && ruleList.isNotEmpty()) {
                            for (rule in ruleList) {
                                if (rule.productId == productId) {
                                    scanBleInfo = rule
                                    factory = item.factory
                                    break
                                }
                            }
                            if (scanBleInfo != null) {
                                callback.invoke(scanBleInfo, true, factory, adObj)
                            }
                        }
                        // Returns after the first rule yielding an id even when no product carries
                        // that id, so later rules are never tried.
                        return
                    }
                }
            }
        }

        /**
         * Same decision logic as parseV2 but over a caller-supplied list, and an unconfigured mesh
         * device ends the scan without any callback.
         */
        @JvmStatic
        fun parse(
            result: ScanResult, list: List<ScanRule>,
            callback: (ScanBleInfo?, isMatched: Boolean, factory: String, adObj: AdData) -> Unit
        ) {

            val scanRecord = result.scanRecord
            val bytes = scanRecord?.bytes ?: return
            val adObj = parseBleAdv(bytes)
            val name = adObj.name ?: ""
            var scanBleInfo: ScanBleInfo? = null
            var factory: String = ""
            for (item in list) {
                val productId = item.isContainBle(name, scanRecord, adObj)
                val ruleList = item.matchList
                when (productId) {
                    MESH_NOT_CONFIGURE -> {
                        return
                    }
                    FALSE -> continue
                    TRUE -> {
                        if (null != ruleList && ruleList.isNotEmpty()) {
                            for (rule in ruleList) {
                                val productId =
                                    rule.productId
                                val hasPidPrefix = name.startsWith(productId)
                                if (item.type == 7) {
                                    if (hasPidPrefix) {
                                        callback.invoke(rule, true, item.factory, adObj)
                                        return
                                    }
                                } else {
                                    val isAdvertisingId = item.type == ADVERTISING_ID
                                    if (name == productId || item.type == PREFIX && hasPidPrefix || (isAdvertisingId && hasPidPrefix)) {
                                        scanBleInfo = rule
                                        factory = item.factory
                                        break
                                    }
                                }
                            }
                            if (scanBleInfo != null) {
                                callback.invoke(scanBleInfo, true, factory, adObj)
                                break
                            }

                        }
                        callback.invoke(null, true, item.factory, adObj);
                        break
                    }
                    else -> {
                        if (null != ruleList && ruleList.isNotEmpty()) {
                            for (rule in ruleList) {
                                if (rule.productId == productId) {
                                    scanBleInfo = rule
                                    factory = item.factory
                                    break
                                }
                            }
                            if (scanBleInfo != null) {
                                callback.invoke(scanBleInfo, true, factory, adObj)
                            }
                        }
                        return
                    }
                }
            }
        }


        /**
         * Walks the AD structures of a raw advertisement, each laid out as a length byte (covering
         * type plus data), a type byte and the data.
         */
        @JvmStatic
        fun parseBleAdv(bytes: ByteArray): AdData {
            // 解析广播数据的各个AD结构，得到UUID、local名称及厂商数据
            var localName: ByteArray? = null
            var manufacturerByte: ByteArray? = null
            val uuIDs: ArrayList<UUID> = arrayListOf()
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val mapData = HashMap<String, String>()

            // A structure needs at least its length and type bytes plus data, so a tail of two
            // bytes or fewer is ignored; a zero length marks the padding after the last structure.
            while (buffer.remaining() > 2) {

                var length = buffer.get().toInt() and 0xFF
                if (length == 0) break
                val type = buffer.get().toInt() and 0xFF
                // length - 1 is the data size; a structure claiming more bytes than remain stops
                // parsing and keeps what was already collected.
                if (length - 1 > buffer.remaining()) break
                when (type) {
                    0xFF ->// manufacturer specific data
                    {
                        manufacturerByte = ByteArray(length - 1)
                        buffer.get(manufacturerByte, 0, length - 1)
                        // Only the last manufacturer structure survives, both here and in
                        // manufacturerByte.
                        mapData["ff"] = manufacturerByte.toHexString()
                    }

                    // Flags carry no identity data and are skipped.
                    0x01 -> {
                        buffer.position(buffer.position() + length - 1) // jump over
                    }

                    0x02, 0x03, 0x14 ->// 16-bit
                    {
                        length -= 1
                        while (length >= 2) {
                            // Reads little-endian, so on-air bytes 2C FE give 0xFE2C, which is
                            // placed into the Bluetooth base UUID as
                            // 0000FE2C-0000-1000-8000-00805F9B34FB.
                            val value = buffer.short
                            val serviceUUIDString: String = String.format(
                                "%08X-0000-1000-8000-00805F9B34FB",
                                value
                            )
                            uuIDs.add(UUID.fromString(serviceUUIDString))
                            length -= 2
                            // later entries of the same type overwrite earlier ones
                            val valueString = String.format("%04X", value)
                            // The map key is the AD type in decimal, e.g. "3" for type 0x03 and
                            // "20" for 0x14, and the last UUID of that structure wins.
                            mapData[type.toString()] = valueString
                        }
                    }

                    0x04, 0x05 ->// 32-bit
                    {
                        length -= 1
                        while (length >= 4) {
                            val value = buffer.int
                            val serviceUUIDString: String = String.format(
                                "%08X-0000-1000-8000-00805F9B34FB",
                                value
                            )
                            uuIDs.add(UUID.fromString(serviceUUIDString))
                            length -= 4
                            // later entries of the same type overwrite earlier ones
                            val valueString = String.format("%04X", value)
                            mapData[type.toString()] = valueString
                        }
                    }

                    0x06, 0x07, 0x15 ->// 128-bit
                    {
                        length -= 1
                        while (length >= 16) {
                            // 128-bit UUIDs are sent least significant half first, so the low long
                            // is read before the high one.
                            val lsb = buffer.long
                            val msb = buffer.long
                            uuIDs.add(UUID(msb, lsb))
                            length -= 16
                        }
                    }

                    0x08, 0x09 ->// local name
                    {
                        // The last name structure wins; it is decoded as UTF-8 when AdData is
                        // built.
                        localName = ByteArray(length - 1)
                        buffer.get(localName)
                    }

                    else ->
                        //advertising data type
                        try {
                            // Moving past the buffer limit throws, which ends parsing instead of
                            // failing the whole scan.
                            buffer.position(buffer.position() + length - 1) // jump over
                        } catch (e: Exception) {
                            break
                        }
                }
            }
            return AdData(uuIDs, mapData, manufacturerByte, localName?.let { String(it) })
        }
    }

    /**
     * Parsed view of one advertisement: UUIDs from all UUID structures, hex strings keyed "ff" or
     * by decimal AD type, the raw manufacturer bytes and the local name.
     */
    class AdData(
        val UUIDs: ArrayList<UUID>,
        val mapData: Map<String, String>,
        val manufacturerByte: ByteArray?,
        val name: String?
    ) {
        /**
         * Set by parseV2 and parseMeshDevice when a mesh device's product was identified by its
         * name prefix.
         */
        var netConfigured: Boolean = false
    }
}
