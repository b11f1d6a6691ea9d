/*
 * Small checks on the device's network and on installed packages.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

object IoUtils {
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the result is false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
