/*
 * Provides search suggestions for the app's entries. query accepts only the suggestion URIs, loads
 * all combo entries with the SECONDARY key, and ranks them by title with getMatchedEntries. It
 * returns the results as a MatrixCursor in the search manager's suggestion column layout. All
 * write and type operations throw.
 */
package com.zenvaria.codeguard.pro;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

public class CgSearchProvider extends ContentProvider
{
  private static final UriMatcher uriMatcher;
  
  static
  {
    uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
    
    // The bare suggestion path and the path with a trailing segment both map to code 0; query
    // rejects every other code.
    uriMatcher.addURI( "com.zenvaria.codeguard.pro.CgSearchProvider", SearchManager.SUGGEST_URI_PATH_QUERY, 0 );
    uriMatcher.addURI( "com.zenvaria.codeguard.pro.CgSearchProvider", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0 );
  }
  
  @Override
  public int delete( Uri uri, String selection, String[] selectionArgs )
  {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /**
   * Case-insensitive title search that puts prefix matches first and substring matches after, each
   * group in list order. The modified field of every entry is reset and reused as an "already
   * added" mark, so no entry appears twice. For "Ba" with titles Bank, Abacus and Car, the result
   * is Bank then Abacus. An empty search matches every entry in list order, and any exception
   * gives null.
   */
  public static ArrayList<ComboEntry> getMatchedEntries( ArrayList<ComboEntry> comboList, String searchString )
  {
    try
    {
      ArrayList<ComboEntry> matchedEntries = new ArrayList<ComboEntry>();
      
      searchString = searchString.toLowerCase().trim();
      
      for( ComboEntry combo : comboList )
      {
        combo.modified = false;
      }
      
      // entries starting with the search string come first
      for( ComboEntry combo : comboList )
      {
        if( combo.title.value.toLowerCase().startsWith( searchString ) )
        {
          matchedEntries.add( combo );
          combo.modified = true;
        }
      }
      
      for( ComboEntry combo : comboList )
      {
        if( !combo.modified && combo.title.value.toLowerCase().contains( searchString ) )
        {
          matchedEntries.add( combo );
          combo.modified = true;
        }
      }

      return matchedEntries;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  @Override
  public String getType( Uri uri )
  {
    throw new UnsupportedOperationException( "Not yet implemented" );
  }

  @Override
  public Uri insert( Uri uri, ContentValues values )
  {
    throw new UnsupportedOperationException( "Not yet implemented" );
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
  {
    int uriType = uriMatcher.match( uri );
    
    if( uriType != 0 )
    {
      throw new IllegalArgumentException( "Unknown Uri: " + uri );
    }

    // For the bare suggestion URI, the last segment is the suggestion path itself, and that text
    // is used as the search string.
    String matchText = uri.getLastPathSegment();
    
    String[] columns = new String [] {
        "_id",
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
        SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
        SearchManager.SUGGEST_COLUMN_QUERY
      };

    MatrixCursor cursor = new MatrixCursor( columns );
    
    ArrayList<ComboEntry> comboList = CgApplication.getInstance().database.getAllComboEntries( CryptoUtil.KeyType.SECONDARY_KEY );
    
    if( comboList != null )
    {
      ArrayList<ComboEntry> matchedList = getMatchedEntries( comboList, matchText );
      
      if( matchedList != null )
      {      
        for( ComboEntry entry : matchedList )
        {
          long   id = entry.itemPk;
          String iconResName = entry.type == BaseEntry.TYPE_PIN ? "pin_grey" : "account_grey";
          Uri    iconUri = Uri.parse( "android.resource://" + getContext().getPackageName() + "/drawable/" + iconResName );
          String text1 = entry.title.value;
          long   intentId = entry.itemPk;
          long   intentExtra = entry.type;
          // Pins show their code, type 2 shows its code and password joined by a space, and any
          // other type shows "?".
          String text2 = entry.type == BaseEntry.TYPE_PIN ? entry.code : 
            entry.type == 2L ? entry.code + " " + entry.password : "?";
          String intentQuery = matchText;
            
          // Values must follow the order of columns: the item key serves as both row id and intent
          // data id, and the entry type is the intent extra.
          cursor.addRow(new Object[ ] {id, iconUri, text1, text2, intentId, intentExtra, intentQuery});
        }
      }
    }
      
    return cursor;
  }

  @Override
  public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
  {
    throw new UnsupportedOperationException("Not yet implemented");
  }
}
