/*
 * Opens the app's SQLite file through ORMLite and makes the search history table in it, both on
 * first creation and on upgrade.
 */
package com.taldario.parkapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taldario.parkapp.bean.SearchHistory;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class DBOrmHelper extends OrmLiteSqliteOpenHelper{

	/**
	 * 数据库版本
	 */
	private static final int VERSION = 2;

	/**
	 * 数据库
	 */
	private static final String DBNAME = "DDLifeSimple.db";
	String TAG="DBOrmHelper";
	Context context;
	public DBOrmHelper(Context context){
		// Raising VERSION above the stored version makes SQLite call onUpgrade on the next open.
		super(context, DBNAME,null, VERSION);
		this.context=context;
	}
	@Override
	public void onCreate(SQLiteDatabase db,ConnectionSource cs) {
		try {
			Log.w(TAG, "数据库onCreate");
			// Errors are only printed, so opening the database goes on even if the table is not
			// made.
			TableUtils.createTable(cs, SearchHistory.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,ConnectionSource cs,int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "数据库onUpgrade");
			// Creates the table only if it is missing, so rows kept from an older version stay.
			TableUtils.createTableIfNotExists(cs, SearchHistory.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
