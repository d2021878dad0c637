/*
 * Keeps one Volley RequestQueue built from the application context, so the queue holds no
 * activity; getRequestQueue returns null until init runs, and each init replaces the queue.
 */
package kr.or.selrorex.worldsummit.network

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The one Volley request queue of the app.
 */
object VolleyInstance {
    private var mRequestQueue: RequestQueue? = null

    fun init(context: Context) {
        mRequestQueue = Volley.newRequestQueue(context.applicationContext)
    }

    fun getRequestQueue(): RequestQueue? {
        return mRequestQueue
    }
}
