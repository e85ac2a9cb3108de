/*
 * Checks once whether a given package is installed and caches the answer in the private "AppPipe"
 * shared preferences. Every later call returns that first answer, whatever package name it passes.
 */
package com.sdk.checkertraffick

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

class AppPipe {
    // Only the first call checks the package; later calls return the stored result.
    @JvmOverloads
    fun checkSource(context: Context, packageName: String = DEFAULT_PACKAGE_NAME): Boolean{
        if (!isFirstLaunch(context)) return checkOldResult(context)
        val packageManager = context.packageManager
        try {
            // Throws NameNotFoundException when the package is absent; the returned info is
            // unused, only whether the call succeeds matters.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            val prefs = context.getSharedPreferences(PREFS_APP_PIPE, Context.MODE_PRIVATE)
            // The flag and the result go in one edit, and apply() saves them asynchronously.
            prefs.edit().apply {
                putBoolean(PREFS_IS_FIRST, false)
                putBoolean(PREFS_OLD_RESULT, true)
                apply()
            }
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            Log.e("AppPipe", "app not installed: $packageName")
        }
        // Reached only after the lookup failed; storing false makes later calls return false too.
        val prefs = context.getSharedPreferences(PREFS_APP_PIPE, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean(PREFS_IS_FIRST, false)
            putBoolean(PREFS_OLD_RESULT, false)
            apply()
        }
        return false
    }

    private fun isFirstLaunch(context: Context): Boolean{
        val prefs = context.getSharedPreferences(PREFS_APP_PIPE, Context.MODE_PRIVATE)
        // Defaults to true while the key was never written, so the first call runs the check.
        return prefs.getBoolean(PREFS_IS_FIRST, true)
    }

    private fun checkOldResult(context: Context): Boolean{
        val prefs = context.getSharedPreferences(PREFS_APP_PIPE, Context.MODE_PRIVATE)
        // Defaults to false when no result is stored.
        return prefs.getBoolean(PREFS_OLD_RESULT, false)
    }

    companion object {
        private const val DEFAULT_PACKAGE_NAME = "exampleuser.oncreate.pfi"
        private const val PREFS_APP_PIPE = "AppPipe"
        private const val PREFS_IS_FIRST = "isFirst"
        private const val PREFS_OLD_RESULT = "oldResult"
    }

}
