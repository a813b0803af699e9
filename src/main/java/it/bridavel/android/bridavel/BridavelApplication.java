package it.bridavel.android.bridavel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.util.GuiUtil;

public class BridavelApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Every ImageLoader.getInstance().displayImage needs the loader configured once.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(GuiUtil.initDisplayImageOptions()).build());
		// GAService.track does nothing until the service exists.
		startService(new Intent(this, GAService.class));
	}

	/**
	 * Size segment of the image URLs: the screen width in pixels.
	 */
	public int getDefaultImageSize(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Size segment of the icon URLs: a quarter of the screen width.
	 */
	public int getDefaultIconImageSize(Activity activity) {
		return getDefaultImageSize(activity) / 4;
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}
}
