/*
 * Volley request that sends string fields and files as a multipart/form-data body and hands the
 * raw response text to a listener. Callers add parts with addStringUpload and addFileUpload before
 * the request is queued; getBody then writes all string parts, then all file parts, then the
 * closing boundary into one byte array. On the way back, parseNetworkResponse stores any
 * Set-Cookie and Token headers through CookieUtils and decodes the body, and deliverResponse may
 * let CommonErrorHelper consume the reply before the listener sees it.
 */
package com.welvoro.hicampus.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvoro.hicampus.util.CookieUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//以multipart/form-data形式上传文件与字符串参数，响应为字符串
public class MultiPartStringRequest extends Request<String> implements MultiPartRequest {

    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * The boundary separates the parts of the body and must not appear inside any uploaded
     * content; getBodyContentType and getBody both use this one constant, so the header and the
     * body agree.
     */
    private static final String BOUNDARY = "----HiCampusFormBoundary7MA4YWxkTrZu0gW";

    private final Response.Listener<String> mListener;

    private Map<String, String> mHeader;
    private Map<String, String> mStringUploads = new HashMap<String, String>();
    private Map<String, File> mFileUploads = new HashMap<String, File>();

    /**
     * Held weakly so a queued request does not keep a finished activity from being garbage
     * collected; null means no common error handling.
     */
    private WeakReference<Context> weakReference;

    /**
     * Besides storing the listener, sets a 20-second first timeout with up to two retries;
     * Volley's backoff multiplier of 1 adds the current timeout on each retry, giving 20, 40 and
     * 80 seconds.
     */
    public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        mListener = listener;
        //此处设置超时时间
        setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
    }

    /**
     * Optional; when it is not called, deliverResponse passes every reply straight to the
     * listener.
     */
    public void useCommonErrorHandling(Context context) {
        this.weakReference = new WeakReference<Context>(context);
    }

    @Override
    public void addStringUpload(String name, String string) {
        // Parts are kept in maps keyed by name, so adding a second string or file under the same
        // name replaces the first.
        mStringUploads.put(name, string);
    }

    @Override
    public void addFileUpload(String param, File file) {
        mFileUploads.put(param, file);
    }

    @Override
    public Map<String, String> getStringUploads() {
        return mStringUploads;
    }

    @Override
    public Map<String, File> getFileUploads() {
        return mFileUploads;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The header map is created once and reused, and the user agent and cookie are written
        // into it again on every call.
        if (mHeader == null) {
            mHeader = new HashMap<String, String>();
        }

        // 设置默认的请求头
        mHeader.put("user-agent", "hicampus-mobile/1.0");

        //填入cookie
        String cookie = CookieUtils.getRequestCookie();
        // A null or empty cookie adds no Cookie header.
        if (cookie != null && cookie.length() > 0){
            mHeader.put("Cookie", cookie);
        }

        return mHeader;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> strings = getStringUploads();
            if (strings != null) {
                // HashMap iteration order is unspecified, so the order of parts within the string
                // group, and within the file group, need not match the order they were added.
                for (Map.Entry<String, String> entry : strings.entrySet()) {
                    // Each string part is a boundary line, a Content-Disposition header naming the
                    // field, a text/plain UTF-8 content type, a blank line, then the value and
                    // CRLF; for example, name "age" with value "18" ends its part with "18\r\n".
                    bos.write(("--" + BOUNDARY + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                            + "Content-Type: text/plain; charset=" + PROTOCOL_CHARSET + "\r\n\r\n"
                            + entry.getValue() + "\r\n").getBytes(PROTOCOL_CHARSET));
                }
            }

            Map<String, File> files = getFileUploads();
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    // The MIME type is guessed from the file name's extension, and an unknown
                    // extension falls back to application/octet-stream.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    bos.write(("--" + BOUNDARY + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: " + contentType + "\r\n\r\n").getBytes(PROTOCOL_CHARSET));
                    // The file is copied in 4 KB chunks into the in-memory body, so the whole
                    // upload is held in memory at once; the finally block closes the stream even
                    // if a read fails.
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                    // The CRLF after the file bytes ends the part before the next boundary line.
                    bos.write("\r\n".getBytes(PROTOCOL_CHARSET));
                }
            }

            // The closing boundary carries two trailing dashes, which marks the end of the
            // multipart body.
            bos.write(("--" + BOUNDARY + "--\r\n").getBytes(PROTOCOL_CHARSET));
        } catch (IOException e) {
            // Any I/O failure, such as a missing or unreadable file, is rethrown as
            // AuthFailureError because that is the only checked exception getBody may throw.
            throw new AuthFailureError("failed to write multipart body", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        //获取response中的cookie与token
        String newCookie = response.headers.get("Set-Cookie");
        if (newCookie != null) {
            // The Set-Cookie value is stored unchanged.
            CookieUtils.setCookie(newCookie);
        }
        String newToken = response.headers.get("Token");
        if (newToken != null) {
            // Only the part before the first semicolon is kept as the token; for "abc;Path=/" that
            // is "abc". A semicolon at index 0 is not treated as a separator, so the whole value
            // is kept.
            int index = newToken.indexOf(";");
            CookieUtils.setToken(index > 0 ? newToken.substring(0, index) : newToken);
        }

        String parsed;
        try {
            // The charset comes from the Content-Type header and defaults to UTF-8; an unsupported
            // charset name falls back to the platform default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * 将响应解析为Json，取出其中的errcode来判断是否需要进行对应的操作
     * @param response
     */
    @Override
    protected void deliverResponse(String response) {
        // Common handling runs only when useCommonErrorHandling was called and the context has not
        // yet been collected.
        Context context = weakReference == null ? null : weakReference.get();
        if (context != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The listener is skipped only when the reply has an "errcode" and
                // CommonErrorHelper reports that it handled it; a reply that is not JSON, or whose
                // errcode cannot be read as an int, falls through to the listener.
                if (jsonObject.has("errcode")
                        && CommonErrorHelper.handleErrorIfNeeded(context, jsonObject.getInt("errcode"))) {
                    return;
                }
            } catch (JSONException je) {
            }
        }

        mListener.onResponse(response);
    }
}
