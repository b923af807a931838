/*
 * Hosts the login and registration fragments in a single container and starts third-party sign-in.
 * onCreate places the start fragment only on a fresh launch, and later screens push themselves
 * through addFragment, with or without a back-stack entry. startWechatLogin sends an authorization
 * request through a lazily created, registered WeChat API. Its result is not returned here; it
 * arrives later as a local broadcast.
 */
package com.pridato.home.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.pridato.home.R
import com.pridato.home.base.BaseActivity
import com.pridato.home.constants.Constants
import com.pridato.home.util.DialogUtil
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 登录/注册页，承载 login 包下的各个 fragment
 */
class LoginActivity : BaseActivity() {

    /**
     * Created and registered on first use, so registerApp runs once per activity instance, before
     * the first sendReq.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID).apply {
            registerApp(Constants.WX_APP_ID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // 起始页不入返回栈，在起始页按返回键即关闭本页
        if (savedInstanceState == null) {
            addFragment(SelectLoginRegFragment.newInstance(), false)
        }
    }

    fun addFragment(fragment: Fragment, isAddStack: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Uses add rather than replace, so earlier fragments stay in the container under the new
        // one.
        fragmentTransaction.add(R.id.fragment_content_layout, fragment)
        //加入返回栈
        if (isAddStack) {
            // 以类名作为返回栈名称，SetPswdFragment 按类名出栈
            fragmentTransaction.addToBackStack(fragment.javaClass.name)
        }
        fragmentTransaction.commit()
    }

    /**
     * 微信授权，结果由 wxapi.WXEntryActivity 以本地广播 WX_AUTH_SUCCESS_ACTION 发出
     */
    fun startWechatLogin() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "pridato_" + System.currentTimeMillis()
        req.openId = Constants.WX_APP_ID
        wxApi.sendReq(req)
    }

    /**
     * 没有接入 QQ SDK，只提示暂不支持
     */
    fun startQQLogin() {
        DialogUtil.showStatusDialog(R.string.qq_login_unsupported, DialogUtil.StatusType.failed)
    }
}
