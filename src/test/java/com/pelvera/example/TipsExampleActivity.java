package com.pelvera.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvera.XoneManager;
import com.pelvera.XoneTipStyle;

/**
 * A host activity as a program using the tips kit writes it: it starts the kit with its
 * application key and asks for automatic tips, which then appear over it whenever the user is in
 * a shop that has a beacon.
 */
public class TipsExampleActivity extends Activity {
    static final String APPLICATION_KEY = "example-application-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Walk into a shop to see its tip.");
        setContentView(text);

        XoneManager.init(getApplicationContext(), APPLICATION_KEY);
        XoneManager.enableAutoTips(this, XoneTipStyle.newBuilder()
                .setShowFromBottom(true)
                .setBackgroundColor(Color.rgb(20, 60, 110))
                .build());
    }
}
