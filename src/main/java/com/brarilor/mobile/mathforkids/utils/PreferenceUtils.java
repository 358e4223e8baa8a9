/*
 * Wraps the app's default SharedPreferences in typed getters and savers that tolerate a null
 * Context, plus helpers that build keys for game progress, level completion, launch counting and
 * text-to-speech settings. With a null Context, the savers do nothing and the getters return a
 * fixed fallback without touching storage. The higher-level helpers all go through getInteger,
 * saveInteger, getBoolean, saveBoolean, getFloat and saveFloat. Every value therefore lives in one
 * preference file with one key namespace, so the key constants and suffixes must not collide.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils 
{
	public static final String FIRST_RUN = "firstRun";
	public static final String TTS_LANGUAGE_COUNTRY = "ttsLangCountryCode";
	public static final String STT_LANGUAGE_COUNTRY = "sttLangCountryCode";
	public static final String PROPERTY_LAUNCH_COUNT = "launchCount";
	public static final String LANGUAGE_SCREEN = "language_key";
	public static final String TTS_PITCH = "ttsPitch";
	public static final String TTS_SPEED = "ttsSpeed";
	public static final String SOUND_SWITCH = "sound_switch";
	public static final String VIBRO_SWITCH = "vibro_switch";
	public static final String SHOW_TTS_ERROR_DIALOG = "showTTSErrorDialog";
	public static final String END_OF_SALE = "end_of_sale";
	/**
	 * Appended to a mode number to form that mode's progress key; for example, mode 3 gives
	 * "3_mode_progress".
	 */
	public static final String MODE_PROGRESS_SUFFIX = "_mode_progress";
	
	
	//DEFAULTS
	public static final float TTS_SPEED_DEFAULT = 0.7f;
	public static final float TTS_PITCH_DEFAULT = 1.7f;
	public static final String MIGRATE_TO_OPEN_LEVELS = "migrateToOpenLevels";

    /**
     * This two-argument form defaults to true, both for a missing key and for a null context.
     */
    public static boolean getBoolean(Context context, String key)
    {
    	if(context != null)
    		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    	
    	return true;
    }
    
    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
    	if(context != null)
    		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    	
    	return defaultValue;
    }
    
    public static int getInteger(Context context, String key, int defaultValue)
    {
    	if(context != null)
    		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    	
    	return defaultValue;
    }
    
    public static String getString(Context context, String key)
    {
    	if(context != null)
    		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    	
    	return null;
    }
    
    /**
     * With a null context this returns null, not defaulValue.
     */
    public static String getString(Context context, String key, String defaulValue)
    {
    	if(context == null)
    		return null;
    		
    	return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaulValue);
    }
    
    public static long getLong(Context context, String key)
    {
    	if(context == null)
    		return 0;
    		
    	return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }
    
    /**
     * A null context yields 0 whatever defaultValue is.
     */
    public static long getLong(Context context, String key, long defaultValue)
    {
    	if(context == null)
    		return 0;
    		
    	return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }
    
    
    
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * get right after this sees the new value.
     */
    public static void saveString(Context context, String key, String value)
    {
    	if(context != null)
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
    
    /**
     * A null context yields 0, not defaulValue, so getTTSSpeed and getTTSPitch also return 0 in
     * that case.
     */
    public static float getFloat(Context context, String key, float defaulValue)
    {
    	if(context == null)
    		return 0;
    		
    	return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaulValue);
    }
    
    public static void saveFloat(Context context, String key, float value)
    {
    	if(context != null)
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }
    
    public static void saveBoolean(Context context, String key, boolean value)
    {
    	if(context != null)
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
    
    public static void saveInteger(Context context, String key, int value)
    {
    	if(context != null)
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
    
    public static void saveLong(Context context, String key, long value)
    {
    	if(context != null)
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
    
    
    public static int getModeProgress(Context context, int mode)
    {
    	return getInteger(context, mode + MODE_PROGRESS_SUFFIX, 0);
    }
    
    /**
     * Stored progress only ever rises: with 4 stored, level 2 writes nothing and level 5 stores 5;
     * an equal value is not rewritten.
     */
    public static void saveModeProgress(Context context, int mode, int level)
    {
    	int currentProgress = getInteger(context, mode + MODE_PROGRESS_SUFFIX, 0);
    	
    	if(currentProgress < level)
    		saveInteger(context, mode + MODE_PROGRESS_SUFFIX, level);
    }
    
    /**
     * Completion is a boolean stored under "mode_level"; for example, mode 2 level 7 uses key
     * "2_7". isLevelCompleted reads the same key and defaults to false.
     */
    public static void saveLevelCompleted(Context context, int mode, int level)
    {
    	saveBoolean(context, mode + "_" + level, true);
    }
    
    public static boolean isLevelCompleted(Context context, int mode, int level)
    {
    	return getBoolean(context, mode + "_" + level, false);
    }
    
    
    public static int getNumberOfLaunches(Context context)
    {
    	return getInteger(context, PreferenceUtils.PROPERTY_LAUNCH_COUNT, 0);
    }
    
    /**
     * Reads, increments, saves and returns the count, so a stored 3 becomes 4. With a null context
     * the read gives 0, the save is skipped and 1 is returned.
     */
    public static int getIncreasedNumberOfLaunches(Context context)
    {
    	int numberOfLaunches = getNumberOfLaunches(context);
    	numberOfLaunches++;
    	saveInteger(context, PreferenceUtils.PROPERTY_LAUNCH_COUNT, numberOfLaunches);
    	return numberOfLaunches;
    }
    
    
    /**
     * Falls back to TTS_SPEED_DEFAULT (0.7) when nothing is saved; getTTSPitch uses
     * TTS_PITCH_DEFAULT (1.7) the same way.
     */
    public static float getTTSSpeed(Context context)
    {
    	return getFloat(context, TTS_SPEED, TTS_SPEED_DEFAULT);
    }
    
    public static float getTTSPitch(Context context)
    {
    	return getFloat(context, PreferenceUtils.TTS_PITCH, TTS_PITCH_DEFAULT);
    }
    
    public static void saveTTSPitch(Context context, float pitch)
    {
    	saveFloat(context, PreferenceUtils.TTS_PITCH, pitch);
    }
    
    public static void saveTTSSpeed(Context context, float speed)
    {
    	saveFloat(context, PreferenceUtils.TTS_SPEED, speed);
    }
    

}
