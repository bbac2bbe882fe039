package se.melravo.aifiswipeapp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;

public class ConnectingActivity extends android.support.v7.app.AppCompatActivity
{
	private View connectingView;
	private final Handler delayHandler = new Handler();
	private Runnable statusTask = null;

	private boolean chromeVisible;

	private BluetoothA2dpManager connectionHelper;
	private Handler uiHandler;

	@SuppressLint("InlinedApi")
	private final Runnable hideSystemUiTask = new Runnable() {
		@Override
		public void run()
		{
			connectingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};

	private final Runnable showActionBarTask = new Runnable() {
		@Override
		public void run()
		{
			android.support.v7.app.ActionBar a = getSupportActionBar();
			if (a != null) {
				a.show();
			}
		}
	};

	/**
	 * Set when a message 6 arrives within 3000 ms of connectingStartTime. Only onCreate resets it.
	 */
	private boolean recentlyConnected = false;

	private final Runnable hideUiTask = new Runnable() {
		@Override
		public void run()
		{
			hideSystemUi();
		}
	};

	private void handleOpcode(int opcode)
	{
		// The opcode comes from deviceController.parseCommand: 24 ends a status reply, 23 carries
		// the firmware version.
		if (opcode == 24 && !isFirmwareOld()) {
			openMainActivity();
		}

		if (opcode == 23) {
			if (isFirmwareOld()) {
				showNewVersion();
			} else if (recentlyConnected) {
				openMainActivity();
			}
		}
	}

	private boolean isFirmwareOld()
	{
		// Compares the version major, minor, patch as an ordered triple against 1, 4, 3: (1,4,2) and
		// (0,5,0) count as old, (1,4,3) and (2,0,0) do not. With major and minor both 0 it is
		// never old.
		if (AifiApplication.deviceController.versionMajor != 0 || AifiApplication.deviceController.versionMinor != 0) {
			if (AifiApplication.deviceController.versionMajor < 1) {
				return true;
			} else if (AifiApplication.deviceController.versionMajor == 1) {
				if (AifiApplication.deviceController.versionMinor < 4) {
					return true;
				} else if (AifiApplication.deviceController.versionMinor == 4) {
					if (AifiApplication.deviceController.versionPatch < 3) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private void toggleSystemUi()
	{
		if (chromeVisible) {
			hideSystemUi();
		} else {
			showSystemUi();
		}
	}

	private void hideSystemUi()
	{
		// Hide controls
		android.support.v7.app.ActionBar a = getSupportActionBar();
		if (a != null) {
			a.hide();
		}

		chromeVisible = false;

		// Hide chrome
		delayHandler.removeCallbacks(showActionBarTask);
		// The pending show was removed just above, so a quick double toggle ends hidden.
		delayHandler.postDelayed(hideSystemUiTask, 50);
	}

	@SuppressLint("InlinedApi")
	private void showSystemUi()
	{
		// Show system UI
		connectingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		chromeVisible = true;

		// Show controls
		delayHandler.removeCallbacks(hideSystemUiTask);
		// The pending hide was removed just above, so a quick double toggle ends shown.
		delayHandler.postDelayed(showActionBarTask, 50);
	}

	private void scheduleStatusUpdate()
	{
		// Restarts the timer, so repeated calls give one write 400 ms after the last call.
		if (statusTask != null) {
			uiHandler.removeCallbacks(statusTask);
		}

		statusTask = new Runnable() {
			@Override
			public void run()
			{
				AifiApplication.gattConnection.commandQueue.sendOrQueue("10_0");
			}
		};

		uiHandler.postDelayed(statusTask, 400);
	}

	// Handle all sorts of events
	public void dispatchMessage(Message msg)
	{
		if (msg != null) {
			switch (msg.what) {
				// Ask the user to enable Bluetooth
				case 1001:
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					hideSystemUi();
					break;

				case 6:
					AifiApplication.deviceController.ready = true;
					scheduleStatusUpdate();
					AifiApplication.lastWriteTime = SystemClock.elapsedRealtime();

					// elapsedRealtime is in milliseconds. The window counts from connectingStartTime, set
					// in onPostCreate.
					if (AifiApplication.lastWriteTime - AifiApplication.connectingStartTime < 3000) {
						recentlyConnected = true;
					}

					break;

				case 2:
					showOpenBluetooth();
					break;

				case 4:
					break;

				case 7:
					updateConnecting();
					break;

				case 1:
					AifiApplication.deviceController.queue.commitPending();

					// ready is checked before reset() below runs.
					if (AifiApplication.deviceController.ready) {
						AifiConnectingView v = (AifiConnectingView) findViewById(R.id.connecting_view);
						if (v != null) {
							v.showNoDataLink();
						}
					}

					AifiApplication.deviceController.reset();
					break;

				case 5:
					Intent intent = new Intent(this, FirmwareUpdateActivity.class);
					// If an instance of the targeted Activity is already in the task
					// - place that on top
					// - instead of creating a new one
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;

				case 1006:
					// msg.obj must be a String for 1006, or this cast throws.
					String cmd = (String) msg.obj;
					int opcode = AifiApplication.deviceController.parseCommand(cmd);
					handleOpcode(opcode);
					break;

				default:
					break;
			}
		}
	}

	void scheduleHideUi(int delay)
	{
		delayHandler.removeCallbacks(hideUiTask);
		delayHandler.postDelayed(hideUiTask, delay);
	}

	public void openBluetoothSettings()
	{
		Intent intent = new Intent();
		// Start in a new task; if the targeted Activity is already in that task,
		// clear everything above it instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivity(intent);
	}

	public void openFirmwareUpdate()
	{
		// The ack is sent before the status is reset.
		AifiApplication.deviceController.requestEvolve();

		// Reset relevant status
		AifiApplication.infoPage = 0;
		AifiApplication.deviceController.reset();

		Intent intent = new Intent(this, FirmwareUpdateActivity.class);
		// If an instance of the targeted Activity is already in the task
		// - place that on top
		// - instead of creating a new one
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	void updateConnecting()
	{
		AifiConnectingView connectingView = (AifiConnectingView) findViewById(R.id.connecting_view);
		if (connectingView != null) {
			connectingView.showConnecting();
		}
	}

	void showOpenBluetooth()
	{
		AifiConnectingView connectingView = (AifiConnectingView) findViewById(R.id.connecting_view);
		if (connectingView != null) {
			connectingView.showOpenBluetooth();
		}
	}

	void showNewVersion()
	{
		AifiConnectingView connectingView = (AifiConnectingView) findViewById(R.id.connecting_view);
		if (connectingView != null) {
			connectingView.showNewVersion();
		}
	}

	void openMainActivity()
	{
		// Opcodes 23 and 24 of one status reply both open the main screen: only the first may.
		if (isFinishing()) {
			return;
		}

		// Update last write time
		AifiApplication.lastWriteTime = SystemClock.elapsedRealtime();

		// Open main screen
		startActivity(new Intent(this, MainActivity.class));

		// Finishing keeps this screen from staying under MainActivity.
		finish();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connecting);

		// Start with system chrome visible
		chromeVisible = true;
		recentlyConnected = false;

		connectingView = findViewById(R.id.connecting_view);
		connectingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				toggleSystemUi();
			}
		});

		// Deliver messages on the main thread
		uiHandler = new Handler(Looper.getMainLooper()) {
			// The handler is bound to the main looper, so dispatchMessage runs on the UI thread
			// whichever thread sends.
			@Override
			public void handleMessage(Message msg)
			{
				ConnectingActivity.this.dispatchMessage(msg);
			}
		};

		// Connection
		connectionHelper = new BluetoothA2dpManager(this, uiHandler);

		AifiApplication.bleScanner.setHandler(uiHandler);
		AifiApplication.deviceManager.attach(uiHandler, connectionHelper);

		// Not connected yet
		AifiApplication.isConnected = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		connectionHelper.close();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Hide controls for full-screen immersive experience
		hideSystemUi();

		AifiApplication.connectingStartTime = SystemClock.elapsedRealtime();

		AifiApplication.bitmapCache.setContext(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Bitmaps are scaled to the shorter display side: 1080x1920 scales to 1080.
		if (metrics.widthPixels < metrics.heightPixels) {
			AifiApplication.bitmapCache.scaleTo(metrics.widthPixels);
		} else {
			AifiApplication.bitmapCache.scaleTo(metrics.heightPixels);
		}

		AifiApplication.lastConnectTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reattaches on every resume so messages return here after FirmwareUpdateActivity has
		// installed its own handler or cleared it.
		AifiApplication.deviceManager.attach(uiHandler, connectionHelper);
	}

	void openHelpPage()
	{
		// Without an app for the link, this only logs.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/product"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static final int REQUEST_ENABLE_BT = 4;
}
