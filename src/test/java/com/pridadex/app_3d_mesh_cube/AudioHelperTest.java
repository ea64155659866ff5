/*
 * Checks that the AudioHelper singleton turns 16-bit samples into bytes on an AudioTrack, ignores
 * writes after stop, and builds a new track when started again after release. A Robolectric audio
 * data listener records each track and each byte array written to it, so both lists grow by one
 * per write that gets through.
 */
package com.pridadex.app_3d_mesh_cube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {
    @Test
    public void startWritesStopDropsAndReleaseMakesNewTrack() {
        List<AudioTrack> tracks = new ArrayList<>();
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            written.add(data);
        });
        AudioHelper audio = AudioHelper.getInstance(RuntimeEnvironment.getApplication());

        audio.start();
        assertTrue(audio.isPlaying());
        // One stereo frame: left 1, right -2, little-endian 16-bit.
        audio.write(new short[]{1, -2}, 2);
        assertEquals(1, written.size());
        // 1 becomes 01 00, and -2 (0xFFFE) becomes FE FF, which read as signed bytes are -2 and
        // -1.
        assertArrayEquals(new byte[]{1, 0, -2, -1}, written.get(0));

        audio.stop();
        audio.write(new short[]{3, 4}, 2);
        // Still one entry, so the stopped helper did not pass {3, 4} on.
        assertEquals(1, written.size());

        audio.release();
        audio.start();
        assertTrue(audio.isPlaying());
        audio.write(new short[]{5, 6}, 2);
        assertEquals(2, written.size());
        // Two different track objects show that release discarded the first track rather than
        // restarting it.
        assertNotSame(tracks.get(0), tracks.get(1));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(1).getPlayState());
        audio.release();
    }
}
