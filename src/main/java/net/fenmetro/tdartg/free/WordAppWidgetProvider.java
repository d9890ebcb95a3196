package net.fenmetro.tdartg.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.Random;

/**
 * Home-screen widget that shows a random dictionary entry; the Next button rebroadcasts to itself
 * to pick another.
 */
public class WordAppWidgetProvider extends AppWidgetProvider {
	public static String OPEN_WORD = "OpenWord";
	public static String NEXT_BUTTON_CLICK = "NextButtonClick";
	private SQLiteDatabase myDataBase;
	/**
	 * Number of array slots; only qtyToLook-1 of them are filled, so 29 candidates for the default
	 * 30.
	 */
	private int qtyToLook = 30;


	@Override
	  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.word_appwidget);
	    
		Intent intent = new Intent(context, WordAppWidgetProvider.class);
		intent.setAction(NEXT_BUTTON_CLICK);
		// Request code 0 and no flags, so all widget instances share one broadcast PendingIntent.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		views.setOnClickPendingIntent(R.id.widgetNextButton, actionPendingIntent);
	    
	    // These defaults remain on screen if the database cannot be opened or any step below
	    // throws.
	    String readyhtml = "Error while opening database. Please run the dictionary application and check if the dictionary installed.";
	    String caseword = "Error";
	    String refpath = "";

	    Integer dict_id = 0, parent_id = 0, direction = 0;
	    	    
	    boolean isEncrypted = false;
	    String word = "";
	    
	    String isReferenceS = context.getString(R.string.isreference);
	    boolean isreference;
		if (isReferenceS.equals("true")) {
			isreference = true;
		} else {
			isreference = false;
		}

	    try {
	    if (openDataBase(context)) {
			
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); //получаем экземпляр настроек, на них будут влиять параметры, указанные в preferences.xml.
    	//Текущее количество слов в БД.
    	int totalWordsCount = sp.getInt("dbwordscount", 0);

    	//Получаем установленное направление.
        String settingsDirection = sp.getString("widgetDirection", context.getString(R.string.direction1));
        //в количественном значении
        int setDir;
        // Any stored value other than direction1 counts as direction 2.
        if (settingsDirection.equals(context.getString(R.string.direction1))) { //если по умолчанию
		setDir = 1;
		} else { //если установлено что-то другое.
		setDir = 2;		
		}
		
		// An "encrypted" table marks a database whose descriptions are stored as blobs in
		// descrblob.
		Cursor cursor = myDataBase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'encrypted'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                isEncrypted = true;                
            }
            cursor.close();
        }
        
    	//Если текущее количество слов равно "0"
        if (totalWordsCount == 0) {
    		Cursor countCursor = myDataBase.rawQuery("SELECT MAX(_id) AS cnt FROM dictionary", null);
    		if (countCursor.moveToFirst()){
	    		int countColumn = countCursor.getColumnIndex("cnt");
	    		totalWordsCount = countCursor.getInt(countColumn);
	    	       	
	    		//Записываем количество строк в БД в настройки
	    		SharedPreferences.Editor editor = sp.edit();
	    		editor.putInt("dbwordscount", totalWordsCount); //записываем
	    		editor.commit(); //Сохраняем изменения
    		}
    		countCursor.close();
    	}

	    if (totalWordsCount > 0) {	    
			
			//инициализация массивов "кандидатов"
			int[] wordsFoundIDs = new int[qtyToLook];
			Integer[] wordsFoundDirs = new Integer[qtyToLook];
			Integer[] wordsParentIds = new Integer[qtyToLook];
			String[] wordsFoundCasewords = new String[qtyToLook];
			String[] wordsFoundWords = new String[qtyToLook];
			String[] wordsFoundDescrs = new String[qtyToLook];
			
			Cursor countCursor;
			String currDescr;
			Integer currDir, currID, parentidColumn, parentID=0;
			int descrColumn, idColumn, wordColumn, casewordColumn;
			String currWord;
			String currCaseword;					
			
			//В цикле дополняем массивы новыми значениями
			int tries = 0;
			for (int k = 0; k < qtyToLook-1 && tries++ < 10*qtyToLook; k++){
				
				Random randInt = new Random(); //Функция генератора случайных величин.
				// Yields 1..totalWordsCount, the highest _id included.
				Integer b = randInt.nextInt(totalWordsCount)+1; //Генерим случайное значение в диапазоне от 1 до [totalWordsCount]				
				if (isreference) {
					if (isEncrypted) {
					countCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descrblob, direction, parentid FROM dictionary WHERE _id=?",	new String[] {b.toString()});
				    } else {
					countCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id=?",	new String[] {b.toString()});
				    }
				} else {
					if (isEncrypted) {
					countCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE _id=?",	new String[] {b.toString()});
				    } else {
					countCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id=?",	new String[] {b.toString()});
				    }
				}
				
				if (countCursor.moveToFirst()){
		    		int dirColumn = countCursor.getColumnIndex("direction");
					
					if (isEncrypted) {
			    	// Читаем значение зашифрованного описания из БД
			    	descrColumn = countCursor.getColumnIndex("descrblob");
			    	byte[] descrbytes = countCursor.getBlob(descrColumn); //получаем шифр в байтах и их декрыптим
			        Decrypter decrypter = new Decrypter();
			        currDescr = decrypter.decrypt(descrbytes);	
				    } else {
				    // Читаем значение незашифрованного описания из БД
	                    int descrColumn1 = countCursor.getColumnIndex("descr");
			    	    currDescr = countCursor.getString(descrColumn1);
				    }

					currDir = countCursor.getInt(dirColumn);
					
					idColumn = countCursor.getColumnIndex("_id");
					currID = countCursor.getInt(idColumn);
					
					wordColumn = countCursor.getColumnIndex("word");
					currWord = countCursor.getString(wordColumn);
					
					casewordColumn = countCursor.getColumnIndex("caseword");
					currCaseword = countCursor.getString(casewordColumn);
					
					if (isreference) {
						parentidColumn = countCursor.getColumnIndex("parentid");
						parentID = countCursor.getInt(parentidColumn);
					}
										
					// Direction 0 entries match either setting.
					if ((currDir == setDir) || (currDir == 0)) { //добавляем в массив "кандидатов" только слова с соответствующим направлением или с 0-направлением
							//и записываем в массив	
							wordsFoundIDs[k] = currID;
							wordsFoundWords[k] = currWord;
							wordsFoundCasewords[k] = currCaseword;
							wordsFoundDescrs[k] = currDescr;
							wordsFoundDirs[k] = currDir;
							if (isreference) wordsParentIds[k] = parentID;
							tries = 0;
					} else {							
			             // Retries the same slot until 29 matching rows are found; 10*qtyToLook misses
			             // in a row end the loop, an empty slot then throws below and the error text stays.
			             k--; //Если текущий элемент не соответствует направлению, цикл выполняется следующий раз от данного значения  			
					}				
				} else {
					k--; //Если слово с таким _id не найдено, повторяем попытку для той же ячейки
				}
				countCursor.close();
			} 
			
			//На этом этапе в массивах "кандидатах" лежит по [qtyToLook-1] ячейке с учетом выставленного направления
			//Выводим слово с максимальным описанием
			int kmax = 0;
			// Stops before the last slot, which stays null and would throw on length(); a null
			// descr read from the database throws the same way.
			for (int k=0;k<qtyToLook-1;k++) {
				// Strict greater-than keeps the first of several equally long descriptions.
				if (wordsFoundDescrs[k].length() > wordsFoundDescrs[kmax].length()) {
					kmax = k;
				}				
			}
			
			dict_id = wordsFoundIDs[kmax];
			// Null for non-reference builds, since wordsParentIds is never filled there; handled
			// when put into the Bundle.
			parent_id = wordsParentIds[kmax];
			direction = wordsFoundDirs[kmax];				
        	word = wordsFoundWords[kmax];
			caseword = wordsFoundCasewords[kmax];
			readyhtml = wordsFoundDescrs[kmax];
			
			if (isreference) {
				// Runs while the database is still open; it queries the structure table.
				refpath = getPathString(parent_id);
			}			

		Bundle b = new Bundle(); //создаем переменную-контейнер.
			    		    	    		
		b.putString("descrhtml", readyhtml); //описание слова.
		b.putString("word", word); //слово который было найдено.
		b.putString("caseword", caseword); //слово который было найдено.
	    b.putInt("direction", direction);
    		      
	    b.putInt("dictid", dict_id); //_id слова в БД.
	    // Unboxing a null Integer here would throw, so null is mapped to 0.
	    b.putInt("parentid", parent_id == null ? 0 : parent_id);
	    
	    b.putBoolean("camefromwidget", true);
         //создаем новый интент, отображающий второй экран   
	    Intent wordIntent = new Intent(context, WordActivity.class);
	    wordIntent.putExtras(b); //помещаем переменную b как дополнительный параметр в этот "волшебный интент"
	    wordIntent.setAction(OPEN_WORD);
	    // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so each refresh
	    // opens the newly shown word.
	    PendingIntent actionPendingIntent1 = PendingIntent.getActivity(context, 0, wordIntent, PendingIntent.FLAG_UPDATE_CURRENT);        		
	    views.setOnClickPendingIntent(R.id.widgetArticle, actionPendingIntent1);
	    }
		
	    // When anything above throws, the catch below closes it instead.
	    closeDataBase(context);
	    }
		
		} catch (Exception ex1) { 
			closeDataBase(context);
				}
			String word_txt;
			if (isreference) {				
				// Reference builds prefix the title with the category path, e.g. "A | B | word".
				word_txt = refpath.concat(" | ").concat(caseword);
			} else {
				word_txt = caseword;
			}
			
			//Обрезаем длинный заголовок и добавляем три точки
			if (caseword.length() > 400) {
				word_txt = (word_txt.substring(0, 400)).concat("...");				
			}
		    views.setTextViewText(R.id.widgetWord, word_txt);
		    views.setTextViewText(R.id.widgetArticle, Html.fromHtml(readyhtml));

	    // Instruct the widget manager to update the widget
	    appWidgetManager.updateAppWidget(appWidgetIds, views);
	  }

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// getAction() may be null for some broadcasts, which would throw here.
		if (intent.getAction().equals(WordAppWidgetProvider.NEXT_BUTTON_CLICK)) {
			// Get all ids
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WordAppWidgetProvider.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			
			// Refreshes every instance of this widget, not only the one whose button was pressed.
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
	
	private void closeDataBase(Context context) {
		if(myDataBase != null)
			myDataBase.close();	    	
	}

	/**
	 * Returns false when no "dbpath" preference is set or opening fails; the file is always
	 * dict.db inside that directory.
	 */
	private boolean openDataBase(Context context) throws SQLException {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); //получаем экземпляр настроек, на них будут влиять параметры, указанные в preferences.xml.
	    	
			String myPath = sp.getString("dbpath", "");
			if (!myPath.equals(""))
	    		myDataBase = SQLiteDatabase.openDatabase(myPath + "/dict.db", null, SQLiteDatabase.OPEN_READONLY);
	    	else //путь к БД не задан
	    		return false;
		} catch (Exception ex1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Walks up the structure table from parentid, at most 7 levels, building the path from the
	 * root down.
	 */
	public String getPathString(Integer parentid) {
		Integer level = 0;
		String path = "";
		while ((!(parentid == 0)) && (level < 7)) {
			Cursor cur = myDataBase.rawQuery("SELECT _id, casename, parentid FROM structure WHERE (_id = ?) LIMIT 1", new String[] {parentid.toString()});
			if (cur.moveToFirst()) {
				int casenameColumn = cur.getColumnIndex("casename");
				int parentidColumn = cur.getColumnIndex("parentid");								
				
				parentid = cur.getInt(parentidColumn);
				// The node whose own parent is 0 is the root and its name is left out of the path.
				if (!(parentid == 0)) {
					if (!path.equals("")) {
						path = " | ".concat(path);						
					}
					path = cur.getString(casenameColumn).concat(path);
				}
			 }
			// When an id is missing, parentid is unchanged and the loop repeats the same query
			// until the 7-level limit ends it.
			cur.close();
			level = level + 1;
		}
		
		return path;
	}	
	
}
