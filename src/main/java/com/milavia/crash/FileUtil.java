/*
 * Static helpers for crash reporting: locating and creating the crash directory, naming and
 * listing crash files, zipping single files, uploading over FTP with Apache Commons Net, reading
 * small text files and saving logcat output. The storage root comes from createProxyRootDirectory.
 * It uses the crash path configured in HandlerCrash when one is set, and otherwise
 * getAvailablePath's external, cache or files directory, with the client name appended in either
 * case. getCrashFileDirectory adds a "crash" folder beneath that root. Many methods catch
 * exceptions and signal failure by returning false, null or an empty string instead of throwing.
 */
package com.milavia.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public class FileUtil {
  private final static String TAG = "FileUitl";
  /**
   * Prefix given to generated log names through logFileName, and also the prefix
   * CrashReport.isCrashLog requires when picking files to zip and upload.
   */
  public static final String CRASH_INFO = "crash_app_";
  private static final String EXTERNAL_STORAGE_PERMISSION =
      "android.permission.WRITE_EXTERNAL_STORAGE";
  /**
   * Bounds applied to the line count in saveLogcatSystemLog.
   */
  static final int LINE_COUNT_DEFAULT = 300;
  static final int LINE_COUNT_MAX = 1000;

  /**
   * 判断SD卡是否存在
   *
   * @return
   */
  public static boolean isSDcardExist() {
    // Stays false unless media is mounted and the external storage root is writable; any exception
    // also leaves it false.
    boolean isExist = false;
    try {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        File sdFile = Environment.getExternalStorageDirectory();
        if (sdFile.canWrite()) {
          isExist = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isExist;
  }

  /**
   * Takes the first line containing "host_crash=" and removes every occurrence of that key from
   * it; "host_crash=myhost" gives "myhost". Returns null when the file cannot be read or has no
   * such line.
   */
  public static String readHostFromFile(String fileName) {
    File file = new File(fileName);
    BufferedReader reader = null;
    String host = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String tempString = null;
      while ((tempString = reader.readLine()) != null) {
        if (tempString.contains("host_crash=")) {
          host = tempString.replace("host_crash=", "");
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e1) {
        }
      }
    }
    return host;
  }

  /**
   * 删除文件
   *
   * @param sPath
   * @return
   */
  public static boolean deleteFile(String sPath) {
    boolean flag = false;
    File file = new File(sPath);
    // Returns true once delete has been called on an existing regular file; directories and
    // missing paths give false.
    if (file.isFile() && file.exists()) {
      file.delete();
      flag = true;
    }
    return flag;
  }

  /**
   * Returns "" when the asset cannot be opened or read.
   */
  public static String readAssetFile(Context context, String name) {
    String result = "";
    InputStream inputStream = null;
    try {
      inputStream = context.getResources().getAssets().open(name);
      result = read(inputStream);
      LogUtil.i(TAG, "readAssetFile() result =" + result);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (inputStream != null)
          inputStream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Reads one byte at a time into a buffer and decodes it only once the whole stream is in. A
   * multibyte UTF-8 character is therefore never split. Any exception gives "". The caller still
   * owns and must close inputStream.
   */
  public static String read(InputStream inputStream) {
    ByteArrayOutputStream oStream = null;
    try {
      oStream = new ByteArrayOutputStream();
      int length;
      while ((length = inputStream.read()) != -1) {
        oStream.write(length);
      }
      return oStream.toString("UTF-8");
    } catch (Exception e) {
      if (oStream != null) {
        try {
          oStream.close();
          oStream = null;
        } catch (Exception e1) {
          Log.e("system", "message: " + e1.getMessage() + ", cause: " + e1.getCause());
        }
      }
    }
    return "";
  }

  public static String getFileName(String srcPath, Context context) {
    // Strips the crash directory plus "/" from the front of the path; a path outside that
    // directory comes back unchanged. Calling getCrashFileDirectory may create the directory.
    return srcPath.replace(getCrashFileDirectory(context) + "/", "");
  }

  /**
   * Goes through checking the local file, connecting, checking for a positive reply, logging in,
   * setting binary passive mode, changing into serverDir and storing. Each earlier failure returns
   * false, and true needs both the directory change and the store to succeed.
   */
  public static boolean uploadFileByFTPClient(String srcPath, String serverDir,
      String uploadFileName, String uploadHost, String user, String pass) {
    LogUtil.e(TAG, "Upload URL=" + uploadHost + serverDir + "/" + uploadFileName);
    FTPClient ftp = new FTPClient();
    try {
      File inputFile = new File(srcPath);
      if (!inputFile.exists()) {
        return false;
      }
      FTPClientConfig config = new FTPClientConfig();
      ftp.configure(config);
      // connect takes a bare host name and uses the default FTP port, so uploadHost must not carry
      // a scheme or path.
      ftp.connect(uploadHost);
      ftp.setControlEncoding("UTF-8");
      int returnCode = ftp.getReplyCode();
      if (!FTPReply.isPositiveCompletion(returnCode)) {
        ftp.disconnect();
        LogUtil.e(TAG, "FTP server refused connection.");
        return false;
      }
      if (!ftp.login(user, pass)) {
        ftp.logout();
        LogUtil.e(TAG, "login error");
        return false;
      }
      // Binary type keeps the zip bytes unchanged, and passive mode makes the client open the data
      // connections.
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      ftp.enterLocalPassiveMode();
      ftp.setUseEPSVwithIPv4(true);
      boolean stored = ftp.changeWorkingDirectory(serverDir);
      FileInputStream inputStream = new FileInputStream(srcPath);
      // The && short-circuits, so no store is attempted when the directory change failed.
      stored = stored && ftp.storeFile(uploadFileName, inputStream);
      inputStream.close();
      ftp.logout();
      return stored;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * 压缩单个文件
   *
   * @param srcFileString 要压缩的文件
   * @param zipFileString 压缩后的Zip文件
   */
  public static boolean zipFile(String srcFileString, String zipFileString) {
    try {
      // 创建ZIP
      ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
      // 压缩
      ZipFiles(srcFileString, outZip);
      // 完成和关闭
      outZip.finish();
      outZip.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 压缩多个文件(文件夹会被跳过)
   *
   * @param srcFileString 要压缩的文件
   * @param zipFileString 压缩完成的Zip路径
   */
  public static void zipFiles(String[] srcFileString, String zipFileString) throws Exception {
    // 创建ZIP
    ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
    // Directories are skipped. Entries are named by base name only, so two sources sharing a base
    // name make ZipOutputStream throw a duplicate-entry ZipException.
    for (String srcFile : srcFileString) {
      ZipFiles(srcFile, outZip);
    }
    // 完成和关闭
    outZip.finish();
    outZip.close();
  }

  /**
   * 压缩文件
   *
   * @param srcFile
   * @param zipOutputSteam
   * @throws Exception
   */
  private static void ZipFiles(String srcFile, ZipOutputStream zipOutputSteam) throws Exception {
    // A null stream makes this a no-op rather than an error.
    if (zipOutputSteam == null) return;
    File file = new File(srcFile);
    if (file.isFile()) {
      ZipEntry zipEntry = new ZipEntry(file.getName());
      FileInputStream inputStream = new FileInputStream(file);
      zipOutputSteam.putNextEntry(zipEntry);
      int len;
      // Copies in 4096-byte chunks until read returns -1 at end of file.
      byte[] buffer = new byte[4096];
      while ((len = inputStream.read(buffer)) != -1) {
        zipOutputSteam.write(buffer, 0, len);
      }
      inputStream.close();
      zipOutputSteam.closeEntry();
    }
  }

  /**
   * Creates the file if it is absent, then appends the UTF-8 bytes of content at its end; true
   * only after write and flush succeed.
   */
  public static boolean WriteStringToFile(String content, String fileName) {
    LogUtil.e(TAG, "WriteStringToFile-content=" + content + "\n fileName=" + fileName);
    boolean bFlag = false;
    int iLen = content.length();
    File file = new File(fileName);
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      FileOutputStream fos = new FileOutputStream(file, true);
      byte[] buffer = new byte[iLen];
      try {
        buffer = content.getBytes("UTF-8");
        fos.write(buffer);
        fos.flush();
        bFlag = true;
      } catch (IOException ioex) {
        ioex.printStackTrace();
      } finally {
        fos.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return bFlag;
  }

  public static String logFileName(Context ctx, String type, int index) {
    String mac = FunDevice.Network.getMacAddress(ctx);
    if (mac != null && mac.contains(":")) {
      mac = mac.replace(":", "");
    }
    String date = Utils.currentTime();
    // Builds type + version code + "_" + MAC without colons + "_" + current time + "_" + index +
    // ".log", for example "crash_app_<version>_<mac>_<time>_2.log" for index 2. A null MAC appears
    // as "null".
    String zipName =
        type + FunDevice.Dev.getBestvVersionCode(ctx) + "_" + mac + "_" + date + "_" + index
            + ".log";
    return zipName;
  }

  public static boolean isExistCrashFolder(Context ctx) {
    File file = new File(getCrashFileDirectory(ctx));
    return file.exists();
  }

  public static String getCrashFileDirectory(Context context) {
    String rootCrashPath = createProxyRootDirectory(context);
    String crashPath = rootCrashPath + File.separator + "crash";
    File file = new File(crashPath);
    // mkdir creates a single level only; the root above it already exists because
    // createProxyRootDirectory made it.
    if (!file.exists()) {
      file.mkdir();
    }
    return crashPath;
  }

  /**
   * 用于存放临时文件的文件夹
   *
   * @param context
   * @return
   */
  public static String getAvailablePath(Context context) {
    // Falls back in order: external storage when it is writable and permission is granted, then
    // the app cache dir, then the app files dir. A null context gives "".
    String path = "";
    if (context != null) {
      if (isSDcardExist() && hasExternalStoragePermission(context)) {
        path = FunDevice.FileSystem.getExternalStorageDir();
      }
      if (TextUtils.isEmpty(path)) {
        path = FunDevice.FileSystem.getAppCacheDir(context);
      }
      if (TextUtils.isEmpty(path)) {
        path = FunDevice.FileSystem.getAppFilesDir(context);
      }
    }
    return path;
  }

  /**
   * Creates the root directory for crash files, under the configured crash path if set,
   * otherwise under the available storage path.
   */
  public static String createProxyRootDirectory(Context context) {
    File crashFile = null;
    String saveCrashPath = HandlerCrash.getInstance().getSaveCarshPath();
    // The configured path uses mkdirs, so missing parents are created; the fallback branch uses
    // mkdir, which needs the parent to exist.
    if (!TextUtils.isEmpty(saveCrashPath)) {
      crashFile = new File(saveCrashPath + File.separator + FunDevice.Dev.getBestvClientName(context));
      if (!crashFile.exists()) {
        crashFile.mkdirs();
      }
    } else {
      crashFile =new File(getAvailablePath(context)+ File.separator + FunDevice.Dev.getBestvClientName(context));
      if (!crashFile.exists()) {
        crashFile.mkdir();
      }
    }
    return crashFile.getPath();
  }

  private static boolean hasExternalStoragePermission(Context context) {
    // checkCallingOrSelfPermission grants if either the calling process or this app holds the
    // permission.
    int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
    if (perm == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      return false;
    }
  }

  public static String[] searchForDumpFiles(String logPath) {
    File dumpFile = new File(logPath);
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // we are only interested in .dmp files.
        return name.endsWith(".dmp");
      }
    };
    // Returns bare names, not paths. File.list returns null when logPath is not a readable
    // directory, which is why callers check for null.
    return dumpFile.list(filter);
  }

  /**
   * 保存logcat系统日志
   *
   * @param filepath 保存到文件名
   * @param linecount 行数。小于等于0时默认300行，超过1000行时，取值为 1000
   * @return
   */
  public static boolean saveLogcatSystemLog(String filepath, int linecount) {
    boolean flag = false;
    LogUtil.i(TAG, "save logcat system log filepath = " + filepath);
    File file = new File(filepath);
    File filedir = new File(file.getParent());
    if (!filedir.exists()) {
      filedir.mkdirs();
    }

    // Clamps the count: 0 or a negative value becomes 300, 5000 becomes 1000, and 500 stays as it
    // is.
    if (linecount <= 0) {
      linecount = LINE_COUNT_DEFAULT;
    } else if (linecount > LINE_COUNT_MAX) {
      linecount = LINE_COUNT_MAX;
    }
    // 1,设置logcat命令行字符串数组
    ArrayList<String> commandLine = new ArrayList<String>();
    commandLine.add("logcat");
    // "-d" makes logcat dump the buffer and exit, so the read loop below reaches end of stream.
    commandLine.add("-d");
    commandLine.add("-v");
    commandLine.add("time");
    commandLine.add("-t " + linecount);
    // 2,将logcat命令行参数添加到String数组中
    String[] cmdLineStr = commandLine.toArray(new String[commandLine.size()]);
    LogUtil.i(TAG, "save logcat system log cmdLineStr = " + Arrays.toString(cmdLineStr));
    BufferedReader bufferedReader = null;
    FileOutputStream fos = null;
    try {
      java.lang.Process process = Runtime.getRuntime().exec(cmdLineStr);
      // 3,得到日志输出流
      bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String lineStr = "";
      StringBuffer sb = new StringBuffer();
      // 4,按行读出放入到字符串，并做换行符处理。保存为文件输出。
      while ((lineStr = bufferedReader.readLine()) != null) {
        sb.append(lineStr).append("\n");
      }
      // Append mode makes repeated calls accumulate in one file; getBytes() without an argument
      // encodes with the platform default charset.
      fos = new FileOutputStream(filepath, true);
      fos.write(sb.toString().getBytes());
      fos.flush();
      flag = true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        if (bufferedReader != null) {
          bufferedReader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return flag;
  }

}
