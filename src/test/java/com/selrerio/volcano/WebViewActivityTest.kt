/*
 * Robolectric tests of WebViewActivity, the consent screen. Each test starts it through launch()
 * and then drives its WebView by calling the installed WebViewClient callbacks directly, or by
 * calling the object registered under the name "Android" as page script would. The outcomes are
 * read from view visibility, the shadow WebView's loads, and the next started activity. Timed
 * behaviour depends on Robolectric's paused main looper: idle advances the clock and runs only the
 * tasks that have fallen due.
 */
package com.selrerio.volcano

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.unity3d.player.UnityPlayerActivity
import com.yandex.metrica.YandexMetrica
import kotlinx.android.synthetic.main.activity_web_view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun start() = launch().get() as WebViewActivity
    /**
     * This is the object that the page calls as window.Android, and calling it from a test stands
     * in for the page's script.
     */
    private fun WebViewActivity.bridge() = shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface
    private fun WebViewActivity.client() = shadowOf(web).webViewClient
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Opening the game means that UnityPlayerActivity was started and that this screen finished,
     * so that Back cannot return to it.
     */
    private fun assertGameOpened(activity: Activity) {
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "de")
    fun firstLaunchLoadsConsentPageAndShowsItWhenFinished() {
        // With the qualifier de, the operator name "Big Telecom" is expected in the URL as
        // language=de and mno=Big_Telecom, with the space turned into an underscore.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("Big Telecom")
        val activity = start()
        val url = "https://redirect.example/rd2/0pDD1rA/gdpr-s?language=de&mno=Big_Telecom"
        assertEquals(url, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.web.settings.javaScriptEnabled)
        assertEquals(View.VISIBLE, activity.progress_bar.visibility)
        assertEquals(View.GONE, activity.web.visibility)

        // Robolectric loads no page, so the page events are fed to the client by hand.
        activity.client().onPageStarted(activity.web, url, null)
        assertTrue(activity.swipe_layout.isRefreshing)
        activity.client().onPageFinished(activity.web, url)
        assertFalse(activity.swipe_layout.isRefreshing)
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(View.GONE, activity.progress_bar.visibility)
    }

    @Test
    fun returningUserOpensTheGameAtOnce() {
        // A stored gdprWasOpened flag in the "local" preferences makes the activity skip the page
        // entirely.
        app.getSharedPreferences("local", 0).edit().putBoolean("gdprWasOpened", true).commit()
        val activity = start()
        assertGameOpened(activity)
        assertNull(shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun acceptOpensTheGameAndALaterStartSkipsThePage() {
        val activity = start()
        activity.bridge().acceptGDPR()
        assertGameOpened(activity)
        // A fresh start also opens the game, so accepting must have stored the flag that
        // returningUserOpensTheGameAtOnce sets by hand.
        assertGameOpened(start())
    }

    @Test
    fun declineShowsTheSnackbarAndOpensNothing() {
        val activity = start()
        activity.bridge().declineGDPR()
        // The snackbar is shown through a posted task, so the looper must run once before its text
        // exists.
        idle(0)
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.decline_gdpr), text!!.text.toString())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shownAdvAndGdprAreReportedToMetrica() {
        val activity = start()
        mockStatic(YandexMetrica::class.java, CALLS_REAL_METHODS).use { metrica ->
            activity.bridge().didShowAdv()
            activity.bridge().didShowGDPR()
            metrica.verify { YandexMetrica.reportEvent("didShowAdv") }
            metrica.verify { YandexMetrica.reportEvent("didShowGDPR") }
        }
    }

    @Test
    fun noConnectionShowsPullToRefreshAndARefreshShowsThePageAgain() {
        val activity = start()
        // Code -6 is WebViewClient.ERROR_CONNECT and -2 is ERROR_HOST_LOOKUP; the test expects
        // only the second to show the pull-to-refresh view, while the first keeps the progress bar
        // up.
        activity.client().onReceivedError(activity.web, -6, "connect", null)
        assertEquals(View.GONE, activity.swipe_layout.visibility)
        assertEquals(View.VISIBLE, activity.progress_bar.visibility)

        activity.client().onReceivedError(activity.web, -2, "host lookup", null)
        assertEquals(View.INVISIBLE, activity.web.visibility)
        assertEquals(View.VISIBLE, activity.swipe_layout.visibility)
        assertEquals(View.GONE, activity.progress_bar.visibility)

        // SwipeRefreshLayout has no public getter for its listener, so the private mListener is
        // read and called as a user's swipe would call it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.swipe_layout, "mListener").onRefresh()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        // The page is shown again exactly 1000 ms after the refresh: it is still hidden at 999 ms
        // and visible at 1000 ms.
        idle(999)
        assertEquals(View.INVISIBLE, activity.web.visibility)
        idle(1)
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(View.GONE, activity.swipe_layout.visibility)
    }

    @Test
    fun linkLoadsInTheSameWebView() {
        val activity = start()
        activity.client().shouldOverrideUrlLoading(activity.web, "https://redirect.example/terms")
        assertEquals("https://redirect.example/terms", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun backStepsBackInThePageElseLeaves() {
        val activity = start()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun immersiveFlagsAreSetAgainWhileVisibleOnly() {
        // The controller is kept so that the activity can be paused and stopped later.
        val controller = launch()
        val decor = controller.get().window.decorView
        decor.systemUiVisibility = 0
        // Within 1.5 s, a task puts the immersive flags back after they have been cleared.
        idle(1500)
        assertEquals((controller.get() as WebViewActivity).flags, decor.systemUiVisibility)
        controller.pause().stop()
        decor.systemUiVisibility = 0
        // After stop, the flags are not set again, even after 3 s.
        idle(3000)
        assertEquals(0, decor.systemUiVisibility)
    }

    @Test
    fun keyboardShrinksTheContentToTheVisibleFrame() {
        val activity = start()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
        val height = content.rootView.height
        // With a root height of 1000, a display of 500 makes the content 500 high, while a display
        // of 800 leaves it at the full 1000, so the activity shrinks for a drop of half but not
        // for a drop of a fifth.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        display.setHeight(height / 2)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(height / 2, content.layoutParams.height)
        display.setHeight(height - height / 5)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(height, content.layoutParams.height)
    }
}
