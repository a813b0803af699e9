/*
 * Turns promo image names into image URLs by asking a remote service. A request path is built from
 * the promo base path, the device's default image size and the name. Gson parses the JSON reply
 * into a ServiceResponse, and its message is taken as the URL when isResponseValid accepts it. A
 * lazily created singleton offers this for a bare name, for one Promo and for a list of Promo; for
 * Promo objects the banner and detail fields are rewritten in place.
 */
package it.bridavel.android.bridavel.business.services;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;

import it.bridavel.android.bridavel.BridavelApplication;
import it.bridavel.android.bridavel.dto.Promo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImagePromoServices extends AbstractServices{
	/**
	 * Size of the thread pool that the list variant creates on each call.
	 */
	private static final int NTHREAD_MASSIVE = 96;
	private static final String TAG = "ImagePromoServices";
	private static ImagePromoServices instance;
	
	private ImagePromoServices(){}
	
	public static ImagePromoServices getInstance(){
		if (instance == null) {
			instance = new ImagePromoServices();
		}
		return instance;
	}
	
	private int getDefaultImageSize(Activity context){
		return ((BridavelApplication)context.getApplication()).getDefaultImageSize(context);
	}
	
	public String getImageUrl(Activity context, String basePath, String imageName){
		String ret = null;
		// Null or blank names skip the request and return null; any failure in the request or
		// parsing is logged and also gives null.
		if (imageName != null && imageName.trim().length() > 0){
			try {
				// Example: base path summer, size 480 and name a.jpg give a path ending
				// promo/summer/480/a.jpg.
				String url = "http://images.example/resources/promo/" + basePath + "/" + getDefaultImageSize(context) + "/" + imageName;
				
				Reader in = new InputStreamReader(retrieveStream(url));
				Gson gson = new Gson();
				 
				ServiceResponse response = gson.fromJson(in, ServiceResponse.class);
				if (isResponseValid(response, url)){
					ret = response.getMessage();
				}
			}
			catch (Exception err){
				Log.e(TAG, err.getMessage(), err);
			}
		}
		return ret;
	}
	
	public Promo getImageUrl(Activity context, Promo input) {
		int sizeImage = getDefaultImageSize(context);
		return loadImage(input, sizeImage);
	}

	public List<Promo> getImageUrl(Activity context, List<Promo> input) {
		ExecutorService executor = Executors.newFixedThreadPool(NTHREAD_MASSIVE);

		List<Promo> list = new ArrayList<Promo>();
		Callable<Promo> worker;
		Future<Promo> future;
		
		int sizeImage = getDefaultImageSize(context);
		
		try{
			for (Promo p : input){
				worker = new LoadImageUrlCallable(p, sizeImage);
				future = executor.submit(worker);
				// get() blocks until this promo is done before the next one is submitted, so the
				// list keeps the input order. If an exception occurs, the loop ends and the list
				// holds only the promos finished so far.
				list.add(future.get());
			}
			
			executor.shutdown();
		}
		catch (Exception err){
			Log.e(TAG, err.getMessage(), err);	
		}
		return list;
	}

	/**
	 * Each of the two fields is resolved on its own. A blank field, a rejected reply or an
	 * exception sets only that field to null and leaves the other request unaffected. The same
	 * Promo object is returned.
	 */
	private Promo loadImage(Promo input, int sizeImage) {
		try{
			if (input.getBannerImage() != null && input.getBannerImage().trim().length() > 0){
				String url = "http://images.example/resources/promo/" + input.getBasePath() + "/" + sizeImage + "/" + input.getBannerImage();
				
				Reader in = new InputStreamReader(retrieveStream(url));
				Gson gson = new Gson();
				 
				ServiceResponse response = gson.fromJson(in, ServiceResponse.class);
				if (isResponseValid(response, url)){
					input.setBannerImage(response.getMessage());
				} else{
					input.setBannerImage(null);
				}
			} 
			else{
				input.setBannerImage(null);
			}
		}
		catch (Exception err){
			Log.e(TAG, err.getMessage(), err);
			input.setBannerImage(null);
		}
		
		try{
			if (input.getImageDetail() != null && input.getImageDetail().trim().length() > 0){
				String url = "http://images.example/resources/promo/" + input.getBasePath() + "/" + sizeImage + "/" + input.getImageDetail();
				
				Reader in = new InputStreamReader(retrieveStream(url));
				Gson gson = new Gson();
				 
				ServiceResponse response = gson.fromJson(in, ServiceResponse.class);
				if (isResponseValid(response, url)){
					input.setImageDetail(response.getMessage());
				} else{
					input.setImageDetail(null);
				}
			} 
			else{
				input.setImageDetail(null);
			}
		}
		catch (Exception err){
			Log.e(TAG, err.getMessage(), err);
			input.setImageDetail(null);
		}
		
		return input;
	}

	private class LoadImageUrlCallable implements Callable<Promo> {
		private Promo promo;
		private int defaultImageSize;

		public LoadImageUrlCallable(Promo promo, int defaultImageSize) {
			this.promo = promo;
			this.defaultImageSize = defaultImageSize;
		}

		@Override
		public Promo call() throws Exception {
			return loadImage(promo, defaultImageSize);
		}
	}
}
