/*
 * Extension properties that look up the three views of layout activity_web_view by id on any
 * Activity, where the !! throws a NullPointerException if the activity's current layout lacks that
 * view.
 */
package kotlinx.android.synthetic.main.activity_web_view

import android.app.Activity
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selrerio.volcano.R

// The views of layout activity_web_view, as the kotlin-android-extensions plugin gave them.
val Activity.web: WebView get() = findViewById(R.id.web)!!
val Activity.swipe_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_layout)!!
val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)!!
