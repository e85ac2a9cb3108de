/*
 * Starts the app's services in a fixed order. AppMetrica is activated with the key from resources
 * and tracks activities automatically. OneSignal is set so pushes that arrive while the app is
 * open still show as notifications, and so the device is unsubscribed when notifications are
 * turned off. Last, one custom profile attribute is sent through AppMetrica, which is why it has
 * to be activated first.
 */
package com.selrerio.volcano

import android.app.Application
import com.onesignal.OneSignal
import com.sdk.checkertraffick.AppPipe
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile

class App : Application() {

    override fun onCreate() {

        super.onCreate()

        val config = YandexMetricaConfig
            .newConfigBuilder(getString(R.string.key_appmetrica))
            .build()

        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)

        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init();

        sendAppPipe()
    }

    private fun sendAppPipe() {

        // isOrganic is true exactly when checkSource returns false.
        val isOrganic = AppPipe().checkSource(this).not()

        val attr = Attribute.customBoolean("isOrganic").withValue(isOrganic)

        val profile = UserProfile.newBuilder()
            .apply(attr)
            .build()

        YandexMetrica.reportUserProfile(profile)

    }
}
