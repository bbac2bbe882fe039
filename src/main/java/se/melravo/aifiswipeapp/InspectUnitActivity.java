/*
 * Shows a scrollable text report for the unit at the controller grid's cursor, built by
 * deviceController.report. On creation it registers its own main-thread handler and A2DP manager
 * with the device manager, requests the unit report and shows the current text at once. Incoming
 * command strings are parsed by the shared controller, and status codes 38 to 52 refresh the text.
 * It finishes with RESULT_OK on back press and RESULT_CANCELED on disconnect, which MainActivity
 * uses to choose between staying and reconnecting.
 */
package se.melravo.aifiswipeapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

public class InspectUnitActivity extends android.support.v7.app.AppCompatActivity {

	private BluetoothA2dpManager bluetoothManager;
	private Handler messageHandler;
	private boolean controlsVisible;
	
	private View detailsView;

	private void refreshDetailsIfNeeded(int code) {
		// Only status codes in this range cause the details text to be refreshed.
		if (code > 37 && code < 53) {
			// Removing the pending task before posting means a burst of status codes leads to one
			// refresh, 400 ms after the last of them.
			messageHandler.removeCallbacks(refreshDetailsTask);
			messageHandler.postDelayed(refreshDetailsTask, 400);
		}
	}

	/**
	 * Used only for the show and hide tasks, separate from messageHandler, which carries device
	 * messages.
	 */
	private final Handler hideHandler = new Handler();

	private final Runnable hideSystemUiTask = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {

			View decorView = detailsView;
			// Immersive sticky flags keep the status and navigation bars hidden, letting them
			// reappear only briefly on a swipe.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
		}
	};
	private final Runnable showActionBarTask = new Runnable() {
		@Override
		public void run() {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
	};
	private final Runnable refreshDetailsTask = new Runnable() {
		@Override
		public void run() {
			updateDetailsText();
		}
	};
	private final Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	/**
	 * Codes: 1006 carries a command string, 1 is the disconnect message, 6 carries the unit name
	 * once connected, and 1001 comes from BluetoothA2dpManager when the adapter is off.
	 */
	public void dispatchMessage(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case 1006:
				String data = (String) msg.obj;
				int code = AifiApplication.deviceController.parseCommand(data);
				refreshDetailsIfNeeded(code);
				break;
			case 1:
				// Pending queue work is committed before reset clears the controller; the caller
				// then gets RESULT_CANCELED.
				AifiApplication.deviceController.queue.commitPending();
				AifiApplication.deviceController.reset();
				finishWithResult(false);
				break;
			case 6:
				String name = (String) msg.obj;
				AifiApplication.deviceController.title = name;
				AifiApplication.deviceController.ready = true;
				break;
			case 1001:
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The result of request code 4 is not handled in this activity.
				startActivityForResult(enableBtIntent, 4);
				hideControls();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Restarting the delay on each call means only the last call's timer hides the controls.
	 */
	public void hideControlsAfter(int delay_millis) {
		hideHandler.removeCallbacks(hideControlsTask);
		hideHandler.postDelayed(hideControlsTask, delay_millis);
	}

	/**
	 * Cancels a pending show so it can't undo the hide, then applies the immersive flags 50 ms
	 * later.
	 */
	private void hideControls() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
        controlsVisible = false;
        
        hideHandler.removeCallbacks(showActionBarTask);
        hideHandler.postDelayed(hideSystemUiTask, 50);
	}
	
	void finishWithResult(boolean connected) {
		if (connected) {
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
	
	/**
	 * Starts a mail app only when some activity can handle mailto, otherwise does nothing; the
	 * body is the same report text shown on screen.
	 */
	void sendEmail() {
    	String[] TO = {"support@vendor.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Data from my speaker unit");
        emailIntent.putExtra(Intent.EXTRA_TEXT, AifiApplication.deviceController.report.buildReport());
        
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

	void updateDetailsText() {
		TextView t = (TextView)findViewById(R.id.details_text);
		t.setText(AifiApplication.deviceController.report.buildReport());
	}

	/**
	 * Back press counts as success, so MainActivity takes the device messages again instead of
	 * returning to the connecting screen.
	 */
	@Override
    public void onBackPressed()
     {
		finishWithResult(true);
     }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inspect_unit);
		
        controlsVisible = true;
        
        detailsView = findViewById(R.id.details_text);
        
        TextView t = (TextView)detailsView;
        t.setMovementMethod(new ScrollingMovementMethod());
        
        t.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideControlsAfter(2000);
			}
		});

		// Set up a Handler for incoming messages from services we've
		// registered for.
		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				InspectUnitActivity.this.dispatchMessage(msg);
			}
		};
		// The manager needs messageHandler, created just above, because it posts 1001 there when
		// Bluetooth is off.
		bluetoothManager = new BluetoothA2dpManager(this, messageHandler);
		// Hands this activity's handler and manager to the device manager; onResume repeats this
		// whenever the activity returns to the front.
		AifiApplication.deviceManager.register(messageHandler, bluetoothManager);
		// Asks for the report of the unit at the grid cursor; updateDetailsText shows what the
		// report holds now, and later status codes refresh it.
		AifiApplication.deviceController.requestUnitReport(AifiApplication.deviceController.grid.cursorX, AifiApplication.deviceController.grid.cursorY);
		updateDetailsText();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Starts in the hidden, immersive state.
		hideControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AifiApplication.deviceManager.register(messageHandler, bluetoothManager);
	}
}
