// Stand-in for the Baidu Location SDK (com.baidu.location), which cannot be had here:
// the location options; they are kept but change nothing (the fix comes from a setting).
package com.baidu.location;

public class LocationClientOption {

	private String addrType;
	private boolean openGps;
	private String coorType;
	private int scanSpan;

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
