/*
 * Loads every row of BEAUTY_TEST, sorted by its ordinal column, as BeautyTest beans; the adapter
 * must be opened first, and the cursor is closed after mapping even on failure.
 */
package it.bridavel.android.bridavel.business.persistence;

import android.content.Context;
import android.database.Cursor;

import it.bridavel.android.bridavel.business.persistence.db.AbstractDBAdapter;
import it.bridavel.android.bridavel.dto.BeautyTest;

import java.util.List;

public class BeautyTestDBAdapter extends AbstractDBAdapter<BeautyTest> {
	
	public BeautyTestDBAdapter(Context context) {
		super(context);
	}
	
    /**
     * Return list of data
     * @return
     */
    public List<BeautyTest> findAll(){
    	Cursor cursor = null;
        
        try {
	        Class<BeautyTest> beanClass = BeautyTest.class;
	        String query = 
	        	"select * from BEAUTY_TEST " +
				"order by ordinal";
	        
	        // No selection arguments are passed, since the query has no placeholders.
	        cursor = getDatabase().rawQuery(
	    			query, 
	    			null);
	        
	        return cursorToListData(beanClass, cursor);
        }
        finally
        {
        	if (cursor!=null)
        		cursor.close();
        }
    }
}
