/*
 * Robolectric unit tests for the common utilities: ISO 8601 parsing and formatting, local DateTime
 * fields and arithmetic, reading a JWT payload, writing a log file with level filtering, and
 * notification permission requests that overlap. Each test builds its own inputs, and the log and
 * permission tests run against the Robolectric application.
 */
package net.belteria.common

import android.Manifest
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import net.belteria.common.http.jwt.JWT
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.LogFileHelper
import net.belteria.common.logger.Logging
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.Permissions
import net.belteria.common.util.RequestPermissionActivity
import net.belteria.common.util.requestNotificationPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    @Test
    fun iso8601ReadsZuluAndOffsetsAndWritesUtc() {
        val zulu = ISO8601Formatter.parse("2026-03-01T10:15:30.500Z")!!
        // The .500 fraction comes through as half a second in secondsSince1970.
        assertEquals(1772360130.5, zulu.secondsSince1970, 0.0)
        // Offsets with a colon, without a colon and negative offsets all land on the same instant
        // as the Z form; for example, 12:15 at +02:00 is 10:15 UTC.
        assertEquals(zulu, ISO8601Formatter.parse("2026-03-01T12:15:30.500+02:00"))
        assertEquals(zulu, ISO8601Formatter.parse("2026-03-01T10:15:30.500+0000"))
        assertEquals(zulu, ISO8601Formatter.parse("2026-03-01T05:15:30.500-05:00"))
        assertEquals("2026-03-01T10:15:30.500Z", ISO8601Formatter.format(zulu))
        // Text that is not in ISO 8601 form yields null rather than an exception.
        assertNull(ISO8601Formatter.parse("01.03.2026 10:15"))
        assertNull(ISO8601Formatter.parse(""))
    }

    @Test
    fun dateTimeFieldsAndArithmeticAreLocal() {
        val date = DateTime(2024, 2, 29, 23, 59)
        assertEquals(listOf(2024, 2, 29, 23, 59), listOf(date.year, date.month, date.day, date.hour, date.minute))
        // Adding 60 seconds to 23:59 on the leap day crosses into 1 March.
        assertEquals("20240301", (date + 60).date())
        assertEquals(60.0, (date + 60) - date, 0.0)
        // Day 30 of February 2024 rolls over to 1 March, because that month has 29 days.
        assertEquals("1", DateTime(2024, 2, 30).day.toString())
    }

    @Test
    fun jwtGivesTheSubjectAndRefusesOtherStrings() {
        // The payload is encoded URL-safe without padding, as JWT segments are.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"user-7","iat":1}""".toByteArray())
        assertEquals("user-7", JWT.parse("eyJhbGciOiJIUzI1NiJ9.$payload.sig").payload.sub)
        assertThrows(Exception::class.java) { JWT.parse("no token") }
    }

    @Test
    fun logFileHelperWritesTheFilesWhosePathsItReports() {
        val helper = LogFileHelper("BELTERIA_TEST", Context(RuntimeEnvironment.getApplication()))
        helper.addAppender(LoggingLevel.DEBUG)
        Configuration.setLogLevel(LoggingLevel.DEBUG)
        // The debug line is written as level, bracketed logger name, tag and message; the trace
        // line falls below DEBUG and must be dropped.
        Logging.logger("Test").debug("tag") { "written" }
        Logging.logger("Test").trace { "below the level" }
        // single() also checks that the helper reports exactly one file.
        val text = helper.getLogFilePaths().single().let { File(it).readText() }
        assertTrue(text.contains("DEBUG [Test] tag: written"))
        assertTrue(!text.contains("below the level"))
    }

    @Test
    fun overlappingPermissionRequestsEachGetTheirOwnAnswer() {
        val app = RuntimeEnvironment.getApplication()
        val answers = mutableMapOf<String, Boolean>()
        // The unconfined dispatcher runs each launch until it suspends, so both requests have
        // started their activities before any answer arrives.
        CoroutineScope(Dispatchers.Unconfined).apply {
            launch { answers["first"] = Permissions.requestNotificationPermission(app) }
            launch { answers["second"] = Permissions.requestNotificationPermission(app) }
        }
        // The started activities come newest first.
        val activities = List(2) { shadowOf(app).nextStartedActivity }.reversed().map {
            Robolectric.buildActivity(RequestPermissionActivity::class.java, it).create().get()
        }
        // The user answers the second dialog first.
        activities.zip(listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)).reversed().forEach { (activity, answer) ->
            val request = shadowOf(activity).lastRequestedPermission
            // Each activity answers with the request code it was given, so each result must reach
            // its own caller even when the answers come out of order.
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(answer))
        }
        // The first request gets the grant and the second gets the denial, although they were
        // answered in reverse order.
        assertEquals(mapOf("first" to true, "second" to false), answers)
    }
}
