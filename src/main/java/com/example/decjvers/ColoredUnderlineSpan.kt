package com.example.decjvers

import android.text.TextPaint
import android.text.style.UnderlineSpan

class ColoredUnderlineSpan(private val underlineColor: Int) : UnderlineSpan() {
    /**
     * Only the paint colour of the spanned text is set, to underlineColor.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = underlineColor
    }
}
