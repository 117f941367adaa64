/*
 * Posted work that passes true to updateLoadingState only when vis is set and page.loading is
 * still true at the moment it runs, so a load that ended before it ran is not shown.
 */
package com.base.views;

public class LoadingRunnable implements Runnable
{
	private final GLCWebviewPage page;
	private final boolean vis;
	
	public LoadingRunnable(GLCWebviewPage page, boolean vis)
	{
		this.page = page;
		this.vis = vis;
	}
	
	@Override
	public void run()
	{
		page.updateLoadingState(vis && page.loading, 0);
	}
}
