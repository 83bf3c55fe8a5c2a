/*
 * Shows a web page in a WebView with a title bar and a bottom menu. initView builds the request
 * URL from the "url" extra, appends the logged-in UUID and token, and may switch to landscape;
 * initData reads the "from" and "item" extras with empty defaults. The WebViewClient injects a
 * font stylesheet after each page load and serves that font from assets. It also opens op=1 links
 * in the image pager and mirrors the page title. The More button offers refresh, plus favourite
 * toggling only when opened from the feed, and Back steps through web history before leaving.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.tools.UrlFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends BaseBottomMenuActivity {

	private WebView webView;

	private Button btLove;

	private Button btRefresh;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.ibMore:
			moreOnClick();
			break;

		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initView() {

		setContentView(R.layout.activity_browser);

		findViewById(R.id.ibMore).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		tvTitle.setTypeface(getTypeface());

		String url = getIntent().getStringExtra("url");
		if (url == null)
			url = "";

		if (url.contains("scalevendor") && "http://api.scalevendor.example/".equals("http://test.api.scalevendor.example/")
				&& url.contains("www"))
			url = url.replace("www", "test");

		// A URL carrying op=2 forces landscape; the check avoids requesting it again when the
		// screen is already landscape.
		if (url.contains("op=2") && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (!url.contains("?"))
			url += "?";

		url += "&UUID=" + UserInfoMrg.getInstance().getLoginInfo().getUUID() + "&token="
				+ UserInfoMrg.getInstance().getLoginInfo().getToken();
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 支持双指缩放及放大和缩小
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webView.loadUrl(url);
	}

	@Override
	public void initData() {

		// The defaults keep moreOnClick from failing on a missing "from" or "item" extra.
		from = getIntent().getStringExtra("from");
		if (from == null)
			from = "";
		item = (FeedItem) getIntent().getSerializableExtra("item");
		if (item == null)
			item = new FeedItem();
	}

	private String from;

	private FeedItem item;

	private TextView tvTitle;

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// 注入字体样式，"**injection**/" 开头的请求由 shouldInterceptRequest 从 assets 中读取
			String js = "javascript:!function(){s=document.createElement('style');s.innerHTML=\"@font-face{font-family:myhyqh;"
					+ "src:url('" + "**injection**/" + "fonts/fangzheng.TTF');}*{font-family:myhyqh !important;}\";"
					+ "document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"myhyqh\";}()";
			view.loadUrl(js);

			String title = webView.getTitle();
			if (title == null)
				title = "";
			// Every string contains "", so an untitled page leaves the title bar blank; a title
			// that appears inside the URL is hidden too.
			if (url.contains(title))
				tvTitle.setText("");
			else
				tvTitle.setText(webView.getTitle());

			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean handled;
			// An op=1 link opens as a single image in ImagePagerActivity instead of loading in the
			// WebView; with a screen width of 1080 the pager gets url + "?imageView2/2/w/1080".
			if (url.contains("op=1")) {
				ArrayList<String> imgUrls = new ArrayList<String>();
				imgUrls.add(url + "?imageView2/2/w/" + CONSTANTS.SCREEN_WIDTH);
				Intent intent = new Intent(getContext(), ImagePagerActivity.class);
				intent.putExtra("image_big_urls", imgUrls);
				intent.putExtra("image_index", 0);
				startNewActivity(intent);
				handled = true;
			} else
				handled = super.shouldOverrideUrlLoading(view, url);

			return handled;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = super.shouldInterceptRequest(view, url);
			if (url != null && url.contains("**injection**/")) {
				int begin = url.indexOf("**injection**/") + "**injection**/".length();
				url = url.substring(begin, url.length());
				try {
					response = new WebResourceResponse("application/x-font-ttf", "UTF8", getAssets().open(url));
				} catch (IOException e) {
					// If the asset cannot be opened, the superclass's default response is
					// returned.
					e.printStackTrace();
				}
			}
			return response;
		}
	}

	@Override
	public void changeFont() {

		setOnClick(new int[] { R.id.ibBack });
	}

	private void moreOnClick() {

		// The buttons are built once and reused, but their click handlers are replaced every time
		// the menu opens.
		if (btRefresh == null)
			btRefresh = newGrayButton("刷新");

		setOnClick(btRefresh, new OnClickImp() {

			@Override
			public void onClick() {

				webView.reload();
			}
		});

		if (btLove == null)
			btLove = newGrayButton("收藏");

		if (item.isIs_my_love())
			btLove.setText("取消收藏");
		else
			btLove.setText("收藏");
		setOnClick(btLove, new OnClickImp() {

			@Override
			public void onClick() {

				// The state before the toggle decides the request: a loved item sends will_love
				// "0", otherwise "1"; the local flag flips at once without waiting for the server.
				final boolean love = item.isIs_my_love();
				if (love)
					btLove.setText("取消收藏");
				else
					btLove.setText("收藏");
				item.setIs_my_love(!love);
				executorService.submit(new Runnable() {

					@Override
					public void run() {

						Map<String, String> map = new HashMap<String, String>();
						map.put("service", "Feed_Fav.UploadLove");
						map.put("feed_id", item.getFeed_id() + "");
						map.put("will_love", love ? "0" : "1");
						UrlFormat.post(map);
					}
				});
			}
		});

		// The favourite button is offered only when the page was opened with from set to "feed".
		if (from.equals("feed"))
			showMenu("请选择", new Button[] { btRefresh, btLove });
		else
			showMenu("请选择", new Button[] { btRefresh });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first walks the WebView's history and falls through to normal handling only when
		// there is no page left to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}
}
