/*
 * Wraps the Amplitude Android client in static calls that take JSON text, so a caller can set up
 * the client, manage user properties and log events and revenue. init must run first, since every
 * other Amplitude call reuses the shared instance it configures with the current activity and
 * token. getSampleGroup stands apart and keeps a per-install number in shared preferences.
 */
package com.gallador.cocoskit.analytics;

import android.app.Activity;
import android.content.SharedPreferences;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.gallador.ogk.ActivityLocator;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeService  
{
    public static void init(final String amplitudeApiToken)
    {
		AmplitudeClient amplitude = Amplitude.getInstance();
		// The shared client is bound to the current activity and the given token; events then go
		// to the server URL set on the next line.
		amplitude.initialize(ActivityLocator.getActivity(), amplitudeApiToken, null, null, false);
		amplitude.setServerUrl("https://api2.amplitude.com/");
    }
	
	public static String getDistinctId()
	{
		return Amplitude.getInstance().getDeviceId();
	}
	
	public static void clearSuperProperties()
	{
		AmplitudeClient amplitude = Amplitude.getInstance();
		amplitude.clearUserProperties();
		
	}

	public static void removeSuperProperties(String[] superPropertiesCarrayArray)
	{
		Identify identify = new Identify();
		for(String s : superPropertiesCarrayArray)
		{
			identify.unset(s);
		}
		Amplitude.getInstance().identify(identify);
	}
	
	/**
	 * An fb_email key sets the user id when none is set yet or when it differs from the current
	 * one; all keys, fb_email included, are then sent as user properties. Text that is not valid
	 * JSON sends nothing at all.
	 */
	public static void addSuperProperties(String jsonSuperProperties)
	{
		try
		{
			AmplitudeClient amplitude = Amplitude.getInstance();
			JSONObject superProperties = new JSONObject(jsonSuperProperties);
			if(amplitude.getUserId() == null)
			{
				if(superProperties.has("fb_email"))
				{
					String email = superProperties.getString("fb_email");
					amplitude.setUserId(email);
				}
			}
			else
			{
				if(superProperties.has("fb_email"))
				{
					String email = superProperties.getString("fb_email");
					String currentEmail = amplitude.getUserId();
					if(!currentEmail.equals(email))
						amplitude.setUserId(email);
				}
			}
			amplitude.setUserProperties(superProperties);
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
	}


	/**
	 * Null or malformed property text still logs the event, with an empty property object.
	 */
	public static void track(String eventName, String stringPairs)
	{
		JSONObject properties;
		try
		{
			if(stringPairs != null )
				properties = new JSONObject(stringPairs);
			else
				properties = new JSONObject();
		}
		catch (JSONException e)
		{
			properties = new JSONObject();
		}

		Amplitude.getInstance().logEvent(eventName, properties);
	}

	public static void trackRevenue(String eventName, String propertiesStringPairs, String revenueStringPairs)
	{

		JSONObject properties = new JSONObject();
		if(propertiesStringPairs != null)
			try
			{
				properties = new JSONObject(propertiesStringPairs);
			} catch (JSONException ignored) {}

		JSONObject revenue = new JSONObject();
		if(revenueStringPairs != null)
			try
			{
				revenue = new JSONObject(revenueStringPairs);
			} catch (JSONException ignored) {}

		// product_id, currency_value and currency_code must all be present in the revenue text; if
		// any is missing, the JSONException skips the log entirely. Quantity is fixed at 1, and
		// the currency code is passed as the revenue type.
		try
		{
			Revenue rev = new Revenue();
			rev.setProductId(revenue.getString("product_id"));
			rev.setQuantity(1);
			rev.setPrice(revenue.getDouble("currency_value"));
			rev.setRevenueType(revenue.getString("currency_code"));
			rev.setEventProperties(properties);
			Amplitude.getInstance().logRevenueV2(rev);
		}
		catch(JSONException ignored){}
	}

	/**
	 * Returns a number from 0 to 99, picked at random on the first call and committed
	 * synchronously so the same install keeps getting that value on later calls.
	 */
	public static int getSampleGroup()
	{
		Activity activity = ActivityLocator.getActivity();
		SharedPreferences prefs = activity.getSharedPreferences("idolwords", Activity.MODE_PRIVATE);
		int val;
		if(prefs.contains("mpgroup"))
		{
			val = prefs.getInt("mpgroup", 99);
		}
		else
		{
			Random rand = new Random();
			val = rand.nextInt(100);
			prefs.edit().putInt("mpgroup",val).commit();
		}

		return val;
	}
}
