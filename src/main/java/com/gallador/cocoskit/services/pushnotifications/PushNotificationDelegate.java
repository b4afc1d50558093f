/*
 * Bridges push-notification events from the platform to a native object, identified by the long
 * handle passed to the constructor. The last delegate constructed becomes the static instance.
 * setPushNotificationToken stores each token in a static field and forwards it to that instance.
 * onTokenRefresh passes a token to native code only after registerForPlatformNotifications has set
 * waitingForToken. Registering also replays any token that arrived earlier, so the native side
 * gets the token whichever of the two happens first.
 */
package com.gallador.cocoskit.services.pushnotifications;

public class PushNotificationDelegate
{
	private static final String TAG = "PushDelegate";
	/**
	 * Opaque handle passed back on every native call so the native side can find its own object;
	 * Java never reads it.
	 */
	private long cppInstance = 0;
	private boolean waitingForToken = false;
	
	private static PushNotificationDelegate instance;
	
	private static String latestPushToken;
	
	public PushNotificationDelegate(long cppInstance)
	{
		this.cppInstance = cppInstance;
		// Each construction replaces the static instance, so only the newest delegate receives
		// tokens from setPushNotificationToken.
		PushNotificationDelegate.instance = this;
	}
	
	public static PushNotificationDelegate getInstance()
	{
		return PushNotificationDelegate.instance;
	}
	
	public static void setPushNotificationToken(String token)
	{
		PushNotificationDelegate.latestPushToken = token;

		PushNotificationDelegate delegate = PushNotificationDelegate.getInstance();
	    	
		if(delegate != null)
		{
		    delegate.onTokenRefresh(token);
		}
	}
	
	public native void didReceiveNotification(long cppInstance, String title, String body, String soundFile, String data, int newBadgeValue);
	
	public void handleNotification(String title, String body, String soundFile, String data, int newBadgeValue)
	{
		this.didReceiveNotification(this.cppInstance, title, body, soundFile, data, newBadgeValue);
	}
	
	public native void didReceivePlatformToken(long cppInstance, String newToken);
	
	public void onTokenRefresh(String newToken)
	{
		PushNotificationDelegate.latestPushToken = newToken;
		
		if(this.waitingForToken)
		{
			this.didReceivePlatformToken(cppInstance, PushNotificationDelegate.latestPushToken);
		}
	}
	
	public void registerForPlatformNotifications()
	{
		//Now we can get the platform token and pass to C++
		this.waitingForToken = true;
		// With no token yet, nothing is sent now; the later onTokenRefresh delivers it because
		// waitingForToken is already true.
		if(PushNotificationDelegate.latestPushToken != null)
		{
			this.didReceivePlatformToken(this.cppInstance,PushNotificationDelegate.latestPushToken);
		} 
	}
}
