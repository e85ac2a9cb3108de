/*
 * Shrinks the activity's content view to the visible window area while the soft keyboard is open
 * and restores full height when it closes. The constructor runs only through assistActivity. It
 * takes the first child of android.R.id.content, caches its FrameLayout params and registers a
 * global-layout listener. The listener holds the instance, so the caller needs no reference to it.
 */
package com.selrerio.volcano

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class ResizeWebView private constructor(activity: Activity) {
    private val mChildOfContent: View
    /**
     * Starts at 0, so the first layout pass always recomputes the height.
     */
    private var usableHeightPrevious = 0
    private val frameLayoutParams: FrameLayout.LayoutParams
    /**
     * Runs on every layout pass but acts only when the visible height changed. Example: root 2000
     * and visible 1200 give a difference of 800, which is over 500, so the height becomes 1200;
     * visible 1900 gives 100, so the height goes back to 2000.
     */
    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val rootView: View = mChildOfContent.rootView
            val heightDifference = rootView.height - usableHeightNow
            // A drop of more than a quarter of the height is taken as the soft keyboard
            if (heightDifference > rootView.height / 4) {
                frameLayoutParams.height = rootView.height - heightDifference
            } else {
                frameLayoutParams.height = rootView.height
            }
            mChildOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    /**
     * Height of the visible window frame, so it excludes the status bar and an open keyboard.
     */
    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        return r.bottom - r.top
    }

    companion object {
        fun assistActivity(activity: Activity) {
            ResizeWebView(activity)
        }
    }

    init {
        // Must run after setContentView; both casts throw if content isn't a FrameLayout or its
        // child's params aren't FrameLayout.LayoutParams.
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        mChildOfContent = content.getChildAt(0)
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener {
            possiblyResizeChildOfContent()
        }
        frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
    }
}
