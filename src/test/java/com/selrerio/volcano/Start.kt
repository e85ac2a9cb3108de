/*
 * Holds a manual run of the app and launch(), which WebViewActivityTest uses to start whichever
 * activity the manifest marks as the launcher.
 */
package com.selrerio.volcano

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Starts the app under Robolectric as Android does: Robolectric makes the Application that the
// manifest names, and the activity started is the manifest's launcher. Not a test (README).
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        launch()
        // Runs the main looper's tasks that fall due within three seconds, so delayed posts made
        // at startup also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }
}

fun launch(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // Throws if the manifest declares no launcher activity for this package.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start, postCreate, resume and visible, so tests
    // get it in the resumed state.
    return Robolectric.buildActivity(launcher, intent).setup()
}
