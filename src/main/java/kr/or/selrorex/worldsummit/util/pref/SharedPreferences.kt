/*
 * Keeps a single process-wide instance over the app's private preference file. On top of
 * SharedPrefHelper, it exposes typed accessors for the church code, weekly index and intro image
 * keys.
 */
package kr.or.selrorex.worldsummit.util.pref

import android.content.Context

class SharedPreferences : SharedPrefHelper() {

    companion object {
        private var instance: SharedPreferences? = null

        val PREFERENCE_NAME = "kr.or.selrorex.worldsummit"
        val PREFERENCE_CODE = "PREFERENCE_CODE"

        val CHURCHCODE = "CHURCHCODE"
        val WEEKLYIDX = "WEEKLYIDX"
        val INTROIMAGE = "INTROIMAGE"

        /**
         * Only the first call creates the instance and binds it to the file named PREFERENCE_NAME
         * in MODE_PRIVATE; later calls return that instance and ignore their context.
         */
        fun getInstance(context: Context): SharedPreferences {
            if (instance == null) {
                instance = SharedPreferences()
                instance?.prefs =
                    context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            }
            return instance as SharedPreferences
        }
    }

    fun getChurchCode(): String {
        return getSharedPreferences(CHURCHCODE, "")
    }

    fun setChurchCode(value: String) {
        setSharedPreferences(CHURCHCODE, value)
    }

    fun getWeeklyIdx(): Int {
        // Returns 0 when no weekly index has been stored.
        return getSharedPreferences(WEEKLYIDX, 0)
    }

    fun setWeeklyIdx(value: Int) {
        setSharedPreferences(WEEKLYIDX, value)
    }

    fun getIntroImage(): String {
        return getSharedPreferences(INTROIMAGE, "")
    }

    fun setIntroImage(value: String) {
        setSharedPreferences(INTROIMAGE, value)
    }
}
