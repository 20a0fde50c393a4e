/*
 * A Volley request that sends a string map as a JSON object body and parses the reply as a
 * JSONObject. Parsing first copies a changed Set-Cookie or Token response header into CookieUtils,
 * and each outgoing request carries a fixed user-agent plus the stored request cookie. If
 * useCommonErrorHandling was called, deliverResponse checks errcode and lets CommonErrorHelper
 * consume a session-overdue reply before the listener sees it.
 */
package com.welvoro.hicampus.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.welvoro.hicampus.util.CookieUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//该类主要是为获取响应头添加cookie与token操作
public class CustomJsonRequest extends JsonRequest<JSONObject> {
	
	 /** Charset for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Created on the first getHeaders call and reused afterwards, so entries put by an earlier
     * call stay in the map.
     */
    private Map<String, String> mHeader;
    /**
     * Read in getBody each time the body is built, so later changes to this map affect what is
     * sent.
     */
    private Map<String, String> mBodyParams;

    /**
     * Held weakly so a queued request does not keep the Context alive; while null, deliverResponse
     * skips the errcode check.
     */
    private WeakReference<Context> weakReference;

    public CustomJsonRequest(String url, Map<String, String> body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The method follows the body: a null map gives GET, any non-null map, even an empty one,
        // gives POST.
        this(body == null ? Method.GET : Method.POST, url, body, listener, errorListener);
    }

    public CustomJsonRequest(int method, String url, Map<String, String> body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Super gets a null body; the retry policy then gives a 20000 ms first timeout and 2
        // retries, with multiplier 1 doubling the wait to 40 s and 80 s.
        super(method, url, null, listener, errorListener);

        mBodyParams = body;
        //此处设置超时时间
        setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
    }

    public void useCommonErrorHandling(Context context) {
        this.weakReference = new WeakReference<Context>(context);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Response<JSONObject> result = null;

        try {
            //获取response中的cookie与token,并判断是否需要存储
            Set<String> keys = response.headers.keySet();
            // Keys are compared case-sensitively, so only headers named exactly "Set-Cookie" and
            // "Token" are stored.
            for (String key: keys){
                if ("Set-Cookie".equals(key)){
                    String newCookie = response.headers.get(key);
                    if (newCookie != null && !newCookie.equals(CookieUtils.getCookie())){
                        CookieUtils.setCookie(newCookie);
                    }
                }else if ("Token".equals(key)){
                    String newToken = response.headers.get(key);
                    // Keeps the text before the first semicolon, e.g. "abc123; Path=/" becomes
                    // "abc123"; index > 0 leaves a value starting with ";" whole.
                    int index = newToken.indexOf(";");
                    if (index > 0){
                        newToken = newToken.substring(0,index);
                    }
                    if (!newToken.equals(CookieUtils.getToken())){
                        CookieUtils.setToken(newToken);
                    }
                }
            }
            String jsonString = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            // The body is decoded with the charset from the response headers, then parsed; decode
            // and JSON failures both become ParseError.
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mHeader == null) {
            mHeader = new HashMap<String, String>();
        }

        // 设置默认的请求头
        mHeader.put("user-agent", "hicampus-mobile/1.0");
        
        //填入cookie
        String cookie = CookieUtils.getRequestCookie();
        // With no cookie available, any Cookie entry put on an earlier call is left as it was.
        if (cookie != null && cookie.length() > 0){
        	mHeader.put("Cookie", cookie);
        }

        return mHeader;
    }

    /**
     * @return mBodyParams Json字符串
     */
    @Override
    public byte[] getBody() {
        if (mBodyParams != null) {
            try {
                // Each entry becomes a string-valued JSON field, e.g. {deviceType=2} is sent as
                // {"deviceType":"2"} in UTF-8, so numbers arrive as JSON strings.
                JSONObject jb = new JSONObject();

                Set<String> keys = mBodyParams.keySet();

                for (String key: keys) {
                    String value = mBodyParams.get(key);
                    jb.put(key, value);
                }

                return jb.toString().getBytes(PROTOCOL_CHARSET);
            } catch (Exception e) {
                // On a failure the stack trace is printed and control falls through to
                // super.getBody().
                e.printStackTrace();
            }
        }

        return super.getBody();
    }

    /**
     * 取出Json数据中的errcode来判断是否需要进行对应的操作
     * @param response
     */
    @Override
    protected void deliverResponse(JSONObject response) {

        // The do/while(false) acts as a breakable block: each break skips straight to normal
        // delivery.
        do {
            if (weakReference == null) {
                break;
            }

            if (!response.has("errcode")) {
                break;
            }

            Context context = weakReference.get();
            if (context == null) {
                break;
            }

            // If errcode is not an integer it stays 0, which CommonErrorHelper does not treat as
            // an error.
            int errcode = 0;

            try {
                errcode = response.getInt("errcode");
            } catch (JSONException je) {
            }

            // A handled code (only 9003) ends delivery here, so the success listener never
            // receives that response.
            if (CommonErrorHelper.handleErrorIfNeeded(context, errcode)) {
                return;
            }

        } while (false);

        super.deliverResponse(response);
    }
}
