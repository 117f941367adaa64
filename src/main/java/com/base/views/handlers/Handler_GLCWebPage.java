/*
 * Callback contract that a host implements so a GLCWebviewPage can report its title; of these
 * methods, the page itself calls only setWebTitle.
 */
package com.base.views.handlers;

import com.base.views.GLCWebviewPage;

public interface Handler_GLCWebPage
{
	public abstract boolean cancleAble();
	public abstract void setCancelable(boolean canble);
	public abstract void setWebTitle(String title);
	public abstract void close();
	public abstract GLCWebviewPage getWebPage();
	
}
