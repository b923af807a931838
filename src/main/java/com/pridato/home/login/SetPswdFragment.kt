/*
 * Takes the new password after the code step and finishes either registration or a password reset.
 * The account, code and flow type arrive as fragment arguments: newInstance writes them and
 * onCreate reads them back. The type sets the heading text and decides which request the complete
 * button sends. That click checks the password length, then register() or forgetPswd() checks the
 * stored fields through checkUserInfo and sends the HTTP request. On success, registration saves
 * the user and opens the main screen, while a reset pops the back stack to the screen before the
 * forgot-password screen.
 */
package com.pridato.home.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.pridato.home.R
import com.pridato.home.base.BaseFragment
import com.pridato.home.base.NavigationTitleView
import com.pridato.home.custom.LoginEditText
import com.pridato.home.datacls.ForgetPassword
import com.pridato.home.datacls.Register
import com.pridato.home.main.Main2Activity
import com.pridato.home.main.UserModel
import com.pridato.home.util.DialogUtil
import com.pridato.home.util.HttpUtil
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

/**
 * These keys are shared by newInstance, which writes them, and onCreate, which reads them.
 */
private const val ARG_ACCOUNT = "ARG_ACCOUNT"
private const val ARG_CODE = "ARG_CODE"
private const val ARG_TYPE = "ARG_TYPE"

class SetPswdFragment : BaseFragment() {

    private var account : String? = null
    private var code : String? = null
    /**
     * InputCodeType values are stored as Int, because onCreate fills this with Bundle.getInt.
     */
    private var type = InputCodeType.REGISTER

    private var setPswdEdit : LoginEditText? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            account = it.getString(ARG_ACCOUNT)
            code = it.getString(ARG_CODE)
            // Bundle.getInt returns 0 when the key is absent.
            type = it.getInt(ARG_TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_set_pswd, container, false)
        setPswdEdit = view.findViewById(R.id.set_pswd_edit)
        setPswdEdit?.editText?.requestFocus()
        val complete = view.findViewById<Button>(R.id.set_pswd_complete_btn)
        complete.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val password = setPswdEdit?.text ?: ""
                // Accepts 6 to 20 characters, so a 5-character password fails and a 20-character
                // one passes.
                if (password.length < 6 || password.length > 20) {
                    DialogUtil.showStatusDialog(R.string.enter_login_password, DialogUtil.StatusType.failed)
                    return
                }
                // Any other type value, such as BIND, matches neither branch, so the click does
                // nothing more.
                when(type) {
                    InputCodeType.REGISTER -> register()
                    InputCodeType.FORGET -> forgetPswd()
                }
            }

        })

        if (type == InputCodeType.FORGET) {
            (view.findViewById<View>(R.id.pswd_text_view) as TextView).text = getString(R.string.set_new_pswd)
        }

        setNavigationBackEvent(view.findViewById<NavigationTitleView>(R.id.navigation_view))
        return view
    }

    private fun register() {
        val userInfo = checkUserInfo() ?: return
        // Unpacks the Triple in its own order (account, password, code), but the Register
        // constructor below takes the code before the password.
        val (account, password, code) = userInfo
        // 注册

        HttpUtil.sendRegisterRequest(Register(account, code, password, ""), object : HttpUtil.SuccessCallBack {
            override fun success(call: Call, response: JSONObject) {

                // The success dialog shows before the response data is parsed, so it appears even
                // when the catch branch runs.
                DialogUtil.showStatusDialog(R.string.register_success,DialogUtil.StatusType.success)
                try {
                    val data = response.getJSONObject("data")
                    // uid and token come from the response's data object, and the account comes
                    // from this fragment's argument.
                    val user = UserModel(uid = data.getString("uid"),account = account,token = data.getString("token"))
                    user.saveUserInfo()
                    startActivity(Intent(activity, Main2Activity::class.java))
                    // Finishing the host activity means Back from the main screen does not return
                    // to the login flow.
                    activity!!.finish()

                } catch (e : JSONException) {
                    e.printStackTrace()
                    hiddenKeyboard()
                    // Pops the back-stack entry named with RegisterFragment's class name, together
                    // with every entry above it, which returns the user to the screen before
                    // registration.
                    activity?.supportFragmentManager?.popBackStack(RegisterFragment::class.java.name,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }

            }

        }, null)
    }

    private fun forgetPswd() {
        val userInfo = checkUserInfo() ?: return
        val (account, password, code) = userInfo

        HttpUtil.forgetPswd(ForgetPassword(phone = account,code = code,passwrod = password), object : HttpUtil.SuccessCallBack {
            override fun success(call: Call, response: JSONObject) {
                hiddenKeyboard()
                // Popping inclusively removes the entry named for ForgetPswdFragment and
                // everything added after it.
                activity?.supportFragmentManager?.popBackStack(ForgetPswdFragment::class.java.name,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }, null)
    }

    /**
     * Checks in the order code, then account, then password. The first empty value shows its own
     * message and returns null, which makes the caller return at once.
     */
    private fun checkUserInfo() : Triple<String, String, String>? {
        val account = this.account ?: ""
        val password = setPswdEdit?.text ?: ""
        val code = this.code ?: ""
        if (code.isEmpty()) {
            DialogUtil.showStatusDialog(R.string.enter_verify_code, DialogUtil.StatusType.failed)
            return null
        }
        if (account.isEmpty()) {
            DialogUtil.showStatusDialog(R.string.enter_correct_acc, DialogUtil.StatusType.failed)
            return null
        }

        if (password.isEmpty()) {
            DialogUtil.showStatusDialog(R.string.login_password_hint, DialogUtil.StatusType.failed)
            return null
        }
        return Triple(account, password, code)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SetPswdFragment.
         */
        @JvmStatic
        fun newInstance(account : String,code : String,type: Int) =
            SetPswdFragment().apply {
                // Storing the values in arguments lets onCreate read them again when the fragment
                // is recreated.
                arguments = Bundle().apply {
                    putString(ARG_ACCOUNT, account)
                    putString(ARG_CODE, code)
                    putInt(ARG_TYPE,type)
                }
            }
    }
}
