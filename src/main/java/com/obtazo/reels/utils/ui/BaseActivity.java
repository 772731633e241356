/*
 * Base activity that starts the Mixpanel wrapper on create and flushes it on destroy. On each
 * resume it reports a resumed session to Mixpanel only when more than 30 minutes have passed since
 * the last recorded resume time in Pref.
 */
package com.obtazo.reels.utils.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.obtazo.reels.utils.Mixpanel;
import com.obtazo.reels.utils.Pref;

public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mixpanel mixpanel = Mixpanel.getInstance();
        mixpanel.init(this);
    }

    @Override
    protected void onDestroy() {
        Mixpanel mixpanel = Mixpanel.getInstance();
        // The flush runs before super.onDestroy, while the activity is still valid.
        mixpanel.flush();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        // 1800000 ms is 30 minutes. The stored time moves forward only when the gap is exceeded.
        // Resumes inside the window leave it unchanged, so the next report comes 30 minutes after
        // the last reported resume.
        if (now - Pref.getInstance().lastResumeTime.get() > 1800000) {
            Pref.getInstance().lastResumeTime.set(now);
            Mixpanel mixpanel = Mixpanel.getInstance();
            mixpanel.resumeActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
