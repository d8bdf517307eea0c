/*
 * Wraps one looping background track and a small pool of short sound effects, so the game can
 * start and pause the music and fire effects by raw resource id. The constructor creates the
 * player and queues every effect for loading. startMusic and pauseMusic toggle the track, and play
 * maps a resource to its pool id. release frees both objects and nulls them, so any later call
 * becomes a no-op.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

/** 背景音乐（MediaPlayer 循环）+ 音效（SoundPool：发射、爆炸、哨音、兔子跳）。 */
public class AudioEngine {
    private static final String TAG = "JumpPose";
    /**
     * These four effects are loaded into the pool; play ignores any other resource because its
     * lookup yields 0.
     */
    private static final int[] EFFECTS = {R.raw.launch, R.raw.boom, R.raw.whistle, R.raw.boing};

    private MediaPlayer music;
    private SoundPool pool;
    /**
     * Maps each raw resource id to its SoundPool sound id; SparseIntArray.get returns 0 for a
     * missing key, which play treats as not loaded.
     */
    private final SparseIntArray soundIds = new SparseIntArray();

    public AudioEngine(Context context) {
        // create 失败返回 null：没有音乐，但游戏照常
        music = MediaPlayer.create(context, R.raw.bgm);
        if (music != null) {
            music.setLooping(true);
        } else {
            Log.w(TAG, "bgm unavailable");
        }
        pool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // SoundPool.load returns at once and decodes in the background, so an effect played right
        // after construction may not sound yet.
        for (int res : EFFECTS) soundIds.put(res, pool.load(context, res, 1));
    }

    public void startMusic() {
        // The isPlaying check makes a repeated start harmless.
        if (music != null && !music.isPlaying()) music.start();
    }

    public void pauseMusic() {
        if (music != null && music.isPlaying()) music.pause();
    }

    /** 播放一个音效（R.raw.launch / boom / whistle / boing）。 */
    public void play(int rawRes, float volume) {
        // After release the pool is null, so effects go silent instead of throwing.
        if (pool == null) return;
        int id = soundIds.get(rawRes);
        if (id != 0) pool.play(id, volume, volume, 1, 0, 1f);
    }

    public void release() {
        if (music != null) {
            music.release();
            music = null;
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }
}
