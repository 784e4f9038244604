/*
 * Checks and requests notification and location permissions. Each request first checks the current
 * grant and returns true without prompting if it is already held. Otherwise it suspends the caller
 * and registers the continuation with RequestPermissionActivity for a fresh request code. It then
 * starts that activity with the permission name and code as extras and resumes with the activity's
 * grant result.
 */
package net.belteria.common.util

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.core.content.ContextCompat
import kotlin.coroutines.suspendCoroutine
import net.belteria.common.logger.Logging

/**
 * The caller stays suspended until RequestPermissionActivity resumes the continuation stored under
 * this request's code.
 */
suspend fun Permissions.Companion.requestNotificationPermission(context: android.content.Context): Boolean =
    when {
        SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
            // No runtime notification permission before TIRAMISU
            true
        }
        hasNotificationPermission(context) -> true
        else -> {
            // Suspends until RequestPermissionActivity reports the result of this request; each
            // request keeps its continuation under its own request code.
            suspendCoroutine { continuation ->
                val requestCode = RequestPermissionActivity.add(continuation)
                val intent = Intent(context, RequestPermissionActivity::class.java)
                    .apply {
                        putExtra("Permissions", Manifest.permission.POST_NOTIFICATIONS)
                        putExtra("RequestCode", requestCode)
                        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as
                        // the application context, start the activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                context.startActivity(intent)
            }
        }
    }

private fun hasNotificationPermission(context: android.content.Context) = when {
    SDK_INT < Build.VERSION_CODES.TIRAMISU -> true
    else -> {
        checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Wraps ContextCompat and compares against PERMISSION_GRANTED, so a denial or any other result
 * counts as false.
 */
private fun checkPermission(context: android.content.Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

private val logger = Logging.logger("Permissions")

/** The permission requests; the functions here extend its companion. */
class Permissions {
    enum class LocationPermission { WhenInUse, Always }

    companion object
}

/**
 * The grant is judged by ACCESS_FINE_LOCATION alone.
 */
fun hasLocationPermissionImpl(context: Context, permission: Permissions.LocationPermission) =
    checkPermission(context.ctx, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * True whenever fine location is not granted, whether or not coarse location is.
 */
fun hasReducedAccuracyInformationImpl(context: Context) =
    !checkPermission(context.ctx, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Only the GPS provider is checked, and the cast expects the service to be a LocationManager.
 */
fun isLocationServiceEnabledImpl(context: Context): Boolean{
    val service = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE)
    return (service as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)
}

/**
 * Requests ACCESS_FINE_LOCATION the same way the notification request works, returning true
 * without starting an activity when it is already granted.
 */
suspend fun requestLocationPermissionImpl(context: Context, permission: Permissions.LocationPermission): Boolean {
    val hasPermissions = hasLocationPermissionImpl(context, permission)
    logger.debug { "hasPermissions: $hasPermissions" }
    if (hasPermissions) return true
    // Kept under its own request code beside any notification request in flight.
    return suspendCoroutine { continuation ->
        val requestCode = RequestPermissionActivity.add(continuation)
        val intent = Intent(context.ctx, RequestPermissionActivity::class.java)
            .apply {
                putExtra("Permissions", Manifest.permission.ACCESS_FINE_LOCATION)
                putExtra("RequestCode", requestCode)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        context.ctx.startActivity(intent)
    }
}
