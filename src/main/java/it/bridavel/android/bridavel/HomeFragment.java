/*
 * Shows the home screen. It sets the host activity's menu button, home button and promo banner,
 * then wires five buttons that each swap in another fragment through HomeActivity.replaceFragment.
 * The tests, tips and diary buttons first ask LoginManager whether the user is logged in. If not,
 * they open a LoginFragment that carries the target class. Promos and places open directly. Each
 * resume reports the "home/" screen to GAService.
 */
package it.bridavel.android.bridavel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.services.GAService;

public class HomeFragment extends Fragment {

	@SuppressWarnings("unused")
	private View usernameLayout;
	@SuppressWarnings("unused")
	private View accessLayout;

	private View mContentView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This is the top-level screen, so it shows the menu button and hides the home button that
		// detail screens such as LineListFragment turn on.
		HomeActivity.getInstance().showMenuButton();
		HomeActivity.getInstance().hideHomeButton();
		HomeActivity.getInstance().showPromoBanner();

		// Keeps this fragment instance across configuration changes instead of letting it be
		// recreated.
		setRetainInstance(true);

		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.home, null);

		mContentView.findViewById(R.id.beautyButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When logged out, the target fragment's class itself, not an instance, is stored
				// as a Serializable under NEXT_FRAGMENT_CLASS in the login screen's arguments.
				// When logged in, a new instance of the target is opened at once.
				if(!LoginManager.getInstance().isLogged(getActivity())) {
					LoginFragment loginFragment = new LoginFragment();
					Bundle args = new Bundle();
					args.putSerializable(HomeActivity.NEXT_FRAGMENT_CLASS, BeautyTestListFragment.class);
					loginFragment.setArguments(args);
					HomeActivity.getInstance().replaceFragment(loginFragment);
				} else {
				    HomeActivity.getInstance().replaceFragment(new BeautyTestListFragment());
				}
			}
		});

		mContentView.findViewById(R.id.beautyTipsButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same login gate as the beauty button, with BeautyTipsFragment as the target
				// class.
				if(!LoginManager.getInstance().isLogged(getActivity())) {
					LoginFragment loginFragment = new LoginFragment();
					Bundle args = new Bundle();
					args.putSerializable(HomeActivity.NEXT_FRAGMENT_CLASS, BeautyTipsFragment.class);
					loginFragment.setArguments(args);
					HomeActivity.getInstance().replaceFragment(loginFragment);
				} else {
				    HomeActivity.getInstance().replaceFragment(new BeautyTipsFragment());
				}
			}
		});

		mContentView.findViewById(R.id.diaryButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same login gate again, with DiaryListFragment as the target class.
				if(!LoginManager.getInstance().isLogged(getActivity())) {
					LoginFragment loginFragment = new LoginFragment();
					Bundle args = new Bundle();
					args.putSerializable(HomeActivity.NEXT_FRAGMENT_CLASS, DiaryListFragment.class);
					loginFragment.setArguments(args);
					HomeActivity.getInstance().replaceFragment(loginFragment);
				} else {
				    HomeActivity.getInstance().replaceFragment(new DiaryListFragment());
				}
			}
		});

		// Promotions and beauty places are opened without the login check used by the three
		// buttons above.
		mContentView.findViewById(R.id.promoButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    HomeActivity.getInstance().replaceFragment(new PromoListFragment());
			}
		});

		mContentView.findViewById(R.id.beautyPlacesButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    HomeActivity.getInstance().replaceFragment(new BeautyPlacesListFragment());
			}
		});

		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent each time the fragment resumes, so every return to this screen is tracked, not only
		// its first creation.
		GAService.track("home/");
	}

	private void initData() {

	}

}
