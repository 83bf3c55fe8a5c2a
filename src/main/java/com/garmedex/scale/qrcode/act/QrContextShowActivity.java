/*
 * Shows the text passed in the "qrcontext" intent extra by loading it as a URL in a WebView, with
 * a back button that closes the screen.
 */
package com.garmedex.scale.qrcode.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.garmedex.scale.R;

public class QrContextShowActivity extends Activity{
	private WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_qrshow);
		Button btBack = (Button) this.findViewById(R.id.button_back);
		webView = (WebView) this.findViewById(R.id.qrcontextWebView);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QrContextShowActivity.this.finish();
			}
		});
		// Set before loading so the WebView cannot read local files.
		webView.getSettings().setAllowFileAccess(false);
		Intent intent = getIntent();
		webView.loadUrl(intent.getStringExtra("qrcontext"));
	}

	
}
