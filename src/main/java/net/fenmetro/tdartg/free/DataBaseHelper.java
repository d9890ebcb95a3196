/*
 * Gives read-only access to a dictionary database and read-write access to a separate
 * favorites/history database, both opened straight from a folder stored under the "dbpath"
 * preference. Every public query first checks dbOpened and otherwise calls openDataBase, so
 * callers may use any method without opening first; getCurrentDBVersion is the one exception.
 * Dictionary lookups use prefix ranges on lowercased text, and full-text searches over reference
 * articles and structure nodes are built as nested SELECTs, one level per search word. Favorites
 * and history rows store a copy of the word plus dict_id, and for reference items the caseword is
 * prefixed with the structure path from getPathString.
 */
package net.fenmetro.tdartg.free;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

public class DataBaseHelper extends SQLiteOpenHelper{
	Context _context;
    /**
     * Passed to the superclass as its database name, and also the file name opened under the
     * preference path in openDataBase.
     */
    private static String DB_NAME = "dict.db";
    private static String FAV_DB_NAME = "fav.db";
    /**
     * Dictionary handle, opened read-only; all lookups, structure walks and search queries run on
     * it.
     */
    private SQLiteDatabase myDataBase; 
    /**
     * Favorites and history handle, opened read-write; every insert, update, delete and VACUUM
     * goes here.
     */
    private SQLiteDatabase myFavDataBase;
    /**
     * Shortcut flag checked by each query before it tries openDataBase; set by openDataBase,
     * cleared by close, and recomputed by isOpened.
     */
    private boolean dbOpened = false;
    /**
     * When true, description queries read the descrblob column instead of descr; set once per
     * successful open from isDBEncrypted.
     */
    boolean isEncrypted = false;
 
    /**
     * Constructor
     * Keeps a reference to the passed context, used to read the database path from the preferences.
     * @param context
     */
    public DataBaseHelper(Context context) {
    	// Version 1 with empty onCreate and onUpgrade: the handles this class uses are opened
    	// directly by path in openDataBase, and the shown code never asks the superclass for a
    	// database.
    	super(context, DB_NAME, null, 1);
        this._context = context;
    } 
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    	
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    }
 
    @Override
    public synchronized void close() {
    	// Any exception is swallowed, so a failed close leaves dbOpened unchanged if it is thrown
    	// before that assignment.
    	try{
    		if(myDataBase != null)
    			myDataBase.close();
    		if(myFavDataBase != null)
    			myFavDataBase.close();
            dbOpened = false;
    	    super.close();
    	} catch (Exception e){
    	}
    }
    
    /**
     * Returns false instead of throwing, so the "dbOpened || openDataBase()" guard in each query
     * falls through to its null or no-op branch when the files are missing.
     */
    public boolean openDataBase() throws SQLException {
    	boolean result = true;
    	try{
    		// With no stored path the default is the empty string, so the files are looked up as
    		// "/fav.db" and "/dict.db".
    		String mdbpath = PreferenceManager.getDefaultSharedPreferences(_context).getString("dbpath", "");
    		// The favorites file is opened first; if the dictionary open then fails, the catch
    		// closes this handle so it does not stay open.
    		myFavDataBase = SQLiteDatabase.openDatabase(mdbpath+"/"+FAV_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        	myDataBase = SQLiteDatabase.openDatabase(mdbpath+"/"+DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        	// Set before isDBEncrypted runs, because that method would otherwise call openDataBase
        	// again.
        	dbOpened = true;
            isEncrypted = isDBEncrypted();
    	} catch (Exception e) {
    		if (myFavDataBase != null) myFavDataBase.close();
    		result = false; 
    	}
        return result;
    }

    /**
     * Direction 0 means all directions; any other value keeps only rows with that direction.
     * Returns at most 150 rows ordered by word, or null when the databases cannot be opened.
     */
    public Cursor fetchWordsByQuery(String qry, Integer direction) {
    	Cursor result;
    	if (this.dbOpened || this.openDataBase()) {
    		// upper bound for the prefix range search
    		char max_c = Character.MAX_VALUE; 
    		String hwordqry = qry.toLowerCase(Locale.getDefault()); 
    		if (direction.equals(0)) {
				result = this.myDataBase.rawQuery("SELECT " +
						"dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction " +
						 "FROM dictionary " +
						 "WHERE (dictionary.word >= ?) AND (dictionary.word < ?) " +
						 "ORDER BY dictionary.word " +
						 "LIMIT 150", new String[] {hwordqry, hwordqry + max_c});
			}
    		else { 
    			// The inner query caps the prefix matches at 10000 before filtering by direction,
    			// so for a very common prefix some matches in the requested direction can be left
    			// out.
    			result = this.myDataBase.rawQuery("SELECT " +
    					"dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction " +
    					"FROM (" +
    	 					"SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction " +
    	 					"FROM dictionary " +
    	 					"WHERE (dictionary.word >= ?) AND (dictionary.word < ?) " +
    	 					"LIMIT 10000" +
    	 					") AS dictionary " +
    	 					"WHERE (dictionary.direction = ?) " +
    	 					"ORDER BY dictionary.word " +
    	 					"LIMIT 150", new String[] {hwordqry, hwordqry + max_c, direction.toString()});
    		}
    	}
    	else
			result = null;
		return result;
		 
    }
     
	/**
	 * Exact match on word, without lowercasing the argument, returning at most one row; the fourth
	 * column is descrblob or descr depending on isEncrypted.
	 */
	public Cursor fetchDescrsByQueryNonCase (String qry) {
		if ((this.dbOpened) || (this.openDataBase())) {
		    	if (isEncrypted)
		    		return this.myDataBase.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE word = ? LIMIT 1", new String[] {qry});
		    	else
		            return this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE word = ? LIMIT 1", new String[] {qry});
		    	 
			}
	        else
	                return null;
	}
     
	/**
	 * Same columns as the word lookup, but selected by _id.
	 */
	public Cursor fetchDescrsByQuery (Integer qry) {
		if ((this.dbOpened) || (this.openDataBase())) {
	    	if (isEncrypted)
	    		return this.myDataBase.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[] {qry.toString()});
	    	else
	            return this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[] {qry.toString()});
		}
	    return null;
	}
        
    /**
     * Adds parentid to the by-id lookup, so callers can place a reference article in the structure
     * tree.
     */
    public Cursor fetchReferenceDescrsByQuery (Integer qry) {
		if ((this.dbOpened) || (this.openDataBase())) {
    		if (isEncrypted) 
    			return this.myDataBase.rawQuery("SELECT _id, word, caseword, descrblob, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {qry.toString()});
    		else
                return this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {qry.toString()});
		}
        return null;
    
    }

    /**
     * Each dict_id is kept at most once: an existing favorite only gets a new updatetime, and a
     * new one is inserted with the current time in milliseconds.
     */
    public void SetFavoriteItemByQuery(String word, String caseword, Integer direction, Integer dict_id, Boolean isreference) {
		if ((this.dbOpened) || (this.openDataBase())) {
			Cursor cur = this.myFavDataBase.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[] {dict_id.toString()});
			Long currdt = System.currentTimeMillis();
			if (cur.moveToFirst()) {
    			int idColumn = cur.getColumnIndex ("_id");
    			Integer id = cur.getInt (idColumn);
    			this.myFavDataBase.execSQL("UPDATE favorites SET updatetime=? WHERE _id=?", new Object[] {currdt, id});
    		}
    		else {
				 
				 
				 // Reference items get the structure path prepended to caseword, for example
				 // "Grammar  |  Verbs  |  to be"; if the dictionary row is not found, caseword is
				 // stored as given.
				 if (isreference) {
		    		 String path = "";
					 Cursor cur2 = myDataBase.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {dict_id.toString()});
					 if (cur2.moveToFirst()) {
	    				int parentidColumn = cur2.getColumnIndex ("parentid");
	    				Integer parentid = cur2.getInt (parentidColumn);
	    	    		path = this.getPathString(parentid);
	    	    		// getPathString returns "" for a top-level parent, and then no separator
	    	    		// is added.
	    	    		if (!path.equals("")) 
	    	    			path = path.concat("  |  ");
						caseword = path.concat(caseword);
					 }
					 cur2.close();
		    	    
				 }
				 this.myFavDataBase.execSQL("INSERT INTO favorites " +
				 		"(word, caseword, direction, dict_id, updatetime)" +
				 		" VALUES (?, ?, ?, ?, ?)", 
				 		new Object[] {word, caseword, direction, dict_id, currdt});
		    }
			 
			// Closed only after the insert or update, because the branch depends on whether this
			// cursor had a row.
			cur.close();
		}
    }

	/**
	 * Deletes every history row with that dict_id.
	 */
	public void RemoveWordFromHistory(Integer dict_id) {
		if ((this.dbOpened) || (this.openDataBase())) {
			this.myFavDataBase.execSQL("DELETE FROM history WHERE dict_id = ?", new Object[] {dict_id.toString()});			
		}
    }
    
    /**
     * True only if a favorites row has this dict_id; false also when the databases cannot be
     * opened.
     */
    public Boolean IsInFavorites(Integer dict_id) {
    	Boolean result = false;
		if ((this.dbOpened) || (this.openDataBase())) {
			Cursor cur = this.myFavDataBase.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[] {dict_id.toString()});
    		if (cur.moveToFirst()) {
    			result = true;
    		}
    		cur.close();
    	}
    	return result;
    }
    
    public void RemoveWordFromFavorite(Integer dict_id) {
		if ((this.dbOpened) || (this.openDataBase())) {
			this.myFavDataBase.execSQL("DELETE FROM favorites WHERE dict_id = ?", new String[] {dict_id.toString()});			
		}
    }
    
    /**
     * Mirrors SetFavoriteItemByQuery for the history table, except that an existing entry updates
     * every row with that dict_id, not just the first.
     */
    public void SetHistoryItemByQuery(String word, String caseword, Integer direction, Integer dict_id, Boolean isreference) {
		if ((this.dbOpened) || (this.openDataBase())) {
			Cursor cur = this.myFavDataBase.rawQuery("SELECT _id FROM history WHERE dict_id = ? ORDER BY caseword LIMIT 1", new String[] {dict_id.toString()});
			Long currdt = System.currentTimeMillis();
    		if (cur.moveToFirst()) {
    			this.myFavDataBase.execSQL("UPDATE history SET updatetime = ? WHERE dict_id = ?", new Object[] {currdt, dict_id});
    		}
    		else {
				 if (isreference) {
		    		 String path = "";
					 Cursor cur2 = myDataBase.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {dict_id.toString()});
					 if (cur2.moveToFirst()) {
	    				int parentidColumn = cur2.getColumnIndex ("parentid");
	    				Integer parentid = cur2.getInt (parentidColumn);
	    	    		path = this.getPathString(parentid);
	    	    		if (!path.equals("")) 
	    	    			path = path.concat("  |  ");
						caseword = path.concat(caseword);
					 }
					 cur2.close();
		    	    
				 }
				 this.myFavDataBase.execSQL("INSERT INTO history " +
				 		"(word, caseword, direction, dict_id, updatetime)" +
				 		" VALUES (?, ?, ?, ?, ?)", 
				 		new Object[] {word, caseword, direction, dict_id, currdt});
		     }
    		cur.close();
		}
    }

    /**
     * Newest first, capped at 600 rows.
     */
    public Cursor FetchHistory() {
		if ((this.dbOpened) || (this.openDataBase())) {
			return this.myFavDataBase.rawQuery("SELECT * FROM history ORDER BY updatetime DESC LIMIT 600", null);
    	}
		else
			return null;    	
    }
    
    /**
     * Alphabetical by word, capped at 600 rows.
     */
    public Cursor FetchFavorites() {
		if ((this.dbOpened) || (this.openDataBase())) {
			return this.myFavDataBase.rawQuery("SELECT * FROM favorites ORDER BY word ASC LIMIT 600", null);
    	}
		else
			return null;
    }
    
    public void ClearHistory() {
		if ((this.dbOpened) || (this.openDataBase())) {
	    	this.myFavDataBase.execSQL("DELETE FROM history", new Object[] {});
	    	// VACUUM after the bulk delete so the favorites/history file shrinks instead of
	    	// keeping the freed pages.
	    	this.myFavDataBase.execSQL("VACUUM", new Object[] {});
		}
    }
    
    public void ClearFavorites() {
		if ((this.dbOpened) || (this.openDataBase())) {
	    	this.myFavDataBase.execSQL("DELETE FROM favorites", new Object[] {});
	    	this.myFavDataBase.execSQL("VACUUM", new Object[] {});
		}
    }
    
    /**
     * Recomputes dbOpened from the real state of both handles, so a handle closed elsewhere is
     * noticed; true only if both exist and are open.
     */
    public boolean isOpened() {
    	if ((this.myDataBase != null) && (this.myFavDataBase != null)) {
        	if ((this.myDataBase.isOpen()) && (this.myFavDataBase.isOpen())) {
        		this.dbOpened = true;
        	}
        	else
        		this.dbOpened = false;
    	}
    	else
    		this.dbOpened = false;
    		return this.dbOpened;
    }
 
    /**
     * Children of a structure node, at most 150, ordered by ordernum then name. Passing 0 means
     * the top level: the single node whose parentid is 0 is looked up first and its children are
     * listed instead.
     */
    public Cursor fetchReferenceStructQuery(Integer parent_id) {
    	Cursor result = null;
    	if ((dbOpened) || (this.openDataBase())) {
    		if (parent_id.equals(0)) {
    			Cursor cur = this.myDataBase.rawQuery("SELECT _id FROM structure WHERE parentid=0 LIMIT 1", null);
    			cur.moveToFirst();
    			int idColumn = cur.getColumnIndex("_id");
        		Integer id = cur.getInt (idColumn);
        		cur.close();
        		result = this.myDataBase.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 150", new String[] {id.toString()});
    		}
    		else
    			result = this.myDataBase.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 150", new String[] {parent_id.toString()});
    	}
        return result;
    }
    
	/**
	 * Same root handling as fetchReferenceStructQuery, but returns dictionary articles attached to
	 * the node rather than child nodes.
	 */
	public Cursor fetchReferenceArticlesQuery(Integer parent_id) {
    	Cursor result = null;
    	if ((dbOpened) || (this.openDataBase())) {
    		if (parent_id.equals(0)) {
    			Cursor cur = this.myDataBase.rawQuery("SELECT _id FROM structure WHERE parentid=0 LIMIT 1", null);
    			cur.moveToFirst();
    			int idColumn = cur.getColumnIndex("_id");
        		Integer id = cur.getInt (idColumn);
        		cur.close();
    			result = this.myDataBase.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 150", new String[] {id.toString()});
    		}
    		else
    			result = this.myDataBase.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 150", new String[] {parent_id.toString()});
    	}
        return result;
    }
    
	public Cursor fetchReferenceStructureByName(String name) {
    	Cursor result;
    	if ((this.dbOpened) || (this.openDataBase())) {
    		char max_c = Character.MAX_VALUE; 
    		String hname = name.toLowerCase(Locale.getDefault()); 
			result = this.myDataBase.rawQuery("SELECT * FROM structure " +
					"WHERE (structure.name >= ?) AND (structure.name < ?) AND (structure.searchable='1') " +
					"ORDER BY ordernum, name ASC LIMIT 150", new String[] {hname, hname + max_c});
 
    		  
    	}
    	else
			result = null;
		return result;
	 
    }
    
    /**
     * Prefix search on article words, limited to rows with searchable='1', ordered by ordernum
     * then word.
     */
    public Cursor fetchReferenceArticlesByName(String name) {
    	Cursor result;
    	if ((this.dbOpened) || (this.openDataBase())) {
    		char max_c = Character.MAX_VALUE; 
    		String hname = name.toLowerCase(Locale.getDefault()); 
			result = this.myDataBase.rawQuery("SELECT * FROM dictionary " +
					"WHERE (dictionary.word >= ?) AND (dictionary.word < ?) AND (dictionary.searchable='1') " +
					"ORDER BY ordernum, word ASC LIMIT 150", new String[] {hname, hname + max_c});
    		  
    	}
    	else
			result = null;
		return result;
	 
    }
    
    /**
     * Builds the breadcrumb for a structure node by walking parentid links upward. A node's
     * casename is prepended only if its own parent is non-zero, so the root is left out. Example:
     * node 12 "Verbs" with parent 5 "Grammar" with parent 1 (root, parent 0) gives "Grammar  |
     * Verbs". Returns "" for parentid 0 and null when the databases cannot be opened.
     */
    public String getPathString(Integer parentid) {
    	Integer level = 0;
    	String result = "";
    	Integer intparentid = parentid; 
    	if ((dbOpened) || (this.openDataBase())) {
    		// walk up the structure tree, at most 7 levels
    		while ((intparentid != 0) && (level < 7)) { 
		    	Cursor cur = this.myDataBase.rawQuery("SELECT _id, casename, parentid FROM structure WHERE (_id = ?) LIMIT 1", new String[] {intparentid.toString()});
		    	if (cur.moveToFirst()) {
		    		int casenameColumn = cur.getColumnIndex ("casename");
		    		int parentidColumn = cur.getColumnIndex ("parentid");			    					    		
		    		intparentid = cur.getInt(parentidColumn);
		    		if (intparentid != 0) {
							if (!result.equals("")) {
								result = "  |  ".concat(result);
		    		}
		    			result = cur.getString(casenameColumn).concat(result);
		    		}
		
		    	}
		    	cur.close();
		    	level += 1;
		    }
		}
		else
			result = null; 
    	return result;
    }

    /**
     * Finds structure nodes containing every word of the query. Each word adds one nested level
     * that joins the previous result with structwordsindex and with up to 20 index words matching
     * that word as a prefix, so the levels intersect.
     */
    public Cursor fetchReferenceStructBySrchQuery(String searchqry) {
    	Cursor result;
    	if ((this.dbOpened) || (this.openDataBase())) {
    		char max_c = Character.MAX_VALUE;
    		StringTokenizer tokens = new StringTokenizer(searchqry," "); 
    		StringBuilder left_qry = new StringBuilder(500);
    		StringBuilder right_qry = new StringBuilder(500);
    		String[] wrd = new String[tokens.countTokens()*2]; 
    		Integer word_qty = 0; 
    		while (tokens.hasMoreTokens()){	 
    			StringBuilder newwrd = new StringBuilder(100);
    			wrd[word_qty] = tokens.nextToken();
    			for (Integer i = 0; i < wrd[word_qty].length(); i++ ) { 
    				char c = wrd[word_qty].charAt(i);
    				// Keeps only letters, digits, hyphens and apostrophes, so "don't!" becomes
    				// "don't" and "!!!" becomes "" and is skipped. The token is not lowercased
    				// here.
    				if (Character.isLetter(c) || Character.isDigit(c) || (c == '-') || (c == '\'')) 
    					newwrd.append(c);
    			}
    			wrd[word_qty] = newwrd.toString();
    			if (!wrd[word_qty].equals("")) { 
        			newwrd.append(max_c);
        			wrd[word_qty+1] = newwrd.toString(); 
			    	// The opening parts pile up on the left and the closing parts on the right, so
			    	// the first word's join is innermost and its two "?" come first in the text,
			    	// matching the order of wrd.
			    	left_qry.append("SELECT DISTINCT structure.* FROM (");
			    	right_qry.append(") AS structure, structwordsindex, (SELECT * FROM structwords " +
			    									"WHERE ((structwords.word >= ?) AND (structwords.word < ?)) LIMIT 20) AS structwords " +
			    									"WHERE (structure._id = structwordsindex.structid) " +
			    									"AND (structwords._id = structwordsindex.wordid) " +
			    									"ORDER BY structure.ordernum, structure.name ASC LIMIT 50");
			    	word_qty = word_qty + 2;

    			}
    		}
    		// Text with no word left after cleaning searches for nothing.
    		if (word_qty == 0) return null;
    		// For two words the text is "SELECT DISTINCT structure.* FROM (SELECT DISTINCT
    		// structure.* FROM (structure) AS structure, … word 1 … LIMIT 50) AS structure, … word
    		// 2 … LIMIT 50".
    		String qry = left_qry.toString().concat("structure").concat(right_qry.toString());
    		result = this.myDataBase.rawQuery(qry, Arrays.copyOf(wrd, word_qty)); 
	 
    	}
    	else
			result = null; 
		return result; 
    }
    
/**
 * Same word cleaning and nesting as fetchReferenceStructBySrchQuery, over dictionary articles
 * through the words and wordsindex tables; returns null when no word is left after cleaning.
 */
public Cursor fetchReferenceArticlesBySrchQuery(String searchqry) {
		Cursor result; 
		if ((this.dbOpened) || (this.openDataBase())) {
    		char max_c = Character.MAX_VALUE;
    		StringTokenizer tokens = new StringTokenizer(searchqry," "); 
    		StringBuilder left_qry = new StringBuilder(500);
    		StringBuilder right_qry = new StringBuilder(500);
    		String[] wrd = new String[tokens.countTokens()*2]; 
    		Integer word_qty = 0;
    		while (tokens.hasMoreTokens()){	 
    			StringBuilder newwrd = new StringBuilder(100);
    			wrd[word_qty] = tokens.nextToken();
				for (Integer i = 0; i < wrd[word_qty].length(); i++ ) {
					char c = wrd[word_qty].charAt(i);
    				if (Character.isLetter(c) || Character.isDigit(c) || (c == '-') || (c == '\'')) 
    					newwrd.append(c);
    			}
    			wrd[word_qty] = newwrd.toString();
    			if (!wrd[word_qty].equals("")) { 
        			newwrd.append(max_c);
        			wrd[word_qty+1] = newwrd.toString(); 
			    	left_qry.append("SELECT DISTINCT dictionary.* FROM (");
			    	right_qry.append(") AS dictionary, wordsindex, (SELECT * FROM words " +
			    									"WHERE ((words.word >= ?) AND (words.word < ?)) LIMIT 20) AS words " +
			    									"WHERE (words._id = wordsindex.wordid) " +
			    									"AND (dictionary._id = wordsindex.articleid) " +
			    									"ORDER BY dictionary.ordernum, dictionary.word ASC LIMIT 50");
			    	word_qty = word_qty + 2;

    			}
    		}
    		if (word_qty == 0) return null;
    		String qry = left_qry.toString().concat("dictionary").concat(right_qry.toString());
    		result = this.myDataBase.rawQuery(qry, Arrays.copyOf(wrd, word_qty)); 
		}
		else 
			result = null; 
		return result;
    }
    
    /**
     * Checks whether an object named 'words' exists, which the article search above joins. Returns
     * null, not false, when the databases cannot be opened.
     */
    public Boolean hasExtRefSearchTables() {
    	Boolean result = null;
    	if ((this.dbOpened) || (this.openDataBase())) {
	    	Cursor cursor = this.myDataBase.rawQuery("SELECT DISTINCT name FROM sqlite_master WHERE name = 'words'", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true; 
					cursor.close();
				}
				else {
					result = false;  
					cursor.close();
				}
			}
			else
				result = false;
    	}
		return result; 
    }
    
    /**
     * The dictionary counts as encrypted when it contains a table named 'encrypted'; that table
     * also supplies the version read by getCurrentDBVersion.
     */
    public boolean isDBEncrypted() {
    	boolean result = false;
    	if ((this.dbOpened) || (this.openDataBase())) {
	    	Cursor cursor = this.myDataBase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'encrypted'", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true; 
					cursor.close();
				}
				else {
					result = false;  
					cursor.close();
				}
			}
    	}
		return result; 
	}
        
    /**
     * Unlike the other queries this never opens the databases; it returns 0 unless they are
     * already open and isEncrypted is set, and otherwise reads versionid from the first row of the
     * 'encrypted' table.
     */
    public int getCurrentDBVersion() {
    	int result = 0;
    	if ((this.dbOpened) && (this.isEncrypted)) {
	    	Cursor cursor = this.myDataBase.rawQuery("SELECT versionid FROM encrypted", null);
			if (cursor != null) {
				cursor.moveToFirst();
				int versionidColumn = cursor.getColumnIndex("versionid");
				result = cursor.getInt(versionidColumn);
				cursor.close();
			}
    	}
		return result; 
    }
}
