package it.bridavel.android.bridavel;

import android.os.Bundle;

/**
 * The home screen opened on the login form, as after a logout. The login fragments reach the
 * running HomeActivity through LoginActivity.getInstance().
 */
public class LoginActivity extends HomeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceFragment(new LoginFragment());
	}
}
