/*
 * Orders strings by String.compareTo, lexicographic by UTF-16 code units.
 */
package com.velrolor.auth.utils;

import java.util.Comparator;

public class ComparatorImpl implements Comparator<String>{

	@Override
	public int compare(String s1, String s2) {
		return s1.compareTo(s2);
	}

}
