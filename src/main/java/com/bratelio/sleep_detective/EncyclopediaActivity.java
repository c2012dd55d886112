/*
 * Shows a static layout, with resources resolved in the locale chosen through LocaleHelper, and
 * closes when its optional back button is tapped.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class EncyclopediaActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encyclopedia);

        ImageView btnBack = findViewById(R.id.btn_back);
        // The layout may lack this view, so the listener is set only when it exists.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }
    }
}
