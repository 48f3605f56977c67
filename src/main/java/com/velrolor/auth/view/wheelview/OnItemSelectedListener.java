package com.velrolor.auth.view.wheelview;

/**
 * Selection change callback; only the index is passed, not the item.
 */
public interface OnItemSelectedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * @param index the item index
	 */
	public void onItemSelected(int index);
}
