/*
 * A WebChromeClient with no overrides, so every chrome callback keeps the platform's default
 * behaviour.
 */
package com.selrerio.volcano

import android.webkit.WebChromeClient

class OpenWebChromeClient internal constructor() : WebChromeClient() {

}
