/*
 * Hosts an Android WebView over the Cocos2d-x GL view for native code that may call from any
 * thread, so most methods post their work to the UI thread. The constructor creates the view and
 * its layout, init adds the layout to the activity, and a load call starts a page. When the chrome
 * client reports 100 percent progress, onWebViewLoaded tells native code and shows the view the
 * first time. show and hide add the view to the layout and remove it, with an optional fade, and
 * links are routed either to other apps or to native code.
 */
package com.gallador.cocoskit.nativeui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.gallador.ogk.ActivityLocator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class WebViewAndroid
{
	/**
	 * Created on the UI thread by the constructor's posted runnable, so it is null until that
	 * runnable has run.
	 */
	private WebView webView;
	private RelativeLayout m_webLayout;

	/**
	 * Fade time remembered by show, so that a show requested before loading can be replayed by
	 * onWebViewLoaded.
	 */
	private long showFadeTime = 0;
	
	private static final String LOG_TAG = "WebViewAndroid_java";
	
	public static native boolean nativeHandleURL(String url);
	public static native void webViewHasLoadedCallback();
	
	/**
	 * Placement in pixels that setOrigin uses to compute margins; setSize only stores width and
	 * height, which take effect on the next setOrigin.
	 */
	public int width = 0;
	public int height = 0;
	public int xPos = 0;
	public int yPos = 0;
	
	private boolean originSet = false;
	private boolean sizeSet = false;
	
	private Activity mActivity = null;
	
	/**
	 * Stays true until show first adds the view; while it is true, each finished load shows the
	 * view automatically.
	 */
	private boolean firstShow = true;
	
	private boolean webViewLoaded = false;
	
	public WebViewAndroid()
	{
		final WebViewAndroid ref = this;
		
		mActivity = ActivityLocator.getActivity();
		
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//initialize web view control
				webView = new WebView(mActivity.getBaseContext());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setSupportZoom(false);
				webView.setWebViewClient(new MyWebViewClient(ref));	
				// The background alpha is 1 out of 255 until a file or URL load sets it to fully
				// transparent.
				webView.setBackgroundColor(Color.argb(1, 0, 0, 0));				
				
				//create layout
				m_webLayout = new RelativeLayout(mActivity);
				m_webLayout.setClipChildren(true);
		        
		        webView.setOnKeyListener(new View.OnKeyListener()
				{
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// Back navigates the page history first. When there is no history, the key
						// goes to the GL view so the app handles it. Only the key down acts; the key
						// up is consumed too. Other keys are not consumed.
						if(keyCode == KeyEvent.KEYCODE_BACK)
		                {
							if(event.getAction() != KeyEvent.ACTION_DOWN)
							{
								return true;
							}
							
							if(webView.canGoBack() == true)
			                {
								webView.goBack();
			                }
			                else
			                {
			                	Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);//move event back to main app
			                }
							
							return true;
		                }
						
						return false;
					}
				});
			}
		});
	}
	
	/**
	 * Removes the layout from the activity's content view, stopping at the first match.
	 */
	public void cleanup()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);
				for(int i = 0; i < rootView.getChildCount(); ++i)
				{
					View v = rootView.getChildAt(i);
					if(v == m_webLayout)
					{
						rootView.removeViewAt(i);
						break;
					}
				}
			}
		});
	
	}
	
	public void enableBounce(boolean enable)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				
			}
		});
	}
	
	public void enableInteraction(final boolean enableUserInteraction)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.setFocusable(enableUserInteraction);
			}
		});
	}
	
	public void enableScroll(final boolean enable)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.setVerticalScrollBarEnabled(enable);
			}
		});
	}
	
	public void setLayoutPadding(float left, float top, float right, float bottom)
	{
	}
	
	/**
	 * Runs the script asynchronously as a javascript: URL and returns an empty string at once, so
	 * no script result reaches the caller; the injected object is registered again on each call.
	 */
	public String evaluateString(final String inString)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				
				webView.addJavascriptInterface(new JSObject(), "injectedObject");
				Log.d(LOG_TAG, "loading url");
				webView.loadUrl("javascript: " + inString);
			}
		});
		
		return ("");
	}

	/**
	 * Reads the view's size directly on the calling thread; before the view has been laid out,
	 * this is 0.
	 */
	public float getHeight()
	{
		return (float) webView.getHeight();
	}
	
	public float getWidth()
	{
		return (float) webView.getWidth();
	}
	
	public void handleURL(String url)
	{
		nativeHandleURL(url);
	}
	
	public void hide(final long fadeTime)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// With a fade, the view is removed 20 ms after the animation should end, so the
				// fade finishes first; its alpha stays at 0 until show resets it.
				if (fadeTime > 0)
				{
					webView.animate().alpha(0.0f).setDuration(fadeTime);
						
					webView.postDelayed(new Runnable()
					{
						public void run()
						{
							m_webLayout.removeView(webView);
						}
					}, fadeTime+20);
				}
				else
				{
					m_webLayout.removeView(webView);
				}
			}
		});
	}
	public void init()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Relies on the constructor's runnable having already created the web view and
				// layout. The web view is not in the layout yet, so the position and size read
				// below are those of a view that has not been laid out.
				mActivity.addContentView(m_webLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				
				// This client's progress callback is what triggers onWebViewLoaded.
				webView.setWebChromeClient(new MyChromeWebClient(WebViewAndroid.this));
				webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
				
				xPos = webView.getLeft();
				yPos = webView.getTop();

				width = webView.getWidth();
				height = webView.getHeight();
			}
		});
	}
	
	public boolean isShown()
	{
		// hide takes the view out of the layout and leaves its visibility as it was.
		boolean isVisible = (webView.getParent() != null && webView.getVisibility() == View.VISIBLE);
		
		return isVisible;
	}
	
	public void loadFile(final String inFileName)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String assetName = "file:///android_asset/" + inFileName + ".html";

				if ( inFileName.startsWith ( "/" ) )//absolute paths are loaded directly from the file system
				{
					assetName = "file://" + inFileName;
				}
				webView.loadUrl(assetName);			
				webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		});	
	}
	
	public void loadHtml(final String inHtml )
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.loadData(inHtml, "text/html", null);
			}
		});
		
	}
	
	public void loadUrl (final String inUrl)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.loadUrl(inUrl);
				webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		});
	}

	/**
	 * Called by the chrome client when progress reaches 100; on the first load it replays show
	 * with the last requested fade time.
	 */
	public void onWebViewLoaded()
	{
		webViewLoaded = true;
		//alert the engine that we have loaded
		webViewHasLoadedCallback();	
		if(firstShow)
		{
			show(showFadeTime);
		}
	}
	
	public void setBackgroundColour(final int r, final int g, final int b)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			
			}
		});
	}
	
	public void setOrigin(float x, float y)
	{
		xPos = (int) x;
		yPos = (int) y;
		
		final WebViewAndroid owner = this;
		
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
				if(params == null)
				{
					params = new RelativeLayout.LayoutParams(0,0);
				}
				
				params.leftMargin = owner.xPos;
				params.topMargin = owner.yPos;
				// The margins place the view at xPos,yPos with the stored size. With a 1080-wide
				// layout, xPos 100 and width 400, the right margin is 1080 - 500 = 580.
				params.bottomMargin = m_webLayout.getHeight() - (owner.yPos + owner.height );
				params.rightMargin = m_webLayout.getWidth()  - (owner.xPos + owner.width );
				webView.setLayoutParams(params);
			}
		});
	}
	
	public void setSize(float w, float h)
	{
		width = (int) w;
		height = (int) h;
	}
	
	public void setTextBoxText(String text)
	{
	}
	
	/**
	 * Before the page has loaded, this only records the fade time; onWebViewLoaded calls show
	 * again once loading finishes, but only while firstShow is still true.
	 */
	public void show(final long fadeTime)
	{
		showFadeTime = fadeTime;
		
		if(webViewLoaded == true)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(webView.getParent() == null)//avoid adding the web view to the layout twice
					{
						// Re-adding the view uses full-size layout params, which replace any
						// margins set earlier by setOrigin.
						m_webLayout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						setLayoutPadding(0, 0.1f, 0, 0);
						firstShow = false;
						if (showFadeTime > 0)
						{
							webView.setAlpha(0.0f);
							webView.animate().alpha(1.0f).setDuration(showFadeTime);
						}
						else
						{
							// A fade-out by hide leaves alpha 0.
							webView.setAlpha(1.0f);
						}
					}
				}
			});
		}
	}
	
	public class JSObject
	{
		@JavascriptInterface
		public String toString()
		{
			return "injectedObjet";
		}
	}
	
	public void showKeyboard()
	{
	  // Runs on the calling thread rather than posting to the UI thread.
	  InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	  imm.showSoftInput(webView, 0);
	}
	
	public class MyChromeWebClient extends WebChromeClient
	{
		private WebViewAndroid myParent;
		public MyChromeWebClient(WebViewAndroid myParent)
		{
			this.myParent = myParent;
		}
		
		@Override 
		public boolean onConsoleMessage(ConsoleMessage cm)
		{
			Log.d("IdolWords: ", cm.message() + " -- From line "
			    + cm.lineNumber() + " of "
			    + cm.sourceId() );
			return true;
		}
		
        public void onProgressChanged(WebView view, int progress)
        {
        	Log.d(LOG_TAG, "onProgressChanged, newProgress: " + progress );

        	if(progress == 100)
        	{
        		myParent.onWebViewLoaded();
        	}
        }
	}
	
	public class MyWebViewClient extends WebViewClient
	{
		private static final String LOG_TAG = "MyWebViewClient_java";
		private WebViewAndroid owningClass;

		public MyWebViewClient(WebViewAndroid owningClass) 
		{
			this.owningClass = owningClass;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean isConsumed = false;
			// A URL starting with http, which includes https, or with mailto is handed to another
			// app through ACTION_VIEW and is not loaded here. Every other URL goes to native code,
			// and a false result lets the web view load it itself.
			if (url.startsWith("http") || url.startsWith("mailto"))
			{
				// We handle HTTP(S) and mailto
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ActivityLocator.getActivity().startActivity(browserIntent);
				isConsumed = true;
			}
			else
			{
				isConsumed = nativeHandleURL(url);
			}
			
			
			return isConsumed;
		}
	}
}
