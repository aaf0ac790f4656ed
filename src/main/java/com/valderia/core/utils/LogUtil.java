/*
 * Static logging front end over android.util.Log. Each call builds a tag from the shared prefix
 * and a module name, which defaults to core, and prints only if its level passes the shared
 * threshold. When file logging is on, the same text is also handed to writeIntoFile, which reaches
 * a helper class by reflection. printJson and getErrorDetail turn JSON text and throwables into
 * plain lines before those lines pass through d and e. All settings are static and shared by every
 * caller.
 */
package com.valderia.core.utils;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogUtil {

	/**
	 * A lower value means more output: a message prints when its constant is at least level, so
	 * with level 0 all three kinds print.
	 */
	public static final int Log_Level_Info = 0;// 低 log最多
	public static final int Log_Level_Debug = 1;
	public static final int Log_Level_Error = 2;// 高 log最少

	private static Method writeLogMethod;

	private static String tag = "sharesdk";
	private static boolean logInFile = false;

	/**
	 * The default of 2 lets only e through; d (1) and i (0) are dropped.
	 */
	private static int level = Log_Level_Error;

	private LogUtil() {
	}

	private static void printBorder(String module, boolean isTop) {
		if (isTop) {
			d(module,
					"╔═══════════════════════════════════════════════════════════════════════════════════════");
		} else {
			d(module,
					"╚═══════════════════════════════════════════════════════════════════════════════════════");
		}
	}

	private static void printBorder(boolean isTop) {
		printBorder(null, isTop);
	}

	public static void d(String module) {
		d(null, module);
	}

	public static void d(String module, String info) {
		if (Log_Level_Debug >= level) {
			String tagName = tag + "-" + (module == null ? "core" : module);
			Log.d(tagName, info);
			if (logInFile) {
				writeIntoFile(tagName + " d: " + info);
			}
		}
	}

	public static void e(String module) {
		e(null, module);
	}

	public static void e(String module, String info) {
		if (Log_Level_Error >= level) {
			String tagName = tag + "-" + (module == null ? "core" : module);
			if (info != null) {
				Log.e(tagName, info);
			} else {
				Log.e(tagName, "info null");
			}
			if (logInFile) {
				writeIntoFile(tagName + " e: " + info);
			}
		}

	}

	/**
	 * The module is joined into the text and passed to the one-argument e, so the line is logged
	 * under the core tag, as in "pay: Caused By:...". A null throwable gives "pay: null".
	 */
	public static void e(String module, Throwable it) {
		String info = "null";
		if (it != null) {
			info = getErrorDetail(it);
		}
		e(module + ": " + info);
	}

	public static void e(Throwable it) {
		e(getErrorDetail(it));
	}

	/**
	 * Writes the throwable, then one line per stack frame as file(line):class:method. For an
	 * InvocationTargetException, the wrapped cause follows by recursion.
	 */
	public static String getErrorDetail(Throwable ex) {
		if (ex == null) {
			return "Exception null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Caused By:").append(ex).append("\n");
		for (StackTraceElement element : ex.getStackTrace()) {
			sb.append(element.getFileName()).append("(")
					.append(element.getLineNumber()).append("):")
					.append(element.getClassName()).append(":")
					.append(element.getMethodName()).append("\n");
		}
		if (ex instanceof InvocationTargetException) {
			sb.append(getErrorDetail(((InvocationTargetException) ex)
					.getTargetException()));
		}
		return sb.toString();
	}

	public static int getLogLevel() {
		return level;
	}

	public static void i(String module) {
		i(null, module);
	}

	public static void i(String module, String info) {
		if (Log_Level_Info >= level) {
			String tagName = tag + "-" + (module == null ? "core" : module);
			Log.i(tagName, info);
			if (logInFile) {
				writeIntoFile(tagName + " i: " + info);
			}
		}
	}

	/**
	 * The first argument becomes the header line, and the tag falls back to core.
	 */
	public static void printJson(String module, String msg) {
		printJson(null, module, msg);
	}

	public static void printJson(String module, String headString, String msg) {

		String message;

		// Text starting with { or [ is reparsed and re-indented by four spaces; anything else, or
		// text that fails to parse, is kept as it is. A null msg throws at startsWith, and that
		// exception is not caught here.
		try {
			if (msg.startsWith("{")) {
				JSONObject jsonObject = new JSONObject(msg);
				message = jsonObject.toString(4);
			} else if (msg.startsWith("[")) {
				JSONArray jsonArray = new JSONArray(msg);
				message = jsonArray.toString(4);
			} else {
				message = msg;
			}
		} catch (JSONException e) {
			message = msg;
		}

		printBorder(module, true);

		// A null headString shows as the word null. Below KitKat, lines stays empty, so only the
		// two borders print.
		message = headString + System.getProperty("line.separator") + message;
		String[] lines = {};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			lines = message
					.split(Objects.requireNonNull(System
							.getProperty("line.separator")));
		}
		// Every line goes through d, so nothing prints unless the level admits debug output.
		for (String line : lines) {
			d(module, "║ " + line);
		}
		printBorder(module, false);
	}

	public static void setLevel(int level) {
		LogUtil.level = level;
	}

	public static void setLogInFile(boolean logInFile) {
		LogUtil.logInFile = logInFile;
	}

	/**
	 * Null or empty tags are ignored and the old prefix stays.
	 */
	public static void setTag(String newtag) {
		if (newtag != null && newtag.length() > 0) {
			tag = newtag;
		}
	}

	public static void writeIntoFile(String info) {
		try {
			// The method is looked up once and cached. If the lookup throws, the field stays null
			// and the next call tries again. Exceptions are printed and swallowed, not passed to
			// the caller.
			if (writeLogMethod == null) {
				writeLogMethod = Class
						.forName("com.valderia.core.func.test_tool.JDTestHelper")
						.getMethod("writeLogToFile", String.class);
			}
			writeLogMethod.invoke(null, info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
