/*
 * Creates two identical views from one factory and attaches the left one to a parent through
 * setLeft. The right one goes into the matching container on the right binding. That container is
 * looked up first by reading BindingPair's private "map" field with the parent as key. If that
 * fails, the left binding's fields are scanned for the parent and the same field is read from the
 * right binding. If both lookups fail, the right view stays detached and no error is raised. A
 * FocusInfo is then registered with the holder, and a FocusViewHandle wrapping both views is
 * returned.
 */
package com.priveto.mercury.android.sdk.ui.util

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.viewbinding.ViewBinding

import com.priveto.mercury.android.sdk.core.BindingPair

import java.lang.reflect.Field

/**
 * 添加Focus控件的扩展方法
 *
 * @param T 视图绑定类型
 * @param V Focus控件类型
 * @param parent 父容器
 * @param viewFactory Focus控件工厂函数
 * @param focusHolder FocusHolder实例
 * @param focusConfig Focus配置DSL
 * @return 包含两个Focus控件和处理器的FocusViewHandle
 */
fun <T : ViewBinding, V : View> BindingPair<T>.addFocusView(
    parent: ViewGroup,
    viewFactory: () -> V,
    focusHolder: FocusHolder,
    focusConfig: FocusConfig<V>.() -> Unit = {}
): FocusViewHandle<V> {
    // Starts from the defaults (autoRequestFocus false, callbacks and factory null) and applies
    // the caller's DSL on top.
    val config = FocusConfig<V>().apply(focusConfig)

    // 创建两个相同的Focus视图
    val leftView = viewFactory()
    // The factory must return a new instance on each call; a single view cannot be added to two
    // parents.
    val rightView = viewFactory()

    // 生成唯一ID
    val leftViewId = View.generateViewId()
    val rightViewId = View.generateViewId()
    leftView.id = leftViewId
    // Each view gets its own generated id.
    rightView.id = rightViewId

    // 设置相同的tag以便配对
    val pairTag = "focus_${System.currentTimeMillis()}"
    leftView.tag = pairTag
    // Both views get the same tag string, built from the current time in milliseconds.
    rightView.tag = pairTag

    // 使用自定义的布局参数工厂或默认实现
    val leftLayoutParams = config.layoutParamsFactory?.invoke(parent, leftView)
        ?: createDefaultLayoutParams(parent)

    // The factory is called once per view so each view gets its own params object; without a
    // factory, the type is chosen from the parent.
    val rightLayoutParams = config.layoutParamsFactory?.invoke(parent, rightView)
        ?: createDefaultLayoutParams(parent)

    // 添加左边的视图到父容器
    setLeft {
        parent.addView(leftView, leftLayoutParams)
    }

    // Looks up the counterpart of the parent itself, not of the new view; the result is null if
    // the lookup fails or the counterpart is not a ViewGroup.
    val rightContainer = getRightView(parent) as? ViewGroup

    // 将右视图添加到对应的容器中
    if (rightContainer != null) {
        rightContainer.addView(rightView, rightLayoutParams)
    } else {
        // 如果无法获取对应的镜像视图，尝试通过反射找到对应的容器字段
        try {
            // 遍历所有字段找到与parent对应的字段
            val rightField = findParentField(this, parent)
            if (rightField != null) {
                // Reading the same field from right works because both bindings share type T.
                val view = rightField.get(right)
                val vg = view as? ViewGroup
                vg?.addView(rightView, rightLayoutParams)
            }
        } catch (e: Exception) {
        }
    }

    // 创建FocusInfo对象
    val focusInfo = FocusInfo(
        view = leftView,
        eventHandler = config.eventHandler ?: { /* 默认空处理 */ },
        onFocusChange = { hasFocus ->
            updateView {
                val view = if (checkIsLeft()) leftView else rightView
                // checkIsLeft is evaluated when focus changes, not when the view is added.
                val isLeft = checkIsLeft()
                config.onFocusChange?.invoke(view, hasFocus, isLeft)
            }
        }
    )

    // 添加到FocusHolder
    focusHolder.addFocusTarget(focusInfo)

    // 创建返回结果
    val result = FocusViewHandle(
        leftView = leftView,
        rightView = rightView,
        focusInfo = focusInfo,
        focusHolder = focusHolder
    )

    // 如果配置了自动请求焦点，则请求焦点
    if (config.autoRequestFocus) {
        // Focus is requested only after the target has been registered with the holder.
        result.requestFocus()
    }

    return result
}

// 创建布局参数的工具函数
private fun createDefaultLayoutParams(parent: ViewGroup): ViewGroup.LayoutParams {
    // For example, a LinearLayout parent gets LinearLayout.LayoutParams(WRAP_CONTENT,
    // WRAP_CONTENT), and subclasses match their base branch.
    return when (parent) {
        is LinearLayout -> LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        is RelativeLayout -> RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        is FrameLayout -> FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        else -> ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}

/**
 * 查找左侧绑定中引用parent的字段
 */
private fun <T : ViewBinding> findParentField(pair: BindingPair<T>, parent: ViewGroup): Field? {
    return try {
        // Only fields declared on the binding class itself are scanned, not inherited ones.
        val fields = pair.left.javaClass.declaredFields
        for (field in fields) {
            field.isAccessible = true
            // Compares by identity; the first field holding this exact instance wins.
            if (field.get(pair.left) === parent) {
                return field
            }
        }
        null
    } catch (e: Exception) {
        // Any reflection failure is treated as not found.
        null
    }
}

// 通过反射读取BindingPair内部的映射，找到与给定左侧视图对应的右侧视图
private fun <T : ViewBinding> BindingPair<T>.getRightView(leftView: View): View? {
    return try {
        // A missing field, a value that is not a Map, or a key that does not map to a View all end
        // as null.
        val mapField = BindingPair::class.java.getDeclaredField("map")
        mapField.isAccessible = true
        val map = mapField.get(this) as? Map<*, *>
        map?.get(leftView) as? View
    } catch (e: Exception) {
        null
    }
}
