/*
 * Loads the BEAUTY_TEST_QUESTION rows of one test, sorted by ordinal, as BeautyTestQuestion beans
 * through the reflection mapping of AbstractDBAdapter; open() must be called first.
 */
package it.bridavel.android.bridavel.business.persistence;

import android.content.Context;
import android.database.Cursor;

import it.bridavel.android.bridavel.business.persistence.db.AbstractDBAdapter;
import it.bridavel.android.bridavel.dto.BeautyTestQuestion;

import java.util.List;

public class BeautyTestQuestionDBAdapter extends AbstractDBAdapter<BeautyTestQuestion> {
	
	public BeautyTestQuestionDBAdapter(Context context) {
		super(context);
	}
	
    /**
     * Return list of data
     * @param idBeautyTest
     * @return
     */
    public List<BeautyTestQuestion> findAll(int idBeautyTest){
    	Cursor cursor = null;
        
        try {
	        Class<BeautyTestQuestion> beanClass = BeautyTestQuestion.class;
	        String query = 
	        	"select * from BEAUTY_TEST_QUESTION " +
				"where idBeautyTest = ? "+
				"order by ordinal";
	        
	        // The id is bound to the ? placeholder as a string; a test id with no rows gives an
	        // empty list, not null.
	        cursor = getDatabase().rawQuery(
	    			query, 
	    			new String[]{String.valueOf(idBeautyTest)});
	        
	        return cursorToListData(beanClass, cursor);
        }
        finally
        {
        	if (cursor!=null)
        		cursor.close();
        }
    }

}
