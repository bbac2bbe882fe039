/*
 * Shows firmware update progress full screen and closes itself when told the update is done.
 * onCreate registers a main-looper handler with deviceManager, whose messages reach
 * dispatchMessage: 2002 updates the bar and percentage from arg1, and 2003 unregisters the handler
 * and finishes. Tapping the layout switches between immersive mode and visible system bars, with
 * chromeVisible recording which state is shown.
 */
package se.melravo.aifiswipeapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FirmwareUpdateActivity extends android.support.v7.app.AppCompatActivity
{
	private boolean chromeVisible;
	private View contentView;

	/**
	 * Used only for the delayed action-bar task; messages go through the separate handler created
	 * in onCreate.
	 */
	private final Handler uiHandler = new Handler();

	private final Runnable showActionBarTask = new Runnable() {
		@Override
		public void run()
		{
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.show();
			}
		}
	};

	/**
	 * Decides from chromeVisible, which hideSystemUi and showSystemUi both keep current.
	 */
	private void toggleSystemUi()
	{
		if (chromeVisible) {
			hideSystemUi();
		} else {
			showSystemUi();
		}
	}

	// Hide controls for full-screen immersive experience
	private void hideSystemUi()
	{
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		chromeVisible = false;

		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Cancels a pending show.
		uiHandler.removeCallbacks(showActionBarTask);
	}

	// Show chrome
	@SuppressLint("InlinedApi")
	private void showSystemUi()
	{
		// The bars change at once, but the action bar appears only 50 ms later through the posted
		// task, which a hide in between cancels.
		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		chromeVisible = true;

		// Show actionbar
		uiHandler.postDelayed(showActionBarTask, 50);
	}

	public void dispatchMessage(Message msg)
	{
		if (msg == null) {
			return;
		}

		if (msg.what == 2002) {
			// Update progress bar
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			if (progressBar != null) {
				progressBar.setProgress(msg.arg1);
			}
			// Update percentage
			TextView percentageText = (TextView) findViewById(R.id.fwupdate_percent);
			if (percentageText != null) {
				// Integer division by 10: arg1 of 537 shows "53 %", while the bar receives 537
				// unchanged.
				percentageText.setText(msg.arg1 / 10 + " %");
			}
		} else if (msg.what == 2003) {
			// Remove handler before closing the activity
			AifiApplication.deviceManager.setUiHandler(null);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_firmware_update);

		// Start with system chrome visible
		chromeVisible = true;

		contentView = findViewById(R.id.firmware_update_layout);
		// Immersive flags are set here while chromeVisible still says visible; onPostCreate's
		// hideSystemUi then hides the action bar and sets it to false, so the first tap shows the
		// chrome.
		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		// Set up the user interaction to manually show or hide the system UI
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				toggleSystemUi();
			}
		});

		// Set status text
		TextView statusText = (TextView) findViewById(R.id.fwupdate_status_text);
		if (statusText != null) {
			statusText.setText(getString(R.string.fwUpdateStatus) + "\n\n" + getString(R.string.fwUpdate1) + "\n" + getString(R.string.fwUpdate2) + "\n"
					+ getString(R.string.fwUpdate3));
		}

		// Deliver messages on the main thread
		Handler uiHandler = new Handler(Looper.getMainLooper()) {
			// This local handler shadows the uiHandler field; it runs on the main looper, so
			// dispatchMessage updates views on the UI thread.
			@Override
			public void handleMessage(Message msg)
			{
				FirmwareUpdateActivity.this.dispatchMessage(msg);
			}
		};
		// Attach to device manager
		AifiApplication.deviceManager.setUiHandler(uiHandler);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Hide controls for full-screen immersive
		hideSystemUi();
	}
}
