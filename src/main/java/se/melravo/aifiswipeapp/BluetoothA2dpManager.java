/*
 * Keeps an A2DP profile proxy for the Bluetooth adapter and reports the connected audio device.
 * The constructor asks the system for the proxy, which arrives later through onServiceConnected
 * and is cleared by onServiceDisconnected. getConnectedDevice goes through ensureProfile, which
 * asks again when no proxy is held and none is pending. When the adapter is off, it sends message
 * 1001 to the given handler so the activity can ask the user to turn Bluetooth on.
 */
package se.melravo.aifiswipeapp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.Iterator;
import java.util.List;

public class BluetoothA2dpManager implements BluetoothProfile.ServiceListener {

	private Context context;
	private Handler handler = null;
	private BluetoothAdapter adapter;
	private BluetoothA2dp a2dpProfile = null;
	private boolean profileReady = false;
	private boolean proxyRequested = false;
	
	/**
	 * Returns true only when a proxy is already held; a request made here can only succeed later,
	 * so the current call still sees false.
	 */
	private boolean ensureProfile() {
		if (isBluetoothEnabled()) {
			if (a2dpProfile == null && !proxyRequested) {
				requestProfileProxy();
			}
			return a2dpProfile != null;
		} else {
			return false;
		}
	}

	private boolean isBluetoothEnabled() {
		if (adapter != null) {
			if (adapter.isEnabled()) {
				return true;
			} else {
				// AifiApplication.enableRequested is shared across the app, so while it stays set
				// no manager sends the enable prompt again.
				if (!AifiApplication.enableRequested && handler != null) {
					AifiApplication.enableRequested = true;
					handler.sendMessage(android.os.Message.obtain(handler, 1001));
				}
				return false;
			}
		} else {
			return false;
		}
	}
	
	private void requestProfileProxy() {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			adapter = bluetoothManager.getAdapter();
			if (adapter != null) {
				// Once granted, the proxy arrives in onServiceConnected: no second request meanwhile.
				proxyRequested = true;
				if (!adapter.getProfileProxy(context, this, BluetoothProfile.A2DP)) {
					proxyRequested = false;
				}
			}
		}
	}

	 BluetoothA2dpManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		profileReady = false;
		proxyRequested = false;
		requestProfileProxy();
	}

	void close() {
		if (a2dpProfile != null && adapter != null) {
			adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
		}
	}

	/**
	 * Returns the first device in the proxy's connected list, or null when the profile isn't ready
	 * or nothing is connected.
	 */
	synchronized BluetoothDevice getConnectedDevice() {
		if (!ensureProfile()) {
			return null;
		}
		BluetoothDevice result = null;
		List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
		if (devices != null) {
			Iterator<BluetoothDevice> iter = devices.iterator();
			if(iter.hasNext()) {
				result = iter.next();
			}
		}
		return result;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		if (profile == BluetoothProfile.A2DP) {
			a2dpProfile = (BluetoothA2dp) proxy;
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
		if (profile == BluetoothProfile.A2DP) {
			a2dpProfile = null;
		}
	}
}
