/*
 * Starts a password reset. The typed account must pass isMobile before the server is asked to send
 * a reset code. On success the keyboard is hidden and InputCodeFragment is pushed in FORGET mode
 * with the same account. No failure callback is given, so only a successful reply moves the flow
 * on.
 */
package com.pridato.home.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.pridato.home.R
import com.pridato.home.base.BaseFragment
import com.pridato.home.custom.LoginEditText
import com.pridato.home.datacls.GetCode
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import com.pridato.home.util.isMobile
import kotlin.jvm.JvmStatic
import okhttp3.Call
import org.json.JSONObject

class ForgetPswdFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance() = ForgetPswdFragment()
    }

    private lateinit var accountET: LoginEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_forget_pswd, container, false)
        setNavigationBackEvent(rootView.findViewById(R.id.navigation_view))
        accountET = rootView.findViewById(R.id.forget_account_edit)
        rootView.findViewById<Button>(R.id.forget_get_code_btn).setOnClickListener {
            sendForgetCode()
        }
        return rootView
    }

    private fun sendForgetCode() {
        // This is read once per tap, so the next screen gets this value even if the field is
        // edited while the request runs.
        val account = accountET.text
        if (!account.isMobile()) {
            DialogUtil.showStatusDialog(
                R.string.enter_correct_acc,
                DialogUtil.StatusType.failed
            )
            return
        }
        HttpUtil.sendForgetCode(GetCode(account),
            object : HttpUtil.SuccessCallBack {
                override fun success(call: Call, json: JSONObject) {
                    // The cast below needs the host to be LoginActivity and fails on any other
                    // host.
                    hiddenKeyboard()
                    (activity as LoginActivity).addFragment(
                        InputCodeFragment.newInstance(account, InputCodeType.FORGET), true
                    )
                }
            }, null
        )
    }
}
