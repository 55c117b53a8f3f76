/*
 * Keeps pin and account records in an SQLite database, each pin or account row paired with a row
 * in a shared item table that holds its encrypted title, plus an info table that the code expects
 * to hold exactly one row. The nested helper builds schema version 2 for a new file and upgrades
 * version 1 by adding the version3 column. open() must run before anything else: it sets the
 * shared database handle and, for a file that did not exist before, inserts the info row. Writes
 * touch the item row and the pin or account row inside one transaction. Readers join item with pin
 * or account and decrypt fields with the caller's key. Most methods catch their errors and return
 * -1, false or null instead of throwing.
 */
package com.zenvaria.codeguard.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;

// handles all database operations
public final class CodeGuardDatabase { 
	// context of creation. Needed for locating the database file
	final Context context; 
	// name of database file
	final String databaseName;
	// handles the Database stuff like creation, reading/ writing
	private DatabaseHelper helper;
	// manages all database tables: add, update, delete, etc...
	SQLiteDatabase database = null;
	/**
	 * Compiled in open and released in close; each holds a SELECT COUNT(*) over one of the three
	 * data tables.
	 */
	private SQLiteStatement itemCountStatement = null;
	private SQLiteStatement pinCountStatement = null;
	private SQLiteStatement accountCountStatement = null;

	// creates, drops and upgrades the database tables
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Set only in onCreate, and the drop and create helpers below read it, so those helpers
		 * work only while onCreate is running.
		 */
		private SQLiteDatabase database;				

		public DatabaseHelper(Context context, String databaseName) {
			// Version 2 is the schema version: a new file triggers onCreate, and a file recorded
			// at version 1 triggers onUpgrade(1, 2). The null factory gives default cursors.
			super(context, databaseName, null, 2);
		}
		

		// drops the given table if it exists
		private void dropTable(String toDropTable) {
			try {
				// IF EXISTS turns dropping a table that is not there into a no-op, so onCreate can
				// run this on an empty database.
				database.execSQL("DROP TABLE IF EXISTS " + toDropTable);
			} catch (SQLException e) {
				// The error is swallowed, so dropAllTables goes on to try the remaining tables.
				new StringBuilder("dropTable() (").append(toDropTable).append("), SQLException: ").append(e.getMessage());
			} catch (Exception e) {
				new StringBuilder("dropTable() (").append(toDropTable).append("), Exception: ").append(e.getMessage());
			}
		}
		
		// Creates the info table
		private boolean createInfoTable() {
        	try {		
        		// New databases get version3 here directly, while version 1 files gain it through
        		// onUpgrade, so both routes end with the same three columns.
        		database.execSQL(
        				"CREATE TABLE info ("
        				+ "version1 TEXT, "
        				+ "version2 TEXT, "
        				+ "version3 INTEGER)"
        				);
				
				return true;
				
			} catch (SQLException e) {
				new StringBuilder("createTables() (info), ").append("SQLException: ").append(e.getMessage());
			} catch (Exception e) {
				new StringBuilder("createTables() (info), ").append("LException: ").append(e.getMessage());
			}
			// Reached only after an exception; false makes onCreate drop every table again.
			return false;
		}

      // Creates the item table; item names are unique
		private boolean createItemTable() {
        	try {
        		// AUTOINCREMENT keeps SQLite from reusing ids of deleted items. The UNIQUE
        		// constraint compares the stored hex text, and a clash makes insert return -1,
        		// which insertItemEntry passes on.
        		database.execSQL(
        				"CREATE TABLE item ("
        		        + "itemID INTEGER PRIMARY KEY AUTOINCREMENT, "
        		        + "name TEXT CONSTRAINT name_con UNIQUE);");
				
				return true;
				
			} catch (SQLException e) {
				new StringBuilder("createTables() (item), ").append("SQLException: ").append(e.getMessage());
			} catch (Exception e) {
				new StringBuilder("createTables() (item), ").append("LException: ").append(e.getMessage());
			}
			return false;
		}
		
      // Creates the pin table, each row linked to an item
		private boolean createPinTable() {
        	try {		
        		// pin.itemID refers to item.itemID, but no foreign key is declared; the link is
        		// kept only by the outer class, which writes and deletes both rows in one
        		// transaction.
        		database.execSQL(
        				"CREATE TABLE pin ("
        		        + "pinID INTEGER PRIMARY KEY AUTOINCREMENT, "
        		        + "itemID INTEGER NOT NULL, "
        		        + "code TEXT, "
        		        + "note TEXT" + ");");
				
				return true;
				
			} catch (SQLException e) {
				new StringBuilder("createTables() (pin), ").append("SQLException: ").append(e.getMessage());
			} catch (Exception e) {
				new StringBuilder("createTables() (pin), ").append("Exception: ").append(e.getMessage());
			}
			return false;
		}
		
        // Creates the account table, each row linked to an item
		private boolean createAccountTable() {
        	try {		
        		// Like pin, account.itemID points at an item row without a declared foreign key.
        		// accountToValues and readAccountEntry pair domain, server and note with the
        		// fields website, notes and securityQuestion.
        		database.execSQL(
        				"CREATE TABLE account ("
        				+ "accountID INTEGER PRIMARY KEY AUTOINCREMENT, "
        				+ "itemID INTEGER NOT NULL, "
        				+ "userID TEXT, "
        				+ "password TEXT, "
        				+ "domain TEXT, "
        				+ "server TEXT, "
        				+ "note TEXT" + ");");
				
				return true;
				
			} catch (SQLException e) {
				new StringBuilder("createTables() (account), ").append("SQLException: ").append(e.getMessage());
			} catch (Exception e) {
				new StringBuilder("createTables() (account), ").append("Exception: ").append(e.getMessage());
			}
			return false;
		}
		
		/**
		 * The order of drops carries no constraint, since no foreign keys link the tables.
		 */
		private void dropAllTables() {
			dropTable("info");
			dropTable("account");
			dropTable("pin");
			dropTable("item");
		}
		
		@Override				
		public final void onCreate(SQLiteDatabase db) {
			// Must come first, because every helper called below reads the field rather than a
			// parameter.
			this.database = db;
			
			// The CREATE TABLE statements lack IF NOT EXISTS, so leftover tables are cleared first
			// to keep them from failing.
			dropAllTables();
			
			// on any failed table creation, leave no partial schema behind
			if (!createInfoTable() || !createItemTable() || !createPinTable() || !createAccountTable()) {
				// The short-circuit || stops at the first failed create; this drop then removes
				// whichever tables had already been made.
				dropAllTables();
			}
			
		}

		@Override

		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			new StringBuilder("onUpgrade() - upgrade from version ").append(oldVersion).append(" to ").append(newVersion);
			
			// Only the step from 1 to 2 is handled; any other version pair leaves the schema as it
			// is.
			if ((oldVersion == 1) && (newVersion == 2)) {
				
				db.execSQL("ALTER TABLE info ADD COLUMN version3 INTEGER");
				
				ContentValues newValues = new ContentValues();
				
				// With a null where clause the update below sets version3 to 1 in every existing
				// info row.
				newValues.put("version3", 1);
				
				db.update("info", newValues, null, null);
				
			}
			
		}

	}
	
	// Constructor with context from whom it was called and name of the database to open or create.
	public CodeGuardDatabase(Context context, String databaseName) {
		this.context    = context;
		this.databaseName = databaseName;
		// Building the helper opens nothing; the file is created or upgraded only when open calls
		// getWritableDatabase.
		helper             = new DatabaseHelper(this.context, this.databaseName);
	}
	
	// Check if inserted name in item table is unique. This way account and pin data can deal with like names
	// Returns the pk if successful, -1 otherwise
    private long insertItemEntry(BaseEntry entry) {
        // Starts at -1, the value SQLiteDatabase.insert also returns on failure, so callers test a
        // single sentinel.
        long pkid = -1;
        try {
    	   // An empty title skips the insert and returns -1, so insertAccountEntry and
    	   // insertPinEntry write nothing. A null title value throws and is caught, which also
    	   // yields -1.
    	   if (entry.title.value.length() > 0) {
    		   ContentValues values = itemToValues(entry);      	   
    		   pkid = database.insert("item", null, values);
    		   // The new item key is stored in itemPk, which later updates use in their where
    		   // clause; on a failed insert it becomes -1.
    		   entry.itemPk = pkid;
    	   } else {
    		   return pkid;
    	   }
        } catch (SQLException e) {
        	new StringBuilder("insertItemEntry() SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("insertItemEntry() Exception: ").append(e.getMessage());
        }
        return pkid;
    }
	
    /**
     * Walks the cursor from its first row and returns that same cursor positioned on the first row
     * whose decrypted recItemName matches searchString, or null when none matches or the cursor is
     * empty. The cursor must carry a recItemName column, as getAllEntriesCursor's does, and the
     * caller still owns and must close it.
     */
    public static Cursor findMatchingCursor(int encryptionKey, Cursor cursor, String searchString) {
	    	SecretValue storedName = new SecretValue();
	    	
	    	if (cursor.moveToFirst()) {
	    		
			    do {
			    	storedName.load(encryptionKey, cursor.getString(cursor.getColumnIndex("recItemName")));
			    	
			    	if (storedName.matches(searchString)) {
			    		return cursor;
			    	}		 
			    	
			    } while (cursor.moveToNext());
	    	}
	    	
	    	return null;  	
    }
    
    /**
     * Reads the cursor's current row without moving it. Every rec alias read here must be in the
     * query, as in getPinEntry and getAllPinEntries, or the column lookup fails.
     */
    public static PinEntry readPinEntry(int encryptionKey, Cursor rRow) {
        
        PinEntry pinItem = new PinEntry();
        
    	   pinItem.title.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recItemName")));
    	   pinItem.itemPk = rRow.getLong(rRow.getColumnIndex("recItemPk"));
    	   // recType comes from the literal '1' in the pin queries, text that is read back as a
    	   // long.
    	   pinItem.type = rRow.getLong(rRow.getColumnIndex("recType"));
    	   // The pin key goes into pk and the item foreign key into itemFk; deletePinEntry
    	   // and updatePinEntry rely on this.
    	   pinItem.pk = rRow.getLong(rRow.getColumnIndex("recPk"));
    	   pinItem.itemFk = rRow.getLong(rRow.getColumnIndex("recPinItemFk"));
    	   pinItem.code.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recPinCode")));      
    	   pinItem.note.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recPinNote")));
        
        return pinItem;
    }
    
    // Returns true if successful, false otherwise
	private boolean deleteItemEntry(long itemPk) {
        long rowsAffected = 0;
        try {
 		   // Runs inside the caller's transaction. Since itemID is the primary key, success means
 		   // exactly one row; zero means no item had that key.
 		   rowsAffected = database.delete("item", "itemID=" + itemPk, null);
 		   if (rowsAffected == 1) {
 			   return true;
 		   } else {
 			   new StringBuilder("deleteItemEntry() removed ").append(rowsAffected).append(" rows in item table for pk=").append(itemPk);
 			   return false;
 		   }
        } catch (SQLException e) {
        	new StringBuilder("deleteItemEntry() SQLException: ").append(e.getMessage());
        	return false;
        } catch (Exception e) {
        	new StringBuilder("deleteItemEntry() Exception: ").append(e.getMessage());
        	return false;
        }	
	}
	
    /**
     * Used both by initInfoEntry's insert and by saveInfoEntry's update, so both write the same
     * encrypted form.
     */
    private static ContentValues infoToValues(CodeSlot info) {
        ContentValues values = new ContentValues();
        // version1 is encrypted with SECONDARY_KEY and version2 with PRIMARY_KEY; getInfoEntry
        // must read them back to match.
        values.put("version1", info.codeValue.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        values.put("version2", info.noteValue.encryptToHex(CryptoUtil.KeyType.PRIMARY_KEY));
        values.put("version3", info.slotType);
        return values;
    }
    
    /**
     * Reads the current row of a cursor from getAccountEntry or getAllAccountEntries, decrypting
     * each text column with encryptionKey; the cursor is not moved.
     */
    public static AccountEntry readAccountEntry(int encryptionKey, Cursor rRow) {
        AccountEntry accountItem = new AccountEntry();
 	   accountItem.title.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recItemName")));
 	   accountItem.itemPk = rRow.getLong(rRow.getColumnIndex("recItemPk"));
 	   accountItem.type = rRow.getLong(rRow.getColumnIndex("recType"));
 	   accountItem.pk = rRow.getLong(rRow.getColumnIndex("recPk"));
 	   // The item foreign key goes into itemFk, the account key into pk and the item key
 	   // into itemPk. The column-to-field pairing (domain to website, server to notes, note to
 	   // securityQuestion) must mirror accountToValues, or values swap places on each save.
 	   accountItem.itemFk = rRow.getLong(rRow.getColumnIndex("recAccountItemFk"));
 	   accountItem.login.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recAccountUserID")));
 	   accountItem.password.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recAccountPassword")));
 	   accountItem.website.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recAccountDomain")));
 	   accountItem.notes.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recAccountServer")));
 	   accountItem.securityQuestion.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recAccountNote")));
        return accountItem;
    }
	
	// Check if inserted name in item table is unique. This way account and pin data can deal with like names
	// Returns true if successful, false otherwise
    private boolean updateItemEntry(BaseEntry entry) {
		long rowsUpdated = -1;
        try {
     	   // An empty title is refused before any write, which makes updateAccountEntry or
     	   // updatePinEntry roll back.
     	   if (entry.title.value.length() > 0) {
     		   ContentValues values = itemToValues(entry);     		   
     		   // update returns the number of affected rows, not a key. Zero rows, such as a stale
     		   // itemPk, counts as failure.
     		   rowsUpdated = database.update("item", values, "itemID=" + entry.itemPk, null);
     		   if (rowsUpdated > 0) {
     			   return true;
     		   } else {
     			   return false;
     		   }
     	   } else {
     		   return false;
     	   }
         } catch (SQLException e) {
         	new StringBuilder("updateItemEntry() SQLException: ").append(e.getMessage());
            return false;
         } catch (Exception e) {
         	new StringBuilder("updateItemEntry() Exception: ").append(e.getMessage());
            return false;
         }
    }
	
	private static ContentValues itemToValues(BaseEntry item) {
        ContentValues values = new ContentValues();
        // Insert and update both build the name through this method, so the UNIQUE check on
        // item.name always compares values in the same encrypted, trimmed hex form.
        values.put("name", item.title.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY).trim()); 
        return values;
    }
	
	// ready for general use as long as an item's pk is known
    private static BaseEntry readItemEntry(int encryptionKey, Cursor rRow) {
        BaseEntry baseItem = new BaseEntry();
	   baseItem.title.load(encryptionKey, rRow.getString(rRow.getColumnIndex("recItemName")));
	   baseItem.itemPk = rRow.getLong(rRow.getColumnIndex("recItemPk"));
	   baseItem.type = rRow.getLong(rRow.getColumnIndex("recType"));
	   baseItem.pk = rRow.getLong(rRow.getColumnIndex("recPk"));
        return baseItem;
    }
	
    private static ContentValues accountToValues(AccountEntry acct) {
        ContentValues values = new ContentValues();
        // itemID comes from itemFk, so itemFk must already hold the item key; insertAccountEntry
        // sets it just before this call.
        values.put("itemID", acct.itemFk);
        // Each account field is written with SECONDARY_KEY, the same key type migrateAccountNotes
        // uses when it rewrites domain and note.
        values.put("userID", acct.login.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        values.put("password", acct.password.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        values.put("domain", acct.website.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        values.put("server", acct.notes.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        values.put("note", acct.securityQuestion.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        return values;
    }
    
    private static ContentValues pinToValues(PinEntry pin) {
        ContentValues values = new ContentValues();
        // The update path also rewrites itemID from itemFk, so itemFk must still hold the pin's
        // item key when saving.
        values.put("itemID", pin.itemFk);
        values.put("code", pin.code.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        values.put("note", pin.note.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
        return values;
    }
	
	// Returns true if successful, false otherwise
    private boolean initInfoEntry() {
        try {
        	
        // The outer try covers building the CodeSlot; the inner one covers encryption and the
        // insert.
        CodeSlot newInfo = new CodeSlot(0);
        	
            try {
                ContentValues values = infoToValues(newInfo);
                database.insert("info",null, values);
                return true;
            } catch (SQLException e) {
            	new StringBuilder("initInfoEntry() SQLException: ").append(e.getMessage());
            } catch (Exception e) {
            	new StringBuilder("initInfoEntry() Exception: ").append(e.getMessage());
            }
            return false;
            
        } catch (SQLException e) {
        	new StringBuilder("initInfoEntry() SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("initInfoEntry() Exception: ").append(e.getMessage());
        }
        return false;
    }
    
   // returns 0 if not match, greater than zero otherwise
    public final long countItemEntries(int encryptionKey, String title) {
    	
    	SecretValue cgSecretName = new SecretValue();    	
    	// Leading and trailing spaces are removed before comparing, so a title of "  Bank " is
    	// matched as "Bank".
    	String compareString = title.trim();
    	
    	long lCount = 0;

    	try {
            
           // The name is stored encrypted, so matching cannot happen in SQL; every pin and account
           // row is fetched and decrypted in turn. INNER JOIN leaves out items with no pin or
           // account row, and since each row carries its own recPk, UNION never folds two records
           // together, so each matching pin or account counts once.
           Cursor rResultSet = database.rawQuery("SELECT item.itemID AS recItemPk, item.name AS recItemName, pin.pinID AS recPk, '1' AS recType "
           + "FROM item INNER JOIN pin ON (item.itemID = pin.itemID) "
           + "UNION "
           + "SELECT item.itemID AS recItemPk, item.name AS recItemName, account.accountID AS recPk, '2' AS recType "
           + "FROM item INNER JOIN account ON (item.itemID = account.itemID)", null);

           if (rResultSet.moveToFirst()) {
               do {
                   cgSecretName.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recItemName")));		    	
		    	   if (cgSecretName.matches(compareString)) {
		    		   lCount++;
		    	   }
               } while (rResultSet.moveToNext());
           }
           
	       rResultSet.close();
	       
       } catch (SQLException e) {
    	   new StringBuilder("getNumberOfItemEntries() SQLException: ").append(e.getMessage());
	   } catch (Exception e) {
		   new StringBuilder("getNumberOfItemEntries() Exception: ").append(e.getMessage());
	   }
       
       // Stays 0 when nothing matches and also when the query throws.
       return lCount;
        
    }
	
	// Returns the entry's ID, -1 if failed.
    public final long insertAccountEntry(AccountEntry aItem) {

	long rowId = -1;
    try {
		// The item insert and the pin or account insert share this transaction, so neither row is
		// kept without the other.
		database.beginTransaction();
		
		long itemPk = insertItemEntry(aItem);
		if (itemPk != -1) {
			// Must run before accountToValues, which reads itemFk as the account's itemID.
			aItem.itemFk = itemPk;
			ContentValues values = accountToValues(aItem);
			// insert returns -1 on failure instead of throwing, which leaves rowId at -1 and makes
			// the finally block roll back.
			rowId = database.insert("account", null, values);
		}
    } catch (SQLException e) {
    	new StringBuilder("insertAccountEntry() SQLException: ").append(e.getMessage());
    } catch (Exception e) {
    	new StringBuilder("insertAccountEntry() Exception: ").append(e.getMessage());
    } finally {
    	// The transaction commits only if the account row was inserted. Otherwise the item row
    	// inserted above is rolled back, though aItem.itemPk and itemFk may still hold the
    	// discarded id.
    	if (rowId != -1) {
    		database.setTransactionSuccessful();
    	}
    	database.endTransaction();
    }
	
    return rowId;
}
	
    public final long insertPinEntry(PinEntry pinItem) {	
		long rowId = -1;
	
        try {
		database.beginTransaction();
		long itemPk = insertItemEntry(pinItem);
		if (itemPk != -1) {
			// pinToValues reads itemFk as the pin's itemID, so it must be set before that call.
			pinItem.itemFk = itemPk;
			ContentValues values = pinToValues(pinItem);
			rowId = database.insert("pin",null,values);
		}				
	   } catch (SQLException e) {
	   	new StringBuilder("insertPinEntry() SQLException: ").append(e.getMessage());
	   } catch (Exception e) {
	   	new StringBuilder("insertPinEntry() Exception: ").append(e.getMessage());
	   } finally {
 	    	if (rowId != -1) {
	    		database.setTransactionSuccessful();
	    	}
	    	database.endTransaction();
	   }
		
		return rowId;
	}
	
	// Returns the object if successful, null otherwise
    public final CodeSlot getInfoEntry(int encryptionKey) {

    	CodeSlot info = null;
    	Cursor cursor = null;
    	
        try {
           String sql = "SELECT info.version1 AS recInfoVersion1, info.version2 AS recInfoVersion2, info.version3 AS recInfoVersion3 FROM info";
           // The query has no ? placeholders, so the argument array is empty.
           String[] selectionArgs = {};
           cursor = database.rawQuery(sql,selectionArgs);
           // Exactly one info row is required; zero or several rows give null. version1 is
           // decrypted with the caller's integer key, version2 with PRIMARY_KEY, following the key
           // types infoToValues writes.
           if (cursor.getCount() == 1) {
              if (cursor.moveToFirst()) {
            	  CodeSlot newInfo = new CodeSlot(0);
            	  
            	  newInfo.codeValue.load(encryptionKey, cursor.getString(cursor.getColumnIndex("recInfoVersion1")));
            	  newInfo.noteValue.load(CryptoUtil.KeyType.PRIMARY_KEY, cursor.getString(cursor.getColumnIndex("recInfoVersion2")));
            	  newInfo.slotType = cursor.getInt(cursor.getColumnIndex("recInfoVersion3"));
            	  info = newInfo;

              }
           } else {
        	   new StringBuilder("getInfoEntry() - Cursor getCount returned ").append(cursor.getCount());
           }
           cursor.close();
           
        } catch (SQLException e) {
        	new StringBuilder("getInfoEntry() SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("getInfoEntry() Exception: ").append(e.getMessage());
        }
        return info;
    }

	// get only item
	// Returns the object if successful, null otherwise
    public final BaseEntry getItemEntry(int encryptionKey, long itemID) {
		BaseEntry aItem = null;
		Cursor rResultSet = null;
		try {
           // recPk and recType are filled with literals only so that readItemEntry, which reads
           // both aliases, can be reused for an item that has no pin or account.
           String sql = "SELECT item.itemID AS recItemPk, " 
        	   + "item.name AS recItemName, '0' AS recPk, 0 AS recType FROM item WHERE (itemID = ? )";
          
           // itemID is bound as a query parameter rather than joined into the SQL text.
           String[] selectionArgs = { String.valueOf(itemID) };
           
           rResultSet = database.rawQuery(sql, selectionArgs);
           
           int nResultCount = rResultSet.getCount();
		   if (nResultCount == 1) {
              if (rResultSet.moveToFirst()) {
            	  
                  aItem = readItemEntry(encryptionKey, rResultSet);
				  
              }
		   } else {
			   new StringBuilder("getItemEntry(_pkItem) - Cursor getCount returned ").append(nResultCount);
		   }
		   
           rResultSet.close();
           
		} catch (SQLException e) {
	          new StringBuilder("getItemEntry(_pkItem) SQLException: ").append(e.getMessage());
	        } catch (Exception e) {
	          new StringBuilder("getItemEntry(_pkItem) Exception: ").append(e.getMessage());
	        }
		return aItem;
	}
	
	final public boolean open() {
        try {
           
        	// Must be checked before getWritableDatabase, which creates the file; checked
        	// afterwards it would always be true.
        	boolean dbExists = this.databaseExists();
        	
			// Runs onCreate or onUpgrade when needed, then sets the handle that every other method
			// uses.
			this.database = this.helper.getWritableDatabase();
			// Compiling fails if a table is absent, for example after onCreate dropped a partial
			// schema; the exception is caught and open returns false.
			this.itemCountStatement = 
			this.database.compileStatement("SELECT COUNT(*) FROM item");
			this.pinCountStatement = 
			this.database.compileStatement("SELECT COUNT(*) FROM pin");
			this.accountCountStatement = 
			this.database.compileStatement("SELECT COUNT(*) FROM account");
			// a newly created database gets its initial info row
			if (!dbExists) {
				// Runs only for a file that did not exist before, so the info table gets exactly
				// the one row getInfoEntry requires. If it fails, open returns false but the
				// database stays open.
				return this.initInfoEntry();
		 	} else { 		 
				return true; 
			}
			
        } catch (SQLException e) {
			new StringBuilder("open() SQLException: ").append(e.getMessage());
		} catch (Exception e) {
			new StringBuilder("open() Exception: ").append(e.getMessage());
		}
        return false;
	}

	// updates the info row with the given values
	// Returns true if successful, false otherwise
    final boolean updateInfoEntry(ContentValues newValues) {
        try {        	
            // A null where clause applies the values to every info row, normally the single row.
            // True means only that no exception was thrown; with an empty info table nothing is
            // written.
            database.update("info", newValues, null, null);
            return true;
        } catch (SQLException e) {
        	new StringBuilder("updateInfoEntry() SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("updateInfoEntry() Exception: ").append(e.getMessage());
        }
        return false;
    }
    
    public final boolean saveInfoEntry(CodeSlot info) {
    	// Encrypts the slot's values the same way as the first info insert, then overwrites the
    	// stored row.
    	ContentValues newValues = infoToValues(info);
    	return updateInfoEntry(newValues);
    }
    
	// Returns true if successful, false otherwise
    public final boolean deleteAllRows(String sTable) {
        try {
           // The table name goes into the SQL as given, and a null where clause removes every row.
           // Clearing pin or account alone leaves their item rows in place.
           database.delete(sTable, null, null);
           return true;
        } catch (SQLException e) {
        	new StringBuilder("deleteAllEntries() SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("deleteAllEntries() Exception: ").append(e.getMessage());
        }
        return false;
    }
    
	// Returns the database version, 0 if there is no database
    public final int getVersion() {
        int iDBVersion = 0;
    	// Gives 0 before open has ever set the handle.
    	if (database != null) {
        	iDBVersion = database.getVersion();
        }
    	return iDBVersion; 
    }    

	// Returns the all objects if successful, null otherwise
    public final ArrayList<ComboEntry> getAllComboEntries(int encryptionKey) {
    	   // Stays null if the query throws before the list is built, so null means failure and an
    	   // empty list means no rows.
    	   ArrayList<ComboEntry> aItems = null;
           Cursor rResultSet = null;

           try {
               
           // Pins and accounts come back in one result set. recSumField1 carries the pin code,
           // recSumField2 and recSumField3 carry the account's user and password, and columns that
           // do not apply are empty literals so that both halves of the UNION have the same shape.
           rResultSet = database.rawQuery("SELECT item.itemID AS recItemPk, item.name AS recItemName, pin.pinID AS recPk, '1' AS recType, pin.code AS recSumField1, '' AS recSumField2, '' AS recSumField3 "
           + "FROM item INNER JOIN pin ON (item.itemID = pin.itemID) "
           + "UNION "
           + "SELECT item.itemID AS recItemPk, item.name AS recItemName, account.accountID AS recPk, '2' AS recType, '' AS recSumField1, account.userID AS recSumField2, account.password AS recSumField3 "
           + "FROM item INNER JOIN account ON (item.itemID = account.itemID)", null);

	        // The row count is used only as the list's starting capacity.
	        aItems = new ArrayList<ComboEntry>(rResultSet.getCount());
	        
           if (rResultSet.moveToFirst()) {
               do {
                  ComboEntry item = new ComboEntry();
                  
                  SecretValue cgName = new SecretValue();
                  cgName.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recItemName")));
   	   
                  long entryType = rResultSet.getLong(rResultSet.getColumnIndex("recType"));
   	            
                  // The query sets recType to '1' for pin rows and '2' for account rows; pins are
                  // recognised through BaseEntry.TYPE_PIN and accounts through the literal 2.
                  if (entryType == BaseEntry.TYPE_PIN) {
                	  
                      SecretValue cgCode = new SecretValue();
			    	  cgCode.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recSumField1")));
	                  
                	  item.setPin(cgName.value, rResultSet.getLong(rResultSet.getColumnIndex("recItemPk")), entryType, 
                			  rResultSet.getLong(rResultSet.getColumnIndex("recPk")), 
                			  cgCode.value);

                  } else if (entryType == 2) {
                	  
                	  SecretValue cgUser = new SecretValue();
			    	  cgUser.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recSumField2")));

			    	  SecretValue cgPassword = new SecretValue();
			    	  cgPassword.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recSumField3")));

                	  item.setAccount(cgName.value, rResultSet.getLong(rResultSet.getColumnIndex("recItemPk")), entryType, 
                			  rResultSet.getLong(rResultSet.getColumnIndex("recPk")),
                			  cgUser.value, cgPassword.value);

                  }
                  
                  // sorted insert by title, appended if no later title exists
                  int ii;
                  // Finds the first existing title that sorts after the new one, ignoring case.
                  // With [Apple, Cherry] and a new "banana", Apple compares greater than zero and
                  // Cherry less, so insertAt becomes 1, giving [Apple, banana, Cherry]. Equal
                  // titles never compare below zero, so a later row goes after its equals.
                  int insertAt = -1;
                  
                  for (ii = 0; ii < aItems.size(); ii++) {
                	  if (item.title.value.compareToIgnoreCase(aItems.get(ii).title.value) < 0) {
                		  insertAt = ii;
           			      break;
           		    }
	   		    }
                  
                  if (insertAt == -1) {
	   				aItems.add(item);
           		  } else {
           			aItems.add(insertAt, item);
           		  }
                  
               } while (rResultSet.moveToNext());
           }

           rResultSet.close();

           } catch (SQLException e) {
               new StringBuilder("getAllComboEntries() SQLException: ").append(e.getMessage());
           } catch (Exception e) {
               new StringBuilder("getAllComboEntries() Exception: ").append(e.getMessage());
           }
           // returns an empty collection if no entry exists...
           return aItems;
    }
   	
   	public final boolean deletePinByPk(int encryptionKey, long pkPin) {
   		// Reads the full row first only to learn the item key (itemFk) needed to delete the item
   		// row. A row that is missing or fails to load gives false.
   		PinEntry cgPin = getPinEntry(encryptionKey, pkPin);
   		if (cgPin != null) {
   			return deletePinEntry(cgPin);
   		} else {
   			return false;
   		}
   	}
   	
   	public final boolean deleteAccountByPk(int encryptionKey, long pkAccount) {
   		// Reads the full row first only to learn the item key (itemFk) needed to delete the item
   		// row. A row that is missing or fails to load gives false.
   		AccountEntry cgAccount =
   		getAccountEntry(encryptionKey, pkAccount);
   		if (cgAccount != null) {
   			return deleteAccountEntry(cgAccount);
   		} else {
   			return false;
   		}
   	}
   	
       // Deletes the account row and then its item row.
   	public final boolean deleteAccountEntry(AccountEntry cgAccount) {
        boolean boolSuccess = false;
        try {
    	   long iRowsDeleted = 0;
    	   // The account delete and the item delete share this transaction. Only the account row
    	   // count decides the commit; the boolean from deleteItemEntry is not checked.
    	   database.beginTransaction();
    	   // pk holds the account key and itemFk the item key, as readAccountEntry fills them.
    	   String selection = "accountID=" + cgAccount.pk;
           iRowsDeleted = database.delete("account", selection, null);
           if (iRowsDeleted == 1) {
        	   deleteItemEntry(cgAccount.itemFk);
        	   boolSuccess = true;
           } else {
        	   new StringBuilder("deleteAccountEntry() removed ").append(iRowsDeleted).append(" rows in account table");
           }
           if (boolSuccess) {
        	   database.setTransactionSuccessful();
           }
        } catch (SQLException e) {
        	new StringBuilder("deleteAccountEntry() SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("deleteAccountEntry() Exception: ").append(e.getMessage());
        } finally {
        	database.endTransaction();
        }  	
        return boolSuccess;
   	}
   	
       // Deletes the pin row and then its item row.
   	public final boolean deletePinEntry(PinEntry cgPin) {
        boolean boolSuccess = false;
        try {
     	   long iRowsDeleted = 0;
     	   database.beginTransaction();
     	   // pk is the pin key and itemFk the item key, as readPinEntry fills them; the item row
     	   // is removed only when exactly one pin row went.
     	   String selection = "pinID=" + cgPin.pk;
            iRowsDeleted = database.delete("pin", selection, null);
            if (iRowsDeleted == 1) {
         	   deleteItemEntry(cgPin.itemFk);
         	   boolSuccess = true;
            } else {
         	   new StringBuilder("deletePinEntry() removed ").append(iRowsDeleted).append(" rows in pin table");
            }
            if (boolSuccess) {
         	   database.setTransactionSuccessful();
            }
         } catch (SQLException e) {
         	new StringBuilder("deletePinEntry() SQLException: ").append(e.getMessage());
         } catch (Exception e) {
         	new StringBuilder("deletePinEntry() Exception: ").append(e.getMessage());
         } finally {
         	database.endTransaction();
         }        
         return boolSuccess;
   	}
   	
   	public final PinEntry getPinEntry(int encryptionKey, long pkPin) {
        PinEntry cgPin = null;
        Cursor rResultSet = null;
        try {
           // Joins the pin with its item by pinID. Any count other than one, including zero for an
           // unknown key, gives null.
           String strSQL = 
        		   "SELECT item.itemID AS recItemPk, " 
        		   + "item.name AS recItemName, "
        		   + "pin.pinID AS recPk, "
        		   + "'1' AS recType, "
        		   + "pin.itemID AS recPinItemFk, "
        		   + "pin.code AS recPinCode, "
        		   + "pin.note AS recPinNote "
        		   + "FROM item INNER JOIN pin ON (item.itemID = pin.itemID) WHERE (pinID = ? )";
           String[] selectionArgs = { String.valueOf(pkPin) };
           rResultSet = database.rawQuery(strSQL, selectionArgs);
           int nResultCount = rResultSet.getCount();
           if (nResultCount == 1) {
              if (rResultSet.moveToFirst()) {
            	  cgPin = readPinEntry(encryptionKey, rResultSet);  
              }
           } else {
        	   new StringBuilder("getPinEntry_(_pkPin) - Cursor getCount returned ").append(nResultCount);
           }
           rResultSet.close();
        } catch (SQLException e) {
        	new StringBuilder("getPinEntry(_pkPin) SQLException: ").append(e.getMessage());
        } catch (Exception e) {
        	new StringBuilder("getPinEntry(_pkPin) Exception: ").append(e.getMessage());
        }
        return cgPin;
    }
   	
   	public final ArrayList<PinEntry> getAllPinEntries(int encryptionKey) {
     	   ArrayList<PinEntry> aList = null;
            Cursor rResultSet = null;

            try {
                
 	       // Selects every column readPinEntry reads; the list is null on failure, empty when no
 	       // pins exist, and kept ordered by title.
 	       rResultSet = database.rawQuery("SELECT item.itemID AS recItemPk, "
      			   + "item.name AS recItemName, "
      			   + "pin.pinID AS recPk, "
      			   + "'1' AS recType, "
      			   + "pin.itemID AS recPinItemFk, "
      			   + "pin.code AS recPinCode, "
      			   + "pin.note AS recPinNote "
       			   + "FROM item INNER JOIN pin ON (item.itemID = pin.itemID)",
                   null);

 	        aList = new ArrayList<PinEntry>(rResultSet.getCount());

            if (rResultSet.moveToFirst()) {

                do {
                    PinEntry cgPin = readPinEntry(encryptionKey, rResultSet); 

                    int ii;
                    int insertAt = -1;

                    for (ii = 0; ii < aList.size(); ii++) {
                 	  // Same ordered insertion as in getAllComboEntries: by title ignoring case,
                 	  // with ties kept in query order.
                 	  if (cgPin.title.value.compareToIgnoreCase(aList.get(ii).title.value) < 0) {
                 		  insertAt = ii;
            			  break;
            		    }
 	   		    }
                    
                    if (insertAt == -1) {
 	   				aList.add(cgPin);
            		} else {
            			aList.add(insertAt, cgPin);
            		}
                    
                } while (rResultSet.moveToNext());

            }

            rResultSet.close();

            } catch (SQLException e) {
                new StringBuilder("getAllPinEntries() SQLException: ").append(e.getMessage());
            } catch (Exception e) {
                new StringBuilder("getAllPinEntries() Exception: ").append(e.getMessage());
            }
            // returns an empty collection if no entry exists...
            return aList;
     }
   	
   	// Closes the database if it is open; always returns true
    public final boolean close() {
        
        // When the handle is null or already closed, nothing is released and true is still
        // returned.
        if (this.isOpen()) {
            try {
	    		// The database is closed first, then the three compiled statements.
	    		database.close();
	    		itemCountStatement.close();
	    		pinCountStatement.close();
	    		accountCountStatement.close();
	    		return true;
            } catch (SQLException e) {
				new StringBuilder("close() SQLException: ").append(e.getMessage());
	        } catch (Exception e) {
				new StringBuilder("close() Exception: ").append(e.getMessage());
			}
		}
        
		return true;
		
	}

    public final boolean updateAccountEntry(AccountEntry accountItem) {
        boolean boolResult = false;
        try {
            // The item row and the account row change together: the commit happens only when both
            // updates changed at least one row. accountItem needs itemPk for the item's where
            // clause and itemFk for the account's itemID; an entry from getAccountEntry has both
            // set.
            database.beginTransaction();
            if (updateItemEntry(accountItem)) {
                ContentValues values = accountToValues(accountItem);
                // pk is the account key, so this update touches only that account's row.
                String selection = "accountID=" + accountItem.pk;
                int rowsUpdated = database.update("account", values, selection, null);
                if (rowsUpdated > 0) {
                    boolResult = true;
                }
            }            
            if (boolResult) {
                database.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            new StringBuilder("updateAccountEntry(_cgAccount) SQLException: ").append(e.getMessage());
        } catch (Exception e) {
            new StringBuilder("updateAccountEntry(_cgAccount) Exception: ").append(e.getMessage());
        } finally {
            database.endTransaction();
        }
        return boolResult;
    }

    public final boolean updatePinEntry(PinEntry pinItem) {
        boolean boolResult = false;
        try {
            // Same pattern as updateAccountEntry: item row first, then the pin row by pinID,
            // committing only when both changed a row.
            database.beginTransaction();
            if (updateItemEntry(pinItem)) {
                ContentValues values = pinToValues(pinItem);
                String selection = "pinID=" + pinItem.pk;
                int rowsUpdated = database.update("pin", values, selection, null);
                if (rowsUpdated > 0) {
                    boolResult = true;
                }
            }
            if (boolResult) {
                database.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            new StringBuilder("updatePinEntry(_cgPin) SQLException: ").append(e.getMessage());
        } catch (Exception e) {
            new StringBuilder("updatePinEntry(_cgPin) Exception: ").append(e.getMessage());
        } finally {
            database.endTransaction();
        }
        return boolResult;
    }
   	
    // Returns the all objects if successful, null otherwise
   	public final ArrayList<AccountEntry> getAllAccountEntries(int encryptionKey) {
   		ArrayList<AccountEntry> aList = null;
           Cursor rResultSet = null;
           try {
       // Selects every column readAccountEntry reads; the list is null on failure, empty when no
       // accounts exist, and kept ordered by title the same way as the other list readers.
       rResultSet = database.rawQuery("SELECT item.itemID AS recItemPk, "
    		   + "item.name AS recItemName, "
    		   + "account.accountID AS recPk, "
    		   + "'2' AS recType, "
    		   + "account.itemID AS recAccountItemFk, "
    		   + "account.userID AS recAccountUserID, "
    		   + "account.password AS recAccountPassword, "
    		   + "account.domain AS recAccountDomain, "
    		   + "account.server AS recAccountServer, "
    		   + "account.note AS recAccountNote "    		   
   			   + "FROM item INNER JOIN account ON (item.itemID = account.itemID)",
               null);
       
           aList = new ArrayList<AccountEntry>(rResultSet.getCount());
           
       if (rResultSet.moveToFirst()) {
           do {
               
               AccountEntry cgAccount = readAccountEntry(encryptionKey, rResultSet);
                
           int ii;
           int insertAt = -1;
           
           for (ii = 0; ii < aList.size(); ii++) {
  			
           	// Same ordered insertion as in getAllComboEntries: by title ignoring case, with ties
           	// kept in query order.
           	if (cgAccount.title.value.compareToIgnoreCase(aList.get(ii).title.value) < 0) {
           		insertAt = ii;
  			    break;
  		    }
			}
           
           if (insertAt == -1) {
 				aList.add(cgAccount);
  		  } else {
  			aList.add(insertAt, cgAccount);
  		  }
           
       } while (rResultSet.moveToNext());
   }

   rResultSet.close();

       } catch (SQLException e) {
           new StringBuilder("getAllAccountEntries() SQLException: ").append(e.getMessage());
       } catch (Exception e) {
           new StringBuilder("getAllAccountEntries() Exception: ").append(e.getMessage());
       }
       // returns an empty collection if no entry exists...
       return aList;
   	}
   	
    public final boolean isOpen() {
        return (database != null && database.isOpen());
    }
   	
   	public final Cursor getAllEntriesCursor() {
 	   // Returns an open cursor that the caller must close, with recItemPk, recItemName, recPk and
 	   // recType, the columns findMatchingCursor reads. No ORDER BY is given, so row order is left
 	   // to SQLite.
 	   return database.rawQuery("SELECT item.itemID AS recItemPk, "
   			   + "item.name AS recItemName, "
   			   + "pin.pinID AS recPk, "
    		   + "'1' AS recType "
    		   + "FROM item INNER JOIN pin ON (item.itemID = pin.itemID) "
    		   + "UNION "
    		   + "SELECT item.itemID AS recItemPk, "
    		   + "item.name AS recItemName, "
    		   + "account.accountID AS recPk, "
    		   + "'2' AS recType "
    		   + "FROM item INNER JOIN account ON (item.itemID = account.itemID)", null);
   	}
   	
   	// Returns the account with the given pk if successful, null otherwise
   	public final AccountEntry getAccountEntry(int encryptionKey, long pkAccount) {
   		AccountEntry cgAccountEntry = null;
           Cursor rResultSet = null;
           try {
              // Joins the account with its item by accountID. Any count other than one, including
              // zero for an unknown key, gives null.
              String sql =
            		  "SELECT item.itemID AS recItemPk, "
            	   + "item.name AS recItemName, "
            	   + "account.accountID AS recPk, "
            	   + "'2' AS recType, "
            	   + "account.itemID AS recAccountItemFk, "
            	   + "account.userID AS recAccountUserID, "
            	   + "account.password AS recAccountPassword, "
            	   + "account.domain AS recAccountDomain, "
            	   + "account.server AS recAccountServer, "
            	   + "account.note AS recAccountNote "
    			   + "FROM item INNER JOIN account ON (item.itemID = account.itemID) WHERE (accountID = ? )";
              String[] selectionArgs = { String.valueOf(pkAccount) };
              rResultSet = database.rawQuery(sql, selectionArgs);
              
              int nResultCount = rResultSet.getCount();
              if (nResultCount == 1) {
                 if (rResultSet.moveToFirst()) {
                     cgAccountEntry = readAccountEntry(encryptionKey, rResultSet);                      
                 }
              } else {
           	   new StringBuilder("getAccountEntry(_pkAccount) - Cursor getCount returned ").append(nResultCount);
              }
              rResultSet.close();
           } catch (SQLException e) {
           	new StringBuilder("getAccountEntry(_pkAccount) SQLException: ").append(e.getMessage());
           } catch (Exception e) {
           	new StringBuilder("getAccountEntry(_pkAccount) Exception: ").append(e.getMessage());
           }
           return cgAccountEntry;
   	}
   	
   	// Moves each account's domain into its note and clears the domain
   	public final void migrateAccountNotes(int encryptionKey) {
       try {
           // Reads every account with its item; names are still decrypted, although only domain,
           // note and recPk are used below.
           Cursor rResultSet = database.rawQuery("SELECT item.itemID AS recItemPk, "
        		   + "item.name AS recItemName, "
        		   + "account.accountID AS recPk, "
            	   + "'2' AS recType, "
            	   + "account.itemID AS recAccountItemFk, "
            	   + "account.userID AS recAccountUserID, "
            	   + "account.password AS recAccountPassword, "
            	   + "account.domain AS recAccountDomain, "
            	   + "account.server AS recAccountServer, "
            	   + "account.note AS recAccountNote "
    			   + "FROM item INNER JOIN account ON (item.itemID = account.itemID)", null);
       if (rResultSet.moveToFirst()) {
           do {               
        	   SecretValue domain = new SecretValue();
        	   domain.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recAccountDomain")));
        	   // Rows whose domain is already empty are skipped, so running the migration again
        	   // changes nothing for rows it has already moved.
        	   if (domain.value.length() > 0){        		   
        		   SecretValue note = new SecretValue();
        		   note.load(encryptionKey, rResultSet.getString(rResultSet.getColumnIndex("recAccountNote")));
           		// With domain "work" and note "shared" the note becomes "shared, work"; with an
           		// empty note it becomes just "work". The domain is then cleared.
           		if (note.value.length() == 0) {
           			note.value = domain.value;
           		} else {
           			note.value += ", " + domain.value;
           		}
           		domain.value = "";
           		ContentValues values = new ContentValues();
           		values.put("domain", domain.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
           		values.put("note", note.encryptToHex(CryptoUtil.KeyType.SECONDARY_KEY));
           		boolean boolResult = false;
           		long accountPk = rResultSet.getLong(rResultSet.getColumnIndex("recPk"));
           		try {
           			// Each account row is committed in its own transaction, so a failure on one
           			// row leaves rows already migrated in place.
           			database.beginTransaction();
           			if (database.update("account", values, "accountID=" + accountPk, null) > 0) {
           				boolResult = true;
           			}            
           			if (boolResult) {
           				database.setTransactionSuccessful();
           			}
            	} catch (Exception e) {
                    new StringBuilder("onUpgrade() Exception: ").append(e.getMessage());
            	} finally {
                    database.endTransaction();
                }
        	   }
           	} while (rResultSet.moveToNext());
       }
       rResultSet.close();
       } catch (SQLException e) {
           new StringBuilder("onUpgrade() SQLException: ").append(e.getMessage());
       } catch (Exception e) {
           new StringBuilder("onUpgrade() Exception: ").append(e.getMessage());
       }
   	}
   	
   	public final String getDatabasePath() {
 		// Context.getDatabasePath resolves the name inside the app's database directory, the same
 		// place SQLiteOpenHelper creates the file.
 		File dbPath = this.context.getDatabasePath(this.databaseName);
 		return dbPath.getAbsolutePath();
   	}
    
    public final boolean databaseExists() {
      // Tests only whether the file exists, not whether it holds valid tables; open calls this
      // before the helper can create the file.
      File dbFile = new File(getDatabasePath());
      return dbFile.exists();
    }
	
}
