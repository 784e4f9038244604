/*
 * Gathers device and app descriptors once, at construction: OS release, model, a device name, and
 * the app's version, label and package name. Each value is read through the Android context that
 * the passed Context exposes as ctx.
 */
package net.belteria.common.util

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

class DeviceInfo(
    context: Context
) {
    val name = "Android"
    val version: String = Build.VERSION.RELEASE
    val deviceName = getDeviceName(context)
    val deviceModel: String = Build.MODEL
    val appVersion: String = getAppVersion(context)
    val appName: String = getAppName(context)
    val appIdentifier: String = getAppIdentifier(context)

    private fun getDeviceName(context: Context): String {
        // Up to Android S the Bluetooth name setting is tried first. If it returns null, or on
        // newer SDKs, the global device name is used, then Build.MODEL.
        return Build.VERSION.SDK_INT.takeIf { it <= Build.VERSION_CODES.S }
            ?.let {
                Settings.Secure.getString(context.ctx.contentResolver, "bluetooth_name")
            }
            ?: Settings.Global.getString(context.ctx.contentResolver, Settings.Global.DEVICE_NAME)
            ?: Build.MODEL
    }

    private fun getAppName(context: Context): String {
        val applicationInfo = context.ctx.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means there is no string resource, so the plain label text is used
        // instead.
        return if (stringId == 0)
            applicationInfo.nonLocalizedLabel.toString()
        else
            context.ctx.getString(stringId)
    }

    private fun getAppIdentifier(context: Context): String {
        return context.ctx.packageName
    }

    @Suppress("DEPRECATION")
    private fun getAppVersion(context: Context): String {
        val pm = context.ctx.packageManager
        val packageName = context.ctx.packageName

        // TIRAMISU and newer take the flags object, while older releases use the int overload,
        // hence the deprecation suppression.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            pm.getPackageInfo(packageName, 0)
        }

        // Throws if the package reports no version name.
        return info.versionName!!
    }
}
