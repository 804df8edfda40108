/*
 * Static helpers that answer device questions: whether a network is connected, the device's MAC
 * and IPv4 addresses, the app's own version and package name, and absolute paths of storage
 * folders. The nested classes share no state and are called statically. Where the platform yields
 * nothing, each helper returns null, or 0 for the version code, instead of throwing. Checked
 * exceptions are logged through LogUtil under one tag.
 */
package com.milavia.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class FunDevice {
  private static final String TAG = "FunDevice";

  public static class Network {
    public static boolean isAvailable(Context context) {
      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing connectivity service is treated like having no active network, so the method
      // returns false rather than failing.
      NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
      return info != null && info.isConnected();
    }

    /**
     * @return aa:bb:cc:dd:ee:ff, null if none can be read
     */
    public static String getMacAddress(Context context) {
      try {
        // Interfaces are taken in enumeration order, and the first one with a usable hardware
        // address wins, so the result can change if interface order changes.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          byte[] mac = ni.getHardwareAddress();
          // Interfaces that report no hardware address, or one that is not six bytes long, are
          // skipped.
          if (mac == null || mac.length != 6) {
            continue;
          }
          StringBuilder sb = new StringBuilder();
          for (byte b : mac) {
            // A colon goes before every byte except the first. For a byte, %02x prints the
            // unsigned value, so (byte) 0xFF gives "ff" and 0x0A gives "0a".
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
          }
          return sb.toString();
        }
      } catch (SocketException e) {
        LogUtil.e(TAG, "getMacAddress", e);
      }
      // Reached when no interface qualifies or when enumeration throws a SocketException.
      return null;
    }

    /**
     * 当前局域网设备的IPv4地址
     */
    public static String getIPAddress() {
      try {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          // The first address that is IPv4 and not loopback is returned, across all interfaces in
          // enumeration order; IPv6 addresses are ignored.
          for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
              return address.getHostAddress();
            }
          }
        }
      } catch (SocketException e) {
        LogUtil.e(TAG, "getIPAddress", e);
      }
      return null;
    }
  }

  public static class Dev {
    public static int getBestvVersionCode(Context context) {
      PackageInfo info = getPackageInfo(context);
      // A package whose info cannot be read gives 0 rather than an exception.
      return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
      PackageInfo info = getPackageInfo(context);
      return info == null ? null : info.versionName;
    }

    /**
     * 崩溃文件所在的目录名：应用包名
     */
    public static String getBestvClientName(Context context) {
      return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) {
      try {
        // Flags of 0 request only the basic package fields, which hold both the version code and
        // the version name.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        LogUtil.e(TAG, "getPackageInfo", e);
      }
      return null;
    }
  }

  public static class FileSystem {
    public static String getExternalStorageDir() {
      return path(Environment.getExternalStorageDirectory());
    }

    public static String getAppCacheDir(Context context) {
      return path(context.getCacheDir());
    }

    public static String getAppFilesDir(Context context) {
      return path(context.getFilesDir());
    }

    private static String path(File dir) {
      // A null folder from the platform, for example when storage is unavailable, becomes a null
      // path instead of throwing.
      return dir == null ? null : dir.getAbsolutePath();
    }
  }
}
