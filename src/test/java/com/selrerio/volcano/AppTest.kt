/*
 * Checks App.onCreate under Robolectric. It installs the package that AppPipe looks for, then
 * records static calls to YandexMetrica, Attribute and OneSignal with Mockito's mockStatic, using
 * CALLS_REAL_METHODS so that the real code still runs. The isOrganic attribute and the OneSignal
 * builder are spies returned by the static factories, so the calls that onCreate makes on them can
 * be verified afterwards. The app should activate Metrica with the key resource, set up push, and
 * report isOrganic as false.
 */
package com.selrerio.volcano

import android.content.pm.PackageInfo
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.BooleanAttribute
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.argThat
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startActivatesMetricaAndOneSignalAndReportsAnInstallFromThePackageAsNotOrganic() {
        val app = RuntimeEnvironment.getApplication() as App
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "exampleuser.oncreate.pfi" })
        // Robolectric ran onCreate once before the package was installed, and that run may have
        // stored an answer, so the file is cleared to make the next run check again.
        app.getSharedPreferences("AppPipe", 0).edit().clear().commit()
        // Both spies are built before the static mocks open, so they come from the real factories
        // and not from a recorded call.
        val isOrganic = spy(Attribute.customBoolean("isOrganic"))
        val push = spy(OneSignal.startInit(app))
        mockStatic(YandexMetrica::class.java, CALLS_REAL_METHODS).use { metrica ->
            mockStatic(Attribute::class.java, CALLS_REAL_METHODS).use { attribute ->
                mockStatic(OneSignal::class.java, CALLS_REAL_METHODS).use { oneSignal ->
                    attribute.`when`<BooleanAttribute> { Attribute.customBoolean("isOrganic") }.thenReturn(isOrganic)
                    oneSignal.`when`<OneSignal.Builder> { OneSignal.startInit(app) }.thenReturn(push)
                    // This second onCreate is the run that the mocks record; the first one ran
                    // outside them.
                    app.onCreate()
                }
            }
            val key = app.getString(R.string.key_appmetrica)
            // Only a config whose apiKey equals the key_appmetrica string resource matches this
            // check.
            metrica.verify { YandexMetrica.activate(any(), argThat<YandexMetricaConfig> { it.apiKey == key }) }
            metrica.verify { YandexMetrica.enableActivityAutoTracking(app) }
            metrica.verify { YandexMetrica.reportUserProfile(any()) }
        }
        verify(push).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
        verify(push).unsubscribeWhenNotificationsAreDisabled(true)
        verify(push).init()
        // The package is installed, so the install is expected to count as not organic.
        verify(isOrganic).withValue(false)
    }
}
