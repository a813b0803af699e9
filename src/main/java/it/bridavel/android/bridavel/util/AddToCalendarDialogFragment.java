/*
 * Builds a popup listing every reminder from VeronesiReminderDataManager as a pre-checked checkbox
 * and, when the add button is pressed, writes each checked one into the device calendar through
 * the CalendarContract provider. onCreateView fills the reminders list and reminderCheckBoxes in
 * the same order, and addReminders later pairs them by index. Each checked reminder becomes one
 * event plus one alert row linked to it by event id. The outcome is shown as a toast, and the
 * popup is dismissed either way.
 */
package it.bridavel.android.bridavel.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import it.bridavel.android.bridavel.R;
import it.bridavel.android.bridavel.business.manager.VeronesiReminderDataManager;
import it.bridavel.android.bridavel.business.manager.VeronesiReminderDataManager.VeronesiReminderData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Popup che aggiunge al calendario del dispositivo i promemoria scelti tra quelli di
 * VeronesiReminderDataManager: un evento per promemoria, dopo "days" giorni da oggi alle 10,
 * con un avviso all'inizio dell'evento.
 */
public class AddToCalendarDialogFragment extends DialogFragment {
	
	private static final String TAG = "AddToCalendarDialog";
	
	/**
	 * Filled in onCreateView and stays null when the manager returns null; then no checkbox is
	 * built, and addReminders inserts nothing.
	 */
	private List<VeronesiReminderData> reminders;
	private List<CheckBox> reminderCheckBoxes = new ArrayList<CheckBox>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// il titolo e' nel layout
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.add_to_calendar_popup, container, false);
		
		// una checkbox, gia' selezionata, per ogni promemoria
		ViewGroup optionsContentView = (ViewGroup) contentView.findViewById(R.id.optionsContentView);
		reminders = VeronesiReminderDataManager.getReminder(getActivity());
		if (reminders != null) {
			for (VeronesiReminderData reminder : reminders) {
				CheckBox checkBox = new CheckBox(getActivity());
				checkBox.setButtonDrawable(R.drawable.reminder_checkbox_button);
				checkBox.setText(reminder.getTitle());
				checkBox.setChecked(true);
				optionsContentView.addView(checkBox);
				reminderCheckBoxes.add(checkBox);
			}
		}
		
		contentView.findViewById(R.id.addToCalendarButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addReminders()) {
					Toast.makeText(getActivity(), R.string.add_reminders_ok, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), R.string.add_reminders_fails, Toast.LENGTH_LONG).show();
				}
				dismiss();
			}
		});
		
		contentView.findViewById(R.id.closePopupButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return contentView;
	}
	
	/**
	 * Inserisce nel primo calendario del dispositivo un evento con avviso per ogni promemoria
	 * selezionato
	 * 
	 * @return false se non c'e' un calendario o un inserimento fallisce
	 */
	private boolean addReminders() {
		try {
			ContentResolver cr = getActivity().getContentResolver();
			
			long calendarId = -1;
			// Only the first row of the Calendars table is used; with no calendar the id stays -1,
			// and the method returns false before inserting anything.
			Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					calendarId = cursor.getLong(0);
				}
				cursor.close();
			}
			if (calendarId < 0) {
				return false;
			}
			
			for (int i = 0; i < reminderCheckBoxes.size(); i++) {
				if (reminderCheckBoxes.get(i).isChecked()) {
					// Index i is valid in reminders because checkbox i was created from reminder
					// i.
					VeronesiReminderData reminder = reminders.get(i);
					
					Calendar start = Calendar.getInstance();
					// Example: days 3 at 15:30 gives a start three days later at 10:00:00.000
					// local time; with days 0 the start is today at 10:00, even if that hour has
					// passed.
					start.add(Calendar.DAY_OF_MONTH, reminder.getDays());
					start.set(Calendar.HOUR_OF_DAY, 10);
					start.set(Calendar.MINUTE, 0);
					start.set(Calendar.SECOND, 0);
					start.set(Calendar.MILLISECOND, 0);
					
					ContentValues event = new ContentValues();
					event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
					event.put(CalendarContract.Events.TITLE, "Promemoria" + reminder.getTitle());
					event.put(CalendarContract.Events.DESCRIPTION, reminder.getReminder());
					event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
					// Events last one hour: 60*60*1000 = 3,600,000 ms after the start.
					event.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 60 * 60 * 1000);
					event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
					event.put(CalendarContract.Events.HAS_ALARM, 1);
					
					// A null uri means the provider refused the row; events already inserted for
					// earlier reminders stay in the calendar.
					Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
					if (eventUri == null) {
						return false;
					}
					
					ContentValues alert = new ContentValues();
					// The returned uri ends with the new event's row id, which links the alert to
					// the event; a non-numeric segment throws and lands in the catch below.
					alert.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(eventUri.getLastPathSegment()));
					alert.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
					// Zero minutes fires the alert at the event start.
					alert.put(CalendarContract.Reminders.MINUTES, 0);
					
					if (cr.insert(CalendarContract.Reminders.CONTENT_URI, alert) == null) {
						return false;
					}
				}
			}
			
			return true;
		}
		catch (Exception err) {
			// Any exception, such as a refused calendar permission, is logged and turns into a
			// false result.
			Log.e(TAG, err.toString(), err);
		}
		
		return false;
	}
}
