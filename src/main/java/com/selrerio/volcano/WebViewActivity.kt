/*
 * A launch screen that shows a remote consent page in a WebView once, then hands off to the Unity
 * player. onCreate builds the page URL from the device language and network operator name. If the
 * stored gdprWasOpened flag is already true, it goes straight to the game. The page calls back
 * through the Android bridge: accepting stores the flag and starts the game, declining shows a
 * snackbar, and the two show events go to AppMetrica. One Handler times pull-to-refresh, and a
 * second keeps immersive mode reapplied while the activity is visible.
 */
package com.selrerio.volcano

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.unity3d.player.UnityPlayerActivity
import com.yandex.metrica.YandexMetrica
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : AppCompatActivity(), GdprsCallback {
    // Created on first use from the UI thread, so it posts to the main looper. It is cleared
    // before each reload and on errors so that a stale refresh task can't fire.
    internal val handler: Handler by lazy {
        Handler()
    }
    val immersiveHandler: Handler by lazy {
        Handler()
    }
    val urlPrefix: String = "https://redirect.example/rd2/"
    var manager: TelephonyManager?=null
    var carrierName : String = ""
    var language : String = ""
    // Sticky immersion lets the bars reappear on a swipe, and the onStart loop hides them again.
    var flags: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        loadingState()
        ResizeWebView.assistActivity(this)
        // networkOperatorName may be empty, which leaves the mno parameter blank.
        manager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        carrierName = manager!!.networkOperatorName.toString()
        language = resources.configuration.locale.language.toLowerCase()
        // Pull-to-refresh is also the retry from the error screen: it reloads, then after 1 s
        // hides the swipe layout and shows the web view, whatever the load's outcome.
        swipe_layout.setOnRefreshListener {
            handler.removeCallbacksAndMessages(null)
            web.reload()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    swipe_layout.isRefreshing = false
                    swipe_layout.visibility = View.GONE
                    web.visibility = View.VISIBLE
                }
            }, 1000);
        }
        // Spaces become underscores before URL-encoding, e.g. operator "My Net" gives mno=My_Net.
        val url = urlPrefix + "0pDD1rA" + "/gdpr-s?language=" + language + "&mno=" + Uri.encode(carrierName.replace(" ", "_"))

        // Only acceptGDPR sets this flag, so a declined or abandoned page is shown again on the
        // next launch.
        if (getSharedPreferences("local", Context.MODE_PRIVATE).getBoolean("gdprWasOpened", false)) {
            startGame()
        } else {
            openWeb(url)
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-apply the immersive flags every 1.5 s while the activity is visible
        immersiveHandler.postDelayed(object : Runnable {
            override fun run() {
                window.decorView.systemUiVisibility = flags
                immersiveHandler.postDelayed(this, 1500);
            }
        }, 1500);
    }

    override fun onStop() {
        super.onStop()
        immersiveHandler.removeCallbacksAndMessages(null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun openWeb(url: String) {
        Log.i("TEST", "open URL = $url")
        val prefs = getSharedPreferences("local", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("first_launch", false)
        editor.apply()

        web.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // Registered as window.Android before the load so the page's script can call it.
        web.addJavascriptInterface(JavascriptInterface(this@WebViewActivity), "Android")
        web.loadUrl(url)
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {

            // Returning true after loadUrl keeps every link and redirect inside this WebView
            // instead of an external browser.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Only a DNS lookup failure switches to the error screen; other errors leave the
                // page as it is.
                if (errorCode == ERROR_HOST_LOOKUP) {
                    showInternetError()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                swipe_layout.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipe_layout.isRefreshing = false
                contentState()
            }
        }

        // This last assignment replaces the plain WebChromeClient set above; both keep the default
        // chrome behaviour.
        web.webChromeClient = OpenWebChromeClient()
    }

    // Error screen: hides the web view, shows the swipe layout for pull-to-retry and cancels any
    // pending refresh task.
    private fun showInternetError() {
        handler.removeCallbacksAndMessages(null)
        web.visibility = View.INVISIBLE
        swipe_layout.isRefreshing = false
        swipe_layout.visibility = View.VISIBLE
        progress_bar.visibility = View.GONE
    }

    // Steps back through the page history before leaving the activity.
    override fun onBackPressed() {
        if (web.canGoBack()) {
            web.goBack()
        } else
            super.onBackPressed()
    }

    private fun startGame() {
        val intent = Intent(this, UnityPlayerActivity::class.java)
        Log.i("TEST", "start game activity")
        startActivity(intent)
        // Finishing removes this screen, so pressing back in the game doesn't return to the
        // consent page.
        finish()
    }

    private fun loadingState() {
        progress_bar.visibility = View.VISIBLE
        web.visibility = View.GONE
    }

    private fun contentState() {
        Log.i("TEST", "contentState")
        web.visibility = View.VISIBLE
        progress_bar.visibility = View.GONE
    }

    // Persists consent so that onCreate skips the page on later launches, then starts the game.
    override fun acceptGDPR() {
        val prefs = getSharedPreferences("local", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("first_launch", false)
        editor.putBoolean("gdprWasOpened", true)
        editor.apply()
        startGame()
    }

    // Nothing is stored, so the page stays open and the user can still accept.
    override fun declineGDPR() {
        Snackbar.make(
            web,
            R.string.decline_gdpr, Snackbar.LENGTH_LONG
        ).show()
    }

    override fun didShowAdv() {
        YandexMetrica.reportEvent("didShowAdv");
    }

    override fun didShowGDPR() {
        YandexMetrica.reportEvent("didShowGDPR");
    }
}
