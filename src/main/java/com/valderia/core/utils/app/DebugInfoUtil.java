/*
 * Decides whether verbose logging is on by checking for a marker file on external storage and
 * caching the answer. init lowers LogUtil's level to Info when that file is present.
 */
package com.valderia.core.utils.app;

import android.content.Context;
import android.os.Environment;

import com.valderia.core.utils.LogUtil;

import java.io.File;

public class DebugInfoUtil {
	private final String prefFileName = "ofni_gubed_pref";
	private final String stateKey = "state";

	private static final String debugInfoDirKey = "debug_info";

	private static final String debugDirName = "ees";

	private static final String debugFileName = "eesdag";

	private static final String lastStartLogKey = debugInfoDirKey
			+ "_last_start_log";
	private static Boolean debugEnabled = null;

	public static void init(final Context mContext) {
		try {
			// Any exception here is swallowed and the level is left unchanged. This includes
			// unboxing a null cached flag after the file check threw.
			if (isBebugEnable(mContext)) {
				LogUtil.setLevel(LogUtil.Log_Level_Info);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the directory when it is missing but never creates the file itself; only the file's
	 * existence is tested.
	 */
	private static File getDebugInfoFile() {
		final File file = Environment.getExternalStorageDirectory();
		File debugDir = new File(file, debugDirName);
		if (!debugDir.exists()) {
			debugDir.mkdir();
		}
		return new File(debugDir, debugFileName);
	}

	public static boolean isBebugEnable(final Context mContext) {
		// Checked once only. Later calls return the cached result even if the file appears or
		// disappears.
		if (debugEnabled == null) {
			refreshDebugEnabled(mContext);
		}
		return debugEnabled;
	}

	private static void refreshDebugEnabled(final Context mContext) {
		try {
			debugEnabled = new Boolean(getDebugInfoFile().exists());
		} catch (Exception e) {
		}
	}
}
