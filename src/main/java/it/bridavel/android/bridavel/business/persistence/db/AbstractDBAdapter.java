/*
 * Base for table adapters. It owns a SQLiteAssetHelper for the database named in DBAdapter and
 * holds the handle that open() obtains. Subclasses run rawQuery on getDatabase() and pass the
 * cursor to cursorToListData. That method reads the bean's property descriptors once and calls
 * cursorTo for each row. cursorTo fills each property whose name equals a column name, and
 * setProperty invokes the matching setter.
 */
package it.bridavel.android.bridavel.business.persistence.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.googlecode.openbeans.BeanInfo;
import com.googlecode.openbeans.Introspector;
import com.googlecode.openbeans.PropertyDescriptor;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AbstractDBAdapter
 * 
 * T class DTO
 * 
 */
public abstract class AbstractDBAdapter<T> implements DBAdapter {
	/* Format DB */
	protected static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	
	protected Context context;
	
	private SQLiteAssetHelper dbHelper;
	/**
	 * Null until open() runs; getDatabase returns this field, so any query made before open() gets
	 * null.
	 */
	private SQLiteDatabase database;

	/**
	 * Constructor
	 * @param context
	 */
	public AbstractDBAdapter(Context context) {
		this.context = context;
		dbHelper = new SQLiteAssetHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Open database
	 * writes
	 */
	public void open() {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Close db
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Return instance of database
	 * @return
	 */
	protected SQLiteDatabase getDatabase() {
		return database;
	}

	
	/**
	 * Return list of data
	 * @param cursor
	 * @return
	 */
	protected List<T> cursorToListData(Class<T> beanClass, Cursor cursor) {
        List<T> listDto = new ArrayList<T>();
        
        // Any reflection or cursor error is thrown to the caller, not taken for the end of the rows.
        try
        {
	        BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
	        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
	        
	        T objDto;
	        
	        // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs
	        // and an empty list is returned.
	        cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	objDto = cursorTo(props, beanClass, cursor);
	        	listDto.add(objDto);
	        	cursor.moveToNext();
	        }
        }
        catch (Exception e){
        	throw new RuntimeException(e);
        }

        return listDto;
    }
	
	protected String getSelectAllColumns(String tableName, String[] fields){
		String select = "SELECT ";
		for (String field : fields)
			select += tableName + "." + field + ",";
		
		// With tableName X and fields {a, b} the loop builds "SELECT X.a,X.b," and this swaps the
		// final comma for a space, giving "SELECT X.a,X.b ".
		if (select.length() > 0)
			select = select.substring(0, select.length() - 1) + " ";
		return select;
	}
	
	protected int count(String tableName, String countColumns, String where){
		int result = 0;
		
		Cursor cursor = null;
        
        try {
	        String columns = "*";
	        if (countColumns != null)
	        	columns = countColumns;
	        
	        // A null countColumns falls back to *, and where is appended as given: count("X",
	        // null, "a=1") runs select count(*) as count from X where a=1.
	        String query = "select count(" + columns + ") as count from " + tableName;
	        
	        if (where != null)
	        	query += " where " + where;
	        
	        cursor = getDatabase().rawQuery(query, null);
	        
	        cursor.moveToFirst();
	        // The result stays 0 if the query returns no row.
	        if (!cursor.isAfterLast()) {
	        	result = cursor.getInt(0);
	        }
        }
        finally
        {
        	if (cursor!=null)
        		cursor.close();
        }
        
        return result;
	}
	
	@SuppressLint("DefaultLocale")
	private void setProperty(Object obj, Class<?> propType, String propName, Object value) throws Exception{
		// The setter name is built from the property name, so age becomes setAge.
		String strMethod = "set" + propName.substring(0,1).toUpperCase() + propName.substring(1);
		if(propType.equals(boolean.class)){
			Integer boolSupport = (Integer)value;
			
			// Boolean values arrive as the Integer from getInt; 1 maps to true and any other value
			// to false.
			if (boolSupport == 1)
				obj.getClass().getMethod(strMethod, propType).invoke(obj, Boolean.TRUE);
			else
				obj.getClass().getMethod(strMethod, propType).invoke(obj, Boolean.FALSE);
		}
		else{
			obj.getClass().getMethod(strMethod, propType).invoke(obj, value);
		}
	}
	
	protected T cursorTo(PropertyDescriptor[] props, Class<T> beanClass, Cursor cur) throws Exception{
		Class<?> propType;	
		int indexColumn;
		// Needs an accessible no-argument constructor, or newInstance throws and cursorToListData
		// wraps the error in a RuntimeException.
		T dto = beanClass.newInstance();

		for (PropertyDescriptor propertyDesc : props) {
			String propertyName = propertyDesc.getName();
			indexColumn = cur.getColumnIndex(propertyName);
			// getColumnIndex gives -1 when no column has this name, so properties without a column
			// keep their defaults.
			if(indexColumn >= 0){
				propType = propertyDesc.getPropertyType();
				// Properties of types other than String, int, boolean and double are skipped even
				// when a column matches.
				if(propType.equals(String.class)){
					setProperty(dto, propType, propertyName, cur.getString(indexColumn));
				} 
				else if(propType.equals(int.class)){
					setProperty(dto, propType, propertyName, cur.getInt(indexColumn));
				} 
				else if(propType.equals(boolean.class)){
					setProperty(dto, propType, propertyName, cur.getInt(indexColumn));
				} 
				else if(propType.equals(double.class)){
					setProperty(dto, propType, propertyName, cur.getDouble(indexColumn));
				}
			}
		}
		return dto;
	}

}
