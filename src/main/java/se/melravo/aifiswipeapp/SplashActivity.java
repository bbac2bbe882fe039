/*
 * Launch screen that sets the application-wide isConnected flag and hands over straight to
 * ConnectingActivity, finishing itself so back does not return here.
 */
package se.melravo.aifiswipeapp;

import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AifiApplication.isConnected = true;

        Intent intent = new Intent(this, ConnectingActivity.class);
        startActivity(intent);
        finish();
    }
}
