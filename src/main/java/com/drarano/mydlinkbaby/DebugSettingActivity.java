/*
 * Shows the debug settings layout; UIMainActivity opens it after repeated debug taps.
 */
package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.os.Bundle;

public class DebugSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.debug_setting_activity);
    }

}
