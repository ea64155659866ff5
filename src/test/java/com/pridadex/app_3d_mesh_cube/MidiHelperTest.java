package com.pridadex.app_3d_mesh_cube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Looper;

import com.pridadex.app_3d_mesh_cube.standin.EngineStandIn;
import com.pridadex.app_3d_mesh_cube.standin.MidiStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MidiHelperTest {
    private MidiStandIn mMidi;
    private MidiHelper mHelper;

    @Before
    public void setUp() {
        mMidi = MidiStandIn.install();
        mHelper = MidiHelper.getInstance(RuntimeEnvironment.getApplication());
        EngineStandIn.calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void devicesAreListedByDirectionAndFollowAddAndRemove() throws Exception {
        // Loopback has one input port and one output port, so it appears once in each list.
        assertEquals(1, mHelper.getInputCount());
        assertEquals(1, mHelper.getOutputCount());
        assertEquals("Loopback", mHelper.getInputName(0));
        assertEquals("Loopback", mHelper.getOutputName(0));
        // Indexes out of range, whether too high or negative, give null.
        assertNull(mHelper.getInputName(1));
        assertNull(mHelper.getOutputName(-1));

        // The arguments are id, input ports, output ports, name and manufacturer. The keyboard has
        // only an output port and is listed among the inputs; the synth has only an input port and
        // is listed among the outputs.
        MidiDeviceInfo keyboard = MidiStandIn.device(2, 0, 1, null, null);
        MidiDeviceInfo synth = MidiStandIn.device(3, 1, 0, "", "Acme");
        mMidi.addDevice(keyboard);
        mMidi.addDevice(synth);
        // Idling lets the add callbacks reach the helper before the lists are read.
        idle();
        // The lists are compared as sets, so their order is not checked. A blank name falls back
        // to the manufacturer, and a device with no name and no manufacturer is shown as "MIDI
        // Device".
        assertEquals(Set.of("Loopback", "MIDI Device"), Set.of(mHelper.getInputName(0), mHelper.getInputName(1)));
        assertEquals(Set.of("Loopback", "Acme"), Set.of(mHelper.getOutputName(0), mHelper.getOutputName(1)));

        mMidi.removeDevice(keyboard);
        mMidi.removeDevice(synth);
        idle();
        assertEquals(1, mHelper.getInputCount());
        assertEquals(1, mHelper.getOutputCount());
    }

    @Test
    public void inputSplitsMessagesPassesSysExToEngineAndStopsOnClose() {
        // Output 0 is Loopback's input port and input 0 is its output port, so bytes sent on out
        // come back on in.
        int out = mHelper.openOutput(0);
        int in = mHelper.openInput(0);
        idle();

        // Note-on, a clock byte, a stray data byte, then a program change.
        mHelper.sendRaw(out, new byte[]{(byte) 0x90, 60, 100, (byte) 0xF8, 0x12, (byte) 0xC5, 7});
        // Each queued message is four ints: handle, status, data1 and data2, with 0 where a data
        // byte is missing. Neither the clock byte nor the lone 0x12 yields a message, and the
        // program change 0xC5 has one data byte, padded with 0.
        assertArrayEquals(new int[]{in, 0x90, 60, 100, in, 0xC5, 7, 0}, mHelper.pollMessages());
        mHelper.sendRaw(out, new byte[]{(byte) 0xF0, 0x7D, 1, 2, (byte) 0xF7});
        // SysEx from F0 to F7 is not queued; it reaches the engine whole, as the log below shows.
        assertEquals(0, mHelper.pollMessages().length);
        // Short messages also reach the engine at once, with the status as an unsigned int: 0x90
        // is 144 and 0xC5 is 197.
        assertEquals(Arrays.asList("nativeOnMidiMessage " + in + " 144 60 100",
                "nativeOnMidiMessage " + in + " 197 7 0", "nativeOnMidiSysEx " + in + " F0 7D 01 02 F7"),
                EngineStandIn.calls);
        // Song position and song select carry two and one data bytes.
        mHelper.sendRaw(out, new byte[]{(byte) 0xF2, 10, 20, (byte) 0xF3, 5});
        assertArrayEquals(new int[]{in, 0xF2, 10, 20, in, 0xF3, 5, 0}, mHelper.pollMessages());

        // A handle closed before its device has opened stays closed.
        int early = mHelper.openInput(0);
        mHelper.closeInput(early);
        idle();
        // Once in is closed, bytes sent on out reach no queue.
        mHelper.closeInput(in);
        mHelper.sendRaw(out, new byte[]{(byte) 0x90, 60, 0});
        assertEquals(0, mHelper.pollMessages().length);
        mHelper.closeOutput(out);
        // Only one input device exists, so index 1 gives -1 instead of a handle.
        assertEquals(-1, mHelper.openInput(1));
    }

    @Test
    public void outputSendsMessagesAndRawBytesToOpenHandlesOnly() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // A second connection to Loopback's output port captures whatever the helper sends,
        // because Loopback echoes its input.
        MidiOutputPort[] devicePort = new MidiOutputPort[1];
        MidiManager manager = (MidiManager) RuntimeEnvironment.getApplication().getSystemService(Context.MIDI_SERVICE);
        manager.openDevice(mMidi.loopback, device -> {
            devicePort[0] = device.openOutputPort(0);
            devicePort[0].connect(new MidiReceiver() {
                @Override
                public void onSend(byte[] msg, int offset, int count, long timestamp) {
                    received.write(msg, offset, count);
                }
            });
        }, null);
        int out = mHelper.openOutput(0);
        int early = mHelper.openOutput(0);
        mHelper.closeOutput(early);
        // early is closed before idling, while its device is still opening, and must never become
        // usable.
        idle();

        assertTrue(mHelper.sendMessage(out, (byte) 0x90, (byte) 60, (byte) 100));
        // 0xC3 is a program change with one data byte, so the trailing 100 is not sent, as the
        // expected bytes show.
        assertTrue(mHelper.sendMessage(out, (byte) 0xC3, (byte) 9, (byte) 100));
        assertTrue(mHelper.sendRaw(out, new byte[]{(byte) 0xF0, 1, 2, (byte) 0xF7}));
        assertArrayEquals(new byte[]{(byte) 0x90, 60, 100, (byte) 0xC3, 9, (byte) 0xF0, 1, 2, (byte) 0xF7},
                received.toByteArray());

        // Each of these cases returns false: a handle closed early, null data, an unknown handle,
        // and a handle already closed.
        assertFalse(mHelper.sendRaw(early, new byte[]{(byte) 0x90, 60, 100}));
        assertFalse(mHelper.sendRaw(out, null));
        assertFalse(mHelper.sendMessage(out + 100, (byte) 0x90, (byte) 60, (byte) 100));
        mHelper.closeOutput(out);
        assertFalse(mHelper.sendRaw(out, new byte[]{(byte) 0x90, 60, 100}));
        // Only one output device exists, so index 1 gives -1.
        assertEquals(-1, mHelper.openOutput(1));
        devicePort[0].close();
    }
}
