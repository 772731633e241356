/*
 * Starts MainActivity and finishes at once, so this activity does not stay in the back stack.
 */
package com.obtazo.reels.activity.main;

import android.content.Intent;
import android.os.Bundle;

import com.obtazo.reels.utils.ui.BaseActivity;

public class CoverActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = MainActivity.createIntent(this);
    startActivity(intent);
    finish();
  }

}
