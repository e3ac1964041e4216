/*
 * A tools preference screen loaded from a resource, whose "cache" and "fetcher" entries open
 * CacheManActivity and SgfFetcherActivity. onCreate expects both keys to be in that resource.
 */
package net.braririo.igo;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import org.dalbevia.gtp.R;

public class ToolsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tools);
		
		Preference cache = findPreference("cache");
		cache.setOnPreferenceClickListener(this);
		
		Preference fetcher = findPreference("fetcher");
		fetcher.setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("cache".equals(preference.getKey())) {
			startActivity(new Intent(this, CacheManActivity.class));
		} else if ("fetcher".equals(preference.getKey())) {
			startActivity(new Intent(this, SgfFetcherActivity.class));
		}
		// The click counts as handled for every key, including any that match neither branch.
		return true;
	}

}
