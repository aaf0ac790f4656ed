/*
 * Reports total and free space for the app's primary storage path and for further storage volumes,
 * and can bundle both into a JSON object. getInnerSDcardPath picks the primary path by probing the
 * external files directory, getExtSDCardPath lists other volumes through a StorageManager method
 * reached by reflection, and the size methods run StatFs on each path. The external-card methods
 * skip a volume equal to the inner path and stop at the first nonzero result; errors are logged
 * and read as 0.
 */
package com.valderia.core.utils.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class StorageUtil {

    /**
     * 获得SD卡剩余存储空间
     */
    public static long getSDcardAvailableSize(String path) {

        File sdcard = new File(path);

        // A missing path reports 0 before StatFs is built; the external-card loops treat 0 as no
        // usable volume.
        if (!sdcard.exists()) {
            return 0;
        }


        StatFs stat = new StatFs(path);

        // From API 18 StatFs reports bytes directly; older releases multiply the available block
        // count by the block size as longs, so 2,000,000 blocks of 4096 bytes give 8,192,000,000
        // without int overflow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            return stat.getAvailableBytes();

        }
        // block的size
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();

        // 可使用的Block的数量
        long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();

        // 剩余空间
        return availableBlocks * blockSize;

    }

    /**
     * Returns the free bytes of the first listed volume that differs from the inner path and
     * reports a nonzero size, or 0 when none does or a step fails.
     */
    public static long getExtSDcardAvailableSize(Context context) {

        String innerSDcardPath = null;
        try {
            innerSDcardPath = StorageUtil.getInnerSDcardPath(context);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        long extSdCardSize = 0;
        try {
            String[] paths = StorageUtil.getExtSDCardPath(context);


            if (paths != null) {
                for (String extSdCardPath : paths) {
                    // A blank inner path disables the skip, so every listed volume is tried.
                    if (StringUtil.isBlank(innerSDcardPath) || !innerSDcardPath.equals(extSdCardPath)) {
                        try {
                            extSdCardSize = StorageUtil.getSDcardAvailableSize(extSdCardPath);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        // A volume with 0 free bytes is passed over for the next one, the same as
                        // a missing path.
                        if (extSdCardSize != 0)
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return extSdCardSize;
    }

    /**
     * 获得SDCARD总容量
     */
    public static long getSDcardTotalSize(String path) {


        File sdcard = new File(path);

        if (!sdcard.exists()) {
            return 0;
        }


        StatFs stat = new StatFs(path);

        // Same API split as getSDcardAvailableSize; before API 18 the int block values are widened
        // to long before multiplying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return stat.getTotalBytes();

        // block的size
        long blockSize = stat.getBlockSize();

        // block数目
        long totalBlocks = stat.getBlockCount();

        // 总空间
        return totalBlocks * blockSize;
    }

    /**
     * Total-size counterpart of getExtSDcardAvailableSize, with the same skip and first-nonzero
     * rule.
     */
    public static long getExtSDcardTotalSize(Context context) {

        String innerSDcardPath = null;
        try {
            innerSDcardPath = StorageUtil.getInnerSDcardPath(context);
        } catch (Exception e) {
            LogUtil.e(e);
        }


        long extSdCardSize = 0;


        try {
            String[] paths = StorageUtil.getExtSDCardPath(context);

            if (paths != null) {
                for (String extSdCardPath : paths) {
                    if (StringUtil.isBlank(innerSDcardPath) || !innerSDcardPath.equals(extSdCardPath)) {
                        try {
                            extSdCardSize = StorageUtil.getSDcardTotalSize(extSdCardPath);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        if (extSdCardSize != 0)
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return extSdCardSize;
    }

    /**
     * 获得内置SDCARD总容量
     */
    public static long getInnerSDcardTotalSize(Context context) {

        // Any failure while resolving the path or reading its size leaves 0.
        long size = 0;

        try {
            String path = getInnerSDcardPath(context);
            size = getSDcardTotalSize(path);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return size;
    }


    /**
     * 获得内置SDCARD剩余存储空间
     */
    public static long getInnerSDcardAvailableSize(Context context) {

        long size = 0;

        try {
            String path = getInnerSDcardPath(context);
            size = getSDcardAvailableSize(path);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return size;
    }

    /**
     * 获得内置SDCARD空间路径
     */
    public static String getInnerSDcardPath(Context context) {

        // Creating and deleting a file under the external files directory tests it; if any step
        // throws, such as getExternalFilesDir returning null when external storage is unavailable,
        // the parent of the internal files directory is used. On success the result is the parent
        // of the external cache directory, and without a context the shared external storage root.
        String innerPath = null;
        if (context != null) {

            String testDirName = "testExterDir";

            try {
                context.getExternalFilesDir(testDirName).createNewFile();
                context.getExternalFilesDir(testDirName).delete();
                innerPath = context.getExternalCacheDir().getParentFile().getPath();
            } catch (Exception e) {
                innerPath = context.getFilesDir().getParentFile().getPath();

            }
        } else {
            innerPath = Environment.getExternalStorageDirectory().getPath();
        }
        return innerPath;
    }

    /**
     * 获取SD卡路径（除第一个存储卷外的所有卷）
     */
    public static String[] getExtSDCardPath(Context mContext) {

        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        String[] volumePaths = null;

        try {
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);
            volumePaths = (String[]) getVolumePaths.invoke(storageManager);

            // With fewer than two volumes or a failed reflective call the result is null.
            // Exceptions outside the four caught types, such as a null array from the call, reach
            // the caller, and each caller in this class catches Exception.
            if (volumePaths.length > 1) {

                return Arrays.copyOfRange(volumePaths, 1, volumePaths.length);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * 获取SDcard 储存信息
     *
     * @return innerSDcard 内置SDCard, extSDcard SD扩展卡
     */
    public static JSONObject getStorageInfo(Context context) {

        String innerSDcardPath = null;
        JSONObject json = new JSONObject();

        // Keys are put one at a time, so a failure partway leaves only those already written.
        try {
            innerSDcardPath = getInnerSDcardPath(context);
            json.put("innerSDcardPath", innerSDcardPath);

            json.put("innerSDcardTotalSize", getSDcardTotalSize(innerSDcardPath));
            json.put("innerSDcardAvailableSize", getSDcardAvailableSize(innerSDcardPath));
        } catch (Exception e) {
            e.printStackTrace();
        }



        JSONArray jsonArray = new JSONArray();

        String[] paths = null;
        try{
            paths = getExtSDCardPath(context);
        }catch(Exception e){
            LogUtil.e(e);
            return json;
        }
        // With no extra volumes the extSDcard key is left out entirely rather than set to an empty
        // array.
        if (paths == null) {
            return json;
        }
        try {
            for (String extSdCardPath : paths) {
                // Each kept volume becomes one object with path, total and free bytes; one that
                // throws is logged and left out of the array.
                if (StringUtil.isBlank(innerSDcardPath) || !innerSDcardPath.equals(extSdCardPath)) {
                    JSONObject jsonExtSDcard = new JSONObject();
                    try {
                        jsonExtSDcard.put("extSDcardPath", extSdCardPath);
                        jsonExtSDcard.put("extSDcardTotalSize", getSDcardTotalSize(extSdCardPath));
                        jsonExtSDcard.put("extSDcardAvailableSize", getSDcardAvailableSize(extSdCardPath));
                        jsonArray.put(jsonExtSDcard);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                }
            }
            json.put("extSDcard", jsonArray);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return json;

    }
}
