/*
 * Collects crash files from a crash directory under the app's storage root, packs them into zip
 * archives and sends them to an FTP server on a background thread. startReportCrashInfo optionally
 * replaces the upload host and starts a thread running CrashReportTask. That task does nothing
 * unless a network is available. It then swaps the default host string for one read from a config
 * file and runs rename, zip, upload and delete in that order. Each stage rescans the directory and
 * picks up names the stage before produced: .dmp files become crash_app_*.log, logs become
 * *.log.zip, and uploaded zips are removed.
 */
package com.milavia.crash;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class CrashReport {
  private static final String TAG = "CrashReport";
  /**
   * Default host string. executeTask replaces this substring with the configured host whenever the
   * URL still contains it, including a caller-supplied URL that happens to contain it.
   */
  private String mCrashUpLoadUrl = "crash-dump.example";
  private String mFTPName = "YOUR_FTP_USER";
  private String mFTPPWD = "YOUR_FTP_PASSWORD";
  /**
   * Remote directory the FTP client changes into before storing each zip; if that change fails,
   * the upload counts as failed.
   */
  private String mDestPath = "/app/crash/crash_app";
  /**
   * INI file in the crash root whose "host_crash=" line supplies the upload host.
   */
  private String mConfigPath;
  private Context mContext;

  public CrashReport(Context ctx) {
    mContext = ctx;
    mConfigPath = FileUtil.createProxyRootDirectory(mContext) + File.separator + "temp_config.ini";
  }

  /**
   * A null or empty URL keeps the current host. The work runs on a new thread, so this returns at
   * once and the caller never sees upload results.
   */
  public void startReportCrashInfo(String reportServerUrl) {
    LogUtil.e(TAG, "startReportCrashInfo reportServerUrl=" + reportServerUrl);
    if (!TextUtils.isEmpty(reportServerUrl)) {
      mCrashUpLoadUrl = reportServerUrl;
    }
    try {
      new Thread(new Runnable() {
        @Override
        public void run() {
          CrashReportTask task = new CrashReportTask();
          task.executeTask();
        }
      }).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Renames each .dmp to a crash_app_ name from logFileName, with a running index. For example,
   * two dumps found give names ending in _0.log and _1.log. If a file with the generated name
   * already exists, the dump is deleted instead, and the index still advances.
   */
  public void renameNativeCrashLog() {
    String dumpLogPath = FileUtil.getCrashFileDirectory(mContext);
    String[] fileName = FileUtil.searchForDumpFiles(dumpLogPath);
    if (fileName != null && fileName.length > 0) {
      LogUtil.e(TAG, "----renameNativeCrashLog() -----");
      int index = 0;
      for (String path : fileName) {
        LogUtil.e(TAG, "path=" + path);
        String logname = FileUtil.logFileName(mContext, FileUtil.CRASH_INFO, index);
        File newFile = new File(dumpLogPath + File.separator + logname);
        index++;
        if (!newFile.exists()) {
          File oldFile = new File(dumpLogPath + File.separator + path);
          LogUtil.e(TAG, "newfile=" + newFile.getPath() + "\n oldfile=" + oldFile.getPath());
          // If the rename does not happen, the .dmp stays, and deleteOldDmpFile removes it at the
          // end of the same task.
          oldFile.renameTo(newFile);
        } else {
          File oldfile = new File(dumpLogPath + File.separator + path);
          LogUtil.e(TAG, "delete old dmp file :" + path);
          if (oldfile.isFile()) {
            oldfile.delete();
          }
        }
      }
    }
  }

  /**
   * Zips each crash_app_*.log into a sibling with ".zip" appended, so crash_app_x.log becomes
   * crash_app_x.log.zip. The source log is deleted only when zipFile reports success.
   */
  private void zipCrashLog() {
    String logPath = FileUtil.getCrashFileDirectory(mContext);
    File file = new File(logPath);
    if (file == null || !file.exists()) {
      return;
    }
    File[] logFile = file.listFiles();
    if (logFile != null && logFile.length > 0) {
      LogUtil.e(TAG, "zipCrashLog()--LogPath==" + logPath);
      for (int i = 0; i < logFile.length; i++) {
        boolean isCrashLog = isCrashLog(logFile[i].getName(), ".log");
        String srcfileName = logPath + File.separator + logFile[i].getName();
        LogUtil.e(TAG, "isCrashLog=" + isCrashLog + "\n srcfileName=" + srcfileName);
        try {
          if (isCrashLog) {
            String zipfileName = srcfileName + ".zip";
            boolean zipSuccess = FileUtil.zipFile(srcfileName, zipfileName);
            LogUtil.e(TAG, "zipSuccess=" + zipSuccess + "\n srcfileName=" + srcfileName
                + "\n zipfileName=" + zipfileName);
            if (zipSuccess) {
              File srcLogFile = new File(srcfileName);
              if (srcLogFile.exists()) {
                srcLogFile.delete();
                LogUtil.e(TAG, "delete srcfileName=" + srcfileName);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Uploads each crash_app_*.zip under its own name into mDestPath. A zip is deleted locally only
   * when the upload reports it stored, so failed uploads stay for a later run.
   */
  private void upLoadCrashLog() {
    String logPath = FileUtil.getCrashFileDirectory(mContext);
    File file = new File(logPath);
    if (file == null || !file.exists()) {
      return;
    }
    File[] logFile = file.listFiles();
    if (logFile != null && logFile.length > 0) {
      LogUtil.e(TAG, "upLoadCrashLog()--LogPath==" + logPath);
      for (int i = 0; i < logFile.length; i++) {
        boolean hasZipCrashLog = isCrashLog(logFile[i].getName(), ".zip");
        String fileAbsolutePath = logPath + File.separator + logFile[i].getName();
        LogUtil.e(TAG, " hasZipCrashLog=" + hasZipCrashLog + "\n fileAbsolutePath="
            + fileAbsolutePath + "\n url=" + mCrashUpLoadUrl);
        try {
          //upLoad
          if (hasZipCrashLog) {
            boolean isDeleteLog = FileUtil.uploadFileByFTPClient(fileAbsolutePath, mDestPath,
                logFile[i].getName(), mCrashUpLoadUrl, mFTPName, mFTPPWD);
            if (isDeleteLog) {
              File delfile = new File(fileAbsolutePath);
              if (delfile.exists()) {
                delfile.delete();
                LogUtil.e(TAG, "delete fileAbsolutePath=" + fileAbsolutePath);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Both the prefix and the suffix must match; "crash_app_1.log.zip" matches ".zip" but not
   * ".log".
   */
  private boolean isCrashLog(String fileName, String suffix) {
    if (fileName.startsWith(FileUtil.CRASH_INFO) && fileName.endsWith(suffix)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes every .dmp still present, which after renameNativeCrashLog means only those whose
   * rename did not take place.
   */
  private void deleteOldDmpFile() {
    String logPath = FileUtil.getCrashFileDirectory(mContext);
    String[] fileName = FileUtil.searchForDumpFiles(logPath);
    try {
      if (fileName != null && fileName.length > 0) {
        for (String fname : fileName) {
          File oldfile = new File(logPath + File.separator + fname);
          if (oldfile.exists() && oldfile.isFile()) {
            LogUtil.e(TAG, "delete old dmp file=" + fname);
            oldfile.delete();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  class CrashReportTask {
    public void executeTask() {
      if (mContext == null) {
        return;
      }
      if (FunDevice.Network.isAvailable(mContext)) {
        // The replacement is written back to the field, so later runs reuse the resolved host
        // without reading the file again.
        if (mCrashUpLoadUrl.contains("crash-dump.example")) {
          String host = FileUtil.readHostFromFile(mConfigPath);
          if (!TextUtils.isEmpty(host)) {
            mCrashUpLoadUrl = mCrashUpLoadUrl.replace("crash-dump.example", host);
          }
        }
        // The order matters: the rename makes the .log files that zipping consumes, and zipping
        // makes the .zip files that uploading consumes.
        renameNativeCrashLog();
        zipCrashLog();
        upLoadCrashLog();
        deleteOldDmpFile();
      }
    }
  }


}
