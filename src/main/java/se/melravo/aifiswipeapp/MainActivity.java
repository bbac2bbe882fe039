/*
 * Main screen with a three-page pager of front, color and settings fragments, linking device
 * messages to those views. Messages arrive on a main-thread handler, and command strings are
 * parsed by the shared deviceController. The returned status code decides which of the volume,
 * color or settings views to refresh. Connection, playing and subtitle texts are written to static
 * AifiApplication fields before the volume view redraws its status. Color presets are loaded from
 * preferences on create and saved on destroy, and a disconnect leads back to ConnectingActivity.
 */
package se.melravo.aifiswipeapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements ViewPager.OnPageChangeListener {

	private Handler messageHandler;
	private BluetoothA2dpManager bluetoothManager;
	private boolean controlsVisible;

	MainPagerAdapter pagerAdapter;
	AifiViewPager viewPager;
	private View controlsView;
	private View pagerView;
	
	/**
	 * Carries only the control show and hide tasks, so cancelling them never touches device
	 * messages on messageHandler.
	 */
	private final Handler hideHandler = new Handler();
	/**
	 * The last report task posted by scheduleReport, kept so a newer call can cancel it; null
	 * until the first call.
	 */
	private Runnable pendingReportTask = null;
	private final Runnable hideSystemUiTask = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {

			final View decorView = pagerView;
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
		}
	};
	/**
	 * Counterpart of hideControls: shows the action bar and the controls panel again.
	 */
	private final Runnable showActionBarTask = new Runnable() {
		@Override
		public void run() {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
			controlsView.setVisibility(View.VISIBLE);
		}
	};

	private final Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	private final Runnable refreshAllTask = new Runnable() {
		
		@Override
		public void run() {
			refreshAll();
		}
	};

	private void toggleControls() {
		if (controlsVisible) {
			hideControls();
		} else {
			showControls();
		}
		
	}

	/**
	 * Keeps the layout-fullscreen flags but drops the hide flags so the bars return, cancels a
	 * pending hide, and shows the controls 50 ms later.
	 */
	@SuppressLint("InlinedApi")
	private void showControls() {
		
		pagerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		controlsVisible = true;
		hideHandler.removeCallbacks(hideSystemUiTask);
		hideHandler.postDelayed(showActionBarTask, 50);
	}

	/**
	 * Pending queue work is committed before reset clears the controller. The info texts are then
	 * set to the disconnected state, and ConnectingActivity replaces this activity.
	 */
	private void returnToConnecting() {
		AifiApplication.deviceController.queue.commitPending();
		AifiApplication.deviceController.reset();
		updateConnectionInfo(false, true);
		startActivity(new Intent(MainActivity.this, ConnectingActivity.class));
		finish();
	}

	/**
	 * Codes: 1006 carries a command string, 1 is the disconnect message sent by
	 * sendDisconnectMessage, 6 marks the unit ready, and 1001 comes from BluetoothA2dpManager when
	 * the adapter is off.
	 */
	public void dispatchMessage(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case 1006:
				String data = (String) msg.obj;
				int code = AifiApplication.deviceController.parseCommand(data);
				handleStatusCode(code);
				break;
			case 1:
				returnToConnecting();
				break;
			case 6:
				AifiApplication.deviceController.ready = true;
				scheduleReport();
				updateConnectionInfo(true, true);
				break;
			case 1001:
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The result of request code 4 is not handled by onActivityResult, which acts only
				// on code 1.
				startActivityForResult(enableBtIntent, 4);
				hideControls();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Debounces the report request: each call cancels the previous task. Several calls within 2 s
	 * therefore send a single "10_0" command, 2 s after the last call, followed by clearing the
	 * controller state.
	 */
	private void scheduleReport() {

		if (pendingReportTask != null) {
			messageHandler.removeCallbacks(pendingReportTask);
		}
		pendingReportTask = new Runnable() {
			
			@Override
			public void run() {
				AifiApplication.gattConnection.commandQueue.sendOrQueue("10_0");
				AifiApplication.deviceController.clearAll();
			}
		};
		messageHandler.postDelayed(pendingReportTask, 2000);
	}

	private void updateTitle() {

		// Source type 7 (cable) never shows a subtitle, only the status message.
		if (AifiApplication.deviceController.sourceType == 7) {
			setSubtitle("");
			updateStatusMessage();
		} else {
			String detail = AifiApplication.deviceController.getTargetDetail();
			String description = AifiApplication.deviceController.getTargetDescription();
			// Joins the available parts: detail "A" and description "B" give "A - B". One part alone
			// is used as is, and neither gives "".
			if (detail != null && detail.length() > 0) {
				if (description != null && description.length() > 0) {
					setSubtitle(detail + " - " + description);
				} else {
					setSubtitle(detail);
				}
			} else if (description != null && description.length() > 0) {
				setSubtitle(description);
			} else {
				setSubtitle("");
			}
			updateStatusMessage();
		}
	}

	/**
	 * Defaults apply when a key was never saved: red, green and blue for the three colors and 100
	 * for each intensity. The keys match those written by savePresets.
	 */
	private void loadColorPresets() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		AifiApplication.deviceController.colorPreset1 = pref.getInt("AifiColorPreset1", Color.RED);
		AifiApplication.deviceController.colorPreset2 = pref.getInt("AifiColorPreset2", Color.GREEN);
		AifiApplication.deviceController.colorPreset3 = pref.getInt("AifiColorPreset3", Color.BLUE);
		AifiApplication.deviceController.intensityPreset1 = pref.getInt("AifiIntensityPreset1", 100);
		AifiApplication.deviceController.intensityPreset2 = pref.getInt("AifiIntensityPreset2", 100);
		AifiApplication.deviceController.intensityPreset3 = pref.getInt("AifiIntensityPreset3", 100);
	}

	/**
	 * Rebuilds every view from controller state and is posted from onPostCreate, so the pager's
	 * views exist by then. The stop/start pair leaves the volume view showing connecting until
	 * updateVolumeView switches it to connected.
	 */
	private void refreshAll() {
		updateConnectionInfo(true, true);
		refreshSettingsView();
		syncSettingsName();
		stopVolumeView();
		startVolumeView();
		updateVolumeView();
		resetSettingsView();
		resetColorView();
		showSettingsView();
		updateColorView();
		updateTitle();
	}

	/**
	 * A code of -1 from parseCommand means nothing to do, and unlisted codes are ignored. Example:
	 * code 0 runs stop then start, so the volume view ends on showConnecting, and code 2 schedules
	 * a new report.
	 */
	private void handleStatusCode(int code) {
		if (code != -1) {
			switch (code) {
			case 0:
				stopVolumeView();
				startVolumeView();
				break;
			case 1:
			case 3:
			case 28:
				showSettingsView();
				break;
			case 2:
				scheduleReport();
				break;
			case 5:
			case 7:
			case 8:
			case 14:
				refreshSettingsView();
				break;
			case 9:
				updateVolumeView();
				resetSettingsView();
				resetColorView();
				// stopVolumeView runs last, so after code 9 the volume view shows disconnected.
				stopVolumeView();
				break;
			case 10:
				updateColorView();
				break;
			case 12:
				// Updates the connection line but keeps the playing, subtitle and extra texts.
				updateConnectionInfo(true, false);
				refreshSettingsView();
				updateTitle();
				syncSettingsName();
				break;
			case 13:
			case 18:
			case 19:
				updateTitle();
				refreshSettingsView();
				break;
			case 16:
				stopVolumeView();
				break;
			case 31:
				showSettingsView();
				break;
			case 33:
				openSettingsDetails();
				break;
			case 54:
				syncSettingsPowerSave();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Ids 0 to 3 select the connection, playing, subtitle and extra text held in AifiApplication;
	 * any other id is ignored. Callers redraw the volume view themselves.
	 */
	void setInfoField(int id, String text) {
		if (id == 0) {
			AifiApplication.connectionText  = text;
		} else if (id == 1) {
			AifiApplication.playingText = text;
		} else if (id == 2) {
			AifiApplication.subtitleText = text;
		} else if (id == 3) {
			AifiApplication.extraText = text;
		}
	}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Acts on two action names from the settings view and ignores any other. Inspect opens the
     * inspect screen with request code 1, whose result onActivityResult handles.
     */
    public void handleSettingsAction(String action) {
    	
    	if (action.equals("ChangeTitle")) {
    		updateTitle();
        	refreshSettingsView();
    	}
        if (action.equals("Inspect")) {
    		Intent intent = new Intent(this, InspectUnitActivity.class);
    		startActivityForResult(intent, 1);
    	}
	}
    
    /**
     * RESULT_OK from the inspect screen means back was pressed, so this activity takes the device
     * messages again. Any other result, including a disconnect there, goes to ConnectingActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
        	if (resultCode == Activity.RESULT_OK) {
    			AifiApplication.deviceManager.register(messageHandler, bluetoothManager);
    			updateConnectionInfo(true, true);
        	} else {
        		startActivity(new Intent(this, ConnectingActivity.class));
    			finish();
        	}
        	break;
        default:
        	break;
        }
    }

	/**
	 * Example: when connected, field 0 becomes the connectedTo string followed by the controller's
	 * display title; fullReset also empties fields 1 to 3.
	 */
	void updateConnectionInfo(boolean connected, boolean fullReset) {
		if (connected) {
			setInfoField(0, getString(R.string.connectedTo) + AifiApplication.deviceController.getDisplayTitle());
		} else {
			setInfoField(0, getString(R.string.disconected));
		}
		if (fullReset) {
			setInfoField(1, "");
			setInfoField(2, "");
			setInfoField(3, "");
		}
		AifiVolumeView volume = (AifiVolumeView) findViewById(R.id.volume_view);
		if (volume != null) {
			volume.refreshStatus();
		}
	}

	/**
	 * A subtitle made only of the joining dash is shown as empty.
	 */
	void setSubtitle(String subtitle) {
		if (subtitle.equals("-") || subtitle.equals(" - ")) {
			subtitle = "";
		}
		setInfoField(2, subtitle);
		AifiVolumeView volume = (AifiVolumeView) findViewById(R.id.volume_view);
		if (volume != null) {
			volume.refreshStatus();
		}
	}
	
	/**
	 * Restarting the delay on each call means only the last request hides the controls.
	 */
	public void hideControlsAfter(int delay_millis) {
		hideHandler.removeCallbacks(hideControlsTask);
		hideHandler.postDelayed(hideControlsTask, delay_millis);
	}

	/**
	 * Cancels a pending show so it can't bring the bars back, then applies the immersive flags 50
	 * ms later.
	 */
	public void hideControls() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        
        hideHandler.removeCallbacks(showActionBarTask);
        hideHandler.postDelayed(hideSystemUiTask, 50);
	}

	/**
	 * Posts message 1 to this activity's own handler, so returnToConnecting runs on the main
	 * thread through dispatchMessage.
	 */
	void sendDisconnectMessage() {
		if (messageHandler != null) {
			Message msg = Message.obtain(messageHandler, 1);
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * This and the view helpers below look the view up on every call and do nothing when that
	 * page's view is not currently in the layout.
	 */
	void startVolumeView() {
		AifiVolumeView volume = (AifiVolumeView) findViewById(R.id.volume_view);
		if (volume != null) {
			volume.showConnecting();
		}
	}

	void stopVolumeView() {
		AifiVolumeView volume = (AifiVolumeView) findViewById(R.id.volume_view);
		if (volume != null) {
			volume.showDisconnected();
		}
	}

	void refreshViews() {
		updateVolumeView();
		resetSettingsView();
	}
	
	void updateVolumeView() {
		AifiVolumeView volume = (AifiVolumeView) findViewById(R.id.volume_view);
		if (volume != null) {
			volume.showConnected();
		}
	}

	void resetColorView() {
		AifiColorView cv = (AifiColorView) findViewById(R.id.color_view);
		if (cv != null) {
			cv.syncHue();
		}
	}

	void updateColorView() {
		AifiColorView view = (AifiColorView) findViewById(R.id.color_view);
		if (view != null) {
			view.refreshHue();
		}
	}
	
	void resetSettingsView() {
		AifiSettingsView settings = (AifiSettingsView) findViewById(R.id.settings_view);
		if (settings != null) {
			settings.invalidateStack();
		}
	}

	/**
	 * A fixed set of three pages: 0 front, 1 color, 2 settings. A failing newInstance is
	 * swallowed, and getItem then returns null, as it does for any other position.
	 */
	private class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			android.support.v4.app.Fragment curFragment = null;
			switch (position) {
			case 0:
				try {
					curFragment = FrontPageFragment.newInstance();
				} catch (Exception e) {
				}
				break;
			case 1:
				try {
					curFragment = ColorPageFragment.newInstance();
				} catch (Exception e) {
				}
				break;
			case 2:
				try {
					curFragment = SettingsPageFragment.newInstance();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			return curFragment;
		}	
	}

	/**
	 * The handler is created before BluetoothA2dpManager because the manager sends message 1001 to
	 * it. Presets are loaded into the controller before clearAll and requestQueue run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        pagerView = findViewById(R.id.pager);

        // Starts in immersive mode before the first hide task runs.
        pagerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
        
        // Tapping the pager toggles the controls and system bars.
        pagerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleControls();
			}
		});

		// Set up a Handler for incoming messages from services we've
		// registered for.
		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				MainActivity.this.dispatchMessage(msg);
			}
		};
		bluetoothManager = new BluetoothA2dpManager(this, messageHandler);
		AifiApplication.deviceManager.register(messageHandler, bluetoothManager);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (AifiViewPager) pagerView;
        viewPager.setAdapter(pagerAdapter);
        loadColorPresets();
        AifiApplication.deviceController.clearAll();
        AifiApplication.deviceController.requestQueue();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a report still waiting out its 2 s delay.
		messageHandler.removeCallbacks(pendingReportTask);
		// Releases the application-wide connection objects. The presets are saved last from the
		// values still held in deviceController.
		AifiApplication.deviceManager.release();
		AifiApplication.gattConnection.close();
		AifiApplication.bleScanner.stopLeScan();
		bluetoothManager.close();
		viewPager.removeOnPageChangeListener(this);
		savePresets();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Both tasks run 50 ms after creation: the controls hide, and refreshAll redraws every view
	 * from controller state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Trigger the initial hide shortly after the activity has been
		// created.
		hideControlsAfter(50);
		messageHandler.postDelayed(refreshAllTask, 50);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Registers again on each return to the front, since the inspect screen registers its own
	 * handler while it is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AifiApplication.deviceManager.register(messageHandler, bluetoothManager);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
    public void onStop()
     {
		super.onStop();
		
     }

	void showSettingsView() {
		AifiSettingsView view = (AifiSettingsView) findViewById(R.id.settings_view);
		if (view != null) {
			view.refreshView();
		}
	}

	void openSettingsDetails() {
		AifiSettingsView view = (AifiSettingsView) findViewById(R.id.settings_view);
		if (view != null) {
			view.redraw();
		}
	}

	void refreshSettingsView() {
		AifiSettingsView view = (AifiSettingsView) findViewById(R.id.settings_view);
		if (view != null) {
			view.invalidateView();
		}
	}

	void syncSettingsName() {
		AifiSettingsView view = (AifiSettingsView) findViewById(R.id.settings_view);
		if (view != null) {
			view.syncNameText();
		}
	}

	void syncSettingsPowerSave() {
		AifiSettingsView view = (AifiSettingsView) findViewById(R.id.settings_view);
		if (view != null) {
			view.syncPowerSave();
		}
	}

	/**
	 * commit writes synchronously, so the presets are stored before onDestroy returns.
	 */
	void savePresets() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("AifiColorPreset1", AifiApplication.deviceController.colorPreset1);
		editor.putInt("AifiColorPreset2", AifiApplication.deviceController.colorPreset2);
		editor.putInt("AifiColorPreset3", AifiApplication.deviceController.colorPreset3);
		editor.putInt("AifiIntensityPreset1", AifiApplication.deviceController.intensityPreset1);
		editor.putInt("AifiIntensityPreset2", AifiApplication.deviceController.intensityPreset2);
		editor.putInt("AifiIntensityPreset3", AifiApplication.deviceController.intensityPreset3);
		editor.commit();
	}
	
	/**
	 * CLEAR_TOP reuses a firmware update activity already in the task and closes the activities
	 * above it.
	 */
	void openFirmwareUpdate() {
		Intent intent = new Intent(this, FirmwareUpdateActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	void updateStatusMessage() {
		String title = AifiApplication.deviceController.getTargetUnitName();
		// Only source types 7, 5, 6 and 0 change field 1; any other value leaves the previous text.
		switch (AifiApplication.deviceController.sourceType) {
		case 7:
			if (AifiApplication.deviceController.isAtTarget()) {
				setInfoField(1, getString(R.string.myAifiPlayingFromCable));
			} else {
				setInfoField(1, getString(R.string.anotherAifiPlayingFromCable));
			}
			break;
		case 5:
		case 6:
			if (AifiApplication.deviceController.isAtTarget()) {
				setInfoField(1, getString(R.string.myAifiPlayingFromBT));
			} else {
				// A null unit name gives the generic Bluetooth text, and the placeholder name
				// "aiFi Unknown" gives the another-unit text. Any other name is followed by the
				// isPlayingFromBT string.
				if (title != null) {
					if (title.equals("aiFi Unknown")) {
						setInfoField(1, getString(R.string.anotherAifiPlayingFromBT));
					} else {
						setInfoField(1, title + getString(R.string.isPlayingFromBT));
					}
				} else {
					setInfoField(1, getString(R.string.audioIsPlayingFromBT));
				}
			}
			break;
		case 0:
			setInfoField(1, getString(R.string.noAudio));
			break;
		default:
			break;
		}
		AifiVolumeView volume = (AifiVolumeView) findViewById(R.id.volume_view);
		if (volume != null) {
			volume.refreshStatus();
		}
	}
}
