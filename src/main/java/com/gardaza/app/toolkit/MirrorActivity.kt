package com.gardaza.app.toolkit

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Activity that shows its layout twice, side by side.
 * The content view is a [screen] frame holding, from bottom to top:
 * [eyes] : two inflated copies of the activity layout, left and right.
 * [lensLayer] : optional full-screen layer; hides [eyes] while shown.
 * [moduleLayer] : optional full-screen layer, kept above [lensLayer].
 * [micSign] : optional voice sign, kept above everything else.
 */
abstract class MirrorActivity<VB : ViewBinding>(private val inflate: (LayoutInflater) -> VB) : AppCompatActivity() {
    protected lateinit var mBindingPair: BindingPair<VB>
    private lateinit var screen: FrameLayout
    private lateinit var eyes: LinearLayout
    private var moduleLayer: View? = null
    private var lensLayer: View? = null
    private var micSign: View? = null
    private var signWords: String? = null
    private var signAbove: String? = null
    /**
     * tryEmit never suspends; gestures emitted while no collector is active are dropped, since
     * there is no replay.
     */
    private val gestures = MutableSharedFlow<TempleAction>(extraBufferCapacity = 16)
    internal var temple: Temple = Temple.UNKNOWN

    /** Hot stream of temple gestures. */
    val templeActions: SharedFlow<TempleAction> = gestures.asSharedFlow()

    private val timers = Handler(Looper.getMainLooper())
    /**
     * Built on first touch; each scheduled callback returns a canceller that removes only that
     * Runnable from the main-looper handler.
     */
    private val reader: TempleGestures by lazy {
        TempleGestures(
            ViewConfiguration.getDoubleTapTimeout().toLong(),
            ViewConfiguration.getLongPressTimeout().toLong(),
            schedule = { delayMs, fire ->
                val task = Runnable { fire() }
                timers.postDelayed(task, delayMs)
                val cancel = { timers.removeCallbacks(task) }
                cancel
            },
            onGesture = { gestures.tryEmit(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two separate inflations, because a View can have only one parent; each half gets its own
        // tree.
        val (left, right) = inflate(layoutInflater) to inflate(layoutInflater)
        mBindingPair = BindingPair(left, right)
        eyes = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Width 0 with weight 1 on both halves splits the width evenly.
            addView(left.root, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(right.root, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        screen = FrameLayout(this).apply {
            addView(eyes, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(screen)
    }

    /**
     * Replaces the lens layer; [eyes] are hidden while a lens layer is set.
     */
    protected fun showLensLayer(layer: View?) {
        // Passing null only removes the current lens layer.
        lensLayer?.let(screen::removeView)
        lensLayer = layer
        if (layer != null) {
            screen.addView(layer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
            eyes.visibility = View.INVISIBLE
        } else {
            eyes.visibility = View.VISIBLE //Don't forget to show eyesight when lens layer disabled
        }
        // addView put the lens layer on top, so the module layer and mic sign are raised again to
        // keep their order.
        moduleLayer?.bringToFront() // Module stays above lens layer
        micSign?.bringToFront() // Mic is on top of all(including lens)
    }

    protected fun showModuleLayer(layer: View?) {
        moduleLayer?.let(screen::removeView)
        moduleLayer = layer
        if (layer != null) {
            // A new module layer starts invisible even if the previous one was shown.
            layer.visibility = View.INVISIBLE // Hidden until setModuleLayerShown(true)
            screen.addView(layer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        }
        micSign?.bringToFront() // Mic is on top of all
    }

    /**
     * Shows a voice sign at the bottom of both halves of the screen, above all layers.
     * [words] == null removes the sign.
     * [words] will always show as single line.(which means cutting-off occurs)
     * If [cutInMiddle] text will cut in middle instead of at the end.
     * [above] is shown in up to three lines over [words].
     * If [above] == null, it just shows single line.
     *
     * A leading "\u25cf" in [words] is drawn in [MIC_SIGN_COLOR].
     */
    protected fun setModuleVoiceSign(words: String?, cutInMiddle: Boolean = false, above: String? = null) {
        if (words == null) {
            micSign?.let(screen::removeView)
            micSign = null
            signWords = null
            signAbove = null
            return
        }
        // Creates mic view obj if pairwise layout not created
        val layout = micSign as? LinearLayout ?: LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            repeat(2) {
                val outer = FrameLayout(context)
                val vertical = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                // Above text, optional and hidden until [above] is set.
                vertical.addView(TextView(context).apply {
                    setBackgroundColor(0xFF000000.toInt())
                    setTextColor(VOICE_SIGN_TEXT)
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, VOICE_SIGN_ABOVE_PX)
                    maxLines = VOICE_SIGN_ABOVE_LINES
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(VOICE_SIGN_ABOVE_PAD_PX, VOICE_SIGN_ABOVE_PAD_PX, VOICE_SIGN_ABOVE_PAD_PX, 0)
                    visibility = View.GONE
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                // Single line of [words] at a fixed height
                vertical.addView(TextView(context).apply {
                    setBackgroundColor(0xFF000000.toInt())
                    setTextColor(VOICE_SIGN_TEXT)
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, VOICE_SIGN_TEXT_PX)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, VOICE_SIGN_PX))

                outer.addView(vertical, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

                addView(outer, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
        }.also {
            screen.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
            micSign = it
        }

        // Colour a leading mic glyph and toggle ellipsize as cutInMiddle
        val signText = SpannableString(words).apply {
            if (words.startsWith("\u25cf")) {
                // The span covers only index 0, the single glyph.
                setSpan(ForegroundColorSpan(MIC_SIGN_COLOR), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val tail = if (cutInMiddle) TextUtils.TruncateAt.MIDDLE else TextUtils.TruncateAt.END

        // Visit every child
        for (i in 0 until layout.childCount) {
            // These casts rely on the structure built above: each half holds a vertical layout
            // with the above text at 0 and the words at 1.
            val child = layout.getChildAt(i) as FrameLayout
            val vertical = child.getChildAt(0) as LinearLayout
            // Access to [above]
            (vertical.getChildAt(0) as TextView).apply {
                text = above ?: ""
                // GONE rather than INVISIBLE, so with no above text the words line alone sits at
                // the bottom.
                visibility = if (above != null) View.VISIBLE else View.GONE
            }
            // Access to [signText]
            (vertical.getChildAt(1) as TextView).apply {
                ellipsize = tail
                text = signText
            }
        }

        signWords = words
        signAbove = above
        // Layers added after the sign was created would cover it, so it is raised on every update.
        layout.bringToFront()
    }

    /**
     * Toggle module layer visibility without detaching it.
    */
    protected fun setModuleLayerShown(shown: Boolean) {
        // Does nothing when no module layer is set.
        moduleLayer?.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Toggle lens layer visibility without detaching it; eyes under it are the complement.
     */
    protected fun setLensLayerShown(shown: Boolean) {
        // Without a lens layer the eyes keep their current visibility.
        val lens = lensLayer ?: return
        lens.visibility = if (shown) View.VISIBLE else View.INVISIBLE
        eyes.visibility = if (shown) View.INVISIBLE else View.VISIBLE
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The temple is read only on ACTION_DOWN, so a whole gesture is attributed to the
            // device of its first touch.
            temple = Temple.of(event.device?.name)
        }
        // Feed coalesced historical samples first, then the live event.
        for (i in 0 until event.historySize) {
            reader.onTouch(
                TouchSample(TouchSample.Phase.MOVE, event.getHistoricalEventTime(i),
                    event.getHistoricalX(i), event.getHistoricalY(i), event.pointerCount))
        }
        val phase = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> TouchSample.Phase.DOWN
            MotionEvent.ACTION_UP -> TouchSample.Phase.UP
            MotionEvent.ACTION_CANCEL -> TouchSample.Phase.CANCEL
            else -> TouchSample.Phase.MOVE
        }
        reader.onTouch(
            TouchSample(phase, event.eventTime, event.x, event.y, event.pointerCount))
        // Returning true without calling super means child views never receive touches; every
        // event goes only to the gesture reader.
        return true
    }

    override fun onDestroy() {
        // Drops pending gesture timers so none fire after the activity is destroyed.
        timers.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    protected val moduleVoiceSign: String? get() = signWords
    protected val moduleVoiceSignAbove: String? get() = signAbove

    companion object {
        /**
         * Sizes are raw pixels, not dp, so they do not scale with screen density.
         */
        const val VOICE_SIGN_PX = 56
        const val VOICE_SIGN_ABOVE_PX = 24f
        const val VOICE_SIGN_ABOVE_PAD_PX = 12
        const val VOICE_SIGN_ABOVE_LINES = 3
        const val VOICE_SIGN_TEXT_PX = 20f
        const val VOICE_SIGN_TEXT = 0xFFF2EEE4.toInt()
        const val MIC_SIGN_COLOR = 0xFFFF9F0A.toInt()
    }
}
