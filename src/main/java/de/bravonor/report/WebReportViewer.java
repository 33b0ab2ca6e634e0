/*
 * Shows a web report in a WebView with its own close, next-page and previous-page buttons, and
 * hands PDF links to the system DownloadManager instead of opening them. onCreate configures the
 * view and loads the "URL" intent extra behind a progress dialog. The nested ReportViewClient
 * dismisses that dialog when a page finishes and intercepts ".pdf" navigations. Page turning runs
 * a script in the already loaded page, so the report page handles paging itself.
 */
package de.bravonor.report;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.TweakedWebView;

import java.io.File;

import app.model.SwipeActivity;

public class WebReportViewer extends SwipeActivity {
	private TweakedWebView webView = null;
	private String url;
	/**
	 * Created only when the intent carries a "URL" extra and stays null otherwise, which is why
	 * onPageFinished checks it before dismissing.
	 */
	private ProgressDialog progressDialog;
	private Context context;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webreport);
		context = getAppContext();
		TextView closeButton = findViewById(R.id.MENU_CLOSE_BUTTON);
		closeButton.setOnClickListener(buttonClickListener);
		TextView nextButton = findViewById(R.id.MENU_NEXTPAGE_BUTTON);
		nextButton.setOnClickListener(buttonClickListener);
		TextView prevpageButton = findViewById(R.id.MENU_PREVPAGE_BUTTON);
		prevpageButton.setOnClickListener(buttonClickListener);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		webView = findViewById(R.id.webViewReport);
		webView.setWebViewClient(new ReportViewClient());

		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setUseWideViewPort(true);
		webView.setInitialScale(102);

		// Without a "URL" extra nothing is loaded and no dialog is shown, so the activity opens
		// with an empty view.
		if (getIntent().getExtras().containsKey("URL")) {
			url = getIntent().getExtras().getString("URL");
			// The dialog is shown before loadUrl so that it is already visible when
			// ReportViewClient.onPageFinished dismisses it.
			progressDialog = new ProgressDialog(WebReportViewer.this);
			progressDialog.setMessage(getString(R.string.Dialog_Reportloading));
			progressDialog.show();
			webView.loadUrl(url);
		}
	}

	/**
	 * Every button vibrates first; close ends the activity, while next and previous page stay on
	 * the current page and call its postback function with a NEXT or PREV argument.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final int viewId = view.getId();
			AppUtils.vibrate2(view.getContext());
			switch (viewId) {
			case R.id.MENU_CLOSE_BUTTON:
				finish();
				break;
			case R.id.MENU_NEXTPAGE_BUTTON:
				// The page posts back and reloads, so onPageFinished fires again.
				webView.loadUrl("javascript:WebForm_DoPostBackWithOptions( new WebForm_PostBackOptions('CrystalReportViewer1', 'NEXT', true, '', '', false, true))");
				break;
			case R.id.MENU_PREVPAGE_BUTTON:
				webView.loadUrl("javascript:WebForm_DoPostBackWithOptions( new WebForm_PostBackOptions('CrystalReportViewer1', 'PREV', true, '', '', false, true))");
			default:
				break;
			}
		}
	};

	/**
	 * Created once in onCreate and looks up the download service and target folder in its
	 * constructor, so every PDF link in this view goes to the same place.
	 */
	class ReportViewClient extends WebViewClient {
		final DownloadManager downloadManager;
		final File downloadDir;

		public ReportViewClient(){
			super();
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			// Target folder: a directory named after the package, directly under the external
			// storage root.
			downloadDir = new File(Environment.getExternalStorageDirectory(), getPackageName());
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Any exception from dismissing is swallowed, for example when the window is already
			// gone. The dialog is never cleared, so later page loads dismiss it again, which does
			// nothing.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final boolean urlLoaded;
			if (url.endsWith(".pdf")) {
				final Uri pdfSrc = Uri.parse(url);
				final DownloadManager.Request pdfRequest = new DownloadManager.Request(pdfSrc);
				// getName drops any directory part of the last segment, so ".../r/report.pdf" is
				// saved as downloadDir/report.pdf.
				pdfRequest.setDestinationUri(Uri.fromFile(new File(downloadDir,
						new File(pdfSrc.getLastPathSegment()).getName())));
				downloadManager.enqueue(pdfRequest);
				urlLoaded = true;
			} else {
				urlLoaded = false;
			}
			return urlLoaded;
		}
	}
}
