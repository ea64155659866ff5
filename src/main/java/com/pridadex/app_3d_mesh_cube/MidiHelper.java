package com.pridadex.app_3d_mesh_cube;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Simple MIDI helper for budo engine.
 * Provides a simple interface for MIDI input/output from native code.
 *
 * Uses Android MIDI API and splits received data into individual
 * messages for simplified native code handling.
 */
public class MidiHelper {
    private static final String TAG = "MidiHelper";

    /**
     * Created on first getInstance and kept for the process; later calls ignore their context
     * argument.
     */
    private static MidiHelper sInstance;

    private final Context mContext;
    private final MidiManager mMidiManager;
    private final Handler mHandler;

    // Cached device lists
    private List<MidiDeviceInfo> mInputDevices = new ArrayList<>();
    /**
     * Both lists are rebuilt in place on device changes, under the monitor on this object, so an
     * index is only valid until the next add or remove event.
     */
    private List<MidiDeviceInfo> mOutputDevices = new ArrayList<>();

    // Open ports - map handle to device/port
    private Map<Integer, MidiDevice> mOpenInputDevices = new HashMap<>();
    private Map<Integer, MidiOutputPort> mOpenInputPorts = new HashMap<>();
    private Map<Integer, MidiDevice> mOpenOutputDevices = new HashMap<>();
    /**
     * Input and output handles are counted separately and can share a number; each is only
     * meaningful for its own close and send calls.
     */
    private Map<Integer, MidiInputPort> mOpenOutputPorts = new HashMap<>();
    private int mNextInputHandle = 0;
    private int mNextOutputHandle = 0;

    // JNI callback methods
    private static native void nativeOnMidiMessage(int handle, int status, int data1, int data2);
    private static native void nativeOnMidiSysEx(int handle, byte[] data);

    // Queued messages for polling (backup if JNI fails)
    private ConcurrentLinkedQueue<int[]> mMessageQueue = new ConcurrentLinkedQueue<>();

    private MidiHelper(Context context) {
        mContext = context.getApplicationContext();
        mMidiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        // Device-open callbacks and legacy device callbacks run on the main looper.
        mHandler = new Handler(Looper.getMainLooper());

        // Initial device enumeration
        refreshDevices();

        // Register for device changes
        if (mMidiManager != null) {
            MidiManager.DeviceCallback callback = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo device) {
                    Log.i(TAG, "MIDI device added: " + getDeviceName(device));
                    refreshDevices();
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo device) {
                    Log.i(TAG, "MIDI device removed: " + getDeviceName(device));
                    refreshDevices();
                }
            };

            // Use newer API with executor if available (API 33+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mMidiManager.registerDeviceCallback(MidiManager.TRANSPORT_MIDI_BYTE_STREAM,
                        mContext.getMainExecutor(),
                        callback);
            } else {
                // Fall back to older API (still works, just deprecated)
                registerDeviceCallbackLegacy(callback);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void registerDeviceCallbackLegacy(MidiManager.DeviceCallback callback) {
        mMidiManager.registerDeviceCallback(callback, mHandler);
    }

    public static synchronized MidiHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MidiHelper(context);
        }
        return sInstance;
    }

    private synchronized void refreshDevices() {
        mInputDevices.clear();
        mOutputDevices.clear();

        if (mMidiManager == null) {
            Log.w(TAG, "MidiManager not available");
            return;
        }

        // Get all devices
        Iterable<MidiDeviceInfo> devices = getMidiDevices();

        for (MidiDeviceInfo device : devices) {
            int inputPorts = device.getInputPortCount();
            int outputPorts = device.getOutputPortCount();

            // Device with output ports can be input to us
            if (outputPorts > 0) {
                mInputDevices.add(device);
            }
            // Device with input ports can be output from us
            if (inputPorts > 0) {
                mOutputDevices.add(device);
            }
        }

        Log.i(TAG, "Found " + mInputDevices.size() + " inputs, " +
                mOutputDevices.size() + " outputs");
    }

    private Iterable<MidiDeviceInfo> getMidiDevices() {
        // Use the transport-aware method on API 33+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Set<MidiDeviceInfo> devices = mMidiManager.getDevicesForTransport(MidiManager.TRANSPORT_MIDI_BYTE_STREAM);
            // A null result is treated as no devices.
            return devices != null ? devices : new ArrayList<>();
        } else {
            return getMidiDevicesLegacy();
        }
    }

    @SuppressWarnings("deprecation")
    private Iterable<MidiDeviceInfo> getMidiDevicesLegacy() {
        MidiDeviceInfo[] devices = mMidiManager.getDevices();
        List<MidiDeviceInfo> result = new ArrayList<>();
        for (MidiDeviceInfo d : devices) {
            result.add(d);
        }
        return result;
    }

    private String getDeviceName(MidiDeviceInfo device) {
        if (device == null) return "Unknown";
        String name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
        // An empty name falls back to the manufacturer; "MIDI Device" is used only when that is
        // null too.
        if (name == null || name.isEmpty()) {
            name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
            if (name == null) name = "MIDI Device";
        }
        return name;
    }

    // Public API for native code

    public int getInputCount() {
        return mInputDevices.size();
    }

    public int getOutputCount() {
        return mOutputDevices.size();
    }

    public synchronized String getInputName(int index) {
        if (index < 0 || index >= mInputDevices.size()) return null;
        return getDeviceName(mInputDevices.get(index));
    }

    public synchronized String getOutputName(int index) {
        if (index < 0 || index >= mOutputDevices.size()) return null;
        return getDeviceName(mOutputDevices.get(index));
    }

    /**
     * Open a MIDI input device for receiving messages.
     * @param index Device index from getInputCount()
     * @return Handle for this input (0..N), or -1 on error
     */
    public synchronized int openInput(int index) {
        if (index < 0 || index >= mInputDevices.size()) {
            Log.e(TAG, "Invalid input index: " + index);
            return -1;
        }

        final MidiDeviceInfo deviceInfo = mInputDevices.get(index);
        // The handle is returned before the device opens asynchronously, and holds no device until
        // then. If the open fails, close or send on it does nothing.
        final int handle = mNextInputHandle++;
        mOpenInputDevices.put(handle, null);

        mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    Log.e(TAG, "Failed to open MIDI device");
                    return;
                }

                // Open the output port of this device (we receive FROM it)
                MidiOutputPort outputPort = device.openOutputPort(0);
                if (outputPort == null) {
                    Log.e(TAG, "Failed to open output port");
                    try { device.close(); } catch (IOException e) {}
                    return;
                }

                // Connect to receive data
                outputPort.connect(new MidiReceiver() {
                    @Override
                    public void onSend(byte[] data, int offset, int count, long timestamp) {
                        // Runs on a MIDI thread, not the main thread, so the queue is a concurrent
                        // type.
                        processMidiData(handle, data, offset, count);
                    }
                });

                // Map writes happen on the main looper, while reads come from native callers, so
                // they share the monitor on this object. A handle closed while its device was
                // opening is no longer in the map, and the device is closed again.
                boolean closed;
                synchronized (MidiHelper.this) {
                    closed = !mOpenInputDevices.containsKey(handle);
                    mOpenInputDevices.put(handle, device);
                    mOpenInputPorts.put(handle, outputPort);
                }
                if (closed) {
                    closeInput(handle);
                    return;
                }

                Log.i(TAG, "Opened input device: " + getDeviceName(deviceInfo) +
                        " as handle " + handle);
            }
        }, mHandler);

        return handle;
    }

    /**
     * Splits one received buffer into separate messages. Data bytes without a status byte (running
     * status) are skipped, not decoded.
     */
    private void processMidiData(int handle, byte[] data, int offset, int count) {
        int i = offset;
        while (i < offset + count) {
            int status = data[i] & 0xFF;

            // Skip invalid status bytes
            if (status < 0x80) {
                i++;
                continue;
            }

            // Filter out clock/realtime messages
            if (status >= 0xF8) {
                i++;
                continue;
            }

            // SysEx - handle separately
            if (status == 0xF0) {
                // Find end of SysEx
                int sysExStart = i;
                // A SysEx message with no F7 in this buffer is sent cut off at the buffer end; its
                // remainder later arrives as stray data bytes and is skipped.
                while (i < offset + count && (data[i] & 0xFF) != 0xF7) {
                    i++;
                }
                if (i < offset + count) i++; // Include F7
                byte[] sysExData = new byte[i - sysExStart];
                System.arraycopy(data, sysExStart, sysExData, 0, i - sysExStart);
                try {
                    nativeOnMidiSysEx(handle, sysExData);
                } catch (UnsatisfiedLinkError e) {
                    // Native function not available yet
                }
                continue;
            }

            // Determine message length
            int msgLen = getMidiMessageLength(status);
            // A message cut short at the buffer end is dropped along with the rest of the buffer.
            if (i + msgLen > offset + count) break;

            // Masking with 0x7F keeps data values in 0–127; for example 0x90 3C 64 gives status
            // 144, data1 60, data2 100.
            int data1 = (msgLen >= 2) ? (data[i + 1] & 0x7F) : 0;
            int data2 = (msgLen >= 3) ? (data[i + 2] & 0x7F) : 0;

            // Queue for polling
            mMessageQueue.add(new int[]{handle, status, data1, data2});

            // Also try JNI callback
            try {
                nativeOnMidiMessage(handle, status, data1, data2);
            } catch (UnsatisfiedLinkError e) {
                // Native function not available, use polling
            }

            i += msgLen;
        }
    }

    private int getMidiMessageLength(int status) {
        int type = status & 0xF0;
        switch (type) {
            case 0x80: // Note Off
            case 0x90: // Note On
            case 0xA0: // Poly Aftertouch
            case 0xB0: // Control Change
            case 0xE0: // Pitch Bend
                return 3;
            case 0xC0: // Program Change
            case 0xD0: // Channel Aftertouch
                return 2;
            default:
                // Never reached from processMidiData, which handles 0xF0 before asking for a
                // length.
                if (status == 0xF0) return -1; // SysEx - handled separately
                if (status == 0xF2) return 3; // Song Position
                if (status == 0xF1 || status == 0xF3) return 2; // Time Code Quarter Frame, Song Select
                return 1;
        }
    }

    public void closeInput(int handle) {
        MidiOutputPort port;
        MidiDevice device;

        synchronized (this) {
            // Both maps are cleared under the lock and the ports are closed outside it. Closing an
            // unknown or already closed handle is a no-op.
            port = mOpenInputPorts.remove(handle);
            device = mOpenInputDevices.remove(handle);
        }

        try {
            if (port != null) port.close();
            // If port.close throws, the device is not closed.
            if (device != null) device.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing input: " + e.getMessage());
        }
    }

    /**
     * Open a MIDI output device for sending messages.
     * @param index Device index from getOutputCount()
     * @return Handle for this output (0..N), or -1 on error
     */
    public synchronized int openOutput(int index) {
        if (index < 0 || index >= mOutputDevices.size()) {
            Log.e(TAG, "Invalid output index: " + index);
            return -1;
        }

        final MidiDeviceInfo deviceInfo = mOutputDevices.get(index);
        final int handle = mNextOutputHandle++;
        mOpenOutputDevices.put(handle, null);

        mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    Log.e(TAG, "Failed to open MIDI device");
                    return;
                }

                // Open the input port of this device (we send TO it)
                MidiInputPort inputPort = device.openInputPort(0);
                if (inputPort == null) {
                    Log.e(TAG, "Failed to open input port");
                    try { device.close(); } catch (IOException e) {}
                    return;
                }

                boolean closed;
                synchronized (MidiHelper.this) {
                    closed = !mOpenOutputDevices.containsKey(handle);
                    mOpenOutputDevices.put(handle, device);
                    mOpenOutputPorts.put(handle, inputPort);
                }
                if (closed) {
                    closeOutput(handle);
                    return;
                }

                Log.i(TAG, "Opened output device: " + getDeviceName(deviceInfo) +
                        " as handle " + handle);
            }
        }, mHandler);

        return handle;
    }

    public void closeOutput(int handle) {
        MidiInputPort port;
        MidiDevice device;

        synchronized (this) {
            port = mOpenOutputPorts.remove(handle);
            device = mOpenOutputDevices.remove(handle);
        }

        try {
            if (port != null) port.close();
            if (device != null) device.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing output: " + e.getMessage());
        }
    }

    /**
     * Send a single MIDI message.
     * @param handle Output handle from openOutput()
     * @param status Status byte (0x80-0xEF)
     * @param data1 First data byte (0-127)
     * @param data2 Second data byte (0-127), ignored for 2-byte messages
     * @return true if sent successfully
     */
    public boolean sendMessage(int handle, byte status, byte data1, byte data2) {
        MidiInputPort port;
        synchronized (this) {
            port = mOpenOutputPorts.get(handle);
        }

        if (port == null) return false;

        int type = status & 0xF0;
        byte[] msg;
        // Program Change and Channel Aftertouch take 2 bytes; every other status, including system
        // bytes, gets 3.
        if (type == 0xC0 || type == 0xD0) {
            // 2-byte message
            msg = new byte[]{status, data1};
        } else {
            // 3-byte message
            msg = new byte[]{status, data1, data2};
        }

        try {
            port.send(msg, 0, msg.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error sending MIDI: " + e.getMessage());
            return false;
        }
    }

    /**
     * Send raw MIDI bytes.
     * @param handle Output handle from openOutput()
     * @param data Raw bytes to send
     * @return true if sent successfully
     */
    public boolean sendRaw(int handle, byte[] data) {
        MidiInputPort port;
        synchronized (this) {
            port = mOpenOutputPorts.get(handle);
        }

        if (port == null || data == null) return false;

        try {
            port.send(data, 0, data.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error sending raw MIDI: " + e.getMessage());
            return false;
        }
    }

    /**
     * Poll for received MIDI messages (alternative to callbacks).
     * @return Array of int[4] {handle, status, data1, data2} or empty if none
     */
    public int[] pollMessages() {
        List<int[]> msgs = new ArrayList<>();
        int[] msg;
        // Drains everything queued so far; messages that arrive during the drain may be returned
        // now or on the next call.
        while ((msg = mMessageQueue.poll()) != null) {
            msgs.add(msg);
        }
        if (msgs.isEmpty()) {
            return new int[0];
        }
        // Flattened with a stride of 4: message i holds handle, status, data1, data2 at i*4
        // through i*4+3.
        int[] result = new int[msgs.size() * 4];
        for (int i = 0; i < msgs.size(); i++) {
            int[] m = msgs.get(i);
            result[i * 4] = m[0];
            result[i * 4 + 1] = m[1];
            result[i * 4 + 2] = m[2];
            result[i * 4 + 3] = m[3];
        }
        return result;
    }
}
