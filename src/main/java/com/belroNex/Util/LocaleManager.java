package com.belroNex.Util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.belroNex.Driver.belroNexActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Puts the app's resources in the language the company set, in place of the device's.
 */
public class LocaleManager {
	private static LocaleManager mInstance;

	/**
	 * Held weakly so this singleton does not keep the activity alive.
	 */
	private WeakReference<belroNexActivity> mActivity;

	/**
	 * One shared instance; each call makes the given activity the one updated.
	 */
	public static LocaleManager getInstance(belroNexActivity activity) {
		if (mInstance == null)
			mInstance = new LocaleManager();
		mInstance.mActivity = new WeakReference<belroNexActivity>(activity);
		return mInstance;
	}

	/**
	 * Takes "en", "en_GB" or "en-GB". Null or empty keeps the language in use.
	 */
	public void ensureLocale(String locale) {
		if (locale == null || locale.trim().length() == 0)
			return;
		String[] parts = locale.trim().split("[_-]");
		Locale target = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		Locale.setDefault(target);

		belroNexActivity activity = mActivity.get();
		if (activity == null)
			return;
		update(activity.getResources(), target);
		Context application = activity.getApplicationContext();
		if (application != null)
			update(application.getResources(), target);
	}

	@SuppressWarnings("deprecation")
	private static void update(Resources resources, Locale locale) {
		Configuration config = new Configuration(resources.getConfiguration());
		if (locale.equals(config.locale))
			return;
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
