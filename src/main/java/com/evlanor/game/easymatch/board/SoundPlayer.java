/*
 * Plays short sound effects through a SoundPool of two streams, looked up by keys the caller
 * chooses. load counts each request up and onLoadComplete counts each callback down, so isLoaded
 * turns true once every requested sample has reported, whatever its status. After release, load,
 * play, pause and resume return early because soundPool is null.
 */
package com.evlanor.game.easymatch.board;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer implements SoundPool.OnLoadCompleteListener{
	
	private HashMap<Integer,Integer> soundIds;
	
	private Context context;
	private AudioManager audioManager;
	private SoundPool soundPool;
	private int pendingLoads = 0;

	public SoundPlayer(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.soundPool = new SoundPool(2,AudioManager.STREAM_MUSIC,0);
		this.soundPool.setOnLoadCompleteListener(this);
		this.soundIds = new HashMap<Integer, Integer>(16);
	}
	
	public void load(int key, int resid) {
		if(this.soundPool == null)
			return;
		pendingLoads++;
		int id = this.soundPool.load(this.context,resid,0);
		// A repeated key replaces the earlier sample id, and the earlier sample stays loaded in
		// the pool.
		this.soundIds.put(key,id);
	}

	public boolean isLoaded() {
		return this.pendingLoads <= 0;
	}
	
	public void pause() {
		if(this.soundPool == null)
			return;
		this.soundPool.autoPause();
	}
	
	public void play(int key) {
		if(this.soundPool == null)
			return;
		 int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		 this.soundPool.play(this.soundIds.get(key),volume,volume,0,0,1f);
	}
	
	public void release() {
		if(this.soundPool != null) {
			// Pausing first stops any playing streams before the pool is freed.
			this.soundPool.autoPause();
			this.soundPool.release();
			this.soundPool = null;
		}
		
		this.audioManager = null;
		this.context = null;
	}
	
	public void resume() {
		if(this.soundPool == null)
			return;
		this.soundPool.autoResume();
	}
	
	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status) {
		pendingLoads--;
	}
}
