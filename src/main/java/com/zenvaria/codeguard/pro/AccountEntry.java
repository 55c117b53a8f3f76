/*
 * Models an account record as five SecretValue fields added to those inherited from BaseEntry,
 * with the type set to 2. The search screen compares entries against that value to tell accounts
 * apart from PIN entries. copyFrom moves another entry's stored values into this instance's
 * existing holders.
 */
package com.zenvaria.codeguard.pro;

public final class AccountEntry extends BaseEntry
{
	public SecretValue 	login;
	public SecretValue 	password;
	public SecretValue 	website;
	public SecretValue 	notes;
	public SecretValue	securityQuestion;
	
	//	----------------------------------------------------------------------
	//	AccountEntry
	//	----------------------------------------------------------------------
		
	public AccountEntry()
	{
		super();
		
		type = 2L;	// account entry
		
		// Each field gets its own holder here because copyFrom writes through .value and would
		// throw on a null field.
		login = new SecretValue();
		password = new SecretValue();
		website = new SecretValue();
		notes = new SecretValue();
		securityQuestion = new SecretValue();
	}
	
	//	----------------------------------------------------------------------
	//	copyFrom
	//	----------------------------------------------------------------------
	
	public final void copyFrom(AccountEntry entry)
	{		
		// Copies the values only, not the SecretValue objects; type and pk are left
		// unchanged.
		title.value = entry.title.value;			
		login.value = entry.login.value;
		password.value = entry.password.value;
		website.value = entry.website.value;
		notes.value = entry.notes.value;
		securityQuestion.value = entry.securityQuestion.value;
	}	
}
