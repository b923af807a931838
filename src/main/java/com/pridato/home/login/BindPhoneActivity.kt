/*
 * Hosts a stack of fragments in one container, opening on RegisterFragment, which is itself put on
 * the back stack, while addFragment pushes each later screen there. The back key finishes the
 * activity when fewer than two fragments are attached and otherwise falls through to the default
 * handling.
 */
package com.pridato.home.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.pridato.home.R
import kotlin.jvm.JvmStatic

class BindPhoneActivity : AppCompatActivity() {

    companion object {

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, BindPhoneActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        addFragment(RegisterFragment.newInstance(), true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action
            == KeyEvent.ACTION_DOWN) {
            // The first fragment is on the back stack too, so popping it would leave an empty
            // container; closing the activity avoids that.
            if (supportFragmentManager.fragments.size < 2) {
                finish()
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    fun addFragment(fragment: Fragment, isAddStack: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content_layout, fragment)
        //加入返回栈
        if (isAddStack) {
            fragmentTransaction.addToBackStack(fragment.javaClass.name)
        }
        fragmentTransaction.commit()
    }
}
