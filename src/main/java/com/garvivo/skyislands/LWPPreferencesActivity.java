/*
 * Builds the wallpaper's settings screen from R.xml.preferences, stored in the
 * "skyislandspreferences" file, and adds click handlers that open web, store and Facebook pages.
 * Two booleans in that file gate the rest. APPLICATION_UNLOCKED is set when the "fb" entry is
 * clicked and enables the "bg", "realtime", "weather" and "objects" entries: immediately on later
 * launches, or 30 seconds after the click. FIRST_LAUNCH keeps the notice dialog appearing on each
 * open until its Close button clears it. configureAutoDayAndNight ties whether "bg" is enabled to
 * the "auto" checkbox.
 */
package com.garvivo.skyislands;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class LWPPreferencesActivity extends PreferenceActivity 
{
    /** Shared preferences keys */
	private static final String FIRST_LAUNCH_KEY = "FIRST_LAUNCH";
    private static final String APPLICATION_UNLOCKED_KEY = "APPLICATION_UNLOCKED";
    
    /** Full version's URL on the market */
    private static final String GARVIVO_FULL_VERSION_URL = "market://details?id=com.nimbusworks.fullversion";
    
    /** Facebook page id */
    private static final String GARVIVO_FB_PAGE_ID = "100000000000001";
    
    /** Facebook page URL to be used when Facebook application is not found */
    private static final String GARVIVO_FB_PAGE_BROWSER_URL = "http://www.facebook.com/100000000000001";
    
    /** Facebook page URL used if Facebook is found */
    private static final String GARVIVO_FB_PAGE_APP_URL = "fb://page/" + GARVIVO_FB_PAGE_ID;
	
    /** Website URL */
    private static final String GARVIVO_WEB_URL = "http://www.nimbusworks.example";
    
    /** Publisher's apps on the market */
    private static final String GARVIVO_MORE_CONTENT_URL = "market://search?q=pub:NimbusWorks";
    
    /** First-launch notice dialog */
    private AlertDialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must precede addPreferencesFromResource so the entries read and write this file. The
        // helpers use the same name in getSharedPreferences, so renaming one without the others
        // splits the stored values.
        getPreferenceManager().setSharedPreferencesName("skyislandspreferences");
        addPreferencesFromResource(R.xml.preferences);
        
        Preference web = findPreference("web");
        web.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
            public boolean onPreferenceClick(Preference preference) 
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GARVIVO_WEB_URL));
                startActivity(intent);
                return true;
            }
        });
        
        Preference more = findPreference("gplay");
        more.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
            public boolean onPreferenceClick(Preference preference) 
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GARVIVO_MORE_CONTENT_URL));
                startActivity(intent);
                return true;
            }
        });
        
        Preference fb = findPreference("fbok");
        fb.setTitle("Nimbus Works on Facebook");
        fb.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
            public boolean onPreferenceClick(Preference preference) 
            {
            	openGarvivoFacebookPage();
                return true;
            }

			private void openGarvivoFacebookPage() 
			{
				Intent intent;
				
				try
				{
					// Returns package info if Facebook is installed, otherwise exception
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GARVIVO_FB_PAGE_APP_URL));
				}
				catch(Exception e)
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GARVIVO_FB_PAGE_BROWSER_URL));
				}
					
                startActivity(intent);
            }
        });
        
        Preference myPref = (Preference) findPreference("fb");
        myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
			public boolean onPreferenceClick(Preference preference) 
			{
				// Returning false leaves the click unhandled, so the preference's own default
				// action still runs after the flag is saved.
				unlockApplicationSucceded();
				return false;
			}
		});
		
        // While locked, the four entries keep whatever enabled state the XML gives them.
        if(isApplicationUnlocked())
		{
	    	findPreference("bg").setEnabled(true);
			findPreference("realtime").setEnabled(true);
			findPreference("weather").setEnabled(true); 
			findPreference("objects").setEnabled(true);
			// Runs after the enables so that "bg" ends up enabled only while "auto" is unchecked.
			configureAutoDayAndNight();
		}
        
		if(isApplicationFirstLaunch())
		{
			// Only Close clears the flag, so dismissing the dialog with back shows it again next
			// time.
			showNoticeDialog();
		}
    }
    
    @Override
    protected void onDestroy()
    {
        if (mDialog != null)
        {
            // Dismissing here keeps the dialog from outliving the activity's window.
            mDialog.dismiss();
        }
        super.onDestroy();
    }
    
    private void unlockApplicationSucceded()
    {
    	SharedPreferences prefs = getSharedPreferences("skyislandspreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor  editor = prefs.edit();
        editor.putBoolean(APPLICATION_UNLOCKED_KEY, true);
        // commit writes before returning, so the unlock persists even if the screen closes during
        // the delay below.
        editor.commit();
        
		enableExtraPreferences();
		
		Toast.makeText(this, "write your EMAIL, click SUBSCRIBE and press BACK twice", Toast.LENGTH_LONG).show();
    }
    
    private boolean isApplicationUnlocked()
    {
    	return getSharedPreferences("skyislandspreferences", Context.MODE_PRIVATE).getBoolean(APPLICATION_UNLOCKED_KEY, false);
    }
    
    private void enableExtraPreferences()
    {
		// The Handler is bound to the calling thread, which is the UI thread when a click calls
		// this method, so the runnable may touch the preferences; it fires after 30000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
		    	findPreference("bg").setEnabled(true);
				findPreference("realtime").setEnabled(true);
				findPreference("weather").setEnabled(true); 
				findPreference("objects").setEnabled(true);
				// Runs after the enables for the same reason as in onCreate, so "auto" can switch
				// "bg" back off.
				configureAutoDayAndNight();
			}
		}, 30000);
    }

	private boolean isApplicationFirstLaunch()
	{
		// Defaults to true, so a missing key counts as a first launch.
		return getSharedPreferences("skyislandspreferences", Context.MODE_PRIVATE).getBoolean(FIRST_LAUNCH_KEY, true);
	}
	
    private void showNoticeDialog() 
    {
		mDialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getText(R.string.wallpaper_name))
            .setIcon(R.drawable.ic_launcher)
            .setMessage("Unlock all features for free!, subscribe only for new releases, NOT SPAM, only for Nimbus Works :)")
            .setPositiveButton("Close", new DialogInterface.OnClickListener()
            	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						SharedPreferences prefs = getSharedPreferences("skyislandspreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor  editor = prefs.edit();
						editor.putBoolean(FIRST_LAUNCH_KEY, false);
						editor.commit();
						dialog.dismiss();
					}
            	})
            .create();
            
        mDialog.show();
    }
    
	private void configureAutoDayAndNight()
	{
		Preference auto = findPreference("auto");
        auto.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
            public boolean onPreferenceClick(Preference preference) 
            {
                Preference theme = findPreference("bg");
                // The click listener runs after the CheckBoxPreference has toggled, so isChecked
                // reports the new state: checking "auto" disables "bg".
                theme.setEnabled(!((CheckBoxPreference) preference).isChecked());
                return true;
            }
        });
        
	    Preference theme = findPreference("bg");
	    // Applies the stored checkbox state at setup, since the listener reacts only to later
	    // clicks.
	    theme.setEnabled(!((CheckBoxPreference) auto).isChecked());
	}
}
