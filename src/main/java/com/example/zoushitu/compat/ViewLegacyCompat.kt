/*
 * Reads and writes a View's foreground Drawable through reflection. It returns null or does
 * nothing below API 23, or when the lookup or the call throws. Both Method handles are looked up
 * once, on first use, and then reused. The two functions at the end expose the setter under
 * explicit JVM names for Java callers.
 */
package com.example.zoushitu.compat

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import java.lang.reflect.Method

private val getForegroundMethod: Method? by lazy(LazyThreadSafetyMode.NONE) {
    try {
        View::class.java.getMethod("getForeground")
    } catch (_: Throwable) {
        null
    }
}

private val setForegroundMethod: Method? by lazy(LazyThreadSafetyMode.NONE) {
    try {
        View::class.java.getMethod("setForeground", Drawable::class.java)
    } catch (_: Throwable) {
        null
    }
}

// View foreground accessed reflectively; a no-op below API 23
var View.safeForeground: Drawable?
    get() {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            null
        } else {
            try {
                getForegroundMethod?.invoke(this) as? Drawable
            } catch (_: Throwable) {
                null
            }
        }
    }
    set(value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        try {
            setForegroundMethod?.invoke(this, value)
        } catch (_: Throwable) {
        }
    }

// Call forms of the setter above: view.setSafeForeground(d) and setSafeForeground(view, d).
@JvmName("applySafeForeground")
fun View.setSafeForeground(drawable: Drawable?) { safeForeground = drawable }

/**
 * Distinct JVM names are needed because the property setter, the extension and this function would
 * all compile to the same static setSafeForeground(View, Drawable) signature.
 */
@JvmName("applySafeForegroundTo")
fun setSafeForeground(view: View, drawable: Drawable?) { view.safeForeground = drawable }
