/*
 * Shows the registration screen: the user enters a phone number and requests a verification code,
 * then moves on to the code-entry screen; the WeChat and QQ buttons are passed on to
 * LoginActivity. The get-code click checks the number, sends the code request through HttpUtil
 * and, on success, pushes an InputCodeFragment onto whichever host activity matches. A Timer and a
 * main-looper Handler together form a button countdown. The timer thread only posts message 200
 * once a second, and every read and write of countDown and the button happens in the handler on
 * the main thread.
 */
package com.pridato.home.login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.pridato.home.R
import com.pridato.home.base.BaseFragment
import com.pridato.home.base.NavigationTitleView
import com.pridato.home.custom.LoginEditText
import com.pridato.home.datacls.GetCode
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.isMobile
import okhttp3.Call
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class RegisterFragment : BaseFragment() {


    /**
     * Assigned in onCreateView and read later by the click listener and its success callback, so
     * it must not be touched before the view exists.
     */
    lateinit var accountET : LoginEditText
    private var getCodeBtn : Button? = null

    private var timer : Timer? = null
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 200) {
            // On the first run, ticks show "60s" down to "1s"; the tick that finds countDown at 0
            // restores the button, stops the timer and resets the counter.
            if (countDown <= 0) {
                getCodeBtn?.isSelected = false
                getCodeBtn?.text = "获取验证码"
                cancelTimer()
                countDown = 60
            } else {
                getCodeBtn?.text = "${countDown}s"
            }
            countDown--

        }

        // Returning false tells the Handler the message was not consumed, so its own handleMessage
        // still runs after this callback.
        false
    }
    private var countDown = 60
    /**
     * Returns null when the host is not a LoginActivity, so the social-login clicks and the
     * REGISTER push then do nothing.
     */
    private fun getLoginActivity() : LoginActivity? {
        return activity as? LoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register, container, false)
        view.findViewById<View>(R.id.wechat_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getLoginActivity()?.startWechatLogin()
            }
        })
        view.findViewById<View>(R.id.qq_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getLoginActivity()?.startQQLogin()
            }
        })

        setNavigationBackEvent(view.findViewById<NavigationTitleView>(R.id.navigation_view))


        accountET = view.findViewById<LoginEditText>(R.id.reg_account_edit)

        getCodeBtn = view.findViewById(R.id.reg_get_code_btn)
        getCodeBtn?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View?) {

                val account = accountET.text

                // The first failed check shows a failure dialog and stops before any request is
                // sent.
                if (account.isEmpty()) {
                    DialogUtil.showStatusDialog(getActivity()?.getString(R.string.login_account_hint),DialogUtil.StatusType.failed)
                    return
                }
                if (!account.isMobile()) {
                    DialogUtil.showStatusDialog("请输入正确的手机号",DialogUtil.StatusType.failed)
                    return
                }


                HttpUtil.sendCodeRequest(GetCode(account), object : HttpUtil.SuccessCallBack {
                    override fun success(call: Call, response: JSONObject) {
                        // Focus is cleared and the keyboard hidden before the next screen is
                        // pushed on top of this one.
                        accountET.editText.clearFocus()
                        hiddenKeyboard()
                        // 在 BindPhoneActivity 中是绑定手机（3），在 LoginActivity 中是注册
                        (activity as? BindPhoneActivity)?.addFragment(InputCodeFragment.newInstance(account, InputCodeType.BIND),true)
                        // Each as? cast yields null for a host of the other type, so only the push
                        // that matches the host activity runs.
                        getLoginActivity()?.addFragment(InputCodeFragment.newInstance(account, InputCodeType.REGISTER),true)
                    }
                }, null)

            }
        })


        return view
    }



    private fun startTimer() {
        timer = Timer()
        // Runs with no initial delay and then every 1000 ms on the timer's own thread, which is
        // why it only posts to the handler.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(200)
            }

        }, 0, 1000)


    }

    private fun cancelTimer() {
        // Setting the field to null makes repeated calls harmless.
        timer?.cancel()
        timer = null
    }

    companion object {
        @JvmStatic
        fun newInstance() = RegisterFragment()

    }
}
