package it.bridavel.android.bridavel.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.List;

/**
 * Dialog con la lista degli elementi tra cui scegliere; il tag passato a show() fa da titolo.
 * La scelta va al delegate.
 */
public class FilterDialogFragment extends DialogFragment {
	
	private List<String> items;
	private FilterDialogFragmentDelegate delegate;
	
	public void setItems(List<String> items) {
		this.items = items;
	}
	
	public void setDelegate(FilterDialogFragmentDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getTag());
		builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delegate.elementWasSelected(which, items.get(which));
			}
		});
		
		return builder.create();
	}
}
