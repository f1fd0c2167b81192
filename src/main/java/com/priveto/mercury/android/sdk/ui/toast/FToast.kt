/*
 * Shows a toast whose content is a MirrorContainerView filled through a view binding. A string
 * resource is resolved to text and passed on. The text path uses PrivetoToastBinding and puts the
 * text into tvToast. showCustom lets a caller supply any binding class and a block that fills it.
 * Every toast is anchored to the top edge and stretched horizontally, offset down by yOffset.
 */
package com.priveto.mercury.android.sdk.ui.toast

import android.app.Application
import android.view.Gravity
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.viewbinding.ViewBinding

import com.priveto.mercury.android.sdk.MercurySDK
import com.priveto.mercury.android.sdk.core.BindingPair
import com.priveto.mercury.android.sdk.databinding.PrivetoToastBinding
import com.priveto.mercury.android.sdk.ext.dp
import com.priveto.mercury.android.sdk.ui.wiget.MirrorContainerView

import java.lang.reflect.InvocationTargetException

object FToast {
    /**
     * Read once, when the object is first initialized, so MercurySDK.mApplication must already be
     * set by then; every later toast reuses this value.
     */
    private val mApp: Application = MercurySDK.mApplication

    private fun showToast(toastView: MirrorContainerView, isShort: Boolean, yOffset: Int) {
        val toast = Toast(mApp)
        toast.view = toastView
        toast.duration = if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        // The x offset is 0 and yOffset is measured down from the top; the default is 200.dp.
        toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, yOffset)
        toast.show()
    }

    @JvmOverloads
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun show(@StringRes msgResId: Int, isShort: Boolean = true, yOffset: Int = 200.dp) {
        // Resolved against the application's resources, then handled exactly like a plain string.
        show(mApp.getString(msgResId), isShort, yOffset)
    }

    @JvmOverloads
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun show(msg: String, isShort: Boolean = true, yOffset: Int = 200.dp) {
        showCustom(
            msg,
            isShort,
            yOffset,
            PrivetoToastBinding::class.java,
            { pair, text -> pair.updateView { tvToast.text = text } },
        )
    }

    @JvmOverloads
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun <T : ViewBinding> showCustom(
        msg: String,
        isShort: Boolean = true,
        yOffset: Int = 200.dp,
        bindingClz: Class<T>,
        initViewBlock: (BindingPair<T>, String) -> Unit
    ) {
        val view = MirrorContainerView(mApp).also {
            // The block gets the pair returned by bindTo together with the message before the
            // toast is shown, so all content must be set inside it.
            initViewBlock(it.bindTo(bindingClz), msg)
        }
        showToast(view, isShort, yOffset)
    }
}
