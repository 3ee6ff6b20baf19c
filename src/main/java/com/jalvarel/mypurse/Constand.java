/*
 * Three public integer constants, named as success, failure and upload-success codes.
 */
package com.jalvarel.mypurse;

public class Constand {
	public final static int SUCCESS_CODE = 1001;
	public final static int FAIL_CODE = 1002;
	public final static int UP_SUCCESS = 8001;	
}
