/*
 * Queues a runnable to run later on the app's main thread, whatever thread calls post.
 */
package com.base.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadPoster
{
	public static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
