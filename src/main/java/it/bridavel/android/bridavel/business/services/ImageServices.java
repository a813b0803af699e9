/*
 * Resolves image names into URLs by asking a remote service. Each request path is the size
 * followed by the name, Gson parses the JSON reply into a ServiceResponse, and its message
 * replaces the name when isResponseValid accepts it. A lazily created singleton offers this for a
 * bare name, for one ImageDto and for a list of them. For DTOs, the main and second images use the
 * default image size and the icon uses the default icon size, both read from BridavelApplication.
 */
package it.bridavel.android.bridavel.business.services;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;

import it.bridavel.android.bridavel.BridavelApplication;
import it.bridavel.android.bridavel.dto.ImageDto;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageServices extends AbstractServices{
	private static final int NTHREAD_MASSIVE = 96;
	private static final String TAG = "ImageServices";
	private static ImageServices instance;
	
	private ImageServices(){}
	
	public static ImageServices getInstance(){
		if (instance == null) {
			instance = new ImageServices();
		}
		return instance;
	}
	
	public String getImageUrl(Activity context, String imageName){
		// Uses the application's default size for this device and delegates to the three-argument
		// variant.
		int sizeImage = ((BridavelApplication)context.getApplication()).getDefaultImageSize(context);
		return getImageUrl(context, imageName, sizeImage);
	}
	
	public String getImageUrl(Activity context, String imageName, int sizeImage){
		String ret = null;
		// Null or blank names return null without a request; a failed request or parse is logged
		// and also returns null.
		if (imageName != null && imageName.trim().length() > 0){
			try {
				// Example: size 320 and name logo.png give a path ending resources/320/logo.png.
				String url = "http://images.example/resources/" + sizeImage + "/" + imageName;
				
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
	
	public <T extends ImageDto> T getImageUrl(Activity context, T input) {
		int sizeImage = ((BridavelApplication)context.getApplication()).getDefaultImageSize(context);
		int sizeImageIcon = ((BridavelApplication)context.getApplication()).getDefaultIconImageSize(context);
		return loadImage(input, sizeImage, sizeImageIcon);
	}

	public <T extends ImageDto> List<T> getImageUrl(Activity context, List<T> input) {
		ExecutorService executor = Executors.newFixedThreadPool(NTHREAD_MASSIVE);

		List<T> list = new ArrayList<T>();
		Callable<T> worker;
		Future<T> future;
		
		int sizeImage = ((BridavelApplication)context.getApplication()).getDefaultImageSize(context);
		int sizeImageIcon = ((BridavelApplication)context.getApplication()).getDefaultIconImageSize(context);
		
		try{
			for (T d : input){
				worker = new LoadImageUrlCallable<T>(d, sizeImage, sizeImageIcon);
				future = executor.submit(worker);
				// Waiting on each future before submitting the next keeps the results in input
				// order. If one throws, the returned list holds only the DTOs finished before it.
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
	 * Rewrites the three fields of the same DTO in place and returns it, and a null input is
	 * returned as null. Each field is handled in its own try, so a blank value, a rejected reply
	 * or an exception nulls only that field.
	 */
	private <T extends ImageDto> T loadImage(T input, int sizeImage, int sizeImageIcon) {
		// Kept outside the try blocks so each catch can log the last path built; the log shows
		// null if the failure came before any path was set.
		String url = null;
		try{
			if (input != null){
				if (input.getUrlImage() != null && input.getUrlImage().trim().length() > 0){
					url = "http://images.example/resources/" + sizeImage + "/" + input.getUrlImage();
					Reader in = new InputStreamReader(retrieveStream(url));
					Gson gson = new Gson();
					ServiceResponse response = gson.fromJson(in, ServiceResponse.class);
					if (isResponseValid(response, url)){
						input.setUrlImage(response.getMessage());
					} else{
						input.setUrlImage(null);
					}
				} 
				else{
					input.setUrlImage(null);
				}
			}
		}
		catch (Exception err){
			Log.e(TAG, ""+url, err);
			input.setUrlImage(null);
		}
		
		try{
			if (input != null){
				if (input.getUrlSecondImage() != null && input.getUrlSecondImage().trim().length() > 0){
					url = "http://images.example/resources/" + sizeImage + "/" + input.getUrlSecondImage();
					Reader in = new InputStreamReader(retrieveStream(url));
					Gson gson = new Gson();
					ServiceResponse response = gson.fromJson(in, ServiceResponse.class);
					if (isResponseValid(response, url)){
						input.setUrlSecondImage(response.getMessage());
					} else{
						input.setUrlSecondImage(null);
					}
				} 
				else{
					input.setUrlSecondImage(null);
				}
			}
		}
		catch (Exception err){
			Log.e(TAG, ""+url, err);
			input.setUrlSecondImage(null);
		}
		
		try{
			if (input != null){
				if (input.getUrlIconImage() != null && input.getUrlIconImage().trim().length() > 0){
					// The icon is fetched at the icon size, not the main image size: with sizes
					// 480 and 96, icon a.png gives a path ending resources/96/a.png.
					url = "http://images.example/resources/" + sizeImageIcon + "/" + input.getUrlIconImage();
					Reader in = new InputStreamReader(retrieveStream(url));
					Gson gson = new Gson();
					ServiceResponse response = gson.fromJson(in, ServiceResponse.class);
					if (isResponseValid(response, url)){
						input.setUrlIconImage(response.getMessage());
					} else{
						input.setUrlIconImage(null);
					}
				} 
				else{
					input.setUrlIconImage(null);
				}
			}
		}
		catch (Exception err){
			Log.e(TAG, ""+url, err);
			input.setUrlIconImage(null);
		}
		
		return input;
	}

	private class LoadImageUrlCallable<T extends ImageDto> implements Callable<T> {
		private T imageDto;
		private int defaultImageSize;
		private int defaultIconImageSize;

		public LoadImageUrlCallable(T imageDto, int defaultImageSize, int defaultIconImageSize) {
			this.imageDto = imageDto;
			this.defaultImageSize = defaultImageSize;
			this.defaultIconImageSize = defaultIconImageSize;
		}

		@Override
		public T call() throws Exception {
			return loadImage(imageDto, defaultImageSize, defaultIconImageSize);
		}
	}
}
