/*
 * Shows a login form for email and password, fills the email from stored login data, and sends the
 * credentials to LoginManager on a background thread through CallService. setArguments records an
 * optional class for the screen to open after login. That class is passed on to the registration
 * screen, and to LoginActivity.loginLogout once login succeeds. The other buttons open the
 * registration, password-restore and about screens. onCreateView must run before
 * onActivityCreated, because initData writes into emailText.
 */
package it.bridavel.android.bridavel;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.manager.ManagerException;
import it.bridavel.android.bridavel.util.GuiUtil;

public class LoginFragment extends Fragment {

	private View mContentView;
	private EditText emailText;
	private EditText passwordText;

	private ProgressDialog	pDialog;

	/**
	 * Class of the screen to open after login; it stays null when no arguments carry it and is
	 * passed on either way.
	 */
	private Class<?> nextFragment;
	
	/**
	 * Reads only the next-fragment class and does not call super, so the base Fragment does not
	 * keep the bundle.
	 */
	public void setArguments(Bundle args) {
		if(args!=null && args.getSerializable(HomeActivity.NEXT_FRAGMENT_CLASS)!=null){
			this.nextFragment = (Class<?>)args.getSerializable(HomeActivity.NEXT_FRAGMENT_CLASS);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is retained across configuration changes, so nextFragment survives them.
		this.setRetainInstance(true);
		this.initData();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.login, null);

		LoginActivity.getInstance().hideHomeButton();
		LoginActivity.getInstance().hideBackButton();
		emailText = (EditText)mContentView.findViewById(R.id.emailText);
		passwordText = (EditText)mContentView.findViewById(R.id.passwordText);


		mContentView.findViewById(R.id.accessButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		mContentView.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterFragment	registerFragment = new RegisterFragment();
				Bundle args = new Bundle();
                // Passes nextFragment, possibly null, so a new user ends up on the same screen as
                // after a login.
                args.putSerializable(HomeActivity.NEXT_FRAGMENT_CLASS, nextFragment);
				registerFragment.setArguments(args);
				LoginActivity.getInstance().replaceFragment(registerFragment);
			}
		});
		
		mContentView.findViewById(R.id.passwordForgetButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.getInstance().replaceFragment(new RestorePasswordFragment());
			}
		});

		mContentView.findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Fragment fragment = new AboutFragment();
				// The class name serves as both the fragment tag and the back-stack entry name.
				String backStateName =  fragment.getClass().getName();
				String fragmentTag = backStateName;

				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();

				// Replaces the content directly through the support FragmentManager and adds a
				// back-stack entry, so Back returns to this login screen.
				ft.replace(R.id.fragment_conteiner, fragment, fragmentTag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

				ft.addToBackStack(backStateName);
				// Commits even after the activity state is saved, without throwing; the
				// transaction can then be lost if the activity is restored.
				ft.commitAllowingStateLoss();
			}
		});

		return mContentView;
	}

	private void initData() {
		// A null result leaves the email field as inflated.
		String email = LoginManager.getInstance().getStoredUserEmail(getActivity());
		if(email!=null) {
			this.emailText.setText(email);
		}
	}


	/**
	 * user login
	 */
	private void login() {
		String login = emailText.getText().toString();
		String password = passwordText.getText().toString();
		// A value that is only spaces counts as empty, but the untrimmed text is what gets sent.
		if(login != null && login.trim().length()>0 && password != null && password.trim().length()>0){
			// Order matters: doInBackground reads the login as params[0] and the password as
			// params[1].
			new CallService().execute(login, password);
		}else{

			GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_warning), "Inserire email e password");
		}
	}


	/**
	 * Async task to login
	 *
	 */
	public class CallService extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Showing progress dialog
			super.onPreExecute();
			// The dialog cannot be cancelled, so the form stays blocked until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.login_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		public String doInBackground(String... params) {
			// A null result means success; a ManagerException's message becomes the error text
			// shown to the user.
			String errorMessage = null;
			try {
				LoginManager.getInstance().login(getActivity(), params[0], params[1]);
			} catch (ManagerException e) {
				errorMessage = e.getMessage();
			}
			return errorMessage;
		}

		@Override
		public void onPostExecute(String errorMessage) {
			// Dismiss the progress dialog
			pDialog.dismiss();
			// On success both fields are cleared before leaving, so a later visit starts with an
			// empty form; on failure only the password is cleared, keeping the email for a retry.
			if (errorMessage == null) {
				emailText.setText("");
				passwordText.setText("");
				LoginActivity.getInstance().loginLogout(nextFragment);

				
			} else {
				passwordText.setText("");
				GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
			}
		}
	}
}
