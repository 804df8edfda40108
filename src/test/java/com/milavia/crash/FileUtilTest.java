/*
 * Robolectric tests of FileUtil: where crash files go, how many logcat lines get saved, and what
 * zipFiles puts in an archive. HandlerCrash keeps its crash path across calls through getInstance,
 * so the After hook clears it to keep later tests on the default folder.
 */
package com.milavia.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clearCrashPath() {
    HandlerCrash.getInstance().setCrashPath("");
  }

  @Test
  public void crashFilesGoUnderTheSetPathElseTheAvailablePath() {
    Context app = RuntimeEnvironment.getApplication();
    // A set path gives <path>/<package>/crash, and the lookup also creates that folder.
    HandlerCrash.getInstance().setCrashPath(tmp.getRoot().getPath());
    File underSetPath = new File(tmp.getRoot(), app.getPackageName() + "/crash");
    assertEquals(underSetPath.getPath(), FileUtil.getCrashFileDirectory(app));
    assertTrue(underSetPath.isDirectory());

    // An empty path falls back to <cache>/<package>/crash.
    HandlerCrash.getInstance().setCrashPath("");
    File underCache = new File(app.getCacheDir(), app.getPackageName() + "/crash");
    assertEquals(underCache.getPath(), FileUtil.getCrashFileDirectory(app));
    assertTrue(underCache.isDirectory());
  }

  @Test
  public void logcatLineCountIsClampedTo300AndAtMost1000() throws Exception {
    // Writing 1200 lines goes past both limits, so the default count and the maximum count can
    // each be reached in full.
    for (int i = 0; i < 1200; i++) {
      Log.i("FileUtilTest", "line " + i);
    }
    File byDefault = new File(tmp.getRoot(), "default.log");
    // A requested count of 0 is replaced by LINE_COUNT_DEFAULT.
    assertTrue(FileUtil.saveLogcatSystemLog(byDefault.getPath(), 0));
    assertEquals(FileUtil.LINE_COUNT_DEFAULT, Files.readAllLines(byDefault.toPath()).size());
    File atMost = new File(tmp.getRoot(), "max.log");
    // A requested count of 5000 is cut down to LINE_COUNT_MAX.
    assertTrue(FileUtil.saveLogcatSystemLog(atMost.getPath(), 5000));
    assertEquals(FileUtil.LINE_COUNT_MAX, Files.readAllLines(atMost.toPath()).size());
  }

  @Test
  public void zipFilesTakesTheFilesAndSkipsFolders() throws Exception {
    File first = tmp.newFile("a.log");
    File second = tmp.newFile("b.log");
    File folder = tmp.newFolder("dir");
    File zip = new File(tmp.getRoot(), "all.zip");
    // The folder in the middle is left out, and entries keep the given order under their bare file
    // names.
    FileUtil.zipFiles(new String[] {first.getPath(), folder.getPath(), second.getPath()}, zip.getPath());

    List<String> names = new ArrayList<String>();
    ZipFile zipFile = new ZipFile(zip);
    for (ZipEntry entry : Collections.list(zipFile.entries())) {
      names.add(entry.getName());
    }
    zipFile.close();
    assertEquals(Arrays.asList("a.log", "b.log"), names);
  }
}
