/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, saves
 * the stack trace plus device details to a crash file before ending the process. init starts a
 * CrashReport, then swaps in this handler and keeps the previous one. uncaughtException passes the
 * throwable to handleException, which starts a thread running WriteCrashInfoTask. That task chains
 * getCrashInfo, collectDeviceInfo and writeCrashInfo2File, then kills the process. init must run
 * before any crash, because the file and device helpers read mContext.
 */
package com.milavia.crash;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 *  捕获崩溃异常
 *
 */
public class HandlerCrash implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "HandlerCrash";

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    //properties:错误日志保存路径
    private String mSaveCrashPath = "";

    /**
     * Number of logcat lines appended to the crash file after the crash text; changed through
     * setLogLineCount.
     */
    private int mLogLinecount = FileUtil.LINE_COUNT_DEFAULT;

    //类的实例
    private static HandlerCrash mInstance;

    //程序的Context对象
    private Context mContext;

    private HandlerCrash() {
    }

    /**
     * 功能：接入捕获异常上报
     */
    public static void int_crash_reporter(Activity activity) {
        // The application context is stored instead of the Activity itself.
        getInstance().init(activity.getApplicationContext());
    }

    public static HandlerCrash getInstance() {
        // Created on the first call; every later call returns the same instance.
        if (mInstance == null) {
            mInstance = new HandlerCrash();
        }
        return mInstance;
    }

    /**
     * 初始化
     *
     * @param ctx
     */
    public void init(Context ctx) {
        LogUtil.e(TAG, "init caught exception crash");
        CrashReport crash = new CrashReport(ctx);
        // Crash reporting starts before this object becomes the default handler.
        crash.startReportCrashInfo("");
        this.mContext = ctx;
        // The previous default is saved first so uncaughtException can fall back to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 初始化
     *
     * @param ctx
     */
    public void init(Context ctx, String crashUpLoadUrl, String saveCrashPath) {
        LogUtil.e(TAG, "init caught exception crash crashUpLoadUrl=" + crashUpLoadUrl + " saveCrashPath=" + saveCrashPath);
        // The path is only stored here and returned by getSaveCarshPath; writeCrashInfo2File takes
        // its directory from FileUtil instead.
        this.mSaveCrashPath = saveCrashPath;
        CrashReport crash = new CrashReport(ctx);
        crash.startReportCrashInfo(crashUpLoadUrl);
        this.mContext = ctx;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // handleException returns false only for a null throwable, so the saved handler runs only
        // in that case. Otherwise this thread waits six seconds while the writer thread works,
        // then ends the process.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            //休眠6S后结束进程
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理,收集错误信息，保存到本地日志
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        LogUtil.e(TAG, "HandlerError =" + ex.toString());
        try {
            // The file write runs on a new thread while the crashing thread sleeps in
            // uncaughtException.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new WriteCrashInfoTask(ex).executeTask();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when starting the thread threw, so the caller still takes the
        // sleep-and-kill path.
        return true;
    }

    /**
     * 获取栈信息
     *
     * @param throwable
     * @return
     */
    private String getCrashInfo(Throwable throwable) {
        Writer writer = new StringWriter();
        String result = "";
        try {
            PrintWriter printWriter = new PrintWriter(writer);
            // Only the throwable and its direct cause are printed here.
            throwable.printStackTrace(printWriter);
            Throwable cause = throwable.getCause();
            if (cause != null) {
                cause.printStackTrace(printWriter);
                cause.getCause();
            }
            // Closing the PrintWriter flushes it into the StringWriter before toString reads it.
            // If anything fails, the result stays an empty string.
            printWriter.close();
            result = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 写入到文件中
     *
     * @param crashInfo
     */
    private void writeCrashInfo2File(String crashInfo) {
        // Nothing is written when FileUtil reports that the crash folder does not exist.
        String crashfileName = FileUtil.logFileName(mContext, FileUtil.CRASH_INFO, 0);

        LogUtil.e(TAG, "crash crashfileName=" + crashfileName);
        if (FileUtil.isExistCrashFolder(mContext)) {
            String crashFileDirectory = FileUtil.getCrashFileDirectory(mContext);
            File filePath = new File(crashFileDirectory, crashfileName);
            LogUtil.e(TAG, "crash crashFileDirectory =" + crashFileDirectory);
            if (filePath != null) {
                String crashFilePath = filePath.getAbsolutePath();
                FileUtil.WriteStringToFile(crashInfo, crashFilePath);
                // Logcat output is added to the same file right after the crash text.
                FileUtil.saveLogcatSystemLog(crashFilePath, mLogLinecount);
            }
        }
    }

    /**
     * 收集设备参数信息
     */
    private String collectDeviceInfo(String crashInfo) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("------------------start----------------").append("\n");
            sb.append(crashInfo).append("\n");
            Map<String, String> deviceInfos = new HashMap<String, String>();
            deviceInfos.put("MAC", FunDevice.Network.getMacAddress(mContext));
            deviceInfos.put("CLIENT", FunDevice.Dev.getBestvClientName(mContext));
            deviceInfos.put("VERSIONCODE", FunDevice.Dev.getAppVersionName(mContext));
            deviceInfos.put("IPADDRESS", FunDevice.Network.getIPAddress());//当前局域网设备的Ip地址

            // Reflection adds every static field declared on Build under its own name.
            // field.get(null) works only because the instance fields are skipped above.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                deviceInfos.put(field.getName(), String.valueOf(field.get(null)));
            }

            // Entries come from a HashMap, so the order of the key=value lines is not fixed.
            for (Map.Entry<String, String> entry : deviceInfos.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                sb.append("\t").append(key + "=" + value + "\n");
            }
            sb.append("------------------end----------------").append("\n").append("\n");
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "an error occured when collect crash info", e);
        }
        // If collecting fails, the bare stack text is returned without the start and end markers.
        return crashInfo;
    }

    /**
     * 自定义崩溃信息写入类
     */
    class WriteCrashInfoTask {

        /**
         * The throwable captured from the crashing thread.
         */
        private Throwable throwable;

        public WriteCrashInfoTask(Throwable ex) {
            throwable = ex;
        }

        /**
         * Builds the report in order: stack text, then device details wrapped in markers, then the
         * file write.
         */
        public void executeTask() {
            //保存栈信息
            String crashInfo = getCrashInfo(throwable);
            String finalCrashInfo = collectDeviceInfo(crashInfo);
            //写入crashFile中
            writeCrashInfo2File(finalCrashInfo);
            //延迟5秒后结束进程
            try {
                // Five seconds, one less than the crashing thread's six, so this kill normally
                // happens first.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    public String getSaveCarshPath() {
        return mSaveCrashPath;
    }

    public void setLogLineCount(int LogLinecount) {
        this.mLogLinecount = LogLinecount;
    }

    public void setCrashPath(String path) {
        this.mSaveCrashPath = path;
    }

}
