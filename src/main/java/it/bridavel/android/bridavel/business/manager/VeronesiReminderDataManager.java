/*
 * Supplies one of several fixed lists of health-check reminders, each a title, a message and a day
 * count, chosen from the logged-in user's age. The lists are built once, in the private
 * constructor, on the first getReminder call. getReminder needs LoginManager to report a logged-in
 * user with a stored birth date. If no one is logged in it returns null.
 */
package it.bridavel.android.bridavel.business.manager;

import android.content.Context;

import it.bridavel.android.bridavel.dto.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class VeronesiReminderDataManager {
	/**
	 * Immutable holder for one reminder. The default of 1 day is always overwritten, because the
	 * only constructor assigns every field.
	 */
	public final class VeronesiReminderData{
		private String title = "";
		private String reminder = "";
		private int days = 1;
		public VeronesiReminderData(String title, String reminder, int days){
			this.title = title;
			this.reminder = reminder;
			this.days = days;
		}
		
		
		public String getTitle() {
			return title;
		}
		public String getReminder() {
			return reminder;
		}
		public int getDays() {
			return days;
		}
	}
	
	private static VeronesiReminderDataManager instance = null;
	/**
	 * Fixed per-age lists filled once by the constructor. getReminder returns these same list
	 * objects, so any change a caller makes is seen by every later caller.
	 */
	private ArrayList<VeronesiReminderData> first = null;
	private ArrayList<VeronesiReminderData> second = null;
	private ArrayList<VeronesiReminderData> third = null;
	private ArrayList<VeronesiReminderData> fourth = null;
	private ArrayList<VeronesiReminderData> fifth = null;
	
	/**
	 * Each list gets three entries in insertion order, and callers see that order. The first list
	 * repeats one title at 20, 40 and 60 days. The second list is ordered 20, 60, 45, while the
	 * third, fourth and fifth are ordered 20, 45, 60.
	 */
	private VeronesiReminderDataManager() {
		first = new ArrayList<VeronesiReminderDataManager.VeronesiReminderData>();
		first.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel e la Fondazione Veronesi ti ricordono la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				20));
		first.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel e la Fondazione Veronesi ti ricordono la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				40));
		first.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel e la Fondazione Veronesi ti ricordono la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				60));
		
		second = new ArrayList<VeronesiReminderDataManager.VeronesiReminderData>();
		second.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel e la Fondazione Veronesi ti ricordono la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				20));
		second.add(new VeronesiReminderData(" pap test e hpv test",
				"Bridavel e la Fondazione Veronesi ti ricordono la salute! Ricordati di prenotare lo screening ginecologico con il Pap test e l'HPV test.",
				60));
		second.add(new VeronesiReminderData(" ecografia transvaginale",
				"Bridavel e la Fondazione Veronesi ti ricordono la salute! Ricordati di prenotare l'ecografia transvaginale secondo i tempi indicati dal tuo medico.",
				45));
		
		third = new ArrayList<VeronesiReminderDataManager.VeronesiReminderData>();
		third.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel e la Fondazione Veronesi ti ricordano la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				20));
		third.add(new VeronesiReminderData(" ecografia transvaginale",
				"Bridavel e la Fondazione Veronesi ti ricordano la salute! Ricordati di prenotare l'ecografia transvaginale secondo i tempi indicati dal tuo medico.",
				45));
		third.add(new VeronesiReminderData(" pap test e hpv test",
				"Bridavel e la Fondazione Veronesi ti ricordano  la salute! Ricordati di prenotare lo screening ginecologico con il Pap test e l'HPV test.",
				60));
		
		fourth = new ArrayList<VeronesiReminderDataManager.VeronesiReminderData>();
		fourth.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel e la Fondazione Veronesi ti ricordano la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				20));
		fourth.add(new VeronesiReminderData(" ecografia transvaginale",
				"Bridavel e la Fondazione Veronesi ti ricordano la salute! Ricordati di prenotare l'ecografia transvaginale secondo i tempi indicati dal tuo medico.",
				45));
		fourth.add(new VeronesiReminderData(" pap test e hpv test",
				"Bridavel e la Fondazione Veronesi ti ricordano la salute! Ricordati di prenotare lo screening ginecologico con il Pap test e l'HPV test.",
				60));
		
		fifth = new ArrayList<VeronesiReminderDataManager.VeronesiReminderData>();
		fifth.add(new VeronesiReminderData(" visita senologica ed ecografia",
				"Bridavel ti ricorda la salute! Ricordati di prenotare la visita senologica e l'ecografia mammaria.",
				20));
		fifth.add(new VeronesiReminderData(" ecografia transvaginale",
				"Bridavel ti ricorda la salute! Ricordati di prenotare l'ecografia transvaginale secondo i tempi indicati dal tuo medico.",
				45));
		fifth.add(new VeronesiReminderData(" pap test e hpv test",
				"Bridavel ti ricorda la salute! Ricordati di prenotare lo screening ginecologico con il Pap test e l'HPV test.",
				60));
	}
	
	/**
	 * Assigns the static field and also returns it, so the lazy check in getReminder runs this
	 * only once.
	 */
	private static VeronesiReminderDataManager init(){
		instance = new VeronesiReminderDataManager();
		return instance;
	}

	public static ArrayList<VeronesiReminderData> getReminder(Context context){
		if (instance == null){
			
			instance = init();
		}
		// When no one is logged in the method skips all age logic and returns null.
		if (LoginManager.getInstance().isLogged(context)){
			User user = LoginManager.getInstance().getStoredUser(context);
			Date now = new Date();

			// L'età si ricava dagli anni trascorsi dall'epoch (1970) sul tempo di vita
			Calendar c = Calendar.getInstance();
	        // The lifetime in milliseconds is read as a moment after the epoch, and its year minus
	        // 1970 is taken as the age. For example, someone born 40 years and 2 months ago gives
	        // a moment in 2010, so the age is 40.
	        c.setTimeInMillis(now.getTime()-user.getBirth_date().getTime());
	        int age = c.get(Calendar.YEAR) - 1970;

	        // The bands are: 35 or under gives first, 36 to 45 second, 46 to 55 third, and over 55
	        // fourth. An age of 40 therefore gets second. The last check is always true when
	        // reached, so a logged-in user always gets a list.
	        if (age <= 35)
	        	return instance.first;
	        if (age <= 45)
	        	return instance.second;
	        if (age <= 55)
	        	return instance.third;
	        if (age > 55)
	        	return instance.fourth;
		}
		return null;
	}
}
