/*
 * Static helpers that give the native engine device and app facts. They cover language codes taken
 * from locales, version strings, an install id, store review links, launching external apps, URL
 * and email intents, and a small string preference store. The constructor, run from
 * OutplayActivity.onCreate, fills the static state: the activity's meta-data bundle, the cached
 * rated flag, and the three store URLs built from the package name. The static methods reach the
 * current activity through ActivityLocator, so it must be set before they are called.
 */
package com.gallador.cocoskit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.SystemClock;
import android.util.Log;

import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class PlatformAndroid {
	/**
	 * getDevicePreferredLanguageList returns ordinals, so reordering the constants changes the
	 * numbers the caller sees; eEnglish is 0 and eChinese_Traditional is 11.
	 */
	private enum Language {
		eEnglish,
		eFrench,
		eGerman,
		ePortuguese,
		eItalian,
		eSpanish,
		eSpanish_Latin,
		eRussian,
		eJapanese,
		eKorean,
		eChinese_Simplified,
		eChinese_Traditional
	};

	private static final String LOG_TAG = "PLATFORM_ANDROID_JAVA";
	/**
	 * Preference file shared by the rated flag and by storeValue and getValue.
	 */
	private static final String PREFS_FILE = "IdolWordsPrefs";
	/**
	 * Activity-level meta-data from the constructor; it stays null when the activity has none.
	 */
	private static Bundle m_bundle;

	// review info
	private static String GOOGLEPLAY_REVIEW_URL = "market://details?id=";
	/**
	 * These initial values lack the package name; the constructor rebuilds all three with it.
	 */
	private static String AMAZON_REVIEW_URL = "amzn://apps/android?p=";
	private static String CAFE_BAZAAR_REVIEW_URL = "bazaar://details?id=";
	/**
	 * Cached copy of the stored hasRatedApp flag; openReviewPage updates the field and the file
	 * together.
	 */
	private static boolean m_hasRatedApp = false;

	public PlatformAndroid(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		try {
			// A missing component is only logged, and m_bundle keeps its previous value.
			ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			if ( activityInfo.metaData != null )
			{
				m_bundle = activityInfo.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Exception throw: " + e.toString());
		}

		// Reads preferences through ActivityLocator rather than through the argument;
		// OutplayActivity sets the locator to the same activity beforehand.
		Activity currActivity = ActivityLocator.getActivity();
		SharedPreferences prefs = currActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		m_hasRatedApp = prefs.getBoolean("hasRatedApp", false);

		GOOGLEPLAY_REVIEW_URL = "market://details?id=" + activity.getPackageName();
		AMAZON_REVIEW_URL = "amzn://apps/android?p=" + activity.getPackageName();
		CAFE_BAZAAR_REVIEW_URL = "bazaar://details?id=" + activity.getPackageName();
	}

    /**
     * Maps one locale to zero, one or two languages. Unlisted languages add nothing; zh-TW gives
     * Traditional and other zh gives Simplified; es-US adds eSpanish_Latin and then eSpanish, so
     * es_US appends ordinals 6 and 5.
     */
    private static void addLocaleToLanguageList(Locale locale, ArrayList<Language> list) {
        String languageStr = locale.getLanguage();
        String country = locale.getCountry();

        if(languageStr.equals("en")) {
            list.add(Language.eEnglish);
        }
        if(languageStr.equals("zh")) {
            if(country.equals("TW")) {
                list.add(Language.eChinese_Traditional);
            } else {
                list.add(Language.eChinese_Simplified);
            }
        }
        if(languageStr.equals("fr")) {
            list.add(Language.eFrench);
        }
        if(languageStr.equals("de")) {
            list.add(Language.eGerman);
        }
        if(languageStr.equals("it")) {
            list.add(Language.eItalian);
        }
        if(languageStr.equals("ja")) {
            list.add(Language.eJapanese);
        }
        if(languageStr.equals("ko")) {
            list.add(Language.eKorean);
        }
        if(languageStr.equals("pt")) {
            list.add(Language.ePortuguese);
        }
        if(languageStr.equals("ru")) {
            list.add(Language.eRussian);
        }
        if(languageStr.equals("es")) {
            if(country.equals("US")) {
                list.add(Language.eSpanish_Latin);
            }
            list.add(Language.eSpanish);
        }
    }

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the manifest versionName, or an empty string if the package lookup fails.
	 */
	public static String getAppVersionString() {
		Activity currActivity = ActivityLocator.getActivity();
		try {
			PackageInfo info = currActivity.getPackageManager().getPackageInfo(currActivity.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return "";
	}

	/**
	 * Returns null both when the bundle is missing and when the key is missing; only the
	 * missing-bundle case is logged.
	 */
	public static String getBundleKeyValue(String key) {
		String ret = null;
		if ( m_bundle != null )
		{
			ret = m_bundle.getString(key);
		}
		else
		{
			Log.e(LOG_TAG, "Bundle Returned NULL");
		}
		return ret;
	}

	public static String getChosenDeviceName() {
		Activity currActivity = ActivityLocator.getActivity();
		ContentResolver mContentResolver = currActivity.getContentResolver();
		// Tries the Wi-Fi Direct name first, then the system device name, and falls back to
		// "android" when both are null.
		String deviceName = android.provider.Settings.Global.getString(mContentResolver, "wifi_p2p_device_name");
		if (deviceName == null) {
			deviceName = android.provider.Settings.Global.getString(mContentResolver, android.provider.Settings.Global.DEVICE_NAME);
		}

		if (deviceName != null) {
			return deviceName;
		}
		return "android";
	}

	/**
	 * From API 24 every user locale is walked in preference order, and earlier versions use only
	 * the default locale. Duplicates are kept, so en-US plus en-GB yields [0, 0], and unsupported
	 * locales yield an empty array.
	 */
	public static int[] getDevicePreferredLanguageList() {
        ArrayList<Language> outputLanguages = new ArrayList<Language>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList;

            localeList = LocaleList.getDefault();

            for (int i = 0; i < localeList.size(); i++) {
                addLocaleToLanguageList(localeList.get(i), outputLanguages);
            }
        } else {
            addLocaleToLanguageList(Locale.getDefault(), outputLanguages);
        }

        int[] returnArray = new int[outputLanguages.size()];

        for(int i = 0; i < outputLanguages.size(); i++) {
            returnArray[i] = outputLanguages.get(i).ordinal();
        }

		return returnArray;
	}

	public static String getDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Generated on first call and kept in its own "UUID" preference file, so later calls return
	 * the same value while the app's data remains.
	 */
	public static String getInstallIdentifier() {
		Activity currActivity = ActivityLocator.getActivity();
		SharedPreferences prefs = currActivity.getSharedPreferences("UUID", Context.MODE_PRIVATE);

		String uuid = prefs.getString("uuid", "");
		if(uuid.isEmpty()) {
			  uuid = UUID.randomUUID().toString();
			  SharedPreferences.Editor e = prefs.edit();
			  e.putString("uuid", uuid);
			  e.commit();
        }

		return uuid;

	}
	/**
	 * Returns versionCode as a decimal string, or an empty string if the lookup fails.
	 */
	public static String getInternalAppVersionString() {
		Activity currActivity = ActivityLocator.getActivity();
		try {
			PackageInfo info = currActivity.getPackageManager().getPackageInfo(currActivity.getPackageName(), 0);
			return Integer.toString(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {

		}
		return "";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getReviewPageURI() {
		String uri;
		// Matches getAndroidVariant overrides: BubblesActivity returns 1 for Google Play, and
		// OutplayActivity's default of 0 gives an empty string.
		int androidVariant = ((ActivityExt)ActivityLocator.getActivity()).getAndroidVariant();
		switch ( androidVariant ) {
			case 1: // Google Play
				uri = GOOGLEPLAY_REVIEW_URL;
				break;
			case 2: // Amazon
				uri = AMAZON_REVIEW_URL;
				break;
			case 3: // Cafe Bazaar
				uri = CAFE_BAZAAR_REVIEW_URL;
				break;
			default:
				uri = "";
		}

		return uri;
	}

	public static int getSDKInt() {
		return Build.VERSION.SDK_INT;
	}

	public static int getSystemUptime() {
		// Seconds since boot, truncated toward zero.
		return (int)(SystemClock.elapsedRealtime() / 1000.0);
	}

	public static String getValue(String key) {
		Activity currActivity = ActivityLocator.getActivity();
		SharedPreferences prefs = currActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Null when the key was never stored.
		return prefs.getString(key, null);
	}

	public static boolean hasReviewedApp() {
		return m_hasRatedApp;
	}

	public static boolean isExternalAppInstalled(String bundleId) {
		Activity currActivity = ActivityLocator.getActivity();
		boolean result;
		PackageManager pm = currActivity.getPackageManager();

		try{
			// Any installed package counts; only NameNotFoundException means the package is
			// absent.
			pm.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
			result = true;
		}catch(PackageManager.NameNotFoundException e){
			result = false;
		}
		return result;
	}

	public static void launchExternalApp(String bundleId) {
		Activity currActivity = ActivityLocator.getActivity();
		PackageManager pm = currActivity.getPackageManager();
		try {
			// When no launch intent exists, or startActivity fails, the exception is caught and
			// nothing else happens.
			Intent myIntent = pm.getLaunchIntentForPackage(bundleId);
			myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			currActivity.startActivity(myIntent);
		}
		catch(Exception e) {}
	}

	public static boolean openReviewPage() {
		Activity currActivity = ActivityLocator.getActivity();
		// Marks the app as rated only when startActivity accepted the review URI; the method
		// returns true either way.
		if (openUrl(getReviewPageURI()) == true) {
			m_hasRatedApp = true;
			SharedPreferences prefs = currActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("hasRatedApp", m_hasRatedApp);
			editor.commit();
		}

        return true;
	}

	public static boolean openUpdatePage() {
		// Reuses the review page URI, so the update and review pages open the same store listing.
		return openUrl(getReviewPageURI());
	}

	public static boolean openUrl(String url) {
		Activity currActivity = ActivityLocator.getActivity();
		// Any exception from startActivity, such as no activity handling the scheme, makes this
		// return false.
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

        try {
            currActivity.startActivity(launchBrowser);
        } catch (Exception e) {
            return false;
        }

        return true;
	}

	public static void sendUserEmail(String targetInterface, String subject, String body) {
		Activity currActivity = ActivityLocator.getActivity();

		// email sending code
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + targetInterface));
		// The mailto target goes in the URI, and the subject and body go as extras; the chooser
		// lets the user pick the app.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		currActivity.startActivity(Intent.createChooser(emailIntent, "Send Invite by..."));
	}

	/**
	 * commit writes synchronously, so a getValue call right after this sees the new value.
	 */
	public static void storeValue(String key, String value) {
		Activity currActivity = ActivityLocator.getActivity();
		SharedPreferences prefs = currActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

}
