package jp.co.drabenix.vegefru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class WebActivity extends Activity {
	private WebView webView = null;
	private ProgressDialog loadDlg = null;
	private ImageButton BackBtn = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		Intent intent = getIntent();		
		String url  = intent.getStringExtra("url");
		String post = intent.getStringExtra("post");
		
		//ダイアログの初期化
		loadDlg = new ProgressDialog(this);
		loadDlg.setMessage("読み込み中...");
		loadDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		
		// Cookies are accepted for every page in this WebView.
		CookieManager.getInstance().setAcceptCookie(true);
		webView = new WebView(this);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort (true);
		webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            	if( loadDlg.isShowing() ) loadDlg.dismiss();
            	// BackBtn is created only after the load starts, hence the null check.
            	if( BackBtn != null ){
            		if( view.canGoBack() )
            			BackBtn.setVisibility(View.VISIBLE);
            		else BackBtn.setVisibility(View.INVISIBLE);
            	}
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	loadDlg.show();
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Only an exact match closes; returning true stops the WebView loading that URL,
            	// and every other URL returns false and loads inside this WebView.
            	if( url.equals("vegefru://close") ){
            		WebActivity.this.finish();
                	return true;
            	}
            	return false;
            }
        });
		webView.setWebChromeClient(new WebChromeClient() {
	        public void onProgressChanged(WebView view, int progress){
	        	// Passes the page's 0–100 load progress to the dialog.
	        	loadDlg.setProgress(progress);
	        }
		});
		// The body is encoded with the platform default charset by getBytes().
		if( post.length() > 0 )
			webView.postUrl(url, post.getBytes() );
		else
			webView.loadUrl( url );
		// The WebView is added before the menu, so the FrameLayout draws the menu on top of the
		// page.
		layout.addView(webView);
		
	    LinearLayout menu = new LinearLayout( this );
		menu.setOrientation(LinearLayout.HORIZONTAL);
	    // Aligns the buttons to the right edge.
	    menu.setGravity( Gravity.RIGHT );
		layout.addView(menu,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//もどるボタン
		BackBtn = new ImageButton( this );
		// Hidden until a finished page has history to go back to.
		BackBtn.setVisibility(View.INVISIBLE);
		BackBtn.setImageResource(R.drawable.ic_menu_revert);
		BackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		menu.addView(BackBtn,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT));
		//リロードボタン
		ImageButton reloadBtn = new ImageButton( this );
		reloadBtn.setImageResource(R.drawable.ic_menu_refresh);
		reloadBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		menu.addView(reloadBtn,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT));
		//とじるボタン
		ImageButton closeBtn = new ImageButton( this );
		closeBtn.setImageResource(R.drawable.ic_menu_close_clear_cancel);
		closeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();
			}
		});
		menu.addView(closeBtn,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
