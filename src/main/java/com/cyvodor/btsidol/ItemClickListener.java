package com.cyvodor.btsidol;

/**
 * Receives taps on the entries of a list or grid
 **/
public interface ItemClickListener {

	/**
	 * @param position the position of the tapped entry in the adapter (0 based)
	 */
	void onItemClick(int position);
}
