/*
 * An EditText that sees the back key before the input method consumes it. While the input method
 * is active, it asks the attached AifiSettingsView to schedule hiding the keyboard, then passes
 * the event on unchanged.
 */
package se.melravo.aifiswipeapp;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class BackAwareEditText extends EditText {
    AifiSettingsView settingsView;
    Activity activity;
    Context context;

    public BackAwareEditText(Context ctx) {
        super(ctx);
        context = ctx;
    }

    public void attach(Activity owningActivity, AifiSettingsView settingsView) {
        activity = owningActivity;
        this.settingsView = settingsView;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // attach must run before any back key reaches this view, because settingsView is
                // used without a null check.
                settingsView.scheduleHideKeyboard();
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
