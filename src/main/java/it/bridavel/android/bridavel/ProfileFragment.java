/*
 * Lets the user edit their profile: first name, last name, birth date and an optional new
 * password, with the email shown but not editable. initData fills the fields from the stored user
 * and loads privacy HTML from assets into a popup that crossfades in and out. The birth date lives
 * in bornDate and changes only through a DatePickerDialog. updateButton builds a new User,
 * checkUpdateUser validates it, and CallService sends it in the background, then goes back on
 * success.
 */
package it.bridavel.android.bridavel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.manager.ManagerException;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.User;
import it.bridavel.android.bridavel.util.FormatterUtil;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.util.IoUtils;

import java.util.Calendar;
import java.util.Date;

public class ProfileFragment extends Fragment {

	private View mContentView;
	private EditText firstnameText;
	private EditText lastnameText;
	private EditText ageText;
	private EditText emailText;
	private EditText passwordText;
	private EditText redigitPassowordText;

	private ProgressDialog	pDialog;
	
	/**
	 * This is the birth date actually used; ageText only shows it formatted.
	 */
	private Date		bornDate;
	private View 		detailLayout;
	private TextView	privacyButton;
	private TextView 	privacyPopupText;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().hidePromoBanner();
		
		this.setRetainInstance(true);

		initData();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.profile, null);

		firstnameText = (EditText)mContentView.findViewById(R.id.firstnameText);
		lastnameText = (EditText)mContentView.findViewById(R.id.lastnameText);
		emailText = (EditText)mContentView.findViewById(R.id.emailText);
		// With no key listener the field cannot be typed into; the email is never copied into the
		// User that gets sent.
		emailText.setKeyListener(null);
		passwordText = (EditText)mContentView.findViewById(R.id.passwordText);
		redigitPassowordText = (EditText)mContentView.findViewById(R.id.redigitPassowordText);
		
		detailLayout = mContentView.findViewById(R.id.detailLayout);
		this.privacyPopupText = (TextView)mContentView.findViewById(R.id.privacyPopupText);
		this.privacyButton = (TextView)mContentView.findViewById(R.id.privacyButton);
		this.privacyButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		mContentView.findViewById(R.id.privacyButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passing true shows the privacy popup; closePopupButton passes false to hide it.
				GuiUtil.crossfadeView(detailLayout, true);
			}
		});

		ageText = (EditText)mContentView.findViewById(R.id.ageText);
		// Typing into the field is disabled, so the only way to change the date is the picker
		// opened on tap.
		ageText.setKeyListener(null);

		ageText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				onShowDateDialog();
			}
		});

		mContentView.findViewById(R.id.updateButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateButton();
			}
		});
		mContentView.findViewById(R.id.closePopupButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				GuiUtil.crossfadeView(detailLayout, false);
			}
		});
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		GAService.track("profile/");
	}

	
	private void initData() {

		User user = LoginManager.getInstance().getStoredUser(getActivity());
		// With no stored user the fields stay empty and bornDate stays null, so validation will
		// ask for a birth date.
		if(user != null) {

			firstnameText.setText(user.getFirstname());
			lastnameText.setText(user.getLastname());

			this.bornDate = user.getBirth_date();

			emailText.setText(user.getEmail());

			ageText.setText(FormatterUtil.dateToString(bornDate));

			passwordText.setText("");
			redigitPassowordText.setText("");
		}
		// The privacy text loads whether or not a user is stored.
		String html = IoUtils.getStringOfAssetsFile(getActivity(), "html/privacy.html");
		this.privacyPopupText.setText(Html.fromHtml(html));
	}

	/**
	 * update the user's data
	 */
	private void updateButton() {

		// A fresh User gets only these fields; the email and anything else stay unset.
		User user = new User();
		user.setFirstname(firstnameText.getText().toString());
		user.setLastname(lastnameText.getText().toString());
		user.setBirth_date(bornDate);

		// An empty password is still set on the User, but checkUpdateUser skips the password
		// checks for it.
		user.setPassword(passwordText.getText().toString());
		String redigitPassoword = redigitPassowordText.getText().toString();

		if(checkUpdateUser(user, redigitPassoword)) {
			new CallService().execute(user);
		}
	}

	/**
	 * Async task to update user's data
	 *
	 */
	public class CallService extends AsyncTask<User, Void, String> {

		@Override
		protected void onPreExecute() {
			// Showing progress dialog
			super.onPreExecute();
			// The dialog cannot be cancelled, so the form stays blocked until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.profile_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		public String doInBackground(User... user) {
			String errorMessage = null;
			try {
				// The update runs off the UI thread; any ManagerException message is returned as
				// the error text.
				LoginManager.getInstance().update(getActivity(), user[0]);
			} catch (ManagerException e) {
				errorMessage = e.getMessage();
			}
			return errorMessage;
		}

		@Override
		public void onPostExecute(String errorMessage) {
			// Dismiss the progress dialog
			pDialog.dismiss();
			if (errorMessage == null) {
				GuiUtil.showMessageDialog(getActivity(), getString(R.string.home_menu_profile), getString(R.string.profile_update_ok));
				// Shows the confirmation dialog and then navigates back.
				HomeActivity.getInstance().activityBack();
			} else {

				GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
			}
		}
	}

	private void updateBornDate(int year,int month,int day ) {
		try{
			// The calendar keeps the current time of day; only year, month and day are replaced.
			// The month is zero-based as the picker supplies it, so picking 15 March 1990 sets
			// month 2.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH,  day);

			this.bornDate = cal.getTime();
			ageText.setText(FormatterUtil.dateToString(this.bornDate));
		}catch(Exception e){
		}
	}

	private void onShowDateDialog() {

		// The picker opens on the current birth date, or on today when none is set.
		Calendar cal = Calendar.getInstance();
		if(this.bornDate != null) {
			cal.setTime(this.bornDate);
		} else {
			cal.setTime(new Date());
		}

		int pYear = cal.get(Calendar.YEAR);
		int pMonth = cal.get(Calendar.MONTH);
		int pDay = cal.get(Calendar.DAY_OF_MONTH);

		Dialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				updateBornDate(year, monthOfYear, dayOfMonth);
			}
		}, pYear, pMonth, pDay);
		dialog.show();
	}

	private boolean checkUpdateUser(final User user, String redigitPassoword) {

		// Messages are collected so every problem appears in one dialog; valid turns false only
		// when at least one message was added.
		String errorMessage = "";
		boolean valid = true;

		if(user.getFirstname() == null || user.getFirstname().trim().length() == 0) {
			errorMessage += "nome obbligatorio\n";
		}

		if(user.getLastname() == null || user.getLastname().trim().length() == 0) {
			errorMessage += "cognome obbligatorio\n";
		}

		if(user.getBirth_date() == null) {
			errorMessage += "data di nascita obbligatoria\n";
		} else if(!FormatterUtil.isMaggioreEta(user.getBirth_date())) {
			errorMessage += "il servizio \u00e8 disponiblile solo per maggiorenni\n";
		}

		// Password rules apply only when a non-blank password was entered. Length is measured
		// after trimming, so "  abc12  " counts as 5 characters and fails, while the match test
		// compares the untrimmed strings.
		if(user.getPassword() != null && user.getPassword().trim().length() > 0) {
			if(user.getPassword().trim().length() < 6) {
				errorMessage += "la password deve avere almeno 6 caratteri\n";
			} else if(!user.getPassword().equals(redigitPassoword)){
				errorMessage += "le due password non corrispondono\n";
			}
		}
		

		if(errorMessage.trim().length() > 0) {
			GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_warning), errorMessage);
			valid = false;
		}
		return valid;
	}

}
