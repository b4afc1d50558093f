/*
 * Static wrapper around one shared Mixpanel client: init must run first, because every other
 * method except getSampleGroup uses the static client. Event and super-property calls take their
 * properties as JSON text, parse it into a JSONObject and pass it on. getSampleGroup works
 * separately and keeps a per-install bucket number in shared preferences.
 */
package com.gallador.cocoskit.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.gallador.ogk.ActivityLocator;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelService
{
	static MixpanelAPI mixPanel = null;
	
	public static void init( String inID )
	{
		mixPanel = MixpanelAPI.getInstance(ActivityLocator.getActivity(), inID);
	}
	
	/**
	 * Returns a bucket in 0..99. It is drawn at random on the first call and saved under
	 * "mpgroup", so later calls and later launches return the same number.
	 */
	public static int getSampleGroup()
	{
		int nrGroup = 99;
		
		SharedPreferences mpGroupPref = ActivityLocator.getActivity().getSharedPreferences("idolwords", Context.MODE_PRIVATE);
		
		if( mpGroupPref.contains("mpgroup" ))
		{
			nrGroup = mpGroupPref.getInt( "mpgroup", 99 );
		}
		else
		{
			nrGroup = new Random().nextInt( 100 );
	
			mpGroupPref.edit().putInt("mpgroup", nrGroup).commit( );
		}
		
		return nrGroup;
	}
	
	public static String getDistinctId()
	{
		return mixPanel.getDistinctId();	
	}
	
	public static void setDistinctId( String id )
	{
		mixPanel.identify( id );	
	}
	
	public static void track( String eventId, String jsonParams )
	{
		JSONObject params;
		
		// A null or unparsable jsonParams still sends the event, just with empty properties.
		if( jsonParams != null )
		{
			try
			{
				params = new JSONObject( jsonParams );
			}
			catch( JSONException e)
			{
				params = new JSONObject();
			}
		}
		else
		{
			params = new JSONObject();
		}
		
		mixPanel.track( eventId, params );
	}
	
	public static void addSuperProperties( String properties )
	{		
		try 
		{
			// Unlike track, a parse failure registers nothing at all.
			JSONObject params = new JSONObject( properties );
			mixPanel.registerSuperProperties( params );
			
		} catch (JSONException e) {
			// malformed JSON is ignored
		}		
		
	}
	
	public static void addSuperPropertiesOnce( String properties )
	{
		try 
		{
			JSONObject params = new JSONObject( properties );
			mixPanel.registerSuperPropertiesOnce( params );
			
		} catch (JSONException e) {
			// malformed JSON is ignored
		}	
	}
	
	public static void clearSuperProperties( )
	{
		mixPanel.clearSuperProperties();
	}
	
	public static void flush()
	{
		mixPanel.flush();
	}
	
	public static void reset()
	{
		// Queued events are flushed before the super properties are cleared; the distinct id is
		// left unchanged.
		flush();
		mixPanel.clearSuperProperties();	
	}
}
