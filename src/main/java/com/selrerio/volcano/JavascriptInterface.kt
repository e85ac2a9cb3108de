/*
 * Bridges the page's JavaScript to Kotlin: each annotated method forwards straight to callback, so
 * the page drives consent and ad reporting.
 */
package com.selrerio.volcano

/**
 * WebView runs these calls on its own background thread, not the main thread, and callback is a
 * var so the target can be swapped.
 */
open class JavascriptInterface(var callback: GdprsCallback) {

  @android.webkit.JavascriptInterface
  open fun acceptGDPR() {
      callback.acceptGDPR()
  }

  @android.webkit.JavascriptInterface
  open fun declineGDPR() {
      callback.declineGDPR()
  }

    @android.webkit.JavascriptInterface
    open fun didShowAdv() {
        callback.didShowAdv()
    }

    @android.webkit.JavascriptInterface
    open fun didShowGDPR() {
        callback.didShowGDPR()
    }
}
