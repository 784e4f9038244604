package net.belteria.common.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RequestPermissionActivity : Activity() {

    companion object {

        /**
         * Holds the caller's continuation; only one request can be in flight at a time.
         */
        var continuation: Continuation<Boolean>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions =
            intent.getStringExtra("Permissions")?.split(",")?.toTypedArray() ?: throw IllegalArgumentException("No Permissions to request given!")
        ActivityCompat.requestPermissions(this, permissions, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result means the request was cancelled
        val isGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        continuation?.resume(isGranted)
        // Cleared so a later callback cannot resume twice.
        continuation = null
        finish()
    }
}
