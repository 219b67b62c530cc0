package com.prilarel.vrstore.activities;

import android.app.Activity;
import android.os.Bundle;

import com.prilarel.vrstore.R;

/**
 * Shown when a store page fails to load: says that the network failed.
 */
public class NetworkErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the layout only; this activity holds no state or logic of its own.
        setContentView(R.layout.activity_network_error);
    }
}
