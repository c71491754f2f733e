package com.lorranix.android.model;

import com.lorranix.android.data.DataProvider;

/**
 * Holds the data provider that the screens share.
 */
public class DataFacade {

	private static DataProvider dataObj;

	public static void setDataObj(DataProvider obj) {
		dataObj = obj;
	}
}
