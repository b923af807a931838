/*
 * Horizontal title bar built in code: a back button, then a title taken from the layout's
 * android:text attribute, which setTitle can change later.
 */
package com.pridato.home.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridato.home.R;

/**
 * 标题栏：返回按钮 + 标题（android:text）
 */
public class NavigationTitleView extends LinearLayout {

    public interface OnBackListener {
        void onClickBack(Button button);
    }

    private final Button backButton;
    private final TextView titleView;

    public NavigationTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        backButton.setText(R.string.back);
        addView(backButton);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        // Only android:text is read from the XML attributes, and the TypedArray is recycled once
        // the title has been copied.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        addView(titleView);
    }

    public void setOnBackListener(OnBackListener listener) {
        // Each call replaces the button's click listener, so only the last OnBackListener is
        // called.
        backButton.setOnClickListener(v -> listener.onClickBack(backButton));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
