/*
 * Takes the code sent to an account and checks it with the server for the flow named by the type
 * argument. Registration and reset push SetPswdFragment with the account and code, binding only
 * hides the keyboard, and any failure clears the input. A Timer on a background thread posts
 * message 200 once a second to a main-looper handler, which counts the resend button down from 60
 * and unlocks it at zero. The button's selected state is the lock: startTimer sets it, and the
 * handler clears it when the count runs out.
 */
package com.pridato.home.login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.pridato.home.R
import com.pridato.home.base.BaseFragment
import com.pridato.home.custom.VerificationCodeEditText
import com.pridato.home.datacls.CheckCode
import com.pridato.home.datacls.GetCode
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.LogUtil
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.JvmStatic
import okhttp3.Call
import org.json.JSONObject

private const val ARG_ACCOUNT = "account"
private const val ARG_TYPE = "ARG_TYPE"

class InputCodeFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(account: String, type: Int) =
            InputCodeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ACCOUNT, account)
                    putInt(ARG_TYPE, type)
                }
            }
    }

    private lateinit var codeEdit: VerificationCodeEditText
    private lateinit var resendBtn: Button
    private var account: String = ""
    private var type: Int = InputCodeType.REGISTER
    /**
     * This is null whenever no countdown is running, because cancelTimer resets it.
     */
    private var timer: Timer? = null
    // Countdown tick for the resend button, posted once per second by the timer
    private var handler: Handler? = Handler(Looper.getMainLooper()) {
        when (it.what) {
            200 -> {
                // With a 1000 ms period and the first tick at 0 ms, the ticks show 60s down to 1s
                // over about a minute, and the 61st tick, seeing 0, unlocks the button.
                if (countDown <= 0) {
                    resendBtn.isSelected = false
                    resendBtn.text = "重新发送"
                    resendBtn.setTextColor(activity!!.getColor(R.color.main_bg))
                    cancelTimer()
                    countDown = 60
                } else {
                    resendBtn.text = "重新发送(" + countDown + "s)"
                    resendBtn.setTextColor(activity!!.getColor(R.color.login_text_normal))
                    // Only a shown count is decremented, so the next countdown starts at 60.
                    countDown--
                }
            }
        }
        false
    }
    private var countDown = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            account = it.getString(ARG_ACCOUNT).orEmpty()
            // A missing type reads as 0, which matches no branch in onInputCompleted, so a
            // completed code is then never checked.
            type = it.getInt(ARG_TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_input_code, container, false)
        codeEdit = rootView.findViewById(R.id.code_edit)
        codeEdit.setOnVerificationCodeChangedListener(object :
            VerificationCodeEditText.OnVerificationCodeChangedListener {

            override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogUtil.d("count = {$count}, start = {$start}, before = {$before}")
            }

            override fun onInputCompleted(s: CharSequence?) {
                LogUtil.d(s.toString())
                when (type) {
                    InputCodeType.REGISTER -> {
                        checkRegisterCode(account, s.toString())
                    }

                    InputCodeType.FORGET -> {
                        checkForgetCode(account, s.toString())
                    }

                    InputCodeType.BIND -> {
                        checkBindCode(account, s.toString())
                    }
                }

            }
        })
        // An account containing @ is shown as an email address, and anything else as a phone
        // number.
        val sendTypeText = if (account.contains("@")) {
            "邮箱"
        } else {
            "手机"
        }
        rootView.findViewById<TextView>(R.id.send_code_tips_text).text = "验证码已经发送到您的${sendTypeText}：\n86-${account}"
        resendBtn = rootView.findViewById(R.id.resend_code_btn)
        resendBtn.setOnClickListener {
            // Selected means a countdown is still running, so a tap only shows a status dialog and
            // no new code is asked for.
            if (resendBtn.isSelected) {
                DialogUtil.showStatusDialog(
                    R.string.code_send_success,
                    DialogUtil.StatusType.failed
                )
                return@setOnClickListener
            }
            // A new code is asked the way the previous screen asked the first one.
            if (type == InputCodeType.FORGET) {
                HttpUtil.sendForgetCode(GetCode(account), null, null)
            } else {
                HttpUtil.sendCodeRequest(GetCode(account), null, null)
            }
            // Reaching here means the previous countdown ended and cancelTimer already dropped its
            // Timer, so only one timer ticks.
            startTimer()
        }
        // The countdown starts as soon as the view is created, because opening this screen follows
        // a code being sent, as in ForgetPswdFragment.
        startTimer()
        setNavigationBackEvent(rootView.findViewById(R.id.navigation_view))
        return rootView
    }

    private fun checkBindCode(account: String, code: String) {

        HttpUtil.checkBindCode(
            CheckCode(account, code),
            object : HttpUtil.SuccessCallBack {
                override fun success(call: Call, json: JSONObject) {
                    hiddenKeyboard()
                }
            },
            object : HttpUtil.FailureCallBack {
                override fun failure(call: Call, e: Exception?) {
                    // Clearing the field makes the user enter the whole code again.
                    codeEdit.setText("")
                }
            }
        )
    }

    private fun checkRegisterCode(account: String, code: String) {
        HttpUtil.checkRegisterCode(CheckCode(account, code),
            object : HttpUtil.SuccessCallBack {
                override fun success(call: Call, json: JSONObject) {
                    hiddenKeyboard()
                    (activity as LoginActivity).addFragment(
                        SetPswdFragment.newInstance(account, code, InputCodeType.REGISTER), true
                    )
                }
            },
            object : HttpUtil.FailureCallBack {
                override fun failure(call: Call, e: Exception?) {
                    codeEdit.setText("")
                }
            }
        )
    }

    private fun checkForgetCode(account: String, code: String) {
        HttpUtil.checkForgetCode(CheckCode(account, code),
            object : HttpUtil.SuccessCallBack {
                override fun success(call: Call, json: JSONObject) {
                    hiddenKeyboard()
                    (activity as LoginActivity).addFragment(
                        SetPswdFragment.newInstance(account, code, InputCodeType.FORGET), true
                    )
                }
            },
            object : HttpUtil.FailureCallBack {
                override fun failure(call: Call, e: Exception?) {
                    codeEdit.setText("")
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
        // A tick already queued would still be dispatched to the handler and reach activity!!
        // after the detach, so the queued ticks are removed before the handler is dropped.
        handler?.removeCallbacksAndMessages(null)
        // A TimerTask that is still running calls handler?. and so sends nothing once this is
        // null.
        handler = null
    }

    private fun startTimer() {
        timer = Timer()
        // This locks the resend button until the handler sees the count reach zero.
        resendBtn.isSelected = true
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // run executes on the Timer's own thread, and views may only change on the main
                // thread, so the tick goes through the main-looper handler.
                handler?.sendEmptyMessage(200)
            }
        }, 0, 1000)
    }

    private fun cancelTimer() {
        // Timer.cancel stops future runs, and the reference is dropped so that startTimer creates
        // a fresh Timer, because a cancelled one cannot be scheduled again.
        timer?.cancel()
        timer = null
    }
}
