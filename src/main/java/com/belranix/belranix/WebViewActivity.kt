/*
 * Shows one web page, named by the "URL" intent extra, in the layout's WebView with JavaScript
 * turned on.
 */
package com.belranix.belranix

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // The site's pages and links stay in the app, where the login cookies in CookieManager apply
        val webView: WebView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // With no "URL" extra, onCreate returns early and the screen stays a blank WebView rather
        // than closing.
        webView.loadUrl(intent.getStringExtra("URL") ?: return)
    }
}
