/*
 * Stateless helpers for the language of the current locale, a lookup among running services, and
 * the minutes:seconds text used for audio times.
 */
package kr.or.selrorex.worldsummit.util

import android.app.ActivityManager
import android.content.Context

object CommonUtil {

    /**
     * The device's language code, such as "ko" or "en".
     */
    @JvmStatic
    fun getLang(context: Context): String {
        // Reads the primary locale of the current configuration; under the "ko" qualifier in
        // MainActivityTest this yields "ko".
        @Suppress("DEPRECATION")
        return context.resources.configuration.locale.language
    }

    /**
     * Whether a running service has the class name className.
     */
    @JvmStatic
    fun isServiceRunning(context: Context, className: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every entry the system will list; only the class name is
        // compared, not the package.
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className == service.service.className)
                return true
        }
        return false
    }

    /**
     * Milliseconds as "mm:ss", two digits each; the minutes may pass 59.
     */
    @JvmStatic
    fun getChangeTime(time: Long): String {
        // Integer division drops leftover milliseconds: 65999 gives 65 seconds, then 1 minute and
        // 5 seconds, so "01:05"; 3661000 gives "61:01".
        val seconds = time / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
