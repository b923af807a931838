/*
 * Account-and-password login screen. onCreateView wires the back navigation, the two input fields,
 * the login button and the forgot-password link. That link opens ForgetPswdFragment through
 * LoginActivity.addFragment with a back-stack entry. login validates input locally and stops at
 * the first failed check with a status dialog, so only valid input reaches HttpUtil.accountLogin.
 * On success the returned uid and token are saved through UserModel, and the app switches to
 * Main2Activity and closes the host activity.
 */
package com.pridato.home.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.pridato.home.R
import com.pridato.home.base.BaseFragment
import com.pridato.home.custom.LoginEditText
import com.pridato.home.datacls.Login
import com.pridato.home.main.Main2Activity
import com.pridato.home.main.UserModel
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.isMobile
import kotlin.jvm.JvmStatic
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

/**
 * 账号密码登录，成功后保存用户并进入 Main2Activity
 */
class LoginFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance() = LoginFragment()
    }

    private lateinit var accountET: LoginEditText
    private lateinit var passwordET: LoginEditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_login, container, false)
        setNavigationBackEvent(rootView.findViewById(R.id.navigation_view))
        accountET = rootView.findViewById(R.id.login_account_edit)
        passwordET = rootView.findViewById(R.id.login_pswd_edit)
        rootView.findViewById<Button>(R.id.login_btn).setOnClickListener {
            login()
        }
        rootView.findViewById<TextView>(R.id.forget_pswd_text).setOnClickListener {
            hiddenKeyboard()
            (activity as LoginActivity).addFragment(ForgetPswdFragment.newInstance(), true)
        }
        return rootView
    }

    private fun login() {
        val account = accountET.text
        val password = passwordET.text
        // The checks run in order: empty, mobile format, then password length. A valid account
        // with a 5-character password fails only the third check.
        if (account.isEmpty()) {
            DialogUtil.showStatusDialog(R.string.login_account_hint, DialogUtil.StatusType.failed)
            return
        }
        if (!account.isMobile()) {
            DialogUtil.showStatusDialog(R.string.enter_correct_acc, DialogUtil.StatusType.failed)
            return
        }
        // Accepted password lengths are 6 to 20 inclusive: 6 and 20 pass, while 5 and 21 are
        // rejected.
        if (password.length < 6 || password.length > 20) {
            DialogUtil.showStatusDialog(R.string.enter_login_password, DialogUtil.StatusType.failed)
            return
        }
        HttpUtil.accountLogin(Login(account, password), object : HttpUtil.SuccessCallBack {
            override fun success(call: Call, response: JSONObject) {
                try {
                    val data = response.getJSONObject("data")
                    // The saved account is the typed one, not a value from the response. A missing
                    // uid or token makes getString throw JSONException, which shows login_fail.
                    val user = UserModel(uid = data.getString("uid"), account = account, token = data.getString("token"))
                    user.saveUserInfo()
                    hiddenKeyboard()
                    startActivity(Intent(activity, Main2Activity::class.java))
                    // Finishing the host activity takes the login screens off the task, so
                    // pressing back in Main2Activity does not come back here.
                    activity!!.finish()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    DialogUtil.showStatusDialog(R.string.login_fail, DialogUtil.StatusType.failed)
                }
            }
        }, null)
    }
}
