// Stand-in for the maker's widget library: the base activity of HomeActivity and Conference.
package com.library.android.widget.basic.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Registers every activity with BasicActivityStackManager while it lives, and offers the
 * keep-screen-on switch and the two title-bar hooks the screens override.
 */
public abstract class BasicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BasicActivityStackManager.add(this);
    }

    @Override
    protected void onDestroy() {
        BasicActivityStackManager.remove(this);
        super.onDestroy();
    }

    /** Keeps the screen on while this activity is shown (true) or lets it sleep (false). */
    protected void setKeepScreen(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Title-bar settings button; nothing by default. */
    public void customSettingsClick() {
    }

    /** Title-bar back button; nothing by default. */
    public void customBackClick() {
    }
}
