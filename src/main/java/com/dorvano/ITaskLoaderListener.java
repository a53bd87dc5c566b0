/*
 * Callbacks a task loader's caller gets with the result or on cancel.
 */
package com.dorvano;

public interface ITaskLoaderListener{
	
	public void onLoadFinished(Object result);
	public void onCancelLoad();

}
