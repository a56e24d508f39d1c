package com.example.decjvers

import android.text.TextPaint
import android.text.style.UnderlineSpan

class ColoredUnderlineSpan(private val underlineColor: Int) : UnderlineSpan() {
    /**
     * The spanned text is underlined and drawn in underlineColor, so the underline has that colour.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = underlineColor
    }
}
