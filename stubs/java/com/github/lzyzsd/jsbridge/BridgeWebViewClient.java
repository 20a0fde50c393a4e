// Stand-in for JsBridge (com.github.lzyzsd.jsbridge): the WebViewClient that carries the page's
// bridge messages (URL scheme) to BridgeWebView and loads the bridge's script into each page.
package com.github.lzyzsd.jsbridge;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

	private final BridgeWebView mWebView;

	public BridgeWebViewClient(BridgeWebView webView) {
		mWebView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(BridgeWebView.MESSAGE_URL)) {
			mWebView.handleMessageFromPage(Uri.decode(url.substring(BridgeWebView.MESSAGE_URL.length())));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mWebView.onPageLoaded();
	}
}
