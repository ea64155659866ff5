/*
 * Exposes one shared, app-wide stereo 16-bit PCM output stream at 44100 Hz that native code feeds
 * through write. The constructor picks a buffer size once and builds a streaming low-latency
 * AudioTrack. start plays it, stop pauses and flushes it, and release frees it. All three share
 * mLock with write and isPlaying. If the track could not be built, or has been released, the next
 * start tries to build it again with the same buffer size.
 */
package com.pridadex.app_3d_mesh_cube;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Simple audio helper for budo engine.
 * Provides a simple interface to write audio samples from native code.
 *
 * Uses Java AudioTrack with low-latency settings optimized for game audio.
 */
public class AudioHelper {
    private static final String TAG = "AudioHelper";

    // Audio configuration constants
    private static final int SAMPLE_RATE = 44100;
    /**
     * Stereo 16-bit means one frame is 4 bytes. The byte and millisecond sums below rely on that.
     */
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // Low-latency buffer size (in frames)
    // 64 frames at 44100 Hz = ~1.45ms
    // For stereo 16-bit: 64 frames * 2 channels * 2 bytes = 256 bytes
    private static final int BUFFER_SIZE_IN_FRAMES = 64;

    /**
     * Lazily created singleton. Only the first caller's Context is used.
     */
    private static AudioHelper sInstance;

    private final Context mContext;
    /**
     * Null when creation failed or after release. start treats null as a signal to rebuild the
     * track.
     */
    private AudioTrack mAudioTrack;
    /**
     * Size in bytes, computed once in initialize and reused by every later createAudioTrack call.
     */
    private int mBufferSize;
    private final Object mLock = new Object();
    /**
     * Guarded by mLock. write drops samples unless this is true, so samples sent before start or
     * after stop are discarded.
     */
    private boolean mIsPlaying = false;

    private AudioHelper(Context context) {
        mContext = context.getApplicationContext();
        initialize();
    }

    /**
     * Synchronized so two threads calling first at the same time cannot each build a track.
     */
    public static synchronized AudioHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioHelper(context);
        }
        return sInstance;
    }

    private void initialize() {
        // Calculate minimum buffer size
        final int minBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        // Use our desired buffer size for low latency
        // 64 frames * 2 channels * 2 bytes per sample = 256 bytes minimum
        final int desiredBufferSize = BUFFER_SIZE_IN_FRAMES * 2 * 2;
        // The platform minimum wins whenever it exceeds 256 bytes. For example, a 3528-byte
        // minimum gives 882 frames, about 20 ms, rather than the 1.45 ms target.
        mBufferSize = Math.max(minBufferSize, desiredBufferSize);

        // Dividing bytes by 4 gives frames, and frames divided by the sample rate, times 1000,
        // gives milliseconds.
        Log.i(TAG, "Min buffer size: " + minBufferSize + ", using: " + mBufferSize +
                " (" + (mBufferSize / 4.0 / SAMPLE_RATE * 1000) + "ms)");

        createAudioTrack();
    }

    private void createAudioTrack() {
        try {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            final AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_CONFIG)
                    .setEncoding(AUDIO_FORMAT)
                    .build();

            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(mBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();

            Log.i(TAG, "Using LOW_LATENCY performance mode");

            // A track can be built yet fail to initialize. Nulling it here means start will retry
            // and write will not touch it.
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack failed to initialize");
                mAudioTrack = null;
            } else {
                Log.i(TAG, "AudioTrack initialized successfully");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to create AudioTrack", e);
            mAudioTrack = null;
        }
    }

    // Public API

    public void start() {
        // The lock keeps start, stop, release and the guard in write from interleaving while they
        // change mAudioTrack or mIsPlaying.
        synchronized (mLock) {
            if (mAudioTrack == null) {
                createAudioTrack();
            }

            // Calling start while already playing does nothing. If rebuilding failed, the method
            // returns quietly and the track stays silent.
            if (mAudioTrack != null && !mIsPlaying) {
                try {
                    mAudioTrack.play();
                    mIsPlaying = true;
                    Log.i(TAG, "AudioTrack started");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start AudioTrack", e);
                }
            }
        }
    }

    public void stop() {
        synchronized (mLock) {
            if (mAudioTrack != null && mIsPlaying) {
                try {
                    mAudioTrack.pause();
                    // Flushing after pause drops queued but unplayed samples, so the next start
                    // does not first play stale audio.
                    mAudioTrack.flush();
                    mIsPlaying = false;
                    Log.i(TAG, "AudioTrack stopped");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to stop AudioTrack", e);
                }
            }
        }
    }

    /**
     * Write audio samples to the audio track.
     * @param samples Audio samples (interleaved stereo 16-bit)
     * @param numSamples Number of shorts (2 * number of frames for stereo)
     */
    public void write(short[] samples, int numSamples) {
        // The track reference is taken under the lock, but the write runs outside it. While the
        // stream write waits for buffer space, start, stop and isPlaying are not blocked.
        AudioTrack track;
        synchronized (mLock) {
            if (mAudioTrack == null || !mIsPlaying) {
                return;
            }
            track = mAudioTrack;
        }

        try {
            // numSamples counts shorts, not frames. For example, 64 stereo frames are passed as
            // 128. A negative result is an AudioTrack error code and is only logged.
            int written = track.write(samples, 0, numSamples);
            if (written < 0) {
                Log.e(TAG, "AudioTrack write error: " + written);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to write to AudioTrack", e);
        }
    }

    public boolean isPlaying() {
        synchronized (mLock) {
            return mIsPlaying;
        }
    }

    public void release() {
        synchronized (mLock) {
            if (mAudioTrack != null) {
                try {
                    if (mIsPlaying) {
                        // stop is only called on a playing track. release then frees it, and the
                        // next start builds a new one.
                        mAudioTrack.stop();
                    }
                    mAudioTrack.release();
                    mAudioTrack = null;
                    mIsPlaying = false;
                    Log.i(TAG, "AudioTrack released");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to release AudioTrack", e);
                }
            }
        }
    }

    // Audio format getters for native code
    public int getSampleRate() { return SAMPLE_RATE; }
    public int getChannels() { return 2; }
    /**
     * Returns the 64-frame target, which can be smaller than the buffer actually given to the
     * track.
     */
    public int getBufferSizeInFrames() { return BUFFER_SIZE_IN_FRAMES; }
}
