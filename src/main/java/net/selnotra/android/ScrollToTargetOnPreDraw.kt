package net.selnotra.android

import android.view.ViewTreeObserver
import android.widget.ScrollView

// Scrolls to targetY right before the next draw, detaching itself first.
class ScrollToTargetOnPreDraw(
    private val scrollView: ScrollView,
    private val targetY: Int,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing a listener from a dead observer throws, so check isAlive first.
        if (scrollView.viewTreeObserver.isAlive) {
            scrollView.viewTreeObserver.removeOnPreDrawListener(this)
        }
        scrollView.scrollTo(0, targetY)
        // True lets the current frame draw after the scroll.
        return true
    }
}
