/*
 * Builds the whole style list in code when the dialog is created: a rounded dark column with a
 * title row and one focusable row for each style of the given config. The row whose styleId
 * matches the saved style gets focus after layout, so remote-control navigation starts there; when
 * nothing is saved, the config's default style is used. Clicking a row dismisses the dialog first
 * and then passes that style to onSelected. The column is wrapped in a RotateLayout set to
 * clockwise.
 */
package com.example.zoushitu.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.util.StylePrefs
import com.example.zoushitu.view.RotateLayout

/**
 * 多样式彩种的样式选择框：遥控器上下移动，OK/点击选中后回调并关闭，返回键关闭不选。
 * 与主界面一样顺时针旋转 90°。
 */
class StylePickerDialog(
    context: Context,
    private val config: StyleConfig.LotteryConfig,
    private val onSelected: (StyleConfig.StyleItem) -> Unit
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window background is transparent so only the rounded panel shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val density = context.resources.displayMetrics.density
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Sizes are given in dp and multiplied by density; at density 2, for example, 24 dp
            // becomes 48 px.
            setPadding((24 * density).toInt(), (16 * density).toInt(), (24 * density).toInt(), (16 * density).toInt())
            background = GradientDrawable().apply { setColor(Color.parseColor("#1E2D4F")); cornerRadius = 12 * density }
        }
        list.addView(TextView(context).apply {
            text = "选择 ${config.name} 样式"
            textSize = 22f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        val saved = StylePrefs.getStyle(context, config.key)
        config.styles.forEach { style ->
            val item = TextView(context).apply {
                text = style.styleName
                textSize = 20f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                isFocusable = true
                isClickable = true
                background = StateListDrawable().apply {
                    // The focused state must be added first, because StateListDrawable picks the
                    // first matching entry and the empty state set matches every state.
                    addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor("#E0A526")))
                    addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
                }
                setPadding(0, (10 * density).toInt(), 0, (10 * density).toInt())
                setOnClickListener {
                    dismiss()
                    onSelected(style)
                }
            }
            list.addView(item, LinearLayout.LayoutParams((220 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
            // Focus is requested inside post so it runs after the row is attached and laid out.
            if (style.styleId == (saved ?: config.defaultStyle.styleId)) item.post { item.requestFocus() }
        }
        setContentView(RotateLayout(context).apply {
            setRotationMode("clockwise")
            addView(list)
        })
    }
}
