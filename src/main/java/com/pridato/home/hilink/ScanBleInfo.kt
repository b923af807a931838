/*
 * Parsed scan-code record for a BLE product, carried between screens as a Parcelable. The parcel
 * constructor and writeToParcel read and write the six strings in the same order, and CREATOR ties
 * them together for Android. getSkipUrl picks the page to open, the mesh and RGB checks classify
 * the product from type and productId, and devName chooses the localized name.
 */
package com.pridato.home.hilink

import android.os.Parcel
import android.os.Parcelable
import com.pridato.home.util.LocaleUtils
import com.google.gson.annotations.SerializedName

/**
 * @Description  二维码信息
 */
class ScanBleInfo() : Parcelable {

    var type = ""
    @SerializedName("product_id")
    var productId = ""
    var name = ""
    var egName = ""
    @SerializedName("icon_url")
    var iconUrl = ""
    @SerializedName("connect_url")
    var connectUrl = ""

    /**
     * Field order must match writeToParcel exactly; null strings become empty.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString() ?: ""
        productId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        egName = parcel.readString() ?: ""
        iconUrl = parcel.readString() ?: ""
        connectUrl = parcel.readString() ?: ""
    }

    override fun toString(): String {
        return "type = $type, productId = $productId, name = $name, iconUrl = $iconUrl, connectUrl = $connectUrl";
    }

    fun getSkipUrl(): String {
        // Example: type "hilink-abc" puts "product-abc" in the template path; type "hilinkx" has
        // no "hilink-" to strip, giving "product-hilinkx".
        return if (type.startsWith("hilink")) {
            "https://life.homeapp.example/app/hilink/product-${type.replace("hilink-", "")}/template/1.0/static/connect.html"
        } else {
            connectUrl
        }
    }

    fun isMeshProduct(): Boolean {
        return type.startsWith("mesh_")
    }

    fun isRgbLight(): Boolean {
        return productId == "pridato_lighting"
    }

    /**
     * Evaluated once on first access, so a later locale change does not update it.
     */
    val devName by lazy {
        if (LocaleUtils.isChinese()) {
            name
        } else {
            egName
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(productId)
        parcel.writeString(name)
        parcel.writeString(egName)
        parcel.writeString(iconUrl)
        parcel.writeString(connectUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR, as Android requires of Parcelable classes.
     */
    companion object CREATOR : Parcelable.Creator<ScanBleInfo> {
        override fun createFromParcel(parcel: Parcel): ScanBleInfo {
            return ScanBleInfo(parcel)
        }

        override fun newArray(size: Int): Array<ScanBleInfo?> {
            return arrayOfNulls(size)
        }
    }
}
