/*
 * Launches CrashingApp under JUnitCore in a separate java process with the same class path and
 * Robolectric properties. It waits for that process to end, then checks that it exited with status
 * 1. It also checks that exactly one crash log under <tmp>/<package>/crash holds the exception
 * message, a stack frame from CrashingApp, a MAC= entry and HandlerError. The child's merged
 * output is used as the failure message for every assertion.
 */
package com.milavia.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandlerCrashTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void uncaughtExceptionIsWrittenToACrashLogAndEndsTheApp() throws Exception {
    File logcat = new File(tmp.getRoot(), "logcat.txt");
    File output = new File(tmp.getRoot(), "child.txt");
    List<String> command = new ArrayList<String>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    // The child needs the parent's Robolectric settings so that it builds the same app
    // environment.
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("robolectric.")) {
        command.add("-D" + name + "=" + System.getProperty(name));
      }
    }
    command.add("-Drobolectric.logging=" + logcat);
    // CrashingApp reads crash.path to set its crash folder, so the log lands under this test's
    // temporary root.
    command.add("-Dcrash.path=" + tmp.getRoot());
    command.add(JUnitCore.class.getName());
    command.add(CrashingApp.class.getName());
    // Merging stderr into the output file keeps everything the child printed available for the
    // assertion messages.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
    builder.environment().put("LOGCAT_FILE", logcat.getPath());
    Process app = builder.start();

    // The wait is limited to 120 s, and destroyForcibly makes sure a hung child does not outlive
    // the test.
    boolean ended = app.waitFor(120, TimeUnit.SECONDS);
    app.destroyForcibly();
    String said = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    assertTrue(said, ended);
    assertEquals(said, 1, app.exitValue());
    String client = RuntimeEnvironment.getApplication().getPackageName();
    File[] logs = new File(tmp.getRoot(), client + "/crash").listFiles(
        (dir, name) -> name.startsWith(FileUtil.CRASH_INFO) && name.endsWith(".log"));
    assertEquals(said, 1, logs.length);
    String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains(CrashingApp.MESSAGE));
    assertTrue(log, log.contains("at " + CrashingApp.class.getName()));
    assertTrue(log, log.contains("MAC="));
    assertTrue(log, log.contains("HandlerError"));
  }
}
