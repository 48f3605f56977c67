package com.velrolor.auth.view.wheelview;

/**
 * Supplies wheel items by index; indexOf maps an item back to its position.
 */
public interface WheelAdapter<T> {

	/**
	 * Gets items count
	 *
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * Gets a wheel item by index.
	 *
	 * @param index
	 *            the item index
	 * @return the wheel item
	 */
	public T getItem(int index);

	/**
	 * Gets the index of a wheel item.
	 *
	 * @return the index of the item
	 */
	public int indexOf(T o);

}
