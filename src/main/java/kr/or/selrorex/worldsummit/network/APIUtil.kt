/*
 * Builds and queues Volley string requests for the app's HTTP calls. getHttpRequestVO logs the
 * URL, an always-empty header map and the parameters, then hands them to sendRequest. sendRequest
 * wraps them in a StringRequest that supplies those maps as headers and form parameters and
 * decodes the response body as UTF-8. The request is added to the queue held by VolleyInstance,
 * initialising it first when it has none. The two open listener classes only log results and can
 * be subclassed by callers that need the response.
 */
package kr.or.selrorex.worldsummit.network

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest

import java.io.UnsupportedEncodingException
import java.util.HashMap

import org.json.JSONException

object APIUtil {
    private val TAG = APIUtil::class.java.simpleName
    private var mContext: Context? = null

    fun getHttpRequestVO(
        mCtx: Context,
        method: Int,
        url: String,
        obj: Map<String, String>?,
        response: Response.Listener<String>,
        response_error: Response.ErrorListener
    ) {
        mContext = mCtx

        val headers = HashMap<String, String>()

        Log.d(TAG, "# Url : $url")
        Log.d(TAG, "# headerStr : $headers")
        Log.d(TAG, "# bodyStr : $obj")


        sendRequest(mCtx, method, url, obj, headers, response, response_error)

    }

        private fun sendRequest(
            mCtx: Context,
            method: Int,
            url: String,
            obj: Map<String, String>?,
            headers : HashMap<String, String>,
            response: Response.Listener<String>,
            response_error: Response.ErrorListener
        ) {

        val request: StringRequest = object : StringRequest(
            method, url,
            response,
            response_error
        ) {


            override fun getHeaders(): Map<String, String> {
                return headers
            }

            // Volley sends these as a form-encoded body only for POST and PUT; a null map means no
            // body, and for GET the values are not appended to the URL.
            override fun getParams(): Map<String, String>? {
                return obj
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                try {
                    Log.d(TAG, "# onSuccess.headers : " + response.headers)
                    // The bytes are decoded as UTF-8 whatever charset the Content-Type header
                    // names, while the cache entry is still built from the response headers.
                    val jsonString = String(
                        response.data,
                        Charsets.UTF_8
                    )
                    return Response.success(
                        jsonString,
                        HttpHeaderParser.parseCacheHeaders(response)
                    )
                } catch (e: UnsupportedEncodingException) {

                    return Response.error(ParseError(e))
                } catch (e: JSONException) {

                    return Response.error(ParseError(e))
                }
            }
        }

        // 25 s timeout, no retries
        request.retryPolicy = DefaultRetryPolicy(
            25000,
            0,
            0f
        )

        // When no queue exists, VolleyInstance.init runs with the caller's context before the
        // request is added.
        if (VolleyInstance.getRequestQueue() != null) {
            VolleyInstance.getRequestQueue()?.add(request)
        } else {
            VolleyInstance.init(mCtx)
            VolleyInstance.getRequestQueue()?.add(request)
        }
    }


    open class ResponseListener : Response.Listener<String> {
        override fun onResponse(response: String) {
            Log.d(
                TAG,
                "# onSuccess.response : $response"
            )
        }
    }

    open class ResponseErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            Log.d(
                TAG,
                "# onFailure.errorResponse : " + error.message
            )
        }
    }
}
