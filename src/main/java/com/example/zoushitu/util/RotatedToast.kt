/*
 * Shows a message as a dark rounded panel rotated 90 degrees inside a full-screen translucent
 * dialog, then closes it after a delay. One dialog is tracked at a time: each show dismisses the
 * previous one first, and the delayed close clears the shared reference only if no newer dialog
 * replaced it. The window takes no focus or touches, so the screen underneath stays usable.
 */
package com.example.zoushitu.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 旋转90度的自定义消息提示工具类（Dialog方案）
 */
object RotatedToast {

    /**
     * Singleton state shared by all callers; holds the dialog most recently shown.
     */
    private var currentDialog: Dialog? = null

    /**
     * 显示旋转的消息提示（短时间）
     */
    fun showShort(context: Context, message: String) {
        // Durations are in milliseconds, as Handler.postDelayed expects.
        show(context, message, 2000)
    }

    /**
     * 显示旋转的消息提示（长时间）
     */
    fun showLong(context: Context, message: String) {
        show(context, message, 3500)
    }

    private fun show(context: Context, message: String, duration: Long) {
        try {
            // 关闭之前的Dialog
            currentDialog?.dismiss()

            // 获取屏幕尺寸
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            // 创建Dialog
            val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            
            // 创建根布局
            val rootLayout = FrameLayout(context)
            
            // 创建内容容器
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                
                // 设置背景
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#E6000000"))
                    cornerRadius = dpToPx(context, 16f)
                }
                
                // 设置内边距
                val padding = dpToPx(context, 30f).toInt()
                setPadding(padding, padding, padding, padding)
                
                // 设置布局参数
                val containerWidth = (screenHeight * 0.7f).toInt()
                layoutParams = FrameLayout.LayoutParams(
                    containerWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            }
            
            // 创建消息文本
            val textView = TextView(context).apply {
                text = message
                textSize = 24f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setLineSpacing(dpToPx(context, 10f), 1.0f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            
            container.addView(textView)
            rootLayout.addView(container)
            
            // 旋转容器90度
            container.rotation = 90f

            dialog.setContentView(rootLayout)
            
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                setGravity(Gravity.CENTER)
                // Not focusable and not touchable, so key and touch input go to the window below
                // instead of this dialog.
                addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            }
            
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            currentDialog = dialog

            // 延迟关闭
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    dialog.dismiss()
                    // A later show may already have replaced the reference; clearing it only when
                    // it still points here keeps the newer dialog reachable for dismissal.
                    if (currentDialog == dialog) {
                        currentDialog = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, duration)
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }
}
