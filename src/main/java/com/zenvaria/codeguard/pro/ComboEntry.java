/*
 * A single list row that holds either a PIN or an account: the shared base fields plus a code
 * string and a password string, filled from a PinEntry or an AccountEntry.
 */
package com.zenvaria.codeguard.pro;

public final class ComboEntry extends BaseEntry {
	public String code;
	public String password;

	public ComboEntry() {
		super();
	    // Starts as empty strings, never null, until setPin or setAccount runs.
	    code = "";
	    password = "";
	}
	
	private void setBase(String sName, long sItemPk, long sType, long sPk) {
		title.value = sName;
		itemPk = sItemPk;
		type = sType;
		pk = sPk;
	}
	
	public final void copyFromAccount(AccountEntry sSource) {
		// For an account, the login goes into code.
		setAccount(sSource.title.value, sSource.itemPk, sSource.type, sSource.pk, sSource.login.value, sSource.password.value);
	}
	
	public final void copyFromPin(PinEntry sSource) {
		setPin(sSource.title.value, sSource.itemPk, sSource.type, sSource.pk, sSource.code.value);
	}
	
	public final void setPin(String sName, long sItemPk, long sType, long sPk, String sCode) {
		setBase(sName, sItemPk, sType, sPk);
		code = sCode;
		// A PIN has no password, so clearing it keeps a reused entry from keeping an earlier
		// account's password.
		password = "";
	}
	
	public final void setAccount(String sName, long sItemPk, long sType, long sPk, String sCode, String sPass) {
		setBase(sName, sItemPk, sType, sPk);
		code = sCode;
		password = sPass;
	}
	
}
