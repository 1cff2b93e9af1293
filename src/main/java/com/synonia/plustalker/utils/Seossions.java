/*
 * Singleton over the default SharedPreferences, with typed setters and getters keyed by
 * Preferences constants. The first getInstance call fixes the context used; later calls ignore
 * theirs unless setContext is called.
 */
package com.synonia.plustalker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Seossions
{
	private SharedPreferences sp;
	private SharedPreferences.Editor spEditor;
	private static Seossions instance;

	/**
	 * Synchronized so concurrent first calls still build only one instance.
	 */
	public static synchronized Seossions getInstance(Context c)
	{
		if (instance == null)
		{
			instance = new Seossions(c);
		}
		return instance;
	}

	public void setContext(Context context)
	{
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private Seossions(Context context)
	{
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setUserPrefString(String key, String val)
	{
		spEditor = sp.edit();
		spEditor.putString(key, val);
		// apply updates memory at once and writes to disk in the background, so a following get
		// already sees the value.
		spEditor.apply();
	}
	
	public void setUserPrefBoolean(String key, boolean val)
	{
		spEditor = sp.edit();
		spEditor.putBoolean(key, val);
		spEditor.apply();
	}

	public void setUserPrefInt(String key, int val)
	{
		spEditor = sp.edit();
		spEditor.putInt(key, val);
		spEditor.apply();
	}
	
	public void setUserPrefLong(String key, long val)
	{
		spEditor = sp.edit();
		spEditor.putLong(key, val);
		spEditor.apply();
	}

	public void removeAllPrefs()
	{
		sp.edit().clear().apply();
	}
	
	public String getPrefString(String key)
	{
		// Missing keys read as "" here, 0 for int and long, and the caller's default for booleans.
		return sp.getString(key, "");
	}
	
	public boolean getPrefBoolean(String key, boolean isDefault)
	{
		return sp.getBoolean(key, isDefault);
	}

	public int getPrefInt(String key)
	{
		return sp.getInt(key, 0);
	}

	public long getPrefLong(String key)
	{
		return sp.getLong(key, 0);
	}
}
