package net.belteria.common.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RequestPermissionActivity : Activity() {

    companion object {

        /**
         * Holds each caller's continuation under the request code its intent carries, so that
         * requests in flight at the same time each get their own result.
         */
        private val continuations = ConcurrentHashMap<Int, Continuation<Boolean>>()
        private val requestCodes = AtomicInteger()

        /** Keeps [continuation] until its result comes and gives its request code. */
        fun add(continuation: Continuation<Boolean>): Int =
            requestCodes.incrementAndGet().also { continuations[it] = continuation }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions =
            intent.getStringExtra("Permissions")?.split(",")?.toTypedArray() ?: throw IllegalArgumentException("No Permissions to request given!")
        ActivityCompat.requestPermissions(this, permissions, intent.getIntExtra("RequestCode", 0))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result means the request was cancelled
        val isGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Removed so a later callback cannot resume twice.
        continuations.remove(requestCode)?.resume(isGranted)
        finish()
    }
}
