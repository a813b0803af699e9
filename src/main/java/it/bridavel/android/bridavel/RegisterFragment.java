/*
 * Collects a new user's registration data, checks it on the device, and sends it to LoginManager
 * on a background task. The yes/no button pairs set two consent flags, the date dialog sets
 * bornDate, and the access button builds a User from the text fields, those flags and bornDate.
 * checkRegistration gathers every failed rule into one warning dialog. Only when nothing fails
 * does CallService run: it shows a progress dialog held in pDialog, then either hands nextFragment
 * to LoginActivity or shows the manager's error text.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.validator.routines.EmailValidator;

public class RegisterFragment extends Fragment {

	private View mContentView;
	/**
	 * Fragment class to open after a successful registration. It stays null when the arguments
	 * carry none, and is passed as-is to LoginActivity.loginLogout.
	 */
	private Class<?> nextFragment;
	
	private EditText firstnameText;
	private EditText lastnameText;
	private EditText emailText;
	private EditText passwordText;
	private EditText redigitPassowordText;
	private View detailLayout;
	private TextView privacyPopupText, privacyButton;
	private Button privacyFirstYesButton, privacyFirstNoButton, privacySecondYesButton, privacySecondNoButton;
	private	EditText ageText;
	private ProgressDialog pDialog;
	/**
	 * Both consent flags start false and must both be true for User.isPrivacy, so a user who never
	 * taps a yes button fails validation.
	 */
	private boolean flagFirstPrivacy = false;
	private boolean flagSecondPrivacy = false;

	/**
	 * Set only by updateBornDate from the date dialog and cleared by initData; null means no date
	 * has been chosen.
	 */
	private Date bornDate;

	@Override
	public void setArguments(Bundle args) {
		// Only the next-fragment class is kept from the bundle; super is not called, so the rest
		// of the bundle is not stored by this fragment.
		if (args != null) {
			Serializable nextFragmentClass = args.getSerializable(HomeActivity.NEXT_FRAGMENT_CLASS);
			if (nextFragmentClass != null) {
				nextFragment = (Class<?>) nextFragmentClass;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoginActivity.getInstance().showBackButton();
		LoginActivity.getInstance().showHomeButton();
		// The fragment instance and its fields, such as the consent flags and nextFragment,
		// outlive a configuration change, while onCreateView rebuilds the views each time.
		setRetainInstance(true);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.register, null);
		
		firstnameText = (EditText) mContentView.findViewById(R.id.firstnameText);
		lastnameText = (EditText) mContentView.findViewById(R.id.lastnameText);
		emailText = (EditText) mContentView.findViewById(R.id.emailText);
		passwordText = (EditText) mContentView.findViewById(R.id.passwordText);
		redigitPassowordText = (EditText) mContentView.findViewById(R.id.redigitPassowordText);
		detailLayout = mContentView.findViewById(R.id.detailLayout);
		
		privacyPopupText = (TextView) mContentView.findViewById(R.id.privacyPopupText);
		
		privacyButton = (TextView) mContentView.findViewById(R.id.privacyButton);
		privacyButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		privacyFirstYesButton = (Button) mContentView.findViewById(R.id.privacyFirstYesButton);
		privacyFirstNoButton = (Button) mContentView.findViewById(R.id.privacyFirstNoButton);
		privacySecondYesButton = (Button) mContentView.findViewById(R.id.privacySecondYesButton);
		privacySecondNoButton = (Button) mContentView.findViewById(R.id.privacySecondNoButton);
		
		// Each yes/no pair works as a toggle: the tapped button gets the selected drawable, its
		// partner gets the light one, and the flag records the last choice.
		privacyFirstYesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flagFirstPrivacy = true;
				privacyFirstYesButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_selector));
				privacyFirstNoButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_ligth_selector));
			}
		});
		privacyFirstNoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flagFirstPrivacy = false;
				privacyFirstYesButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_ligth_selector));
				privacyFirstNoButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_selector));
			}
		});
		privacySecondYesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flagSecondPrivacy = true;
				privacySecondYesButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_selector));
				privacySecondNoButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_ligth_selector));
			}
		});
		privacySecondNoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flagSecondPrivacy = false;
				privacySecondYesButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_ligth_selector));
				privacySecondNoButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_selected_selector));
			}
		});
		
		// The privacy link crossfades detailLayout with true, and the close button below does so
		// with false.
		mContentView.findViewById(R.id.privacyButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GuiUtil.crossfadeView(detailLayout, true);
			}
		});
		
		ageText = (EditText) mContentView.findViewById(R.id.ageText);
		// With no key listener the field can't be typed into, so the date can only come from the
		// dialog opened on click.
		ageText.setKeyListener(null);
		ageText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowDateDialog();
			}

		});
		
		mContentView.findViewById(R.id.accessButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				accessButton();
			}
		});
		
		mContentView.findViewById(R.id.closePopupButton).setOnClickListener(new OnClickListener() {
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
		GAService.track("user-registration/");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the progress dialog belongs to the activity going away with this view
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}
	
	/**
	 * Called from onActivityCreated, after onCreateView, because privacyPopupText must already be
	 * bound. It resets bornDate on every activity creation, and the date field, which keeps no
	 * saved text, shows none.
	 */
	private void initData(){
		bornDate = null;
		ageText.setSaveEnabled(false);
		String html = IoUtils.getStringOfAssetsFile(getActivity(), "html/privacy.html");
		privacyPopupText.setText(Html.fromHtml(html)); 
		}
	
	private void accessButton() {
		User user = new User();
		user.setFirstname(firstnameText.getText().toString());
		user.setLastname(lastnameText.getText().toString());
		user.setBirth_date(bornDate);
		user.setUsername(emailText.getText().toString());
		// The email text also serves as the username.
		user.setEmail(emailText.getText().toString());
		user.setPassword(passwordText.getText().toString());
		// Consent counts only when both answers are yes; for example, yes then no gives false.
		user.setPrivacy(flagFirstPrivacy && flagSecondPrivacy);
		String redigitPassoword = redigitPassowordText.getText().toString();
		// The request runs only if every local check passes; otherwise checkRegistration has
		// already shown the warnings.
		if (checkRegistration(user, redigitPassoword)) {
			new CallService().execute(user);
		}
	}

	private void updateBornDate(int year, int monthOfYear, int dayOfMonth) {
		try{
			// Starts from the current time and replaces only year, month and day, so the time of
			// day is kept. Picking 5, 2, 1990 gives March 5 1990 at the current hour, since months
			// are zero-based in both DatePicker and Calendar.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			bornDate = cal.getTime();
			// The text is set only after bornDate is assigned, so if formatting throws, bornDate
			// holds the new date while the field keeps its old text.
			ageText.setText(FormatterUtil.dateToString(bornDate));
		}catch(Exception e){
			//ignore
		}
	}
	
	private void onShowDateDialog() {
		// The dialog opens on the stored birth date, or on today when none has been chosen yet.
		Calendar cal = Calendar.getInstance();
		if(bornDate != null){
			cal.setTime(bornDate);
		}else{
			cal.setTime(new Date());
		}
		int pYear = cal.get(Calendar.YEAR);
		int pMonth = cal.get(Calendar.MONTH);
		int pDay =cal.get(Calendar.DAY_OF_MONTH);
	
		Dialog dialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						updateBornDate(year, monthOfYear, dayOfMonth);
					}
				}, 
				pYear, 
				pMonth, 
				pDay);
		dialog.show();
	}
	
	/**
	 * Checks run in a fixed order and each failure appends one line, so the dialog lists every
	 * problem at once. Returns true only when no line was added.
	 */
	private boolean checkRegistration(User user, String redigitPassoword) {
		boolean valid = true;
		String errorMessage = "";
	
		if (user.getFirstname() == null
				|| user.getFirstname().trim().length() <= 0) {
			errorMessage += "nome obbligatorio\n";
		}
		if (user.getLastname() == null
				|| user.getLastname().trim().length() <= 0) {
			errorMessage += "cognome obbligatorio\n";
		}
		// The age check runs only once a date exists, so a missing date yields one message, not
		// two.
		if (user.getBirth_date() == null) {
			errorMessage += "data di nascita obbligatoria\n";
		}else{
			if(!FormatterUtil.isMaggioreEta(user.getBirth_date())){
				errorMessage += "il servizio \u00e8 disponiblile solo per maggiorenni\n";
			}
		}
		if (user.getEmail() == null || user.getEmail().trim().length() <= 0) {
			errorMessage += "email obbligatoria\n";
		} else {
			EmailValidator emailValidator = EmailValidator.getInstance();
			if (!emailValidator.isValid(user.getEmail())) {
				errorMessage += "email non valida\n";						
			}
		}
		if (user.getPassword() == null || user.getPassword().trim().length() <= 0) {
			errorMessage += "password obbligatoria\n";
		}else{
			// Length is measured after trimming, so "  abc12 " counts 5 characters and fails,
			// while the match with the re-typed password compares the untrimmed texts.
			if(user.getPassword().trim().length() < 6){
				errorMessage += "la password deve avere almeno 6 caratteri\n";
			}else{
				// The comparison is case-sensitive, so "Secret1" and "secret1" do not match.
				if (!user.getPassword().equals(redigitPassoword)) {
					errorMessage += "le due password non corrispondono\n";
				}
			}
		}

		if (!user.isPrivacy()) {
			errorMessage += "privacy non accettata\n";
		}

		if (errorMessage.trim().length() > 0) {
			valid = false;
			GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_warning),
					errorMessage);
		}
		return valid;
	}

	/**
	 * Registers the user off the UI thread. onPreExecute and onPostExecute run on the UI thread,
	 * so only they touch pDialog and the views.
	 */
	public class CallService extends AsyncTask<User, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the fragment field so onDestroyView can dismiss it if the view goes away
			// mid-request.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.register_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		public String doInBackground(User... users) {
			// Returns null on success or the ManagerException message; that string is the only
			// outcome onPostExecute receives.
			String error = null;
			try {
				LoginManager.getInstance().register(getActivity(), users[0]);
			} catch (ManagerException e) {
				error = e.getMessage();
			}

			return error;
		}

		@Override
		public void onPostExecute(String errorMessage) {
			pDialog.dismiss();
			// Success navigates through LoginActivity even if the fragment is detached. The error
			// dialog needs getActivity and getString, hence the isAdded check.
			if (errorMessage == null) {
				LoginActivity.getInstance().loginLogout(nextFragment);
			} else if (isAdded()) {
				GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
			}

		}

	}

}
