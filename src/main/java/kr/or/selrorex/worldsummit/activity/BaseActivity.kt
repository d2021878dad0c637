/*
 * Gives each screen a Context reference, one Gson and a centered spinner laid over its layout,
 * plus a helper for dialogs that only their buttons dismiss. onCreate must run before setDialog,
 * since the dialog is built on mCtx. setContent must run before the spinner exists; until then
 * openProgressbar and closeProgressbar change nothing, because they use safe calls.
 */
package kr.or.selrorex.worldsummit.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.google.gson.Gson

import kr.or.selrorex.worldsummit.R

/**
 * Base of the app's screens: the context, a Gson, a progress bar over the layout and dialogs.
 */
open class BaseActivity : Activity() {

    /**
     * Set to the activity itself in onCreate; reading it earlier throws, as it is lateinit.
     */
    lateinit var mCtx: Context
    val gson = Gson()
    var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCtx = this
    }

    /**
     * Sets the layout and lays a hidden progress bar over it.
     */
    fun setContent(layoutResID: Int) {
        setContentView(layoutResID)

        progressBar = ProgressBar(this)
        progressBar!!.visibility = View.GONE
        // Added after setContentView, so it lies in the content frame above the layout;
        // Gravity.CENTER puts it in the middle.
        addContentView(progressBar, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun openProgressbar() {
        progressBar?.visibility = View.VISIBLE
    }

    fun closeProgressbar() {
        progressBar?.visibility = View.GONE
    }

    /**
     * A dialog that only its buttons close: OK calls listener, and a cancel button is shown only
     * when negativeListener is given.
     */
    fun setDialog(title: String, textStr: String, listener: DialogInterface.OnClickListener,
                  negativeListener: DialogInterface.OnClickListener? = null) {
        // Not cancelable, so back presses and outside touches leave the dialog open;
        // MainActivityTest checks this for the network notice.
        val builder = AlertDialog.Builder(mCtx)
                .setTitle(title)
                .setMessage(textStr)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.COMMON_OK), listener)

        if (negativeListener != null)
            builder.setNegativeButton(getString(R.string.COMMON_CANCEL), negativeListener)

        builder.create().show()
    }
}
