/*
 * Holds the app's custom permission names as string constants scoped to its package.
 */
package it.bridavel.android.bridavel;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="it.bridavel.android.bridavel.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="it.bridavel.android.bridavel.permission.MAPS_RECEIVE";
	}
}
