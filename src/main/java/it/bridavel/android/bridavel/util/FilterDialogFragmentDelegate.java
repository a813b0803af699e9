package it.bridavel.android.bridavel.util;

/**
 * Riceve l'elemento scelto in un FilterDialogFragment
 */
public interface FilterDialogFragmentDelegate {
	
	public void elementWasSelected(int position, CharSequence value);
}
