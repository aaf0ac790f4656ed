/*
 * Returns a device id kept in a static field for the life of the process, loading it from private
 * SharedPreferences or deriving it the first time. With no stored value, the id is the MD5 of the
 * Android id from FingerInfo. When that Android id is blank, the id is "uu" plus the MD5 of a
 * random UUID with a padding string appended. The result is written back to preferences on each
 * load.
 */
package com.valderia.core.utils.device;

import android.content.Context;

import com.valderia.core.utils.LogUtil;
import com.valderia.core.utils.encrypt.MD5Util;
import com.valderia.core.utils.text.StringUtil;

import java.util.UUID;

/**
 * 内部使用的设备唯一标识。
 */
public class Puid {
	  private static String puid;
	  private static final String puidPrefKey = ".freg.rfewty";
	  private static final String puidPrefFile = ".rwr.eqe";

	  /**
	   * commit writes synchronously; true only means no exception was thrown, since commit's own
	   * result is ignored.
	   */
	  private static boolean savePreference(Context context, String key, String value, String file) {
	    try {
	    	context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	      return true;
	    } catch (Exception ignored) {
	    }
	    return false;
	  }
	  
	  public static String getPuid(Context context) {
		  LogUtil.d("getPuid0: " + puid);
	    // Once set, the static field short-circuits, so later calls skip preferences entirely.
	    if (puid != null) {
	      return puid;
	    }
			puid = loadPreference(context, puidPrefKey, puidPrefFile);
	    if (StringUtil.isBlank(puid)) {
	    	String androidId = FingerInfo.getFinger(context).getAndroid_id(context);
			if (StringUtil.isBlank(androidId)) {
				puid = "uu" + MD5Util.getMD5String(UUID.randomUUID().toString().replace("-", "") + "00000000000000000000000000000000000000000000000000000000");
	      } else {
				puid = MD5Util.getMD5String(androidId);
	      }
	    }
		// Runs even when the value was just loaded, rewriting the same value.
		savePreference(context, puidPrefKey, puid, puidPrefFile);
	    LogUtil.d("getPuid1: " + puid);
		return puid;
	  }
	  
	  private static String loadPreference(Context context, String key, String file) {
	    try {
	    	return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	    } catch (Exception e) {
			LogUtil.e(e);
	    }
	    return "";
	  }
}
