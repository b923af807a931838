/*
 * Shows the first login screen, which offers two choices: log in or register. Each button pushes
 * the matching fragment onto the hosting LoginActivity through addFragment. The view is tagged
 * with FRRGMENT_TAG so other code can find it by that tag.
 */
package com.pridato.home.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.pridato.home.R
import com.pridato.home.base.BaseFragment

class SelectLoginRegFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_select_login_reg, container, false)
        view.tag = FRRGMENT_TAG
        val loginBtn = view.findViewById<Button>(R.id.select_login_btn)
        val regBtn = view.findViewById<Button>(R.id.select_reg_btn)
        // This is a hard cast, so the fragment must be hosted by a LoginActivity; any other host
        // throws when the view is created.
        val loginActivity = activity as LoginActivity
        loginBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View?) {

                // Passing true to addFragment here and on the register button gives both screens
                // the same add behaviour.
                loginActivity.addFragment(LoginFragment.newInstance(),true)

            }
        })

        regBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                loginActivity.addFragment(RegisterFragment.newInstance(),true)
            }

        })
        return view
    }

    companion object {

        @JvmStatic
        fun newInstance() = SelectLoginRegFragment()
        /**
         * Set as the root view's tag in onCreateView.
         */
        val FRRGMENT_TAG = "SelectLoginRegFragment"
    }
}
