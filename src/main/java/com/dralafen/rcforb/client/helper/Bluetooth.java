/*
 * Gets the default Bluetooth adapter and the audio manager once, then uses them for three jobs:
 * switching Bluetooth SCO audio on or off, looking for bonded car, hands-free or headset devices,
 * and asking whether SCO works off a call. init or isSupported must run before enable, isAvailable
 * or getAudioManager, because those read the static fields without a null check.
 */
package com.dralafen.rcforb.client.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.dralafen.rcforb.client.clients.RemoteHamClientAudio;

import java.util.Iterator;
import java.util.Set;

/**
 * Bluetooth class
 *
 */

public class Bluetooth {
    static BluetoothAdapter bluetoothAdapter;
    static AudioManager audioManager;

	/**
	 * Must be called for initialisation
	 * @param mContext Activitys' context
	 */
	public static void init(Context mContext) {
		// The null check makes later calls do nothing. The audio manager comes from
		// RemoteHamClientAudio.context rather than mContext, so that context must already be set.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	audioManager = (AudioManager)RemoteHamClientAudio.context.getSystemService(Context.AUDIO_SERVICE);
        }
	}

	public static AudioManager getAudioManager() {
		return audioManager;
	}

	/**
	 * Enables or disables bluetooth SCO connection
	 * @param mode true if should be enabled
	 */
	public static void enable(boolean mode) {
		if (mode) {
			audioManager.startBluetoothSco();	
		} else {
			audioManager.stopBluetoothSco();
		}
	}
	/**
	 * Checks if there is paired bluetooth audio device on the phone.
	 * @return true connect is possible
	 */
	public static boolean isAvailable() {
		boolean result = false;

        // Only bonded devices are checked, and only while the adapter is on. Devices with no class
        // are skipped, and the first audio match ends the loop.
        if (bluetoothAdapter.isEnabled()) {
               Set<BluetoothDevice> devs = bluetoothAdapter.getBondedDevices();
               for (Iterator iterator = devs.iterator(); iterator.hasNext();) {
                 BluetoothDevice dev = (BluetoothDevice) iterator.next();
                 BluetoothClass deviceClass = dev.getBluetoothClass();
                 if ((deviceClass != null) && ((deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
                 		|| (deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                 		|| (deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET))
                		) {
                	 result = true;
	                 break;
                 }
               }
        }
		return result;
	}

    /**
     * Checks if bluetooth SCO audio can be used off call.
     * @return true if supported
     */
    public static boolean isSupported(Context c) {
        Bluetooth.init(c);
        return audioManager.isBluetoothScoAvailableOffCall();
    }

};
