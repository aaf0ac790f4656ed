/*
 * Fixed module strings. Passed as a LogUtil module, each appears after the tag and a hyphen, as in
 * tag-purchase.
 */
package com.valderia.core.utils;

public class TagConstant {

	public static final String TAG_ADDITION_EVENT = "addition_event";
	public static final String TAG_ATTRIBUTE = "attribute";
	public static final String TAG_PURCHASE = "purchase";
	public static final String TAG_UI = "ui";
	public static final String TAG_UNITY = "unity";
	public static final String TAG_UTILS = "utils";
	public static final String TAG_UPDATE = "update";
}
