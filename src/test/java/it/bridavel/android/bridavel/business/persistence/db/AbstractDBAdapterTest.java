/*
 * Feeds a MatrixCursor into cursorToListData and checks how columns land on the Row bean. Each
 * column sets the property of the same name, reading int, double and 0/1 boolean values. Anything
 * the mapping does not read is left as the bean had it.
 */
package it.bridavel.android.bridavel.business.persistence.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractDBAdapterTest {

	/**
	 * cursorToListData builds one Row for each cursor row and fills it through these get/set
	 * pairs.
	 */
	public static class Row {
		private String title;
		private int ordinal;
		private boolean selected;
		private double weight;
		/**
		 * No column has this name, so it should keep this value.
		 */
		private String missing = "default";
		/**
		 * The date column holds text, which the mapping does not turn into a Date.
		 */
		private Date date;

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public int getOrdinal() { return ordinal; }
		public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
		public boolean isSelected() { return selected; }
		public void setSelected(boolean selected) { this.selected = selected; }
		public double getWeight() { return weight; }
		public void setWeight(double weight) { this.weight = weight; }
		public String getMissing() { return missing; }
		public void setMissing(String missing) { this.missing = missing; }
		public Date getDate() { return date; }
		public void setDate(Date date) { this.date = date; }
	}

	@Test
	public void columnsFillTheBeanPropertiesOfTheirName() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "title", "ordinal", "selected", "weight", "date", "other" });
		// The column "other" matches no property. The second row holds a null title and 2 in the
		// boolean column.
		cursor.addRow(new Object[] { "Viso", 2, 1, 3.5, "2015-04-01 10:00:00", "x" });
		cursor.addRow(new Object[] { null, 1, 2, 0, null, "y" });
		// The empty braces make an anonymous subclass of the adapter, which is all that is needed
		// to call cursorToListData.
		List<Row> rows = new AbstractDBAdapter<Row>(RuntimeEnvironment.getApplication()) {
		}.cursorToListData(Row.class, cursor);
		// The rows are already built when the cursor is closed.
		cursor.close();

		assertEquals(2, rows.size());
		Row row = rows.get(0);
		assertEquals("Viso", row.getTitle());
		assertEquals(2, row.getOrdinal());
		assertTrue(row.isSelected());
		assertEquals(3.5, row.getWeight(), 0);
		// no column, or a type the mapping does not read: left as the bean has it
		assertEquals("default", row.getMissing());
		assertNull(row.getDate());
		// only 1 is true
		row = rows.get(1);
		assertNull(row.getTitle());
		assertEquals(1, row.getOrdinal());
		assertFalse(row.isSelected());
	}
}
