/*
 * Exercises app helpers under Robolectric: preferences read back empty defaults and then stored
 * values, date formatting follows the JVM default time zone, and the toast helpers choose short or
 * long duration while cancelling the earlier toast. The date test changes a process-wide default,
 * so it restores it afterwards.
 */
package kr.or.selrorex.worldsummit.util

import android.widget.Toast

import java.util.TimeZone

import kr.or.selrorex.worldsummit.R
import kr.or.selrorex.worldsummit.util.date.DateUtil
import kr.or.selrorex.worldsummit.util.pref.SharedPreferences
import kr.or.selrorex.worldsummit.util.toast.ToastUtil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The utilities. */
@RunWith(RobolectricTestRunner::class)
class UtilTest {

    /**
     * Robolectric's application for the running test, used as the Context for preferences, toasts
     * and string lookups.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesSaveAndReadBack() {
        val prefs = SharedPreferences.getInstance(app)
        // Unset keys are expected to read as an empty string or 0, not null.
        assertEquals("", prefs.getChurchCode())
        assertEquals(0, prefs.getWeeklyIdx())
        assertEquals("", prefs.getIntroImage())

        prefs.setChurchCode("SEL01")
        prefs.setWeeklyIdx(12)
        prefs.setIntroImage("https://www.event-site.example/intro.png")
        assertEquals("SEL01", prefs.getChurchCode())
        assertEquals(12, prefs.getWeeklyIdx())
        assertEquals("https://www.event-site.example/intro.png", prefs.getIntroImage())
    }

    @Test
    fun dateFormatsInTheDeviceZone() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
            // 2026-12-15 20:00 UTC is already the 16th in Seoul.
            assertEquals("2026-12-16", DateUtil.getDate(1797364800000L, "yyyy-MM-dd"))
        } finally {
            // Restoring in finally keeps the Seoul zone from leaking into other tests in the same
            // JVM, even when the assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun toastShowsShortOrLongAndReplacesTheOneBefore() {
        ToastUtil.setToast(app, R.string.COMMON_OK)
        val first = ShadowToast.getLatestToast()
        assertEquals(app.getString(R.string.COMMON_OK), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, first.duration)

        ToastUtil.setToastLong(app, "Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // Showing the long toast must have cancelled the short one, so only one toast is visible
        // at a time.
        assertTrue(shadowOf(first).isCancelled)
    }
}
