/*
 * Shows the about layout, the same one MainActivity falls back to when sharing fails.
 */
package com.brireza.coolgayreport;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class about extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
