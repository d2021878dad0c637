/*
 * Formats an epoch-millisecond timestamp with a SimpleDateFormat pattern, using the default time
 * zone and locale.
 */
package kr.or.selrorex.worldsummit.util.date

import java.text.SimpleDateFormat
import java.util.Calendar

object DateUtil {
    fun getDate(time :Long, format :String) :String{
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        return SimpleDateFormat(format).format(cal.time)
    }
}
