/*
 * Provides empty lifecycle hooks that MainActivity calls on bind, resume, pause and unbind;
 * subclasses can override them.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;

public class ServiceManager {
	
	public void bindServices(Activity activity){ }
	
	public void unbindServices(Activity activity){ }
	
	public void pauseServices(Activity activity){ }
	
	public void resumeServices(Activity activity){ }
	
	public void startServices(){ }
	
	public void stopServices(){ }
}
