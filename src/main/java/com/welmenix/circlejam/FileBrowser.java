/*
 * Shows the file_browser layout as its own screen and adds no behavior beyond setting it.
 */
package com.welmenix.circlejam;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class FileBrowser extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_browser);
    }
}
