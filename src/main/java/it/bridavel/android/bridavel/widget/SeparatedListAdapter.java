/*
 * Flattens several section adapters into one list in which each section contributes a header row
 * followed by its own rows. Each positional method walks the sections in insertion order,
 * subtracting count + 1 per section until the position falls inside one. View types are numbered
 * with 0 for headers and then in consecutive blocks, one per section, so recycled views never
 * cross adapters.
 */
package it.bridavel.android.bridavel.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lista divisa in sezioni: per ogni sezione una riga di intestazione, presa dall'adapter delle
 * intestazioni, seguita dalle righe del suo adapter. Le intestazioni non sono selezionabili.
 * 
 * T tipo dell'intestazione
 */
public class SeparatedListAdapter<T> extends BaseAdapter {
	
	public final static int TYPE_SECTION_HEADER = 0;
	
	/**
	 * LinkedHashMap keeps sections in the order addSection received them, which must match the
	 * header adapter's order used by getView.
	 */
	private final Map<T, Adapter> sections = new LinkedHashMap<T, Adapter>();
	private final ArrayAdapter<T> headers;
	
	public SeparatedListAdapter(Context context, ArrayAdapter<T> headers) {
		this.headers = headers;
	}
	
	public void addSection(T section, Adapter adapter) {
		this.headers.add(section);
		this.sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		for (T section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// intestazione o elemento della sezione
			if (position == 0) return section;
			// Example: sections A with 2 rows and B with 1 give positions 0 A header, 1-2 A rows,
			// 3 B header, 4 B row; for 4, A's size 3 leaves 1, which is B's row 0.
			if (position < size) return adapter.getItem(position - 1);
			
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (T section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) return TYPE_SECTION_HEADER;
			// With A using 1 view type and B using 2, A's rows get type 1 and B's rows get types 2
			// or 3, matching getViewTypeCount 1+1+2 = 4.
			if (position < size) return type + adapter.getItemViewType(position - 1);
			
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (T section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) return headers.getView(sectionnum, convertView, parent);
			if (position < size) return adapter.getView(position - 1, convertView, parent);
			
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
