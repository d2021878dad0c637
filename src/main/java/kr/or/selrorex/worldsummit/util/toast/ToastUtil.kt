/*
 * Shows short or long Android toasts from a string resource id or from text, keeping at most one
 * toast from this object on screen. Each overload cancels the toast held in the shared field, then
 * makes, stores and shows a new one, so rapid calls leave only the latest message visible.
 */
package kr.or.selrorex.worldsummit.util.toast

import android.content.Context
import android.widget.Toast

object ToastUtil {
    /**
     * Last toast shown by any overload; null until the first call.
     */
    var toast: Toast? = null

    fun setToast(context: Context, msg: Int) {
        if (toast != null) {
            try {
                toast?.cancel()
            } catch (e: Exception) {

            }
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    fun setToast(context: Context, msg: String?) {
        if (toast != null) {
            try {
                toast?.cancel()
            } catch (e: Exception) {
            }
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    fun setToastLong(context: Context, msg: Int) {
        if (toast != null) {
            try {
                toast?.cancel()
            } catch (e: Exception) {
            }
        }
        // Same cancel-then-replace steps as setToast, but with the LENGTH_LONG duration.
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)
        toast!!.show()
    }

    fun setToastLong(context: Context, msg: String?) {
        if (toast != null) {
            try {
                toast?.cancel()
            } catch (e: Exception) {
            }
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)
        toast!!.show()
    }
}
