/*
 * Stand-in for ShowcaseView's com.espian.showcaseview API (the served 5.x releases use another
 * package and API). It puts a plain dimmed overlay with the title and message over the activity;
 * it draws no showcase circle around the target.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.Target;

public class ShowcaseView extends LinearLayout {

    public static class ConfigOptions {
        public boolean hideOnClickOutside = false;
        public boolean noButton = false;
    }

    /**
     * The target is never read, so the overlay covers the whole window the same way whatever it
     * points at; the library places its showcase at the target's point.
     */
    public static ShowcaseView insertShowcaseView(Target target, Activity activity, int titleRes, int messageRes,
            ConfigOptions options) {
        ShowcaseView showcaseView = new ShowcaseView(activity, options);
        showcaseView.addText(activity.getString(titleRes));
        showcaseView.addText(activity.getString(messageRes));
        if (!options.noButton) {
            Button button = new Button(activity);
            button.setText(android.R.string.ok);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(v);
                }
            });
            showcaseView.addView(button);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return showcaseView;
    }

    private static void hide(View child) {
        ((ShowcaseView) child.getParent()).hide();
    }

    private ShowcaseView(Context context, ConfigOptions options) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xCC000000);
        // the overlay takes the touches meant for the screen below it
        setClickable(true);
        // A tap anywhere on the overlay hides it, whereas the library hides only on touches
        // outside the showcased area.
        if (options.hideOnClickOutside) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
    }

    private void addText(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(32, 16, 32, 16);
        addView(textView);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setScaleMultiplier(float scaleMultiplier) {
        // no showcase circle to scale in the stand-in
    }
}
