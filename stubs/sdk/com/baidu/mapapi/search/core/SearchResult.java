// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search.core), which cannot be had here:
// the base of the search results, with the error code (NO_ERROR when a place was found).
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
