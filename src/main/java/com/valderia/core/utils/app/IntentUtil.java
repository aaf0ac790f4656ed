/*
 * Builds and sends Intents for launcher shortcuts, app launches, market pages, broadcasts and
 * services, mostly from Intent URI strings parsed with Intent.parseUri. Shortcut creation funnels
 * into the Bitmap overload of addShortcut, which scales the icon and broadcasts INSTALL_SHORTCUT.
 * The URL variant first downloads the icon inside a Runnable given to ThreadUtil.runInBackground,
 * falling back to a drawable resource. Removal sends UNINSTALL_SHORTCUT; the URI variant hands it
 * to ThreadUtil.runOnMainThread with 500 ms. Launch methods add FLAG_ACTIVITY_NEW_TASK, and most
 * report failure as false or null instead of throwing.
 */
package com.valderia.core.utils.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.ui.ScreenUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class IntentUtil {

  /**
   * 添加快捷方式到桌面
   *
   * @param context      上下文
   * @param intent       快捷方式的Intent
   * @param iconId       快捷方式的图标
   * @param shortcutName 快捷方式的标题
   */
  public static void addShortCut(Context context, Intent intent, int iconId, String shortcutName) {
    try {
      // The icon is decoded on the calling thread, and the Intent is turned into a URI string with
      // toUri(0), which the Bitmap overload parses back; a resource that does not decode sends
      // nothing.
      Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);
      if (icon != null) {
        addShortcut(context, intent.toUri(0), icon, shortcutName);
      }
    } catch (Exception e) {
      LogUtil.e(e.toString());
      e.printStackTrace();
    }
  }

  /**
   * 添加快捷方式到桌面
   *
   * @param context      上下文
   * @param intentUri    意图uri，这个是快捷方式的Intent字符串，可使用Intent.toUri()方法取。
   * @param iconUrl      快捷方式的图标URL
   * @param shortcutName 快捷方式的标题
   */
  public static void addShortcut(Context context, String intentUri, String iconUrl, String shortcutName) {
    addShortcut(context, intentUri, iconUrl, shortcutName, 0);
  }

  /**
   * 添加快捷方式到桌面
   *
   * @param context      上下文
   * @param intentUri    意图uri，这个是快捷方式的Intent字符串，可使用Intent.toUri()方法取。
   * @param iconUrl      快捷方式的图标URL
   * @param shortcutName 快捷方式的标题
   * @param iconId       图标URL下载失败时使用的图标资源ID，不大于0则不使用
   */
  public static void addShortcut(Context context, String intentUri, String iconUrl, String shortcutName, int iconId) {
    // Download, fallback and broadcast all run inside this Runnable, so errors are only logged and
    // the caller is never told whether a shortcut was added.
    ThreadUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          Bitmap icon = downloadBitmap(iconUrl);
          if (icon != null) {
            addShortcut(context, intentUri, icon, shortcutName);
          } else if (iconId > 0) {
            icon = BitmapFactory.decodeResource(context.getResources(), iconId);
            if (icon != null) {
              addShortcut(context, intentUri, icon, shortcutName);
            }
          }
        } catch (Exception e) {
          LogUtil.e(e);
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * 添加快捷方式到桌面
   *
   * @param context      上下文
   * @param intentUri    意图uri，这个是快捷方式的Intent字符串，可使用Intent.toUri()方法取。
   * @param icon         快捷方式的图标:Bitmap
   * @param shortcutName 快捷方式的标题
   */
  public static void addShortcut(Context context, String intentUri, Bitmap icon, String shortcutName) {
    try {
      // A URI that cannot be parsed throws URISyntaxException, which is logged, and no broadcast
      // goes out.
      Intent target = Intent.parseUri(intentUri, 0);
      Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
      shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
      shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
      shortcutIntent.putExtra("duplicate", false);
      if (icon != null) {
        // Put the icon
        final int iconSize = (int) (48 * ScreenUtils.getDensity(context));
        // The icon is scaled without filtering to a square 48 dp wide in pixels; for example,
        // density 2.0 gives 96x96.
        Bitmap scaled = DrawableUtil.resizeBitmap(icon, iconSize, iconSize);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaled);
        // Broadcast the shortcut to installer.
        LogUtil.d("To add shortcut: " + target);
        // The broadcast is sent only when an icon exists, so a null icon adds nothing.
        context.sendBroadcast(shortcutIntent);
      }
    } catch (Exception e) {
      LogUtil.e(e);
      e.printStackTrace();
    }
  }

  /**
   * 根据图标url 取得相应的图标
   *
   * @return
   */
  private static Bitmap downloadBitmap(String iconURL) {
    Bitmap result = null;
    URL iconUrl = null;
    try {
      // A malformed URL leaves iconUrl null, so openConnection below throws inside the second try
      // and the method returns null.
      iconUrl = new URL(iconURL);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    HttpURLConnection conn = null;
    InputStream is = null;
    try {
      conn = (HttpURLConnection) iconUrl.openConnection();
      conn.setDoInput(true);
      // Connecting and reading each time out after 5 seconds; any failure, or a body that is not
      // an image, gives null.
      conn.setConnectTimeout(5 * 1000);
      conn.setReadTimeout(5 * 1000);
      conn.connect();
      is = conn.getInputStream();
      result = BitmapFactory.decodeStream(is);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The stream and connection are released whether or not decoding succeeded, and errors while
      // releasing are ignored.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // ignore it
        }
      }
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception e) {

        }
      }
    }
    return result;
  }

  public static Intent getHomeLauncherIntent(Context mContext) {
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    // A MAIN intent in the HOME category resolves to the device's home screen; NEW_TASK lets a
    // Context that is not an Activity start it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    intent.addCategory(Intent.CATEGORY_HOME);
    return intent;
  }

  /**
   * 根据包名获取启动Activity的Intent
   *
   * @param context
   * @param packagename
   * @return
   */
  public static Intent getIntentForStartActivityByPackagename(Context context, String packagename) {
    try {
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        // getLaunchIntentForPackage gives null for a package with no launcher entry or none
        // installed; that case, like any Throwable, returns null.
        Intent intent = packageManager.getLaunchIntentForPackage(packagename);
        if (intent != null) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          return intent;
        }
      }
    } catch (Throwable t) {
    }

    return null;
  }

  public static List<Intent> getIntentList(Context mContext, String data) {
    List<Intent> resultIntents = new ArrayList<Intent>(6);
    try {
      PackageManager packageManager = mContext.getPackageManager();
      String myPackageName = mContext.getPackageName();
      // data is an Intent URI. Each matching activity becomes an explicit intent that copies the
      // parsed intent's action, data and type, categories and flags.
      Intent searchIntent = Intent.parseUri(data, 0);
      List<ResolveInfo> apps = packageManager.queryIntentActivities(searchIntent, 0);
      int size = apps.size();

      for (int i = 0; i < size; i++) {
        ResolveInfo resolveInfo = apps.get(i);
        String packageName = resolveInfo.activityInfo.packageName;
        String activityName = resolveInfo.activityInfo.name;

        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);

        intent.setAction(searchIntent.getAction());
        // Data and type are set together because setting one alone clears the other.
        intent.setDataAndType(searchIntent.getData(), searchIntent.getType());

        Set<String> categories = searchIntent.getCategories();
        if (categories != null) {
          for (String category : categories) {
            intent.addCategory(category);
          }
        }
        // setFlags replaces rather than adds, so the copy carries exactly the parsed flags.
        intent.setFlags(searchIntent.getFlags());

        // 自己本身的应用放在最前面
        if (packageName != null && packageName.equalsIgnoreCase(myPackageName)) {
          // This app's own matches are inserted at index 0 so they come first; when there are
          // several, a later match lands ahead of an earlier one.
          resultIntents.add(0, intent);
        } else {
          resultIntents.add(intent);
        }
      }

    } catch (Exception e) {
    }
    // A parse or lookup failure is swallowed, and the intents collected so far are returned,
    // possibly none.
    return resultIntents;
  }

  /**
   * 打开应用商店
   *
   * @param context        上下文
   * @param appPackageName 应用包名
   * @param marketPackageName 安卓市场包名.
   * @return
   */
  public static int gotoPrefMarket(Context context, String appPackageName, String marketPackageName) {

    List<Intent> marketIntentList = new ArrayList<Intent>();
    PackageManager pm = context.getPackageManager();
    Intent searchIntent = new Intent(Intent.ACTION_VIEW);
    searchIntent.setPackage(marketPackageName);
    searchIntent.setData(Uri.parse("market://details?id=" + appPackageName));
    List<ResolveInfo> apps = pm.queryIntentActivities(searchIntent, 0);
    int size = apps.size();

    for (int i = 0; i < size; i++) {
      ActivityInfo activityInfo = apps.get(i).activityInfo;
      String packageName = activityInfo.packageName;
      String activityName = activityInfo.name;

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("market://details?id=" + appPackageName));
      intent.setClassName(packageName, activityName);

      marketIntentList.add(intent);
    }
    // With no matching activity nothing is started and 1 is returned.
    if (marketIntentList.isEmpty()) {
      return 1;
    }
    // Only the first matching activity is started.
    Intent intent = marketIntentList.get(0);

    try {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      LogUtil.e(intent.toUri(0));
      context.startActivity(intent);
    } catch (Exception e) {
      // The log tag is this method's own stack frame; a failed start is logged and 0 is still
      // returned.
      LogUtil.e(new Throwable().getStackTrace()[0].toString() + " Exception ", e);
    }

    // 0 means a start was attempted, not that it succeeded.
    return 0;
  }

  /**
   * 删除桌面快捷方式
   *
   * @param context      上下文
   * @param intentUri    应删除的快捷方式的URI
   * @param shortcutName 应删除的快捷方式名称
   */
  public static void removeShortcut(final Context context, final String intentUri, final String shortcutName) {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Runs inside the Runnable given to ThreadUtil.runOnMainThread with 500 ms; a URI that
          // cannot be parsed is only printed and nothing is removed.
          Intent intent = Intent.parseUri(intentUri, 0);
          removeShortcut(context, shortcutName, intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, 500L);
  }

  public static boolean sendBroadcastByUri(Context context, String intentString, int flag, String permission) {
    try {
      Intent intent = Intent.parseUri(intentString, flag);
      if (intent != null) {
        // With a permission, only receivers holding it get the broadcast; null sends to every
        // matching receiver.
        if (permission != null) {
          context.sendBroadcast(intent, permission);
        } else {
          context.sendBroadcast(intent);
        }
        // true means the broadcast was handed to the system, not that any receiver got it.
        return true;
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 启动指定 包名 的Activity
   *
   * @param context    上下文
   * @param packageName 待启动应用的包名
   */
  public static boolean startActivityByPackageName(Context context, String packageName) {
    try {
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
          // NEW_TASK lets a Context that is not an Activity start it; true is returned only after
          // startActivity returns without throwing.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          return true;
        }
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 启动指定 包名 的Activity
   *
   * @param context         上下文
   * @param packageName      待启动应用的包名
   * @param additionIntentFlags 额外添加的启动flag，如Intent.FLAG_ACTIVITY_CLEAR_TASK
   */
  public static boolean startActivityByPackageName(Context context, String packageName, int additionIntentFlags) {
    try {
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
          // The caller's flags are added first and NEW_TASK after, so NEW_TASK is present even
          // when additionIntentFlags is 0.
          intent.addFlags(additionIntentFlags);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          return true;
        }
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 通过Intent 的URI来启动它所对应的Activity
   *
   * @param context   上下文
   * @param uri       启动Activity所对应的Uri
   * @param uriFlag intent.toUri的flag
   */
  public static boolean startActivityByUri(Context context, String uri, int uriFlag) {
    try {
      Intent intent = Intent.parseUri(uri, uriFlag);
      if (intent != null) {
        // Resolving first means an intent that no activity matches returns false without any start
        // being attempted.
        final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfos != null && resolveInfos.size() > 0) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          return true;
        }
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 通过Intent 的URI来启动它所对应的Activity，同时启动系统选择框
   *
   * @param context   上下文
   * @param uri       启动Activity所对应的Uri
   * @param uriFlag intent.toUri的flag
   * @param prompt    选择框提示字符串
   * @return
   */
  public static boolean startActivityByUriWithChooser(Context context, String uri, int uriFlag, String prompt) {
    try {
      Intent intent = Intent.parseUri(uri, uriFlag);
      if (intent != null) {
        // No resolve check is made here; the chooser is started whatever matches, and both it and
        // the wrapped intent carry NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(intent, prompt);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        return true;
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 启动Service
   *
   * @param context      上下文
   * @param uri          启动Service所对应的Uri
   * @param uriFlag 对intent进行转换的flag
   */
  public static boolean startServiceByUri(Context context, String uri, int uriFlag) {
    try {
      Intent intent = Intent.parseUri(uri, uriFlag);
      if (intent != null) {
        // true once startService returns without throwing, even when it returns null because no
        // service matched.
        context.startService(intent);
        return true;
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 停止一个Service
   *
   * @param context      上下文
   * @param uri          停止Service所对应的Uri
   * @param uriFlag 对intent进行转换的flag
   */
  public static boolean stopServiceByUri(Context context, String uri, int uriFlag) {
    try {
      Intent intent = Intent.parseUri(uri, uriFlag);
      if (intent != null) {
        // Returns stopService's own result, which is true only when a running service was asked to
        // stop.
        return context.stopService(intent);
      }
    } catch (Throwable t) {

    }
    return false;
  }

  /**
   * 添加自定义快捷方式到桌面
   *
   * @param context      上下文
   * @param intentUri    意图uri，这个是快捷方式的Intent字符串，可使用Intent.toUri()方法取。
   * @param iconId       快捷方式的图标ID
   * @param shortcutName 快捷方式的标题
   */
  public static void addShortcut(Context context, String intentUri, int iconId, String shortcutName) {
    // Passes no icon URL, so the shortcut's icon comes from iconId whenever the download yields no
    // bitmap.
    addShortcut(context, intentUri, null, shortcutName, iconId);
  }

  /**
   * 删除快捷方式
   *
   * @param intent       快捷方式默认动作
   * @param shortcutName 快捷方式名称
   */
  public static void removeShortcut(final Context context, final String shortcutName, final Intent intent) {
    try {
      // Carries the same name and shortcut-intent extras as the install broadcast, built from the
      // Intent passed in; a failure to send is only printed.
      Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
      shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
      shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
      context.sendBroadcast(shortcut);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
