/*
 * Builds the side drawer menu: a list of command names from the home_menu string array, plus a
 * back button and a login/exit entry. Each row is tagged with its position, and a tap forwards
 * that index to HomeActivity.openMenu before the drawer closes. The login/exit entry changes its
 * label and icon with LoginManager's state. refreshAfterLoginAction redraws it and is public, so
 * it can be called from outside this fragment.
 */
package it.bridavel.android.bridavel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.dto.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeMenuFragment extends ListFragment implements Constants {

	private View mContentView;
	private MenuAdapter menuAdapter;
	private TextView exitLogin;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps the instance, and so the adapter and the exitLogin reference, across configuration
		// changes.
		setRetainInstance(true);

		initData();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.home_menu, null);

		mContentView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.getInstance().closeDrawer();
			}
		});

		// Kept in a field because refreshAfterLoginAction updates it. onCreateView runs before
		// onActivityCreated, so the field is set by the time initData calls that method.
		exitLogin = (TextView) mContentView.findViewById(R.id.exitLogin);
		exitLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitLogin();
			}
		});

		return mContentView;
	}

	private void initData() {
		// The order of this resource array is the command index: the first entry is position 0,
		// which also picks the first icon in MenuAdapter.getView.
		String[] menuList = getActivity().getResources().getStringArray(R.array.home_menu);
		menuAdapter = new MenuAdapter(getActivity(), Arrays.asList(menuList));
		setListAdapter(menuAdapter);
		refreshAfterLoginAction();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tag is the row position set by MenuAdapter.getView, so tapping the third row passes
		// 2 to openMenu. The drawer is closed only after the command is dispatched.
		int command = (Integer) v.getTag();
		HomeActivity.getInstance().openMenu(command);
		HomeActivity.getInstance().closeDrawer();
	}

	@SuppressLint("InflateParams")
	private void exitLogin() {
		// The drawer closes before either branch, so the dialog or the login screen appears over
		// the main content.
		HomeActivity.getInstance().closeDrawer();
		// Logged in: ask for confirmation before logging out. Logged out: open the login screen,
		// here without any NEXT_FRAGMENT_CLASS argument.
		if (LoginManager.getInstance().isLogged(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			View rootView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog, null);
			builder.setView(rootView);

			TextView exitText = (TextView) rootView.findViewById(R.id.title);
			exitText.setText(R.string.home_menu_exit_dialog_title);

			builder.setPositiveButton(R.string.home_menu_exit_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Logout runs before loginLogout is called, so anything that call reads from
					// LoginManager already reflects the logged-out state.
					LoginManager.getInstance().logout(getActivity());
					HomeActivity.getInstance().loginLogout();
				}
			});
			// The empty listener still closes the dialog, as AlertDialog buttons do by default,
			// and the user stays logged in.
			builder.setNegativeButton(R.string.home_menu_exit_dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.create().show();
		} else {
		    HomeActivity.getInstance().replaceFragment(new LoginFragment());
		}
	}

	public void refreshAfterLoginAction() {
		if (LoginManager.getInstance().isLogged(getActivity())) {
			// Logged in shows the exit label with the exit icon on the left; otherwise the login
			// label with the login icon. The three nulls leave the top, right and bottom drawables
			// empty.
			exitLogin.setText(R.string.home_menu_exit);
			exitLogin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_exit), null,
					null, null);
		} else {
			exitLogin.setText(R.string.home_menu_login);
			exitLogin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_login), null,
					null, null);
		}
	}


	/**
	 * The adapter
	 *
	 */
	private class MenuAdapter extends ArrayAdapter<String> {

		private Context context;
		/**
		 * A separate copy of the commands list. getView reads row labels from it rather than from
		 * the ArrayAdapter's own list.
		 */
		private ArrayList<String> values;
		private LayoutInflater inflater;

		public MenuAdapter(Context context, List<String> commandsList) {
			super(context, R.layout.home_menu_item, commandsList);

			this.context = context;
			
			values = new ArrayList<String>();
			values.addAll(commandsList);
			
			inflater = LayoutInflater.from(this.context);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(R.layout.home_menu_item, null);
			}

			// Even a recycled view is retagged with its current position, because onListItemClick
			// reads the command from this tag.
			v.setTag(Integer.valueOf(position));

			ImageView image = (ImageView) v.findViewById(R.id.image);
			// Icons are fixed by position from 0 to 6 and follow the order of the home_menu array;
			// any other position sets no icon here.
			switch (position) {
			case 0:
				image.setImageResource(R.drawable.icn_account);
				break;
			case 1:
				image.setImageResource(R.drawable.icn_diario);
				break;
			case 2:
				image.setImageResource(R.drawable.icn_heart);
				break;
			case 3:
				image.setImageResource(R.drawable.icn_trattamenti);
				break;
			case 4:
				image.setImageResource(R.drawable.icn_tag);
				break;
			case 5:
				image.setImageResource(R.drawable.icn_tips);
				break;
			case 6:
				image.setImageResource(R.drawable.icn_pin);
				break;
			}

			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(values.get(position));

			return v;
		}
	}

}
