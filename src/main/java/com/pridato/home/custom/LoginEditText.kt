/*
 * Compound view that inflates login_edit_text into itself and exposes its inner EditText. Every
 * constructor calls configAttributes, which inflates the layout, binds editText, then copies hint
 * and inputType from the LoginEditText styleable when XML attributes are given. The text property
 * reads the current input.
 */
package com.pridato.home.custom

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout

import com.pridato.home.R

class LoginEditText : ConstraintLayout {
    /**
     * Assigned in configAttributes during construction, so it is ready once any constructor
     * returns.
     */
    lateinit var editText: EditText
        private set

    constructor(context: Context) : super(context) {
        configAttributes(context, null, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        configAttributes(context, attributeSet, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int)
            : super(context, attributeSet, defStyleAttr) {
        configAttributes(context, attributeSet, defStyleAttr)
    }

    private fun configAttributes(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.login_edit_text, this)
        editText = findViewById(R.id.edit_text)
        // The context-only constructor passes null, which leaves the layout's own hint and input
        // type in place.
        if (attributeSet == null) {
            return
        }
        // The input type defaults to plain text.
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.LoginEditText)
        // A missing hint attribute gives null, which clears the hint.
        editText.hint = array.getString(R.styleable.LoginEditText_hint)
        editText.inputType = array.getInt(R.styleable.LoginEditText_inputType, InputType.TYPE_CLASS_TEXT)
        array.recycle()
    }

    val text: String
        get() = editText.text.toString()
}
