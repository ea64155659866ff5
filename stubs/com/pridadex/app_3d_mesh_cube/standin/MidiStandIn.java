/*
 * Stand-in for the "midi" system service, which Robolectric does not publish, and for MIDI hardware,
 * which is not rebuilt. It serves one virtual loopback device, "Loopback", with one input and one
 * output port: bytes sent to its input port come back out of its output port. Devices can be added
 * and removed, which is reported to the callbacks registered with it. The real MidiManager,
 * MidiDevice, MidiDeviceInfo and ports run on top of it; the two shadows below, named in
 * robolectric.properties, replace only the byte transfer, which needs sockets. A run installs it with
 * install() before MidiHelper.getInstance; Robolectric keeps it, and MidiHelper, across tests.
 */
package com.pridadex.app_3d_mesh_cube.standin;

import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.internal.midi.MidiDispatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MidiStandIn extends IMidiManager.Default {
    private static MidiStandIn sInstance;
    /** The dispatchers of the open output ports, by port token. */
    private static final Map<IBinder, MidiDispatcher> sOutputPorts = new ConcurrentHashMap<>();

    public final MidiDeviceInfo loopback = device(1, 1, 1, "Loopback", null);
    private final List<MidiDeviceInfo> mDevices = new CopyOnWriteArrayList<>(List.of(loopback));
    private final List<IMidiDeviceListener> mListeners = new CopyOnWriteArrayList<>();

    private final IMidiDeviceServer mServer = new IMidiDeviceServer.Default() {
        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            return new FileDescriptor();
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            return new FileDescriptor();
        }

        @Override
        public void closePort(IBinder token) {
            sOutputPorts.remove(token);
        }
    };

    private MidiStandIn() {}

    /** Publishes the service, once for the whole run. */
    public static synchronized MidiStandIn install() {
        if (sInstance == null) {
            sInstance = new MidiStandIn();
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, sInstance);
        }
        return sInstance;
    }

    /** A byte-stream device; a null name or manufacturer is left out of its properties. */
    public static MidiDeviceInfo device(int id, int inputPorts, int outputPorts, String name,
            String manufacturer) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, id, inputPorts, outputPorts,
                new String[inputPorts], new String[outputPorts], properties, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    public void addDevice(MidiDeviceInfo device) throws RemoteException {
        mDevices.add(device);
        for (IMidiDeviceListener listener : mListeners) {
            listener.onDeviceAdded(device);
        }
    }

    public void removeDevice(MidiDeviceInfo device) throws RemoteException {
        mDevices.remove(device);
        for (IMidiDeviceListener listener : mListeners) {
            listener.onDeviceRemoved(device);
        }
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        return mDevices.toArray(new MidiDeviceInfo[0]);
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return getDevices();
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        callback.onDeviceOpened(mDevices.contains(device) ? mServer : null, new Binder());
    }

    /** Sending to an input port hands the bytes to every open output port. */
    @Implements(MidiInputPort.class)
    public static class ShadowLoopbackInputPort {
        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            for (MidiDispatcher dispatcher : sOutputPorts.values()) {
                dispatcher.send(msg, offset, count, timestamp);
            }
        }
    }

    /** An output port is registered under its token once the real constructor has run. */
    @Implements(MidiOutputPort.class)
    public static class ShadowLoopbackOutputPort {
        @RealObject
        private MidiOutputPort mRealPort;

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd,
                int portNumber) {
            Shadow.invokeConstructor(MidiOutputPort.class, mRealPort,
                    ClassParameter.from(IMidiDeviceServer.class, server),
                    ClassParameter.from(IBinder.class, token),
                    ClassParameter.from(FileDescriptor.class, fd),
                    ClassParameter.from(int.class, portNumber));
            sOutputPorts.put(token, ReflectionHelpers.getField(mRealPort, "mDispatcher"));
        }
    }
}
