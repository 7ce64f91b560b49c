/*
 * Plays music from the device media store. The query cursor is the playlist and its position is
 * the current song, played by at most one MediaPlayer at a time. mPlaybackState moves between
 * stopped, playing and paused: play resumes a pause or starts the current song (the first if none
 * yet), next and previous wrap around, and every song change stops and releases the old player
 * first. release frees the player and closes the cursor, and init can be called again to reload
 * the list.
 */
package com.first.screen.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;

public class MusicPlayController {

	private static final String TAG = MusicPlayController.class.getSimpleName();

	public static final int STATE_STOPPED = 0;

	public static final int STATE_PLAYING = 1;

	public static final int STATE_PAUSED = 2;

	private Context mContext = null;
	//播放列表，游标位置即当前歌曲
	private Cursor mCursor = null;

	private MediaPlayer mMediaPlayer = null;

	private int mPlaybackState = STATE_STOPPED;

	public MusicPlayController(Context context) {
		mContext = context;
		init();
	}

	//读取设备上的音乐作为播放列表
	public void init() {
		// Selects rows whose IS_MUSIC column is not "0"; the query may return null, which hasSongs
		// treats as an empty list.
		swapCursor(mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[] { "0" }, null));
	}

	/**
	 * Closes the old cursor. Passing null leaves the controller with no songs.
	 */
	public void swapCursor(Cursor cursor) {
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = cursor;
	}

	public void processPlayRequest() {
		// PAUSED is only set from PLAYING, so a player exists here.
		if (mPlaybackState == STATE_PAUSED) {
			mMediaPlayer.start();
			mPlaybackState = STATE_PLAYING;
		} else if (mPlaybackState == STATE_STOPPED && hasSongs()) {
			// A new cursor sits at position -1 until it is moved.
			if (mCursor.getPosition() < 0) {
				mCursor.moveToFirst();
			}
			playCurrentSong();
		}
	}

	public void processPauseRequest() {
		if (mPlaybackState == STATE_PLAYING) {
			mMediaPlayer.pause();
			mPlaybackState = STATE_PAUSED;
		}
	}

	public void processStopRequest() {
		// Safe to call repeatedly; the state always ends as STOPPED.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPlaybackState = STATE_STOPPED;
	}

	//上一曲，第一首之前回到最后一首
	public void processPreviousRequest() {
		if (hasSongs()) {
			// With two songs at position 0, moveToPrevious fails and moveToLast moves to position
			// 1.
			if (!mCursor.moveToPrevious()) {
				mCursor.moveToLast();
			}
			playCurrentSong();
		}
	}

	//下一曲，最后一首之后回到第一首
	public void processNextRequest() {
		if (hasSongs()) {
			// With two songs at position 1, moveToNext fails and moveToFirst moves back to 0.
			if (!mCursor.moveToNext()) {
				mCursor.moveToFirst();
			}
			playCurrentSong();
		}
	}

	public void release() {
		processStopRequest();
		swapCursor(null);
	}

	public int getPlaybackState() {
		return mPlaybackState;
	}

	public Bundle getPlayingSongInfo() {
		Bundle info = new Bundle();
		// Before any song is chosen the position is -1, and the Bundle comes back empty, so title
		// and artist read as null.
		if (hasSongs() && mCursor.getPosition() >= 0) {
			info.putString(MediaStore.Audio.Media.TITLE, mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			info.putString(MediaStore.Audio.Media.ARTIST, mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		}
		return info;
	}

	private boolean hasSongs() {
		return mCursor != null && mCursor.getCount() > 0;
	}

	private void playCurrentSong() {
		// Releases the previous player before a new one is made.
		processStopRequest();
		String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		LogUtil.d(TAG, "play " + path);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			// prepare blocks until the file can play.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mPlaybackState = STATE_PLAYING;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the state is STOPPED, but the cursor stays on that song, so the next play
			// retries it.
			processStopRequest();
		}
	}
}
