package it.bridavel.android.bridavel.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formattazione di testi e date
 */
public class FormatterUtil {
	
	/* es. 25/12/2015 */
	private static final String DATE_FORMAT = "dd/MM/yyyy";
	/* es. venerdì 25 dicembre 2015 */
	private static final String DATE_FORMAT_EXTENDED = "EEEE d MMMM yyyy";
	
	private static final int MAGGIORE_ETA = 18;

	/**
	 * Mette in maiuscolo la prima lettera, il resto del testo resta com'è
	 * 
	 * @param text
	 * @return
	 */
	public static String capitalizeFirstLetter(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		
		return text.substring(0, 1).toUpperCase(Locale.ITALIAN) + text.substring(1);
	}
	
	/**
	 * Data in formato gg/mm/aaaa, stringa vuota se manca
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToString(Date date) {
		if (date == null) {
			return "";
		}
		
		return new SimpleDateFormat(DATE_FORMAT, Locale.ITALIAN).format(date);
	}
	
	/**
	 * Data estesa in italiano, stringa vuota se manca
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToStringExtended(Date date) {
		if (date == null) {
			return "";
		}
		
		return new SimpleDateFormat(DATE_FORMAT_EXTENDED, Locale.ITALIAN).format(date);
	}
	
	/**
	 * Ritorna {anno, mese, giorno}; il mese parte da 0 come in Calendar
	 * 
	 * @param date
	 * @return
	 */
	public static int[] getYearMonthDayFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) };
	}
	
	/**
	 * Vero se dalla data di nascita sono passati almeno 18 anni
	 * 
	 * @param birthDate
	 * @return
	 */
	public static boolean isMaggioreEta(Date birthDate) {
		Calendar maggioreEta = Calendar.getInstance();
		maggioreEta.setTime(birthDate);
		maggioreEta.add(Calendar.YEAR, MAGGIORE_ETA);
		
		return !maggioreEta.getTime().after(new Date());
	}
}
