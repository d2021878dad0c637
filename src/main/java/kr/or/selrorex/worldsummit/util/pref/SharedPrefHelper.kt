/*
 * Provides typed get and set wrappers around one Android SharedPreferences object held in prefs.
 * prefs must be assigned before any call, because each method dereferences it with !!.
 */
package kr.or.selrorex.worldsummit.util.pref

open class SharedPrefHelper {
    var prefs: android.content.SharedPreferences? = null

    fun getSharedPreferences(key: String, defaultVal: Boolean): Boolean {
        return prefs!!.getBoolean(key, defaultVal)
    }

    fun getSharedPreferences(key: String, defaultVal: String): String {
        // With a non-null default, a missing key yields that default.
        return prefs!!.getString(key, defaultVal)!!
    }

    fun getSharedPreferences(key: String, defaultVal: Int): Int {
        return prefs!!.getInt(key, defaultVal)
    }


    fun setSharedPreferences(key: String, value: Boolean) {
        val editor = prefs!!.edit()
        editor.putBoolean(key, value)
        // commit() writes synchronously to disk on the calling thread before returning.
        editor.commit()
    }

    fun setSharedPreferences(key: String, value: Int) {
        val editor = prefs!!.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun setSharedPreferences(key: String, value: String) {
        val editor = prefs!!.edit()
        editor.putString(key, value)
        editor.commit()
    }
}
