/*
 * Reuses the login layout as a waiting screen: the labels, activity area and buttons are hidden,
 * and the cancel button calls the listener passed in. After a 3000 ms delay on a Handler, the
 * bootstrap view is made visible, so it only appears when the wait lasts that long.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.Utils;

public class BootstrapView extends ScreenView
{
    public BootstrapView(Context context, ClickListener cancel)
    {
        super(context, false, R.layout.login);
        
        findViewById(R.id.labels).setVisibility(View.INVISIBLE);
        findViewById(R.id.activity).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
        
        Button b = (Button)findViewById(R.id.CancelButton);
        b.setOnClickListener(cancel);
        
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                Utils.Log("bootstrap delay execute");
                findViewById(R.id.bootstrap).setVisibility(View.VISIBLE);
            };
        };

        // The Handler belongs to the thread that builds the view, so the runnable later runs
        // there, after 3000 ms.
        handler.postDelayed(runnable, 3000);
    }
}
