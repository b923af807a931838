/*
 * Holds the signed-in user and persists uid, account and token through PreferencesUtil.
 * saveUserInfo writes all three and also sets the in-memory loginInfo. getUserInfo rebuilds a
 * fresh object from storage on each call. requestToken obtains a user for this device from its
 * device id and announces success with a local broadcast carrying the token.
 */
package com.pridato.home.main

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pridato.home.constants.Constants
import com.pridato.home.datacls.IdLogin
import com.pridato.home.util.DeviceUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil
import com.pridato.home.util.PreferencesUtil

/**
 * 当前登录用户，保存在 PreferencesUtil 中
 */
data class UserModel(var uid: String, var account: String, var token: String) {

    fun saveUserInfo() {
        PreferencesUtil.save(Constants.PREFERENCES_UID_KEY, uid)
        PreferencesUtil.save(Constants.PREFERENCES_ACCOUNT_KEY, account)
        PreferencesUtil.save(Constants.PREFERENCES_TOKEN_KEY, token)
        loginInfo = this
    }

    companion object {
        @JvmField
        var loginInfo: UserModel? = null

        /**
         * 读取保存的用户，没有 token 时返回 null
         */
        @JvmStatic
        fun getUserInfo(): UserModel? {
            val token = PreferencesUtil.load(Constants.PREFERENCES_TOKEN_KEY)
            // The stored token alone decides whether a user exists: an empty token returns null
            // even if a uid and account are stored.
            if (token.isEmpty()) return null
            return UserModel(
                PreferencesUtil.load(Constants.PREFERENCES_UID_KEY),
                PreferencesUtil.load(Constants.PREFERENCES_ACCOUNT_KEY),
                token
            )
        }

        @JvmStatic
        fun getUserId(): String {
            // Returns an empty string, not null, when no token is stored.
            return getUserInfo()?.uid ?: ""
        }

        /**
         * 用设备 id 登录获取 token，保存用户后发送登录成功广播
         */
        @JvmStatic
        fun requestToken(context: Context) {
            val appContext = context.applicationContext
            HttpUtil.sendIdLoginRequest(IdLogin(DeviceUtil.getDeviceId(appContext)), { _, response ->
                val data = response.getJSONObject(HttpUtil.DATA_KEY)
                // account uses optString, so a response without it saves an empty account. A
                // missing uid or token makes getString throw.
                val user = UserModel(data.getString("uid"), data.optString("account"), data.getString("token"))
                user.saveUserInfo()
                val intent = Intent(Constants.LOGIN_SUCCESS_BROADCAST_ACTION)
                intent.putExtra("access_token", user.token)
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
            }, { _, e -> LogUtil.e("获取token失败: $e") })
        }
    }
}
