/*
 * Plays short sound effects, preferring a preloaded SoundPool and falling back to a one-off
 * MediaPlayer. init builds the pool once, registers a load listener and queues every resource in
 * allSounds, recording the pool id each resource gets; play then looks that id up. Until init
 * succeeds, play uses MediaPlayer. Once init has succeeded, play stays silent until loading is
 * reported complete.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.brarilor.mobile.mathforkids.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPoolUtils
{
	private static boolean isLoaded = false;
	private static boolean initialized = false;
	private static AudioManager am;
	
	/**
	 * This order fixes the pool ids assigned at load time; the load-complete check compares
	 * against this array's length.
	 */
	private static int[] allSounds = new int[]{
		R.raw.wrong_answer, 
		R.raw.right_answer, 
		R.raw.rabbit_sad, 
		R.raw.rabbit_happy_short,
		R.raw.rabbit_happy, 
		R.raw.cat_sad, 
		R.raw.cat_happy_short,
		R.raw.cat_happy,
		R.raw.bird_sad, 
		R.raw.bird_happy_short,
		R.raw.bird_happy,
		R.raw.heg_sad, 
		R.raw.heg_happy_short,
		R.raw.heg_happy,
		R.raw.dog_sad, 
		R.raw.dog_happy_short,
		R.raw.dog_happy,
		R.raw.pig_sad, 
		R.raw.pig_happy_short,
		R.raw.pig_happy
	};

    private static SoundPool soundPool;
    private static Map<Integer,Integer> resIdToSoundId;
    
    public static void init(Context context)
    {
    	if(!initialized)
    	{
	    	// Any failure leaves initialized false, so play keeps using the MediaPlayer path and a
	    	// later init call tries again.
	    	try 
	    	{
	    		createSoundPool();
	    		
	    		// The listener is registered before loading starts, so no completion is missed. A
	    		// sample id equal to allSounds.length (20 here) is taken as the last load, which
	    		// relies on the pool numbering samples 1 to 20 in load order; the status code is
	    		// not checked.
	    		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						if(sampleId == allSounds.length)
							isLoaded = true;
					}
				});
	    		
	    		loadSounds(context);
	    		
	    		initialized = true;
			} catch (Throwable e) {}
    	}
    }
    
    private static void loadSounds(Context context)
    {
    	resIdToSoundId = new HashMap<>(allSounds.length);
    	
    	for(int resId : allSounds) 
    	{
    		int soundId = soundPool.load(context, resId, 1);
    		resIdToSoundId.put(resId, soundId);
    	}    	
    }
    
    private static void createSoundPool() 
    {
        // API 21 and up use SoundPool.Builder with game/sonification attributes; older devices use
        // the deprecated constructor with up to 5 streams on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected static void createOldSoundPool(){
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }
 
    public static void play(Context context, int resId)
    {
    	if(initialized && !isLoaded)
    		return;
    	
		if(am == null)
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	
    	//Play sounds only if it is allowed in settings and if device is in normal ringer mode
    	if(PreferenceUtils.getBoolean(context, PreferenceUtils.SOUND_SWITCH, true) && AudioManager.RINGER_MODE_NORMAL == am.getRingerMode())
    	{
    		if(initialized)
    		{
    			float curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		    	float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    	// Scales playback to the music stream's current level; for example, 7 of 15 gives
		    	// about 0.47 for both channels.
		    	float volume = curVolume / maxVolume;
		    	
		    	int priority = 1;
		    	int no_loop = 0;
		    	float normal_playback_rate = 1f;
		    	
		    	try 
		    	{
		    		// A resId that is not in allSounds maps to null; unboxing it throws, and the
		    		// catch turns that into silence.
		    		soundPool.play(resIdToSoundId.get(resId), volume, volume, priority, no_loop, normal_playback_rate);
				} catch (Exception e) {}
    		}
    		else
    		{    			
    			try 
    			{
    				final MediaPlayer player = MediaPlayer.create(context, resId);
    				
    				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(final MediaPlayer mp) {
                             // Releases the player one second after it finishes, on a Timer
                             // background thread; each call creates its own Timer.
                             new Timer().schedule(new TimerTask() {
                               @Override
                               public void run() {
                            	   if(player != null)
                            		   player.release();      
                               }
                             }, 1000);           
                        }
                    });
					
    				player.start();
    				
				} catch (Exception ex) {}
    		}
    	}
    }
}
