package com.zenvevia.amp.lib;

/**
 * In order to facilitate multiple activities showing data download progress
 * this interface encapsulates the methods that show status.
 *
 */
public interface LoadingDelegate {
	/**
	 * The delegate This function lets loading send
	 * information back to the delegate on how to 
	 * update the progress bar
	 * @param current This is what we are currently on
	 * @param total This is the total number we will download
	 */
	public void updateWebservice(int current, int total);
	
	/**
	 * This function is called when we finish loading. It lets the user
	 * take control back
	 * from this activity
	 */
	public void finishedLoading();
	
	/**
	 * Let the user know errors are occurring
	 */
	public void handleError();
}
