// Stand-in for JsBridge (com.github.lzyzsd.jsbridge): a small working JS bridge over WebView for
// this app. Native handlers are registered by name; native calls page handlers with a callback.
//
// Messages are JSON: a call {handlerName, data, callbackId} or an answer {responseId, responseData}.
// Page to native: everything arrives at handleMessageFromPage(json); on a device the script below
// sends it through a hidden iframe to MESSAGE_URL, which BridgeWebViewClient hands over. A test
// plays the page by calling handleMessageFromPage directly.
// Native to page: every message is kept in getMessagesToPage() (in order) and, once a page has
// loaded, evaluated as WebViewJavascriptBridge._handleMessageFromNative(message).
// The page's API: WebViewJavascriptBridge.registerHandler(name, function(data, callback)),
// WebViewJavascriptBridge.callHandler(name, data, function(responseData)); the document gets a
// 'WebViewJavascriptBridgeReady' event when it is there.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebView extends WebView {

	static final String MESSAGE_URL = "jsbridge://message/";

	private static final String BRIDGE_SCRIPT = "(function() {"
			+ "if (window.WebViewJavascriptBridge) return;"
			+ "var handlers = {}, callbacks = {}, uid = 0;"
			+ "function send(message) {"
			+ "  var frame = document.createElement('iframe');"
			+ "  frame.style.display = 'none';"
			+ "  frame.src = '" + MESSAGE_URL + "' + encodeURIComponent(JSON.stringify(message));"
			+ "  document.documentElement.appendChild(frame);"
			+ "  setTimeout(function() { frame.parentNode.removeChild(frame); }, 0);"
			+ "}"
			+ "window.WebViewJavascriptBridge = {"
			+ "  registerHandler: function(name, handler) { handlers[name] = handler; },"
			+ "  callHandler: function(name, data, callback) {"
			+ "    var message = {handlerName: name, data: data};"
			+ "    if (callback) { message.callbackId = 'page_cb_' + (++uid); callbacks[message.callbackId] = callback; }"
			+ "    send(message);"
			+ "  },"
			+ "  _handleMessageFromNative: function(message) {"
			+ "    if (message.responseId) {"
			+ "      var callback = callbacks[message.responseId];"
			+ "      delete callbacks[message.responseId];"
			+ "      if (callback) callback(message.responseData);"
			+ "      return;"
			+ "    }"
			+ "    var handler = handlers[message.handlerName];"
			+ "    if (handler) handler(message.data, function(responseData) {"
			+ "      if (message.callbackId) send({responseId: message.callbackId, responseData: responseData});"
			+ "    });"
			+ "  }"
			+ "};"
			+ "var event = document.createEvent('Events');"
			+ "event.initEvent('WebViewJavascriptBridgeReady');"
			+ "document.dispatchEvent(event);"
			+ "})();";

	private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> mCallbacks = new HashMap<String, CallBackFunction>();
	private final List<String> mMessagesToPage = new ArrayList<String>();
	private List<String> mStartupMessages = new ArrayList<String>();
	private int mUniqueId;

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new BridgeWebViewClient(this));
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		mHandlers.put(handlerName, handler);
	}

	public void callHandler(String handlerName, String data, CallBackFunction callBack) {
		String callbackId = "native_cb_" + (++mUniqueId);
		mCallbacks.put(callbackId, callBack);
		sendToPage(message("handlerName", handlerName, "data", data, "callbackId", callbackId));
	}

	/** A message from the page: a call of a native handler or the answer to a callHandler. */
	public void handleMessageFromPage(String json) {
		try {
			JSONObject message = new JSONObject(json);
			if (message.has("responseId")) {
				CallBackFunction callBack = mCallbacks.remove(message.getString("responseId"));
				if (callBack != null) {
					callBack.onCallBack(message.optString("responseData"));
				}
				return;
			}
			final String callbackId = message.optString("callbackId", null);
			BridgeHandler handler = mHandlers.get(message.optString("handlerName"));
			if (handler != null) {
				handler.handler(message.optString("data"), new CallBackFunction() {
					@Override
					public void onCallBack(String data) {
						if (callbackId != null) {
							sendToPage(message("responseId", callbackId, "responseData", data));
						}
					}
				});
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad bridge message: " + json, e);
		}
	}

	/** Every message sent to the page so far, as JSON, oldest first. */
	public List<String> getMessagesToPage() {
		return mMessagesToPage;
	}

	void onPageLoaded() {
		evaluateJavascript(BRIDGE_SCRIPT, null);
		List<String> messages = mStartupMessages;
		mStartupMessages = null;
		if (messages != null) {
			for (String json : messages) {
				dispatch(json);
			}
		}
	}

	private void sendToPage(String json) {
		mMessagesToPage.add(json);
		if (mStartupMessages != null) {
			mStartupMessages.add(json);
		} else {
			dispatch(json);
		}
	}

	private void dispatch(String json) {
		evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + json + ");", null);
	}

	private static String message(String... keysAndValues) {
		JSONObject message = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				message.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return message.toString();
	}
}
