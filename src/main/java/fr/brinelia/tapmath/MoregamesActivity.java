/*
 * Shows a web page of other games picked by the device language, with JavaScript enabled. A custom
 * WebViewClient sends store links to an external app and logs them through the analytics helper,
 * while other links load inside the view. The back button plays the shared click from
 * MainActivity's static sound pool and closes the screen. An offline notice is shown when no
 * network is connected, though the page load is still attempted.
 */
package fr.brinelia.tapmath;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public class MoregamesActivity extends AppCompatActivity {

	WebView webView;
	Button  backButton;
	TextView nonetworkmessage;
	
	/**
	 * True only when an active network exists and reports being connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

	
	WebViewClient webClient = new WebViewClient() {
         // Store links open outside the web view
         @Override
         public boolean shouldOverrideUrlLoading( WebView  view,  String  url) {
    	    // Returning true stops the web view loading the link; false lets it load non-store
    	    // links itself.
    	    if (url.contains("play.google")) {
    	        // Stats
		    	Map<String, String> params = Helper.getAnalyticsParams(MoregamesActivity.this.getApplicationContext());
				params.put("link", url);
				Helper.logEventAnalytics(MoregamesActivity.this.getApplicationContext(), "More games : link clicked", params);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				MoregamesActivity.this.startActivity(intent);
    	        return true;
    	    }
    	    return false;
         }
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.moregames);
	    webView = (WebView) findViewById(R.id.webView1);
	    webView.getSettings().setLoadWithOverviewMode(true);
		
		webView.setWebChromeClient(new WebChromeClient());
		
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.setWebViewClient(webClient);

		
        // Matches substrings of the locale's display name; later checks override earlier ones, and
        // the English page is the default.
        String fullLocale = getResources().getConfiguration().locale.getDisplayName();  
        String pageURL = "https://www.examplestudio.example/droid_en_us.html";	
   
        if (fullLocale.contains("fran")) pageURL = "https://www.examplestudio.example/droid_fr.html";	
        if (fullLocale.contains("eutsc")) pageURL = "https://www.examplestudio.example/droid_de.html";	
        if (fullLocale.contains("espa")) pageURL = "https://www.examplestudio.example/droid_es.html";	
        // Matches a display name like "English (United Kingdom)" for the UK page.
        if (fullLocale.contains("Kingdom")) pageURL = "https://www.examplestudio.example/droid_en_uk.html";	
        webView.loadUrl(pageURL);

		backButton = (Button) findViewById(R.id.backButton);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Relies on MainActivity having already created the static sound pool.
				if (!MainActivity.SOUNDOFF) MainActivity.soundPool.play(MainActivity.soundClick, 0.5f, 0.5f, 0, 0, 1f);
				MoregamesActivity.this.finish();
			}
		});
		
        nonetworkmessage = (TextView) findViewById(R.id.nonetworkmessage);
        nonetworkmessage.setVisibility(View.INVISIBLE);
		// Checked once at creation; the notice does not update if the connection changes.
		if (!isOnline()) {
			nonetworkmessage.setVisibility(View.VISIBLE);

		}		


	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override protected void onStop() {
		super.onStop();
	}
	
	

}
