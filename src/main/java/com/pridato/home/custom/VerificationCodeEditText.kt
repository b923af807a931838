/*
 * Input box for a fixed-length numeric code that tells a listener about every text change and
 * again whenever CODE_LENGTH digits are present. All three constructors run config, which sets the
 * number keyboard, the digit and length filters and the text watcher.
 */
package com.pridato.home.custom

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * 定长数字验证码输入框，输满 CODE_LENGTH 位时回调 onInputCompleted
 */
class VerificationCodeEditText : AppCompatEditText {

    companion object {
        const val CODE_LENGTH = 6
    }

    interface OnVerificationCodeChangedListener {
        fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int)

        fun onInputCompleted(s: CharSequence?)
    }

    private var listener: OnVerificationCodeChangedListener? = null

    constructor(context: Context) : super(context) {
        config()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        config()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int)
            : super(context, attributeSet, defStyleAttr) {
        config()
    }

    private fun config() {
        // The input type only picks the keyboard; the filters are what reject non-digits.
        inputType = InputType.TYPE_CLASS_NUMBER
        // 只收数字，最多 CODE_LENGTH 位（粘贴和 setText 也经过这两个过滤器）
        filters = arrayOf(DigitsKeyListener.getInstance("0123456789"), InputFilter.LengthFilter(CODE_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener?.onVerCodeChanged(s, start, before, count)
            }

            override fun afterTextChanged(s: Editable?) {
                // The length filter caps input at 6, so completion fires whenever an edit leaves
                // exactly 6 digits, even when one digit is replaced in a full box, and it can fire
                // more than once per code.
                if (s != null && s.length == CODE_LENGTH) {
                    listener?.onInputCompleted(s)
                }
            }
        })
    }

    /**
     * Only one listener is kept and a new one replaces the old; until one is set, the watcher's
     * calls do nothing.
     */
    fun setOnVerificationCodeChangedListener(listener: OnVerificationCodeChangedListener) {
        this.listener = listener
    }
}
