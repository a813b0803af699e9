/*
 * Acts as the front for the remote services used by the screens: its methods forward to the
 * BridavelServices singleton, and several then pass the returned DTOs through ImageServices or
 * ImagePromoServices to fill in image values. Calls that need the user first run
 * SessionUtil.authSession and then read the stored user from LoginManager. The April 2015 survey
 * methods also keep results in step with SurveyManager's local store and the server diary, and
 * they URL-decode result strings on the way back. The singleton holds no state of its own, so each
 * call reaches the services afresh.
 */
package it.bridavel.android.bridavel.business.manager;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import it.bridavel.android.bridavel.business.services.ImagePromoServices;
import it.bridavel.android.bridavel.business.services.ImageServices;
import it.bridavel.android.bridavel.business.services.BridavelServices;
import it.bridavel.android.bridavel.dto.BannerPromotion;
import it.bridavel.android.bridavel.dto.BeautyEvent;
import it.bridavel.android.bridavel.dto.BeautyTip;
import it.bridavel.android.bridavel.dto.MessageGeoNotification;
import it.bridavel.android.bridavel.dto.Product;
import it.bridavel.android.bridavel.dto.Promo;
import it.bridavel.android.bridavel.dto.SplashPage;
import it.bridavel.android.bridavel.dto.Survey;
import it.bridavel.android.bridavel.dto.SurveyApril2015Result;
import it.bridavel.android.bridavel.dto.SurveyCategory;
import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.dto.TreatmentCategory;
import it.bridavel.android.bridavel.dto.TreatmentSubCategory;
import it.bridavel.android.bridavel.dto.User;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ServicesManager extends AbstractManager {

	private static ServicesManager instance;
	
	private ServicesManager() {
		
	}
	
	/**
	 * Singleton access method to the ServicesManager.
	 * 
	 * @return
	 */
	public static ServicesManager getInstance() {
		// Created on the first call and reused by later calls.
		if (instance == null) {
			instance = new ServicesManager();
		}
		return instance;
	}	
	
	public SplashPage getSplashPageToDisplay() {
		return BridavelServices.getInstance().getSplashPageToDisplay();
	}
	
	public MessageGeoNotification getGeoNotificationMessage(String messageKey) {
		return BridavelServices.getInstance().getGeoNotificationMessage(messageKey);
	}
	
	public List<SurveyCategory> getAvailableSurveys() {
		return BridavelServices.getInstance().getAvailableSurveys();
	}
	
	
	/**
	 * Keeps only surveys whose treatmentCat1Id equals the argument; a null service result yields
	 * an empty list, never null.
	 */
	public List<Survey> getListSurvey(Activity activity, int treatmentCat1Id) {
		SessionUtil.getInstance().authSession(activity);
		List<Survey> ret = new ArrayList<Survey>();
		List<Survey> all = BridavelServices.getInstance().getListSurvey();
		if (all != null) {
			for (Survey survey : all) {
				if (survey.getTreatmentCat1Id() == treatmentCat1Id) {
					ret.add(survey);
				}
			}
		}
		return ret;
	}
	
	public List<SurveyTest> getSurveyTest(Activity activity,List<Integer> idAnswers, String tipo) {
		SessionUtil.getInstance().authSession(activity);
		List<SurveyTest> ret = BridavelServices.getInstance().getSurveyTest(idAnswers, tipo);
		if (ret != null) {
			ret = ImageServices.getInstance().getImageUrl(activity, ret);			
			// Each non-null test returned is also recorded in the server diary for the stored
			// user, after its image values are filled in.
			for (SurveyTest surveyTest : ret) {
				if (surveyTest != null)
					BridavelServices.getInstance().insertDiaryByUser(LoginManager.getInstance().getStoredUser(activity), surveyTest.getId());
			}
		}
		return ret;
	}	
	
	public List<Treatment> getListProductsLineByUser(Activity activity, String treatmentType) {
		SessionUtil.getInstance().authSession(activity);
		List<Treatment> list = BridavelServices.getInstance().getListProductsLineByUser(LoginManager.getInstance().getStoredUser(activity), treatmentType);
		if (list != null) {
			// Image values are filled in only for a non-null list; null is passed through to the
			// caller.
			list = ImageServices.getInstance().getImageUrl(activity,list);			
		}
		return list;
	}
		
	public List<Promo> getPromoList(Activity activity) {
		List<Promo> list = BridavelServices.getInstance().getPromoList();
		if (list != null) {
			list = ImagePromoServices.getInstance().getImageUrl(activity, list);			
		}
		return list;
	}	
	
	public BannerPromotion getBannerPromotionActive(Activity activity) {
		BannerPromotion bannerPromotion = BridavelServices.getInstance().getBannerPromotionActive(activity);
		if (bannerPromotion != null) {
			// The banner image field is replaced with the value ImagePromoServices builds from the
			// banner's base path and its current image.
			bannerPromotion.setBannerImage(ImagePromoServices.getInstance().getImageUrl(activity, bannerPromotion.getBasePath(), bannerPromotion.getBannerImage()));
		}
		return bannerPromotion;
	}
	
	public Promo getPromoDetails(Activity activity, int promotionId) {
		Promo promo = BridavelServices.getInstance().getPromoDetails(promotionId);
		if (promo != null) promo = ImagePromoServices.getInstance().getImageUrl(activity, promo);
		return promo;
	}
	
	public List<BeautyEvent> getBeautyEvents(Activity activity) {
		return BridavelServices.getInstance().getBeautyEvents();
	}
	
	/**
	 * This service returns all the products of a product line.
	 * 
	 * @param activity
	 * @param productLineId
	 * @return
	 */
	public List<Product> getListProductByProductLineId(Activity activity, long productLineId) {
		List<Product> productList = BridavelServices.getInstance().getListProductByProductLineId(productLineId);
		if (productList != null) productList = ImageServices.getInstance().getImageUrl(activity, productList);		
		return productList;
	}
	
	/**
	 * This service returns all the treatment categories.
	 * 
	 * @return
	 */
	public List<TreatmentCategory> getTreatmentCategoryList() {
		return BridavelServices.getInstance().getTreatmentCategoryList();
	}
	
	/**
	 * This service returns all the treatments for a specific treatment category.
	 * 
	 * @return
	 */
	public LinkedHashMap<TreatmentSubCategory,List<Treatment>> getTreatments(Activity context, int treatmentCategoryId) {
		// Insertion order keeps subcategories in the order the service lists them, which
		// TreatmentsListFragment uses as its section order; a null subcategory list gives an empty
		// map.
		LinkedHashMap<TreatmentSubCategory,List<Treatment>> map = new LinkedHashMap<TreatmentSubCategory,List<Treatment>>();
		List<TreatmentSubCategory> treatmentSubCategoryList = BridavelServices.getInstance().getTreatmentSubCategoryList(treatmentCategoryId);
		if (treatmentSubCategoryList != null) {
			for (TreatmentSubCategory treatmentSubCategory : treatmentSubCategoryList) {
				List<Treatment> treatmentList = BridavelServices.getInstance().getTreatmentList(treatmentSubCategory.getId());
				// Subcategories whose treatment list is null are left out of the map; empty lists
				// are kept, and the fragment skips them later.
				if (treatmentList != null) map.put(treatmentSubCategory, ImageServices.getInstance().getImageUrl(context, treatmentList));
			}
		}
		return map;
	}	
	
	/**
	 * This service returns the content of the about page.
	 * 
	 * @return
	 */
	public String getAboutPage() {
		return BridavelServices.getInstance().getAbout();
	}
	
	public List<BeautyTip> getBeautyTips() {
		return BridavelServices.getInstance().getBeautyTips();
	}
	
	public List<SurveyCategory> getAvailableApril2015Surveys() {
		return BridavelServices.getInstance().getAvailableApril2015Surveys();
	}
	
	public List<Survey> getListSurveyApril2015(Activity activity, int surveyId) {
		
		SessionUtil.getInstance().authSession(activity);
		List<Survey> ret = new ArrayList<Survey>();
		
		User user = LoginManager.getInstance().getStoredUser(activity);
		
		// format the date
		SimpleDateFormat format = new SimpleDateFormat();
		// The stored user's birth date is sent as yyyyMMdd, e.g. 5 March 1990 becomes 19900305;
		// the service result is then copied into a new list, which is empty when the service
		// returns null.
		format.applyPattern("yyyyMMdd");		
		String dtn = format.format(user.getBirth_date());
		
		List<Survey> all = BridavelServices.getInstance().getListSurveyApril2015(surveyId, dtn);
		

		if (all != null) {
			for (Survey survey : all) {
				ret.add(survey);
			}
		}
		return ret;
	}	
	
	public List<SurveyTest> getSurveyTestApril2015(Activity activity,List<Integer> idAnswers, String tipo) {
		SessionUtil.getInstance().authSession(activity);
		List<SurveyTest> ret = BridavelServices.getInstance().getSurveyTestApril2015(LoginManager.getInstance().getStoredUser(activity),idAnswers, tipo);
		if (ret != null) {
			// The stored user is read again here to build the query string saved with the result.
			User user = LoginManager.getInstance().getStoredUser(activity);
			
			// format the date
			SimpleDateFormat format = new SimpleDateFormat();
			format.applyPattern("yyyyMMdd");		
			String dtn = format.format(user.getBirth_date());
			
			// Answer ids are joined with commas and the trailing comma is cut off, e.g. [3, 7]
			// gives 3,7, and then 3,7.
			String ids = "";
			for (Integer integer : idAnswers) {
				ids += integer+",";
			}
			ids = ids.substring(0, ids.length() - 1);
			
			// Values are encoded here so that this query string, which SurveyManager saves locally,
			// stays a valid URL (e.g. a surname with a space).
			String url = "idAnswers="+ids+"&id="+tipo+"&mail="+Uri.encode(user.getEmail())+"&dtn="+dtn+"&cogn="+Uri.encode(user.getLastname())+"&nome="+Uri.encode(user.getFirstname());			
			// The query string is stored locally under the survey type before the server call, so
			// it is kept even when that call fails.
			SurveyManager.getInstance().saveResult(tipo, url);
			
			try {

				// Encoded twice, each time turning plus signs into %20, so an ampersand becomes
				// %26 and then %2526, and an equals sign becomes %253D.
				String urlEncoded = URLEncoder.encode(URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20"), "UTF-8").replaceAll("\\+", "%20");
				
				BridavelServices.getInstance().insertDiaryApril2015ByUser(LoginManager.getInstance().getStoredUser(activity), tipo, urlEncoded);
			    
			}catch(Exception e) {
				Log.e("ERROR", e.getLocalizedMessage());
			
			}
			
		}
		return ret;
	}		
	
	public boolean removeSurveyApril2015ResultFromServer(Activity activity, String tipo) {
		SessionUtil.getInstance().authSession(activity);
		// The local copy is removed before the server removal, and the returned flag reflects only
		// the server call.
		SurveyManager.getInstance().removeResult(tipo);
		return BridavelServices.getInstance().removeSurveyApril2015Result(tipo);
	}
	
	public String requestPDFForSurvey(String requestString) {
		return BridavelServices.getInstance().requestPDFForSurvey(requestString);
	}
	
	public List<SurveyTest> getSurveyTestApril2015FromResult(Activity activity, SurveyApril2015Result result) {
		SessionUtil.getInstance().authSession(activity);
		// Rebuilds the tests from the saved query string of a result rather than from answer ids.
		return BridavelServices.getInstance().getSurveyTestApril2015FromURLString(result.getResultString());
	}
	
	public List<SurveyApril2015Result> getSurveyApril2015ResultsFromServer(Activity activity) {
		SessionUtil.getInstance().authSession(activity);
		
		List<SurveyApril2015Result> ret = BridavelServices.getInstance().getSurveyApril2015ResultsFromServer();
		if (ret != null) {
			for (SurveyApril2015Result result : ret) {
				String utf8String = result.getResultString();
				try {
					// Each result string is URL-decoded as UTF-8; if decoding throws, the finally
					// block stores the string unchanged.
					utf8String = URLDecoder.decode(utf8String, "UTF-8"); 
				} catch (Exception e) {

				} finally {
					result.setResultString(utf8String);
				}				
			}
		}
		return ret;
	}
	
	public List<Product> getProductsDetailsList(Activity activity, String productIdsSeparatedByComma) {
		// Ids are passed through as one comma-separated string; image values are filled in when a
		// list comes back.
		List<Product> list = BridavelServices.getInstance().getProductsDetailsList(productIdsSeparatedByComma);
		if (list != null) {
			list = ImageServices.getInstance().getImageUrl(activity, list);			
		}
		return list;
	}
	
	
}
