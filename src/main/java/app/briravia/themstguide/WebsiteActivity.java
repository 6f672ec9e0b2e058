/*
 * Shows a web page in an in-app WebView, taking its address from the intent's Url extra and
 * loading a fixed default page when that extra is absent.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebsiteActivity extends AppCompatActivity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

        Intent intent = getIntent();
        String urlString = intent.getStringExtra("Url");

        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser; JavaScript is enabled so that scripted pages work.
        webview.setWebViewClient(new WebViewClient());

        if (urlString != null) {
            webview.loadUrl(urlString);
        } else {
            webview.loadUrl("https://hikingapp.example");
        }
    }
}
