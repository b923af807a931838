/*
 * A Parcelable carrier for a single authorization code string, plus an action string and a key
 * string. Writing and reading both handle exactly one string, so the parcel layout is just that
 * field.
 */
package com.pridato.home.main;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthModel implements Parcelable {

    public static final String WX_AUTH_SUCCESS_ACTION = "com.pridato.home.main.WX_AUTH_SUCCESS_ACTION";
    public static final String AUTH_KEY="authKey";

    private String code;
    /**
     * Parcelable requires a static CREATOR; it rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Creator<AuthModel> CREATOR = new Creator<AuthModel>() {
        @Override
        public AuthModel createFromParcel(Parcel in) {
            return new AuthModel(in);
        }

        @Override
        public AuthModel[] newArray(int size) {
            return new AuthModel[size];
        }
    };

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    protected AuthModel(Parcel in) {
        // Must read fields in the same order writeToParcel writes them; with one field, adding
        // another means changing both places together.
        code = in.readString();
    }

    public AuthModel() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
