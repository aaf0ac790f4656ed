/*
 * Converts images between byte arrays, Base64 text, Bitmap, Drawable, files and URL streams, and
 * rescales or re-encodes them; every member is static. Byte-level work relies on getMimeType,
 * which reads only the header to pick an encoder, and bitmap2Bytes, which encodes and may recycle
 * the bitmap it was given. The compress methods decode, scale, then hand the result to
 * bitmap2Bytes. Remote loading opens an HttpURLConnection in getInputStreamFromUrl, and the Bitmap
 * and Drawable variants decode and close that stream. The only shared state is bitmapCache, which
 * readBitMap reads and fills.
 */
package com.valderia.core.utils.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.text.StringUtil;
import com.valderia.core.utils.ui.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import androidx.core.content.FileProvider;

public final class DrawableUtil {

  /**
   * Holds raw-resource bitmaps by resource id behind soft references, so the garbage collector may
   * clear an entry under memory pressure; readBitMap treats a cleared or recycled entry as a miss
   * and decodes again. The map is static and shared by every caller.
   */
  private static HashMap<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<>();

  /*--------------------- 输入输出流 ---------------------*/

  /**
   * 根据URL返回输入流，用完务必关闭
   *
   * @param url     远程路径
   * @param timeout 读取超时时间，单位毫秒，若不设置，请填0
   * @return 输入流
   */
  public static InputStream getInputStreamFromUrl(String url, int timeout) {
    // Passes no headers; the stream comes straight from the connection, so the caller must close
    // it.
    return getInputStreamFromUrl(url, timeout, null);
  }

  private static void closeStream(InputStream inputStream) {
    // A null stream is ignored, and a failing close is rethrown unchecked so callers need no
    // throws clause.
    if (inputStream == null) return;

    try {
      inputStream.close();
    } catch (IOException e) {
      throw new RuntimeException("IOException occurred. ", e);
    }
  }

  /*--------------------- 远程图片 ---------------------*/

  /**
   * 根据URL返回Bitmap，用完务必回收
   *
   * @param url     远程路径
   * @param timeout 读取超时时间，单位毫秒，若不设置，请填0
   * @return Bitmap 位图
   */
  public static Bitmap getBitmapFromUrl(String url, int timeout) {
    return getBitmapFromUrl(url, timeout, null);
  }

  /**
   * Bitmpa转换为Drawable
   *
   * @param resources 资源，可为空
   * @param bitmap    位图
   * @return 图片
   */
  public static Drawable bitmapToDrawable(Resources resources, Bitmap bitmap) {
    Drawable drawable = null;
    // A null bitmap gives null on both branches. Without Resources the BitmapDrawable is built
    // without the display metrics that the Resources overload receives.
    if (resources == null) {
      if (bitmap != null) {
        drawable = new BitmapDrawable(bitmap);
      }
    } else {
      if (bitmap != null) {
        drawable = new BitmapDrawable(resources, bitmap);
      }
    }
    return drawable;
  }

  /**
   * bytes转换为Bitmp
   *
   * @param imgByte
   * @return
   */
  public static Bitmap bytes2Bimap(byte[] imgByte) {
    Bitmap bitmap = null;

    // Null or empty input returns null without calling the decoder; bytes BitmapFactory cannot
    // decode also give null.
    if (imgByte != null && imgByte.length != 0) {
      bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
    }
    return bitmap;
  }

  /*--------------------- 转换 ---------------------*/

  public static Drawable bytesToDrawable(Resources resources, byte[] imgByte) {
    return bitmapToDrawable(resources, bytes2Bimap(imgByte));
  }

  /**
   * @param sourceImg
   * @param dstw      ou want compress image's width
   * @param dsth      you want compress image's height
   * @return
   */
  public static byte[] compressImage(byte[] sourceImg, int dstw, int dsth) {
    // The type is read first so the output keeps the source format; for example, a JPEG source is
    // re-encoded as JPEG at quality 80. The logged sizes are bytes divided by 1024, so they read
    // in KB.
    String imgMimeType = getMimeType(sourceImg);
    LogUtil.i("compressImageByBase64---origin img size:" + (double) sourceImg.length / 1024);
    //创建bitmap
    Bitmap originalImg = BitmapFactory.decodeByteArray(sourceImg, 0, sourceImg.length);
    Bitmap tempbitmp = Bitmap.createScaledBitmap(originalImg, dstw, dsth, true);
    byte[] targetImg = bitmap2Bytes(tempbitmp, imgMimeType, true);

    double compressImgSize = (double) targetImg.length / 1024;
    LogUtil.i("compressImageByBase64---compress img size:" + compressImgSize);
    return targetImg;
  }

  /**
   * @param base64Img
   * @param dstw      you want compress image's width
   * @param dsth      you want compress image's height
   * @return
   */
  public static byte[] compressImageByBase64(String base64Img, int dstw, int dsth) {
    // After turning the Base64 text into bytes with the DEFAULT flags, the steps match
    // compressImage; text that is not valid Base64 makes Base64.decode throw
    // IllegalArgumentException.
    byte[] sourceImg = Base64.decode(base64Img, Base64.DEFAULT);
    String imgMimeType = getMimeType(sourceImg);
    LogUtil.i("compressImageByBase64---origin img size:" + (double) sourceImg.length / 1024);
    //创建bitmap
    Bitmap originalImg = BitmapFactory.decodeByteArray(sourceImg, 0, sourceImg.length);
    Bitmap tempbitmp = Bitmap.createScaledBitmap(originalImg, dstw, dsth, true);
    byte[] targetImg = bitmap2Bytes(tempbitmp, imgMimeType, true);

    double compressImgSize = (double) targetImg.length / 1024;
    LogUtil.i("compressImageByBase64---compress img size:" + compressImgSize);
    return targetImg;
  }

  /**
   * 压缩图片到指定大小
   *
   * @param sourceImg
   * @param maxImgSize (单位KB)
   * @return
   */
  public static byte[] compressImageForSize(byte[] sourceImg, double maxImgSize) {
    // Sizes are in KB (length / 1024) so they compare directly with maxImgSize.
    double sourceImgSize = (double) sourceImg.length / 1024;
    String imgMimeType = getMimeType(sourceImg);
    //创建bitmap
    Bitmap originalImg = BitmapFactory.decodeByteArray(sourceImg, 0, sourceImg.length);

    LogUtil.e("compressImageForSize---origin img size:" + sourceImgSize);

    while (sourceImgSize > maxImgSize) {//循环判断如果压缩后图片是否大于maxImgSize,大于继续压缩
      // Encoded size roughly tracks pixel count, so each side is divided by the square root of the
      // size ratio. Example: 400 KB against a 100 KB limit gives sqrt(4) = 2, so a 1000x800 bitmap
      // becomes 500x400, a quarter of the pixels.
      double scaleRatio = Math.sqrt(sourceImgSize / maxImgSize);//压缩比例
      float dstBHeight = (float) (originalImg.getHeight() / scaleRatio);
      float dstBWidth = (float) (originalImg.getWidth() / scaleRatio);
      float rw = (float) originalImg.getWidth();
      float rh = (float) originalImg.getHeight();
      Matrix matrix = new Matrix();
      matrix.postScale(dstBWidth / rw, dstBHeight / rh);
      // Each pass scales the previous pass's bitmap, not the first decode, and encodes without
      // recycling so the bitmap stays usable for the next pass.
      originalImg = Bitmap.createBitmap(originalImg, 0, 0, (int) rw, (int) rh, matrix, true);
      byte[] tempImg = bitmap2Bytes(originalImg, imgMimeType, false);
      double tempSize = (double) tempImg.length / 1024;
      // When an encode comes out exactly as large as the previous one, further passes are judged
      // useless and the loop ends.
      if (tempSize == sourceImgSize) {//大小不再变化时停止压缩
        break;
      }
      sourceImgSize = tempSize;
      LogUtil.i("####mid:" + sourceImgSize);
    }
    // This encode recycles the last bitmap, so originalImg must not be used after this line.
    byte[] targetImg = bitmap2Bytes(originalImg, imgMimeType, true);

    double compressImgSize = (double) targetImg.length / 1024;

    LogUtil.e("compressImageForSize---finish loop:" + compressImgSize);

    // If the result still exceeds the limit, the whole job restarts from the untouched source
    // bytes with a limit 100 KB lower. For example, a 300 KB limit that ends at 310 KB retries
    // with 200. No retry happens once the limit is 100 or less.
    if (maxImgSize > 100 && compressImgSize > maxImgSize) {//仍超出时降低目标大小递归执行
      targetImg = compressImageForSize(sourceImg, maxImgSize - 100);
    }

    LogUtil.e("compressImageForSize---compress img size:" + compressImgSize);

    return targetImg;
  }

  /**
   * 压缩指定路径的图片并写入外部缓存目录
   *
   * @return 新文件路径，失败时返回空字符串
   */
  public static String compressImageForSizeByPath(Context context, String filePath, double maxImgSize) {

    try {

      LogUtil.e("compressImageForSizeByPath---path:" + filePath);

      // The output keeps the source file name (the substring from the last '/' on, slash included)
      // under the app's external cache directory, so a later call for the same name writes to the
      // same path.
      String newFilePath = context.getExternalCacheDir() + File.separator + filePath.substring(filePath.lastIndexOf('/'));
      InputStream sourceStream;
      // From API 24 the file is opened through a FileProvider with authority
      // "<package>.AppShareProvider". The path must lie under that provider's configured roots, or
      // getUriForFile throws and the method returns "".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".AppShareProvider", file);
        ContentResolver contentResolver = context.getContentResolver();
        sourceStream = contentResolver.openInputStream(uri);

      } else {
        sourceStream = new FileInputStream(filePath);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int hasRead;
      // Reads the whole file into memory in 1 KB chunks before compressing.
      while ((hasRead = sourceStream.read(buffer, 0, 1024)) != -1) {
        baos.write(buffer, 0, hasRead);
      }
      byte[] targetImg = compressImageForSize(baos.toByteArray(), maxImgSize);
      OutputStream fos = new FileOutputStream(newFilePath);
      fos.write(targetImg);
      fos.flush();
      sourceStream.close();
      fos.close();
      LogUtil.e("compressImageForSizeByPath---new path:" + newFilePath);

      return newFilePath;
    } catch (Exception e) {

      // Any failure from the provider, I/O or compression is printed and reported as an empty path
      // rather than thrown.
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Bitmap转换成byte[]
   *
   * @param bitmap
   * @param mimeTyte
   * @return
   */
  public static byte[] bitmap2Bytes(Bitmap bitmap, String mimeTyte, boolean needRecycle) {
    byte[] targetImg;
    LogUtil.e("bitmap2Bytes---mimeType:" + mimeTyte);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // mimeTyte must not be null. A type matching none of png, jpeg or webp, such as gif or bmp,
    // which have no encoder, is written as PNG. The PNG quality value has no effect because PNG is
    // lossless.
    if (mimeTyte.contains("png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    } else if (mimeTyte.contains("jpeg")) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
    } else if (mimeTyte.contains("webp")) {
      bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);
    } else {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    }

    // With needRecycle the bitmap's pixels are freed after encoding, so the caller must not draw
    // or encode it again; the returned bytes do not depend on it.
    if (needRecycle) {
      bitmap.recycle();
    }

    targetImg = baos.toByteArray();
    try {
      // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied out.
      baos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return targetImg;
  }

  /**
   * Drawable复制
   *
   * @param drawable 图片
   * @return 备份图片
   */
  public static Drawable copyDrawable(Resources resources, Drawable drawable) {
    // Round-trips through JPEG bytes, so the copy gets a newly decoded bitmap separate from the
    // source, but it loses any transparency and takes the quality-80 JPEG loss.
    byte[] imgByte = drawablTobytes(drawable);
    return bytesToDrawable(resources, imgByte);
  }

  /**
   * Drawable转换为bytes
   *
   * @param drawable
   * @return
   */
  public static byte[] drawablTobytes(Drawable drawable) {

    return bitmap2Bytes(drawableToBitmap(drawable), "image/jpeg", false);
  }

  /**
   * Drawable转换为Bitmp
   *
   * @param drawable
   * @return
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    // Only a BitmapDrawable yields a bitmap, and it is the drawable's own instance, not a copy;
    // any other drawable, or null, gives null.
    Bitmap bitmap = null;

    if (drawable != null) {
      if (drawable instanceof BitmapDrawable) {
        return ((BitmapDrawable) drawable).getBitmap();
      }
    }
    return bitmap;
  }

  /**
   * 获取图片类型
   */
  public static String getMimeType(byte[] imageData) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Bounds-only decoding reads the header without allocating pixels. outMimeType holds a type
    // such as "image/png", which bitmap2Bytes matches by substring, or null when the data cannot
    // be decoded.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    return options.outMimeType;
  }

  /**
   * 从raw资源读取图片，带缓存
   *
   * @param resid
   * @param config
   * @return
   */
  public static Bitmap readBitMap(Context context, int resid, Bitmap.Config config) {

    try {
      // The cache key is only the resource id, so a hit is returned whatever config is passed.
      if (bitmapCache.containsKey(resid)) {
        Bitmap mapTmp = bitmapCache.get(resid).get();
        if (mapTmp != null && !mapTmp.isRecycled()) {
          return mapTmp;
        }
      }
      BitmapFactory.Options options = new BitmapFactory.Options();

      if (config != null) {
        options.inPreferredConfig = config;
      } else {
        // Without a config, pixels use ARGB_4444, two bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
      }
      // The raw data is treated as high density (240 dpi) and scaled to the screen. Target density
      // is the density factor times 160; for example, 3.0 gives 480, so the bitmap is decoded at
      // twice its stored size.
      options.inDensity = DisplayMetrics.DENSITY_HIGH;
      options.inTargetDensity = (int) (ScreenUtils.getDensity(context) * DisplayMetrics.DENSITY_DEFAULT);

      // These flags request purgeable pixel memory; newer platforms ignore them.
      options.inPurgeable = true;
      options.inInputShareable = true;

      InputStream is = context.getResources().openRawResource(resid);

      Bitmap map = BitmapFactory.decodeStream(is, null, options);
      is.close();
      bitmapCache.put(resid, new SoftReference<>(map));
      return map;
    } catch (Throwable t) {
      // Any failure, an OutOfMemoryError included, is logged and yields null.
      LogUtil.e(t);
    }

    return null;
  }

  /**
   * 释放bitmap对象
   */
  public static void releaseBitmap(Bitmap bitmap) {
    try {
      // Null and already-recycled bitmaps are skipped, so repeated calls do nothing more.
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  /**
   * 根据大小来重新编排图片.
   *
   * @param bitmap
   * @param width
   * @param height
   * @return Bitmap
   */
  public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {

    // With filtering off, scaling picks the nearest pixels; the source bitmap is left as is.
    return Bitmap.createScaledBitmap(bitmap, width, height, false);
  }

  /**
   * 保存到文件名带.png后缀的私有文件
   *
   * @param filename
   * @param toSaveBmp
   * @param con
   * @throws IOException
   */
  @SuppressWarnings("deprecation")
  public static void saveBitmap(String filename, Bitmap toSaveBmp, Context con) throws IOException {
    FileOutputStream os = null;
    try {
      // ".png" is appended to the name, and the file goes in the app's private files directory,
      // replacing any file with that name.
      os = con.openFileOutput(filename + ".png", Context.MODE_PRIVATE);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    toSaveBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
    try {
      os.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 缩放图片大小
   *
   * @param orgBmp 原图片
   * @param xRatio x轴缩放比例
   * @param yRatio y轴缩放比例
   * @return 缩放后图片
   */
  public static Bitmap scaleImage(Bitmap orgBmp, float xRatio, float yRatio) {
    if (orgBmp == null) {
      return null;
    }
    Matrix matrix = new Matrix();
    // Each ratio multiplies one side: 2.0 doubles it and 0.5 halves it. Filtering smooths the
    // result.
    matrix.postScale(xRatio, yRatio);
    return Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.getWidth(), orgBmp.getHeight(), matrix, true);
  }

  /**
   * 缩放位图
   *
   * @param orgBmp
   * @param width  位图宽
   * @param height 位图高
   * @return
   */
  public static Bitmap scaleImageTo(Bitmap orgBmp, int width, int height) {
    // Per-axis ratios are target size over current size; for example, 200 px wide to 50 gives
    // 0.25. If the two axes scale differently, the aspect ratio changes.
    return scaleImage(orgBmp, (float) width / orgBmp.getWidth(), (float) height / orgBmp.getHeight());
  }

  /**
   * 根据URL返回Bitmap，用完务必回收
   *
   * @param url     远程路径
   * @param timeout 读取超时时间，单位毫秒，若不设置，请填0
   * @param headers HTTP请求头
   * @return 位图
   */
  public static Bitmap getBitmapFromUrl(String url, int timeout, Map<String, String> headers) {
    // The stream is closed after decoding; a response that is not an image decodes to null.
    InputStream inputStream = getInputStreamFromUrl(url, timeout, headers);
    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    closeStream(inputStream);
    return bitmap;
  }

  /**
   * 根据URL返回Drawable，用完务必回收
   *
   * @param url     远程路径
   * @param timeout 读取超时时间，单位毫秒，若不设置，请填0
   * @return 图片
   */
  public static Drawable getDrawableFromUrl(String url, int timeout) {
    return getDrawableFromUrl(url, timeout, null);
  }

  /**
   * 根据URL返回Drawable，用完务必回收
   *
   * @param url     远程路径
   * @param timeout 读取超时时间，单位毫秒，若不设置，请填0
   * @param headers HTTP请求头
   * @return 图片
   */
  public static Drawable getDrawableFromUrl(String url, int timeout, Map<String, String> headers) {
    InputStream inputStream = getInputStreamFromUrl(url, timeout, headers);
    // "src" is only the source name attached to the created drawable.
    Drawable drawable = Drawable.createFromStream(inputStream, "src");
    closeStream(inputStream);
    return drawable;
  }

  /**
   * 根据URL返回输入流，用完务必关闭
   *
   * @param url     远程路径
   * @param timeout 读取超时时间，单位毫秒，若不设置，请填0
   * @param headers HTTP请求头
   * @return 输入流
   */
  public static InputStream getInputStreamFromUrl(String url, int timeout, Map<String, String> headers) {
    URL _url;

    try {
      _url = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
      // Headers with an empty key are skipped; values are passed as given.
      if (connection != null && headers != null) {
        Set<Map.Entry<String, String>> entries = headers.entrySet();
        for (Map.Entry<String, String> entry : entries) {
          if (!StringUtil.isEmpty(entry.getKey())) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
          }
        }
      }
      // Only the read timeout is set, and only for positive values; zero leaves the connection's
      // default, and no connect timeout is set here.
      if (timeout > 0) {
        connection.setReadTimeout(timeout);
      }
      // An HTTP error status of 400 or above makes getInputStream throw an IOException, which
      // surfaces as a RuntimeException.
      return connection.getInputStream();
    } catch (MalformedURLException e) {
      closeStream(null);
      throw new RuntimeException("MalformedURLException occurred. ", e);
    } catch (IOException e) {
      closeStream(null);
      throw new RuntimeException("IOException occurred. ", e);

    }
  }

  /*--------------------- 切片获取 ---------------------*/

  /**
   * 根据范围原drawable截取出想要的drawable
   *
   * @param originDrawable 原drawable
   * @param bound          抠图范围
   * @return 新drawable
   */
  public static Drawable cutDrawable(Drawable originDrawable, Rect bound, Context context) {
    if (originDrawable == null) {
      return null;
    }
    Bitmap originBitmap = drawableToBitmap(originDrawable);
    int originWidth = originBitmap.getWidth();
    int originHeight = originBitmap.getHeight();

    int drawableWidth = originDrawable.getBounds().width();
    int drawableHeight = originDrawable.getBounds().height();

    // The bitmap may be larger or smaller than the drawable's bounds, so each axis ratio is bounds
    // size over bitmap size.
    float xRatio = drawableWidth * 1.0f / originWidth;
    float yRatio = drawableHeight * 1.0f / originHeight;

    Matrix matrix = new Matrix();
    matrix.postScale(xRatio, yRatio);

    // The crop rectangle is in bounds coordinates, so it is divided by the ratio to address bitmap
    // pixels, and the matrix scales the crop back. Example: a 200 px wide bitmap drawn 100 wide
    // gives xRatio 0.5, so bound.left 10 and width 40 select pixels 20 to 100, which are scaled
    // back to 40 px.
    Bitmap newBitmap = Bitmap.createBitmap(originBitmap, (int) (bound.left / xRatio),
        (int) (bound.top / yRatio), (int) (bound.width() / xRatio), (int) (bound.height() / yRatio), matrix, true);
    return bitmapToDrawable(context.getResources(), newBitmap);
  }

}
