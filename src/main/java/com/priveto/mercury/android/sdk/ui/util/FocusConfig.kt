package com.priveto.mercury.android.sdk.ui.util

import android.view.View
import android.view.ViewGroup

import com.gardaza.app.toolkit.TempleAction

/**
 * Focus视图配置DSL
 */
class FocusConfig<V : View> {
    /** 焦点改变回调：(focusedView, hasFocus, isLeftView) */
    var onFocusChange: ((V, Boolean, Boolean) -> Unit)? = null

    /** 自定义事件处理器 */
    var eventHandler: (TempleAction.() -> Unit)? = null

    /** 是否自动请求焦点 */
    var autoRequestFocus: Boolean = false

    /** 自定义布局参数工厂函数 */
    var layoutParamsFactory: ((parent: ViewGroup, view: V) -> ViewGroup.LayoutParams)? = null
}
