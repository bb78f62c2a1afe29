/*
 * Watches the touches that pass through this layout to its children, takes over a drag once it
 * moves past the touch slop, and reports it on release as a left or right swipe or as a vertical
 * close. A press that never passes the slop is reported as a single tap instead.
 * onInterceptTouchEvent records the down point and picks the dominant axis. onTouchEvent then
 * judges the finished gesture, and it calls onInterceptTouchEvent itself when no child took the
 * DOWN. Both methods share the down coordinates and the flags, which are reset on each DOWN and
 * after UP or CANCEL.
 */
package com.ralledor.kiosk

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class EmbeddedVideoOverlayContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var onSingleTap: (() -> Unit)? = null
    var onSwipeLeft: (() -> Unit)? = null
    var onSwipeRight: (() -> Unit)? = null
    var onVerticalSwipeClose: (() -> Unit)? = null

    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * 55 dp expressed in pixels; at density 2.0 a horizontal swipe needs 110 px of travel.
     */
    private val horizontalSwipeThresholdPx = resources.displayMetrics.density * 55f
    /**
     * Twice the horizontal distance; abs(dy) is compared, so both upward and downward drags count.
     */
    private val verticalCloseThresholdPx = resources.displayMetrics.density * 110f
    private var downX = 0f
    private var downY = 0f
    /**
     * Set on the first move past the slop and kept until the gesture ends, so the axis is chosen
     * only once per touch.
     */
    private var directionDecided = false
    private var isHorizontalGesture = false
    private var isIntercepting = false

    private val tapGestureDetector = GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // A drag that has already passed the slop must not also be reported as a tap.
                if (!directionDecided) {
                    // Posting runs the callback on a later pass of the message loop, after this
                    // touch event has been dispatched.
                    post { onSingleTap?.invoke() }
                }
                return false
            }
        }
    )

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Let GestureDetector track the sequence so onSingleTapUp can fire;
        // its result is ignored, so it never claims the touch itself.
        tapGestureDetector.onTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                directionDecided = false
                isIntercepting = false
            }

            MotionEvent.ACTION_MOVE -> {
                if (!directionDecided) {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // With a slop of 16 px, a move of dx=20 and dy=5 decides a horizontal gesture;
                    // dx=10 and dy=10 decides nothing yet.
                    if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                        directionDecided = true
                        // When abs(dx) equals abs(dy), the gesture counts as vertical.
                        isHorizontalGesture = abs(dx) > abs(dy)
                        isIntercepting = true
                    }
                }
                // Returning true takes the rest of the gesture from the child, which then receives
                // CANCEL.
                if (isIntercepting) return true
            }

            else -> Unit
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // When no child took the DOWN, the later events come here without onInterceptTouchEvent: judge
        // them there, and keep the DOWN so that the rest of the touch follows it.
        if (!isIntercepting && ev.actionMasked != MotionEvent.ACTION_DOWN) onInterceptTouchEvent(ev)
        // Claiming the DOWN keeps this view as the target, so the later events of the touch reach
        // it.
        if (!isIntercepting) return ev.actionMasked == MotionEvent.ACTION_DOWN

        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> return true
            // CANCEL is judged like UP, so a cancelled drag can still fire a swipe callback.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (isHorizontalGesture) {
                    when {
                        // At density 2.0, dx=-120 fires a left swipe, dx=80 fires nothing, and
                        // dx=115 fires a right swipe.
                        dx <= -horizontalSwipeThresholdPx -> onSwipeLeft?.invoke()
                        dx >= horizontalSwipeThresholdPx -> onSwipeRight?.invoke()
                    }
                } else {
                    if (abs(dy) >= verticalCloseThresholdPx) onVerticalSwipeClose?.invoke()
                }
                // Cleared here so that the next gesture starts undecided, even without a fresh
                // DOWN through onInterceptTouchEvent.
                isIntercepting = false
                directionDecided = false
                return true
            }

            else -> return false
        }
    }
}
