/*
 * Shows a Facebook LikeView inside a full-screen RelativeLayout laid over the activity content,
 * and places it with margins taken from coordinates set by the caller. The constructor, show, hide
 * and updateLayout post work to the UI thread and then block on lock until that work sets
 * waitingForLock to false, so the view change is done when they return. cleanup and the object-id,
 * style and auxiliary-position setters post their work without waiting. Position and size are
 * stored in fields, and updateLayout applies them only while canShow is true. When the measured
 * size changes, onGlobalLayout stores it and calls the native internalViewSizeChanged on the GL
 * thread.
 */
package com.gallador.cocoskit.nativeui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.facebook.FacebookException;
import com.facebook.share.widget.LikeView;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

@SuppressLint("NewApi")
public class FBLikeButtonAndroid implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final String LOG_TAG = "FBLikeButtonAndroid_java";
	
    /**
     * width and height hold the size last given to setSize or measured in onGlobalLayout; xPos and
     * yPos are the control's left and top margins inside the container.
     */
    public int width = 0;
    public int height = 0;
    public int xPos = 0;
    public int yPos = 0;
    
    /**
     * Width from the first layout pass plus 8, kept afterwards as a lower bound on the reported
     * width: a first width of 120 gives 128, and a later width of 100 still reports 128.
     */
    private int extendedWidth = 0;
    
    /**
     * While isForcedHeight is set, forcedHeight replaces height for layout and getHeight, and
     * setSize no longer reacts to a change in height alone.
     */
    private boolean isForcedHeight = false;
    private int forcedHeight;
    
    /**
     * Handshake with the UI thread: the caller sets waitingForLock to true and posts a runnable,
     * and the runnable sets it to false and notifies under lock.
     */
    private Object lock = new Object();
    private Activity mActivity = ActivityLocator.getActivity();
    private LikeView internalControl;
    private RelativeLayout m_layout;
    
    private boolean canShow = false;
    private boolean waitingForLock = true;
    
    /**
     * Must be called off the UI thread, because the posted runnable cannot run while the caller
     * waits for it.
     */
    public FBLikeButtonAndroid()
    {
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
				synchronized( lock )
				{
					internalControl = new LikeView( mActivity );
					
					internalControl.setOnErrorListener(new LikeView.OnErrorListener() {
				            @Override
				            public void onError(FacebookException error)
				            {
				            	Log.d( LOG_TAG, LOG_TAG + " error", error );
				            }
				    });
					
					m_layout = new RelativeLayout( mActivity );
					mActivity.addContentView(m_layout, new RelativeLayout.LayoutParams(
				            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					
					waitingForLock = false;
					lock.notify();	
				}
			}
        });
    	
    	synchronized( lock )
		{
    		try
    		{
    			// The loop skips the wait if the runnable has already finished, and waits again
    			// after a spurious wakeup.
    			while( waitingForLock )
    			{
    				lock.wait();
    			}
    		}
    		catch (InterruptedException e) 
            {
                    // If interrupted, the caller stops waiting and returns early.
                    e.printStackTrace();
            }    
		}
    }
    
    public void init()
    {
    	
    }
    
    /**
     * Sets canShow and applies the stored position and size; later changes are applied as they
     * come. Before this, and after hide, they are only stored.
     */
    public void show()
    {
    	canShow = true;
    	
    	waitingForLock = true;
    	final FBLikeButtonAndroid self = this;
    	
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
				synchronized( lock )
				{			
					// The parent check means repeated show calls add the control and register the
					// listener only once.
					if( internalControl.getParent() == null )
					{
						internalControl.getViewTreeObserver().addOnGlobalLayoutListener(self);
			   
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
			            m_layout.addView(internalControl, params);
			            
			            // The control is added invisible; updateLayout makes it visible only after
			            // its margins are set.
			            internalControl.setVisibility( View.INVISIBLE );
					}
					
					waitingForLock = false;
					lock.notify();	
				}
			}
        });
    	
    	synchronized( lock )
		{
    		try
    		{
    			while( waitingForLock )
    			{
    				lock.wait();
    			}
    		}
    		catch (InterruptedException e) 
            {
                    e.printStackTrace();
            }    
		}
    	
    	// This runs after the wait, so the control already has the RelativeLayout params from
    	// addView that updateLayout casts.
    	updateLayout();
    }
    
    public void hide()
    {
    	canShow = false;
    	waitingForLock = true;
    	final FBLikeButtonAndroid self = this;
    	
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
				synchronized( lock )
				{		
					// removeOnGlobalLayoutListener exists from API 16; older versions only offer
					// removeGlobalOnLayoutListener.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
				    	internalControl.getViewTreeObserver().removeOnGlobalLayoutListener( self );
				    else 
				    	internalControl.getViewTreeObserver().removeGlobalOnLayoutListener( self );
					
			        // With the control detached, getParent returns null, so the next show adds it
			        // again.
			        m_layout.removeView(internalControl);
			        internalControl.setVisibility( View.INVISIBLE );
			        
			        waitingForLock = false;
					lock.notify();	
				}
			}
        });
    	
    	synchronized( lock )
		{
    		try
    		{
    			while( waitingForLock )
    			{
    				lock.wait();
    			}
    		}
    		catch (InterruptedException e) 
            {
                    e.printStackTrace();
            }    
		}
    }
    
    public void cleanup()
    {
    	// Removes the container added by the constructor, and the layout listener while the window
    	// still holds it; unlike show and hide, this does not wait for the UI thread.
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
		    	internalControl.getViewTreeObserver().removeOnGlobalLayoutListener( FBLikeButtonAndroid.this );
		    	
		    	ViewGroup rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);
		    	
		    	// The container is found among the content view's children by identity, and only
		    	// that child is removed.
		    	for( int i = 0; i < rootView.getChildCount(); i++ )
		    	{
		    		if( rootView.getChildAt( i ) == m_layout )
		    		{
		    			rootView.removeViewAt( i );
		    			break;
		    		}
		    	}
			}
        });
    }
    
    public void setOrigin(float inX, float inY)
    {
    	// The casts truncate, so 10.7 becomes 10, and an unchanged position skips the layout pass.
    	int x = (int)inX;
    	int y = (int)inY;
    	
    	if (x == xPos && y == yPos)
        	return;
        
        Log.d(LOG_TAG, LOG_TAG + " setOrigin(" + x + ", " + y + ")");
        
        xPos = x;
        yPos = y;
        
        updateLayout();
    }
    
    public void setSize(float inW, float inH)
    {
    	int w = (int)inW;
    	int h = (int)inH;
    	
    	// A (0, 0) size is ignored.
    	if (w == 0 && h == 0)
        	return;
    	
    	// With a forced height, a change in height alone is ignored, but a width change still
    	// stores h into height.
    	if( w != width || ( !isForcedHeight && h != height ) )
    	{	
    		Log.d(LOG_TAG, LOG_TAG + " setSize(" + w + ", " + h + ")");

    		width = w;
    		height = h;
    		
    		updateLayout();
    	}
    }
    
    public void setHeight(float inH)
    {
    	int h = (int)inH;
    	
    	if( isForcedHeight && h == forcedHeight )
    		return;
    	
    	Log.d(LOG_TAG, LOG_TAG + " setHeight(" + h + ")");
    	
    	// No method shown clears this, so once set the forced height stays for the object's
    	// lifetime.
    	isForcedHeight = true;
    	forcedHeight = h;
    	updateLayout();
    }
    
    
    public float getWidth()
    {
    	return this.width;
    }
    
    public float getHeight()
    {
    	return isForcedHeight ?  this.forcedHeight : this.height;
    }
    
    public boolean isShown()
    {
        // check if the view is visible
    	return internalControl.getVisibility() == View.VISIBLE;
    }
    
    
    public void setObjectID( final String oid )
    {
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
		    	// set the new object id
		    	internalControl.setObjectIdAndType( oid, LikeView.ObjectType.UNKNOWN );
			}
        });
    }
    
    public void setObjectType( int type )
    {
    	//nothing to do with this
    }
    
    public void setLikeControlStyle( final int styleI )
    {
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
				LikeView.Style style;
		    	
				// Codes 0, 1 and 2 select a style, and any other value falls back to STANDARD.
				switch( styleI )
				{
					case 0:
						style = LikeView.Style.STANDARD;
						break;
					case 1:
						style = LikeView.Style.BOX_COUNT;
						break;
					case 2:
						style = LikeView.Style.BUTTON;
						break;
					default:
						style = LikeView.Style.STANDARD;
						break;
				}
				
		    	// set the new style
				internalControl.setLikeViewStyle( style );
			}
        });
    }
    
    public void setLikeControlAuxiliaryPosition( final int positionI )
    {
    	mActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{    
		    	LikeView.AuxiliaryViewPosition position;
		    	
		    	// Any unknown value falls back to BOTTOM, whereas the style setter falls back to
		    	// STANDARD.
		    	switch( positionI )
				{
					case 0:
						position = LikeView.AuxiliaryViewPosition.INLINE;
						break;
					case 1:
						position = LikeView.AuxiliaryViewPosition.TOP;
						break;
					case 2:
						position = LikeView.AuxiliaryViewPosition.BOTTOM;
						break;
					default:
						position = LikeView.AuxiliaryViewPosition.BOTTOM;
						break;
				}
		    	
		    	if( internalControl != null )
		    		internalControl.setAuxiliaryViewPosition( position );
			}
        });
    }
    
    public void setPreferredMaxLayoutWidth( float width )
    {
    	// nothing to do here
    }
    
    @Override
	public void onGlobalLayout() 
    {
    	if( extendedWidth == 0 )
    	{
    		extendedWidth = internalControl.getWidth() + 8;
    	}
    	
    	int newWidth = Math.max( extendedWidth, internalControl.getWidth() );
    	// A forced height overrides the measured height.
    	int newHeight = ( isForcedHeight ? this.forcedHeight : internalControl.getHeight() );
    	
    	Log.d(LOG_TAG, LOG_TAG + " onGlobalLayout() OLD:(" + width + ", " + height + ") - NEW:(" + newWidth + ", " + newHeight + ") - the real new width is " + internalControl.getWidth());
    	
    	// The native code is notified only when the size actually changes, not on every layout
    	// pass.
    	if( width != newWidth || height != newHeight)
    	{
    		width = newWidth;
    		height = newHeight;
		
			ThreadHelper.callOnGLThread( new Runnable()
			{
				@Override
				public void run()
				{
					internalViewSizeChanged();
				}
			});
    	}
	}
    
	private void updateLayout()
    {
    	// Does nothing until show has been called, or after hide.
    	if( canShow )
    	{
    		waitingForLock = true;
    		final FBLikeButtonAndroid self = this;
    		
    		mActivity.runOnUiThread(new Runnable()
            {
    			@Override
    			public void run()
    			{    
    				synchronized( lock )
    				{	
    					// The cast holds because show added the control with RelativeLayout
    					// params.
    					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) internalControl.getLayoutParams();
    					int internalHeight = ( self.isForcedHeight ? self.forcedHeight : self.height );
    					
    					params.leftMargin = self.xPos;
    					params.topMargin = self.yPos;
    					// Bottom and right margins are the space left beyond the control's box:
    					// container width 1080, xPos 100, width 200 gives rightMargin 780. The
    					// container fills the content view, laid out already while the container may not be.
    					View contentView = (View) m_layout.getParent();
    					params.bottomMargin = contentView.getHeight() - (self.yPos + internalHeight);
    					params.rightMargin = contentView.getWidth() - (self.xPos + self.width);
    					
    					// Visibility is set before the new params; both take effect on the next
    					// layout pass.
    					internalControl.setVisibility( View.VISIBLE );
    					
    					internalControl.setLayoutParams( params );
    					
    					waitingForLock = false;
    					lock.notify();
    				}
    			}
            });
    		
    		synchronized( lock )
    		{
        		try
        		{
        			while( waitingForLock )
        			{
        				lock.wait();
        			}
        		}
        		catch (InterruptedException e) 
                {
                        e.printStackTrace();
                }    
    		}
    	}
    }
    
    /**
     * Implemented in native code; here it is called only on the GL thread, from onGlobalLayout.
     */
    public native void internalViewSizeChanged();
}
