/*
 * Shows help pages in a WebView. It reads the mode and hosting settings from the launch intent
 * (see start), builds an HtmlLoader and loads the root page in a background task that fetches,
 * converts and then hands the HTML to the WebView. Clicks on topic links are caught and loaded the
 * same way. PDF, mail, goback and other links are each handled differently. curUrl and parentUrl
 * are shared by the link handler, the task and back navigation, and are saved with the WebView
 * state across recreation.
 */
package com.lib.instructions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lib.customtools.CustomTools;
import com.lib.customtools.R;
import com.lib.customtools.WebApi;

public class ManualActivity extends Activity
{	
	private final String Tag = "ManualActivity";

	private HtmlLoader loader;
	
	private int mode = 0;
	private boolean isHosting = false;
	private String hostingPlatform = "";
	
	private String curUrl = "", parentUrl;
	
	private ImageButton back_btn;
	private ImageButton next_btn;
	private ImageButton update_btn;
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle paramBundle) 
	{
		super.onCreate(paramBundle);
		
		setContentView(R.layout.instruction_layout);

		if( getIntent() != null && getIntent().getExtras() != null )
		{
			// Missing keys give mode 0 and hosting false. A missing platform string gives null.
			mode = getIntent().getExtras().getInt("mode");
			isHosting = getIntent().getExtras().getBoolean("hosting");
			hostingPlatform = getIntent().getExtras().getString("platform");
		}

		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		back_btn = (ImageButton)findViewById(R.id.back_button);
		next_btn = (ImageButton)findViewById(R.id.forward_button);
		update_btn = (ImageButton)findViewById(R.id.update_button);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDisplayZoomControls(true);

		loader = new HtmlLoader(ManualActivity.this, mode, isHosting, hostingPlatform);
		
		// When recreated, the page comes from the saved WebView state and no fetch is made.
		if(paramBundle != null)
		{
			curUrl = paramBundle.getString("url");
			
			webView.restoreState(paramBundle);
			
			parentUrl = paramBundle.getString("parent");
		}
		else
		{
			curUrl = loader.getRootUrl();
			parentUrl = "";
			
			new LoadUrl(curUrl).execute();
		}
		
		update_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				// Clearing the cache first makes the reload fetch again instead of showing cached
				// content.
				webView.clearCache(true);
				webView.reload();
			}
		});
		
		back_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				if(webView.canGoBack())
				{
					webView.goBack();
				}
			}
		});
		
		next_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				if(webView.canGoForward())
				{
					webView.goForward();
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Returning true cancels the navigation and shows a toast when there is no
				// network.
				if ( !CustomTools.haveNetworkConnection(getApplicationContext(), Tag) )
				{
					CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_inent_connection));
					
					return true;
				}

				if (url.contains(".pdf"))
				{
					// PDFs are opened inside the WebView through an embedded online document
					// viewer.
					url = url.contains(".pdf") ? "https://drive.google.com/viewerng/viewer?embedded=true&url=" 
							+ url : url;
					webView.loadUrl(url);

					return true;
				}
				else if (url.startsWith("mailto:"))
				{
					Activity activity = ManualActivity.this;
					if (activity != null) 
					{
						MailTo mailTo = MailTo.parse(url);
						activity.startActivity(newEmailIntent(activity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
						// The page is reloaded and navigation cancelled, so the WebView stays on
						// the current page while the mail app opens.
						view.reload();
						return true;
					}
				}
				else if (url.startsWith("goback:")) 
				{
					// goback links use WebView history. With no history they fall through to
					// default loading at the end.
					if (webView.canGoBack())
					{
						webView.goBack();
						return true;
					}
				} 
				else if(url.contains(WebApi.getDomain(getApplicationContext()) + "/forum/viewtopic.php") ||
						url.contains(WebApi.getDomain(getApplicationContext()) + "/phpb/viewtopic.php")) 
				{
					// Rewrites to the text form. For example, ".../forum/viewtopic.php?f=1&t=2#p5"
					// becomes ".../phpb/viewtopic.php?f=1&t=2&p=5&type=text".
					url = url.replace("forum", "phpb") + "&type=text";
					url = url.replace("http:", "https:");
					url = url.replace("#p", "&p=");
					curUrl = url;
					
					new LoadUrl(curUrl).execute();

					return true;
				}
				else 
				{
					// Any other link is handed to an external app through a VIEW intent.
					view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));

					return true;
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
			    super.onPageStarted(view, url, favicon);
			    
			    if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override 
			public void onPageFinished(WebView view, String url) 
			{
			    super.onPageFinished(view, url);
			    
			    if(progressBar != null) progressBar.setVisibility(View.GONE);
			}			
		});		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);

		out.putString("url", curUrl);
		out.putString("parent", parentUrl);
		webView.saveState(out);
	}
	
	@Override
	public void onBackPressed()
	{
		// The activity closes on the root page or when there is no history. Otherwise it goes
		// back, and after 300 ms both URLs are set to the page now shown, once the WebView reports
		// it.
		if(webView.canGoBack() && !curUrl.equals(loader.getRootUrl()))
		{
			webView.goBack();
			
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					curUrl = webView.getUrl();
					parentUrl = webView.getUrl();
				}
			}, 300);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) 
    {
    	Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // Without a CC address, the CC extra is null.
	    intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
	    intent.setType("message/rfc822");

	    return intent;
	}
	
	/**
	 * Packs the settings that onCreate reads back from the intent extras.
	 */
	public static void start(Activity activity, int mode, boolean isHosting, String hostingPlatform)
	{
		Intent intent = new Intent(activity, ManualActivity.class);
        
        intent.putExtra("mode", mode);
        intent.putExtra("hosting", isHosting);
        intent.putExtra("platform", hostingPlatform);
        
        activity.startActivity(intent);
	}
	
	
	private class LoadUrl extends AsyncTask<Void, Void, String>
	{
	    private final String url;
	    	    
	    public LoadUrl(String url)
	    {
	    	this.url = url;
	    }

	    @Override
	    protected String doInBackground(Void... params)
	    {
	    	// The greedy pattern drops everything from '#' to the last '&'. For example,
	    	// "t=2#p5&type=text" becomes "t=2&type=text".
	    	String url_replaced = url.replaceAll("#.*&", "&");
	    	
	    	// parentUrl still holds the previous page here and becomes the back target. It is then
	    	// set to this page for the next load.
	    	String str = loader.loadUrl(url_replaced, parentUrl);
	    	str = loader.parseToHtml(str);
	    	
	    	parentUrl = url_replaced;
	        
	        return str;
	    }

	    @Override
	    protected void onPostExecute(String result)
	    {
	        super.onPostExecute(result);
	        
	        // The base URL drops "&type=text" so relative links resolve against the normal page.
	        // The original url is kept as the history entry.
	        webView.loadDataWithBaseURL(url.replace("&type=text", ""), result, "text/html", "utf-8", url);
	    }
	}	
}
