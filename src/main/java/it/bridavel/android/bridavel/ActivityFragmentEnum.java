/*
 * Integer codes 0 to 7 naming menu sections, from none through profile, treatments, diary, promo
 * and beauty places to login, shared as constants.
 */
package it.bridavel.android.bridavel;

public interface ActivityFragmentEnum {
    public static final int MenuControllerNone=0;
    public static final int MenuControllerIlMioProfilo=1;
    public static final int MenuControllerITrattamenti=2;
    public static final int MenuControllerBellaSempre=3;
    public static final int MenuControllerDiario=4;
    public static final int MenuControllerPromo=5;
    public static final int MenuControllerBeautyPlaces=6;
    public static final int MenuControllerLogin=7;
}
