/*
 * Launcher activity that puts CircleCanvasFragment into the window's content view under
 * CCFRAGMENT_TAG, so other code can find it by that tag. It also serves as the fragment's listener
 * and ignores every call.
 */
package com.welmenix.circlejam;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. Hosts CircleCanvasFragment under the tag that CircleDialogFragment finds it by.
 */
public class MainActivity extends AppCompatActivity implements CircleCanvasFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores it itself and adding again would give two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CircleCanvasFragment(), CircleCanvasFragment.CCFRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
