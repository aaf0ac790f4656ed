/*
 * Looks up app resources by name at run time through Resources.getIdentifier and reads asset or
 * raw files into one string. The typed getters build on getIdByReflection, and every method turns
 * a lookup failure into null, 0, an empty array or a caller-given default.
 */
package com.valderia.core.utils.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valderia.core.utils.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ResourceUtil {

	public static final String ID_Layout = "layout";
	public static final String ID_Id = "id";
	public static final String ID_Drawable = "drawable";
	public static final String ID_String = "string";

	/**
	 * 读取assets里的文件内容
	 */
	public static String geFileFromAssets(Context context, String fileName) {
		// Returns null for a null context, an empty name or a read error. readLine drops line
		// terminators, so a file holding "a", newline, "b" comes back as "ab"; the reader uses the
		// platform default charset.
		if (null == context || StringUtil.isEmpty(fileName))
			return null;
		StringBuilder builder = new StringBuilder("");
		try (InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			while ((line = bufReader.readLine()) != null)
				builder.append(line);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return builder.toString();
	}

	/**
	 * Same line joining as geFileFromAssets, for a raw resource id; an unknown id throws
	 * Resources.NotFoundException, which this IOException catch does not handle.
	 */
	public static String geFileFromRaw(Context context, int rawResId) {
		if (null == context)
			return null;
		StringBuilder builder = new StringBuilder();
		try (InputStreamReader inputReader = new InputStreamReader(context
					.getResources().openRawResource(rawResId));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			while ((line = bufReader.readLine()) != null)
				builder.append(line);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return builder.toString();
	}

	/**
	 * 反射获取id
	 */
	public static int getIdByReflection(Context context, String resourceType,
			String resourceName) {
		// getIdentifier returns 0 when no resource of that type and name exists in this package,
		// so 0 means not found.
		int id = 0;
		try {
			id = context.getResources().getIdentifier(resourceName,
					resourceType, context.getPackageName());
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * 反射获取int数据
	 */
	public static int[] getIdsByReflection(Context context,
			String resourceType, String resourceName) {
		// Starts empty so a missing name, whose id 0 makes getIntArray throw, yields a zero-length
		// array.
		int[] values = new int[0];
		try {
			int resId = getIdByReflection(context, resourceType, resourceName);
			values = context.getResources().getIntArray(resId);
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * 反射获取drawable
	 */
	public static int getResourceDrawable(Context context, String resourceName) {
		return getIdByReflection(context, ID_Drawable, resourceName);
	}

	/**
	 * 反射获取值
	 */
	public static String getResourceString(Context context,
			String resourceName, String defaultStr) {
		try {
			int id = getIdByReflection(context, ID_String, resourceName);
			// An id of 0 makes getString throw, which lands in the catch and returns defaultStr.
			return context.getResources().getString(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultStr;
	}

	public static String getResourceString(Context context, String resourceName) {
		return getResourceString(context, resourceName, "");
	}

	public static String getResourceString(Context context,
			String resourceName, String defaultString, Object... formatArgs) {
		try {
			int id = getIdByReflection(context, ID_String, resourceName);
			return context.getResources().getString(id, formatArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultString;
	}

	/**
	 * 反射加载成view
	 */
	public static View getResourceView(Context context, String resourceName,
			ViewGroup parent) {
		try {
			// With a non-null parent the layout is attached to it and the parent is returned, not
			// the inflated view; a null parent returns the new view unattached.
			return LayoutInflater.from(context).inflate(
					getIdByReflection(context, ID_Layout, resourceName), parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 反射获取viewid
	 */
	public static int getResourceViewID(Context context, String resourceName) {
		int id = 0;
		try {
			id = getIdByReflection(context, ID_Id, resourceName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

}
