/*
 * Lets a user request a password reminder mail for an email address, prefilled from LoginManager's
 * stored email. restorePassword validates the field and either shows a warning or starts
 * CallService. CallService shows a progress dialog and calls sendMailReminder in the background.
 * On success it goes back, and on failure it shows the error message.
 */
package it.bridavel.android.bridavel;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.manager.ManagerException;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.util.GuiUtil;

import org.apache.commons.validator.routines.EmailValidator;

public class RestorePasswordFragment extends Fragment {

	private View mContentView;
	private EditText emailText;
	private ProgressDialog pDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoginActivity.getInstance().showBackButton();
		LoginActivity.getInstance().showHomeButton();
		setRetainInstance(true);
		// Runs after onCreateView, so emailText is already bound when the stored email is written
		// into it.
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.restore_password, null);
		
		emailText = (EditText) mContentView.findViewById(R.id.emailText);
		mContentView.findViewById(R.id.restoreButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				restorePassword();
			}
		});
		
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		GAService.track("password-recover/");
	}

	private void initData(){
		String email = LoginManager.getInstance().getStoredUserEmail(getActivity());
		if(email != null){
			emailText.setText(email);
		}
	}	
	
	private void restorePassword() {
		String errorMessage = "";
		String email = emailText.getText().toString();
		// A blank field and an invalid address each give a single message. Only a valid address
		// starts the task, and then errorMessage stays empty, so no dialog opens.
		if(email == null || email.trim().length() <=0 ){
			errorMessage = "email obbligatoria";
		}else{
			EmailValidator emailValidator = EmailValidator.getInstance();
			if(!emailValidator.isValid(email)){
				errorMessage = "email non corretta";						
			}else{
				new CallService().execute(email);
			}
		}
		if (errorMessage.trim().length() > 0) {
			GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_warning), errorMessage);
		}
	}
	
	public class CallService extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.restore_password_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		public String doInBackground(String... emails) {
			// Null means the reminder was sent; otherwise the ManagerException message is returned
			// to the UI thread.
			String error = null;
			try {
				LoginManager.getInstance().sendMailReminder(getActivity(), emails[0]);
			} catch (ManagerException e) {
				error = e.getMessage();
			}

			return error;
		}

		@Override
		public void onPostExecute(String errorMessage) {
			pDialog.dismiss();
			// Success returns to the previous screen through LoginActivity; failure keeps the user
			// here with an error dialog.
			if (errorMessage == null) {
				LoginActivity.getInstance().back();
			} else {
				GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
			}

		}

	}
}
