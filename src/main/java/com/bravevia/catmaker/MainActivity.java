package com.bravevia.catmaker;

import android.app.Activity;
import android.os.Bundle;

import com.bravevia.editor.ImageEditor;

/**
 * The example: one ImageEditor from the layout, with three layers
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ImageEditor editor = findViewById(R.id.editor);
        // the layers are fitted to the view's size, so they are added once it has one
        editor.post(new Runnable() {
            @Override
            public void run() {
                editor.addImageResource(R.drawable.layer_orange); // centred, half of the view
                editor.addImageResource(R.drawable.layer_teal, 0.2f, 0.2f, 0.2f, 0, 30);
                editor.addImageResource(R.drawable.layer_purple, 0.75f, 0.8f, 0.15f, 0, 0, 0.5f, 1f); // bottom edge at 80%
            }
        });
    }
}
