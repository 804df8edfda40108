/*
 * Robolectric tests that drive CrashReport against an in-process fake FTP server. setUp points
 * HandlerCrash at a temporary crash path, writes one pending crash log, and creates the server
 * folder that uploads land in. Each test then starts the server with an account, gives the host
 * through a config file or as an argument, and checks the zips on the server and the files left
 * behind. The first two tests poll because the results appear later. The third runs the task
 * directly and checks the result after each run. tearDown stops the server and resets the crash
 * path.
 */
package com.milavia.crash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
  private static final String SERVER_DIR = "/app/crash/crash_app";
  private static final String LOG_TEXT = "java.lang.IllegalStateException: pending crash";
  /**
   * A failed upload leaves this log behind as LOG_NAME + ".zip".
   */
  private static final String LOG_NAME = "crash_app_1_aabbcc_20261201120000_0.log";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final FakeFtpServer server = new FakeFtpServer();
  private final UnixFakeFileSystem serverFiles = new UnixFakeFileSystem();
  private Context app;
  private File crashDir;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // This must run before getCrashFileDirectory so that the folder resolves to, and is created
    // under, the temporary root.
    HandlerCrash.getInstance().setCrashPath(tmp.getRoot().getPath());
    crashDir = new File(FileUtil.getCrashFileDirectory(app));
    Files.write(new File(crashDir, LOG_NAME).toPath(),
        LOG_TEXT.getBytes(StandardCharsets.UTF_8));
    serverFiles.add(new DirectoryEntry(SERVER_DIR));
    server.setFileSystem(serverFiles);
    // The client is expected to connect on the standard FTP control port.
    server.setServerControlPort(21);
  }

  @After
  public void tearDown() {
    server.stop();
    // An empty path brings back the cache-folder fallback that FileUtilTest checks, so later tests
    // are not steered to a deleted folder.
    HandlerCrash.getInstance().setCrashPath("");
  }

  @Test
  public void pendingLogsAndDumpsAreZippedUploadedAndCleared() throws Exception {
    startServer("YOUR_FTP_PASSWORD");
    writeConfigHost("127.0.0.1");
    // The wait below expects two zips and only other.txt left, so .log and .dmp files are uploaded
    // and removed while other files stay.
    Files.write(new File(crashDir, "native.dmp").toPath(), new byte[] {1, 2, 3});
    Files.write(new File(crashDir, "other.txt").toPath(), new byte[] {4});

    // With an empty host argument, the host is taken from the config file written above.
    new CrashReport(app).startReportCrashInfo("");

    waitUntil(() -> uploaded().size() == 2 && crashDir.list().length == 1);
    List<String> texts = new ArrayList<String>();
    for (FileEntry zip : uploaded()) {
      texts.add(unzip(zip.createInputStream()));
    }
    // Only the log's zip is checked for content; the dump's bytes are not compared.
    assertTrue(texts.toString(), texts.contains(LOG_TEXT));
    assertArrayEquals(new String[] {"other.txt"}, crashDir.list());
  }

  @Test
  public void hostHandedInTakesTheUpload() throws Exception {
    startServer("YOUR_FTP_PASSWORD");

    // No config file is written, so the host passed here is the only way the upload can reach the
    // server.
    new CrashReport(app).startReportCrashInfo("127.0.0.1");

    waitUntil(() -> uploaded().size() == 1 && crashDir.list().length == 0);
  }

  @Test
  public void zipThatTheServerDoesNotTakeIsKeptForTheNextStart() throws Exception {
    startServer("another password");
    writeConfigHost("127.0.0.1");
    CrashReport report = new CrashReport(app);
    String[] zip = {LOG_NAME + ".zip"};

    // executeTask runs on this thread, so the folder can be checked right after it returns.
    report.new CrashReportTask().executeTask();
    assertArrayEquals("refused login", zip, crashDir.list());

    // This gives the user the password the client sends, so login now succeeds and the missing
    // folder becomes the next failure.
    server.addUserAccount(new UserAccount("YOUR_FTP_USER", "YOUR_FTP_PASSWORD", "/"));
    serverFiles.delete(SERVER_DIR);
    report.new CrashReportTask().executeTask();
    assertArrayEquals("no such directory", zip, crashDir.list());

    DirectoryEntry readOnly = new DirectoryEntry(SERVER_DIR);
    // With a read-only folder, the login and the folder change succeed but storing the zip is
    // refused.
    readOnly.setPermissionsFromString("r-xr-xr-x");
    serverFiles.add(readOnly);
    report.new CrashReportTask().executeTask();
    assertArrayEquals("store refused", zip, crashDir.list());
    // None of the three failed attempts left a zip on the server.
    assertEquals(0, uploaded().size());
  }

  private void startServer(String password) {
    server.addUserAccount(new UserAccount("YOUR_FTP_USER", password, "/"));
    server.start();
  }

  private void writeConfigHost(String host) throws Exception {
    // The config is an ini file under the proxy root with a [crash] section that holds host_crash.
    File config = new File(FileUtil.createProxyRootDirectory(app), "temp_config.ini");
    Files.write(config.toPath(), ("[crash]\nhost_crash=" + host + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private List<FileEntry> uploaded() {
    List<FileEntry> zips = new ArrayList<FileEntry>();
    for (Object entry : serverFiles.listFiles(SERVER_DIR)) {
      // Only zips count, so any other entry in the server folder is ignored.
      if (((FileSystemEntry) entry).getName().endsWith(".zip")) {
        zips.add((FileEntry) entry);
      }
    }
    return zips;
  }

  private static String unzip(InputStream in) throws Exception {
    ZipInputStream zip = new ZipInputStream(in);
    // Only the first entry is read, since each uploaded zip is expected to hold one file.
    zip.getNextEntry();
    String text = FileUtil.read(zip);
    zip.close();
    return text;
  }

  private static void waitUntil(Callable<Boolean> done) throws Exception {
    // The check is polled every 100 ms for up to 30 s. After that the assertion fails instead of
    // the test hanging.
    long deadline = System.currentTimeMillis() + 30000;
    while (!done.call()) {
      assertTrue("not done in 30 s", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }
}
