/*
 * Minimal Android activity that runs only the base onCreate and sets no content view.
 */
package com.brivatia.sunlogin.plugin.test;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
