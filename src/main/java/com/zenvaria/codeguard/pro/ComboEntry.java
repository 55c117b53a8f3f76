package com.zenvaria.codeguard.pro;

public final class ComboEntry extends BaseEntry {
	public String code;
	public String password;

	public ComboEntry() {
		super();
	    code = "";
	    password = "";
	}
	
	private void setBase(String sName, long sTime, long sType, long sCounter) {
		title.value = sName;
		timestamp = sTime;
		type = sType;
		counter = sCounter;
	}
	
	public final void copyFromAccount(AccountEntry sSource) {
		setAccount(sSource.title.value, sSource.timestamp, sSource.type, sSource.counter, sSource.login.value, sSource.password.value);
	}
	
	public final void copyFromPin(PinEntry sSource) {
		setPin(sSource.title.value, sSource.timestamp, sSource.type, sSource.counter, sSource.code.value);
	}
	
	public final void setPin(String sName, long sTime, long sType, long sCounter, String sCode) {
		setBase(sName, sTime, sType, sCounter);
		code = sCode;
		password = "";
	}
	
	public final void setAccount(String sName, long sTime, long sType, long sCounter, String sCode, String sPass) {
		setBase(sName, sTime, sType, sCounter);
		code = sCode;
		password = sPass;
	}
	
}
