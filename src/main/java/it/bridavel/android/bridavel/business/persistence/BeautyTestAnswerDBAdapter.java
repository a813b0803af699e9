/*
 * Reads and updates rows of BEAUTY_TEST_ANSWER through the database handle of AbstractDBAdapter,
 * so open() must be called on the adapter before either method. Rows come back as BeautyTestAnswer
 * beans, filled by matching column names to bean properties.
 */
package it.bridavel.android.bridavel.business.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.bridavel.android.bridavel.business.persistence.db.AbstractDBAdapter;
import it.bridavel.android.bridavel.dto.BeautyTestAnswer;

import java.util.List;

public class BeautyTestAnswerDBAdapter extends AbstractDBAdapter<BeautyTestAnswer> {
	
	public BeautyTestAnswerDBAdapter(Context context) {
		super(context);
	}
	
    /**
     * Return list of data
     * @param idBeautyTestQuestion
     * @return
     */
    public List<BeautyTestAnswer> findAll(int idBeautyTestQuestion){
    	// Declared outside the try so the finally block can close it even when the query or the
    	// row mapping throws.
    	Cursor cursor = null;
        
        try {
	        Class<BeautyTestAnswer> beanClass = BeautyTestAnswer.class;
	        String query = 
	        	"select * from BEAUTY_TEST_ANSWER " +
				"where idBeautyTestQuestion = ? ";
	        
	        cursor = getDatabase().rawQuery(
	    			query, 
	    			new String[]{String.valueOf(idBeautyTestQuestion)});
	        
	        return cursorToListData(beanClass, cursor);
        }
        finally
        {
        	if (cursor!=null)
        		cursor.close();
        }
    }
    
    public void updateSelected(boolean selected, int idBeautyTestAnswer){
    	ContentValues args = new ContentValues();
        // Stored as 1 or 0; when rows are read back, cursorTo turns 1 into true and any other
        // value into false.
        args.put("selected", selected ? 1 : 0);
        getDatabase().update("BEAUTY_TEST_ANSWER", args, "idBeautyTestAnswer='" + idBeautyTestAnswer + "'", null);
    }
}
