/*
 * Gives fragments a title bar back action and a keyboard-hiding helper.
 */
package com.pridato.home.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class BaseFragment extends Fragment {

    /**
     * 标题栏返回：退出当前 fragment，已是第一个时关闭页面
     */
    public void setNavigationBackEvent(NavigationTitleView navigationView) {
        if (navigationView == null) return;
        // Hides the keyboard, then pops one back stack entry if any exist; with an empty stack it
        // finishes the host activity instead.
        navigationView.setOnBackListener(button -> {
            hiddenKeyboard();
            FragmentManager manager = getFragmentManager();
            if (manager != null && manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    public void hiddenKeyboard() {
        // A fragment without an activity has no focused view, so the call returns.
        if (getActivity() == null) return;
        View view = getActivity().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
