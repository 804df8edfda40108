package com.milavia.crash;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The app side of HandlerCrashTest, run by it in a child JVM, since the handler ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashingApp {
  static final String MESSAGE = "CrashingApp fell over";

  @Test
  public void crash() throws Exception {
    HandlerCrash.getInstance().setCrashPath(System.getProperty("crash.path"));
    // a device that gives no manufacturer
    ShadowBuild.setManufacturer(null);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    HandlerCrash.int_crash_reporter(activity);
    // the app runs a while before it crashes: the report of earlier crashes has ended by then
    Thread.sleep(2000);
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Thrown on a thread of its own so that the default uncaught-exception handler receives
        // it.
        throw new IllegalStateException(MESSAGE);
      }
    }).start();
    // Sleeps past the point where the handler should have ended the process. The parent waits at
    // most 120 s.
    Thread.sleep(60000);
  }
}
