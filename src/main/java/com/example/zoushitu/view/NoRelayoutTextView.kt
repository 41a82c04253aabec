package com.example.zoushitu.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * AppCompatTextView that never triggers relayouts.
 * We only need visual refresh (colors/tags), not size/position recalculation.
 */
class NoRelayoutTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyle) {

    /**
     * Text, size or font changes never remeasure this view. It keeps its previous bounds and only
     * redraws.
     */
    override fun requestLayout() {
        // Skip full layout pass; just trigger a redraw for background/text color changes.
        invalidate()
    }
}
