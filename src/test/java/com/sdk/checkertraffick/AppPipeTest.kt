/*
 * Robolectric tests of what AppPipe.checkSource is expected to return: the first call checks
 * whether one package is installed, and later calls must return that first answer, even if the
 * package state or the argument changes.
 */
package com.sdk.checkertraffick

import android.content.pm.PackageInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPipeTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun install(name: String) =
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = name })

    @Before
    fun forgetTheCheckOfTheAppStart() {
        // Clearing the AppPipe preferences file makes each test's first call a first check again,
        // so an answer stored earlier cannot decide it.
        context.getSharedPreferences("AppPipe", 0).edit().clear().commit()
    }

    @Test
    fun firstCallFindsTheInstalledPackageAndLaterCallsReturnThatAnswer() {
        install("exampleuser.oncreate.pfi")
        assertTrue(AppPipe().checkSource(context))
        // The package named here is not installed, so true can only come from the answer stored by
        // the call above.
        assertTrue(AppPipe().checkSource(context, "not.installed"))
    }

    @Test
    fun firstCallWithoutThePackageIsStoredToo() {
        assertFalse(AppPipe().checkSource(context))
        install("exampleuser.oncreate.pfi")
        // Installing the package after the first check changes nothing, because the stored false
        // is expected to win.
        assertFalse(AppPipe().checkSource(context))
    }
}
