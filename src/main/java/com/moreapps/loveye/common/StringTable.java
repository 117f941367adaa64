/*
 * Holds constant strings that other code picks out by index.
 */
package com.moreapps.loveye.common;

public final class StringTable
{
	// entry 4: the name the page's JavaScript interface is bound under
	public static final String[] values = { "", "", "", "", "AppBridge" };
}
