package com.app.sqlwrapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Класс содержит функции управления SQL-базами данных на Androidstudio.
 * <br>Любая функция, в которой используется экземпляр класса, начинается с обращения к экземпляру класса - openDatabase()
 * <br>В конце каждой функции экземпляр закрывается - closeDatabase() - обязательно иначе ошибка
 * 
 */
public class SQL_DataBaseWrapper {
	
	/**
	 * Определяет доступность к базе
	 * @return возвращает статус соединения
	 */
	public static boolean isBaseOpen() {
		
		boolean base_status;
		base_status = SQL_DataBaseManager.getInstance().openDatabase().isOpen();
		SQL_DataBaseManager.getInstance().closeDatabase();
		return base_status;		
	}
	
	/**
	 * Записывает переданное значение в таблицу по указанной колонке
	 * @param _value добавляемое значение
	 * @param _columnName поле таблицы
	 * @param _baseName имя таблицы
	 */
	public static void AddNewValue(String _value, String _columnName, String _baseName) {
		
		SQLiteDatabase con = SQL_DataBaseManager.getInstance().openDatabase();

		ContentValues cv = new ContentValues();
		cv.put(_columnName, _value);
		
		con.insert(_baseName, null, cv);
		SQL_DataBaseManager.getInstance().closeDatabase();
		
	}

	/**
	 * Возвращает строки из таблицы по переданному условию
	 * @param _con обращение к экземпляру класса
	 * @param _columns колонки таблицы
	 * @param _class_selection параметр выборки
	 * @param _baseName имя таблицы
	 * @return возвращаемый методом курсор
	 */
	public static Cursor GetValues(SQLiteDatabase _con, String[] _columns, String _class_selection, String _baseName) {
		
		Cursor cursor_values = _con.query(_baseName, _columns, _class_selection, null, null, null, null);
		
		return cursor_values;
		
	}
	
	/**
	 * Возвращает данные из таблицы по переданному условию.
	 * Можно использовать для кривых запросов, аналогично с GetValues(..)
	 * @param _con обращение к экземпляру класса
	 * @param _selection условие поиска
	 * @return возвращаемый методом курсор
	 */
	public static Cursor GetRawValues(SQLiteDatabase _con, String _selection) {
		
		Cursor cursor_values;
		
		cursor_values = _con.rawQuery(_selection, null);
		
		return cursor_values;
		
	}
		
	/**
	 * Функция удаляет из таблицы базы данных выбранное значение по заданным полям
	 * @param _columnName поле таблицы
	 * @param _class_selection параметр выборки
	 * @param _nameExternalClass_Id параметр, для соблюдения связи между родителем и дочерью
	 * @param _baseName имя таблицы
	 */
	public static void DeleteValues(String _columnName, String _class_selection, String _nameExternalClass_Id, String _baseName) {
		
		SQLiteDatabase con = SQL_DataBaseManager.getInstance().openDatabase();

		con.beginTransaction();

		try {
			if (_columnName == null && _class_selection == null) {
				con.delete(_baseName, null, null);
			}
			else {
				con.delete(_baseName, _columnName + _nameExternalClass_Id + _class_selection,
						null);
			}
		con.setTransactionSuccessful();
		} catch (SQLException e) {
			// ошибка
			throw e;
		} finally {
			con.endTransaction();
			SQL_DataBaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Выполняет переданный запрос в базе данных.
	 * @param _sql_selection выполняемый запрос
	 */
	public static void ExecuteQuery(String _sql_selection) {
		
		SQLiteDatabase con = SQL_DataBaseManager.getInstance().openDatabase();
		
		try {
			con.execSQL(_sql_selection);
		} finally {
			SQL_DataBaseManager.getInstance().closeDatabase();
		}
		
	}
	
	/**
	 * Вывод данных из переданного курсора.
	 * <p>Написано только в качестве примера вывода данных</p>
	 * @param _c обращение к экземпляру класса
	 */
	public static void ShowValues(Cursor _c) {
		
		long _id_class;
		long _year_class;
		String _numberClass_class;
				
		while (_c.moveToNext()) {
		_id_class = _c.getLong(0);
		_year_class = _c.getLong(1);
		_numberClass_class = _c.getString(2);
		
		}

	}
	
	/**
	 * Возвращает последний id, выбранный с помощью запроса <i>SELECT MAX(tID) FROM 'tableName'</i>
	 * @param _cursor курсор, полученный из запроса
	 * @return полученное значение id
	 */
	public static int GetLastIndex(Cursor _cursor) {
		
		int _lastIdexValue = 1;
		
		while (_cursor.moveToNext()) {
			
				String str = _cursor.getString(0);
				
				// пустая таблица: MAX(..) возвращает NULL
				if (str == null) continue;
				
				try {
			        _lastIdexValue = Integer.parseInt(str);
			    } catch (NumberFormatException e) {
			       // не число
			    }
			}
			_cursor.close();
			return(_lastIdexValue);
	}
	
	/**
	 * Возвращает количество записей в переданной таблице
	 * @param _table_name имя таблицы
	 * @return полученное значение количества записей
	 */
	public static long GetCount(String _table_name) {
		
		long count = 0;
		SQLiteDatabase con = SQL_DataBaseManager.getInstance().openDatabase();
		
		try {
			Cursor cursor = con.rawQuery("SELECT COUNT(*) FROM " + _table_name + " WHERE 1", null);
		    if(cursor.getCount() > 0) {
		            cursor.moveToFirst();
		            count = cursor.getInt(0);
		    } else
		            count = -1;
		    cursor.close();
		} catch (NullPointerException e) { 
			
	        count = 0;
	    } finally {
		SQL_DataBaseManager.getInstance().closeDatabase();
	    } 
		
		return count;
	}

}
