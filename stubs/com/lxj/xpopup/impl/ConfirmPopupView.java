/**
 * Stand-in for the XPopup library (com.lxj.xpopup), not served here: a confirm popup with
 * title, content, cancel and confirm. With a bound layout, the views named tv_title, tv_content,
 * tv_cancel and tv_confirm (TextViews) are looked up in it; without one they are built in code.
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends BasePopupView {
    private TextView titleView, contentView, cancelView, confirmView;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content,
                            CharSequence cancelText, CharSequence confirmText,
                            OnConfirmListener confirmListener, OnCancelListener cancelListener,
                            boolean isHideCancel, int bindLayoutId) {
        super(context, Gravity.CENTER, bindLayoutId != 0);
        if (bindLayoutId != 0) {
            LayoutInflater.from(context).inflate(bindLayoutId, this, true);
            titleView = byName("tv_title");
            contentView = byName("tv_content");
            cancelView = byName("tv_cancel");
            confirmView = byName("tv_confirm");
        } else {
            buildViews(context);
        }
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        }
        if (contentView != null) contentView.setText(content);
        if (cancelView != null) {
            cancelView.setText(TextUtils.isEmpty(cancelText) ? "取消" : cancelText);
            cancelView.setVisibility(isHideCancel ? GONE : VISIBLE);
            cancelView.setOnClickListener(v -> {
                dismiss();
                if (cancelListener != null) cancelListener.onCancel();
            });
        }
        if (confirmView != null) {
            confirmView.setText(TextUtils.isEmpty(confirmText) ? "确定" : confirmText);
            confirmView.setOnClickListener(v -> {
                dismiss();
                if (confirmListener != null) confirmListener.onConfirm();
            });
        }
    }

    public TextView getContentTextView() {
        return contentView;
    }

    private TextView byName(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    private void buildViews(Context context) {
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad / 2);
        box.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, pad / 2);
        contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setGravity(Gravity.CENTER);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, pad / 2, 0, 0);
        cancelView = new TextView(context);
        confirmView = new TextView(context);
        for (TextView button : new TextView[]{cancelView, confirmView}) {
            button.setTextSize(15);
            button.setPadding(pad, pad / 2, pad / 2, pad / 2);
            buttons.addView(button);
        }
        confirmView.setTextColor(Color.parseColor("#1E88E5"));
        box.addView(titleView);
        box.addView(contentView);
        box.addView(buttons);
        addView(box);
    }
}
