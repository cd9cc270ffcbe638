package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Класс описывает методы работы с БД.
 * <p>Вызвать метод <i>intialize</i> для инициализации класса</p>
 * 
 */
public class SQL_DataBaseManager {
	
	private static SQL_DataBaseManager instance;
	private static SQL_DataBaseHelper helperData;
	
	private AtomicInteger mOpenCounter = new AtomicInteger();
	SQLiteDatabase db = null;

	/**
	 * Способ вызывать из статического метода initialize, чтобы не давать ссылки на SQL_DataBaseHelper снаружи
	 * @param context
	 * @param _dataBaseName имя базы данных
	 * @param _table_list список таблиц в БД (ключь - имя таблицы, значение - мета-данные)
	 * @param _dataBaseVer версия базы данных
	 */
	public SQL_DataBaseManager(Context context, String _dataBaseName, Map<String, String> _table_list, int _dataBaseVer) {
		helperData = new SQL_DataBaseHelper(context, _dataBaseName, _table_list, _dataBaseVer);
	}
	
	/**
	 * Метод инициализации класса
	 * @param context
	 * @param _dataBaseName имя базы данных
	 * @param _table_list список таблиц в БД (ключь - имя таблицы, значение - мета-данные)
	 * @param _dataBaseVer версия базы данных
	 */
	public static synchronized void initialize(Context context, String _dataBaseName, Map<String, String> _table_list, int _dataBaseVer) {	
		if (instance == null) {
			instance = new SQL_DataBaseManager(context, _dataBaseName, _table_list, _dataBaseVer);
		}
	}
	
	/**
	 * Возвращает экземпляр класса <i>SQL_DataBaseManager</i>
	 * @return экземпляр класса SQL_DataBaseManager
	 */
	public static synchronized SQL_DataBaseManager getInstance() {
		if (instance == null) {
            throw new IllegalStateException("SQL_DataBaseWrapper" +
                    " is not initialized, call initialize(..) method first.");
        }
		
        return instance;
	}
	
	/**
	 * Возвращает указатель на базу данных. После выполнения работы с базой данных 
	 * и при выходе из активности необходимо вызывать метод <i>closeDatabase()</i>
	 * @return указатель на базу данных
	 */
	
	public synchronized SQLiteDatabase openDatabase() {
		
		if (mOpenCounter.incrementAndGet() == 1) {
			// Opening new database
			db = helperData.getWritableDatabase();
		}
		
		return db;
	}
	
	/**
	 *  Закрывает указатель на базу данных.
	 */
	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			db.close();
			
		}
	}
}
