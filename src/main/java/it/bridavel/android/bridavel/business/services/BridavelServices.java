/*
 * Wraps the app's remote JSON services, plus one bundled asset, behind a lazily created singleton.
 * Each method builds a request URL, opens it with retrieveStream and lets a Gson from createGson
 * parse the reply into a ServiceResponseObject or ServiceResponseList envelope. When
 * isResponseValid accepts the envelope, the payload is taken from the response body under a key
 * naming the remote operation, and most list payloads then pass through getActivateObjectList.
 * Methods share no state between calls and need no call order. Each catches its own exceptions and
 * falls back to a default: null, false, or the empty list it started with.
 */
package it.bridavel.android.bridavel.business.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.bridavel.android.bridavel.HomeActivity;
import it.bridavel.android.bridavel.dto.About;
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
import it.bridavel.android.bridavel.util.IoUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits retrieveStream, createGson, isResponseValid and getActivateObjectList from
 * AbstractServices. Every request method follows the same fetch, parse, validate and extract
 * sequence, so adding an endpoint means repeating that sequence with its own URL, envelope type
 * and body key.
 */
public class BridavelServices extends AbstractServices {

    /**
     * Log tag used by the catch blocks that log, except getBeautyTips, which logs under the tag
     * ERROR instead.
     */
    private static final String TAG = "BridavelServices";

    /**
     * Stays null until the first getInstance call creates the instance, then holds that same
     * object.
     */
    private static BridavelServices instance = null;
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private BridavelServices() {}

    /**
     * Turns any value into a UTF-8 form-encoded query value through String.valueOf. A null
     * argument is therefore sent as the text null, and a value such as a b&c becomes a+b%26c. The
     * checked exception would only arise if UTF-8 were unsupported, and each caller's catch
     * absorbs it.
     */
    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
    
    /**
     * Creates the instance on the first call and hands back that same object on later calls.
     */
    public static BridavelServices getInstance() {
        if (instance == null)
            instance = new BridavelServices();
        
        return instance;
    }
    
    /* methods */
	public SplashPage getSplashPageToDisplay() {
		SplashPage ret = null;
		
		try {
			// Fixed URL with no parameters; the reply is read as a single-object envelope.
			String url = "http://api.service-one.example/services/getSplashPageToDisplay";
			// InputStreamReader without an explicit charset decodes the reply with the platform
			// default charset.
			Reader reader = new InputStreamReader(retrieveStream(url));
	
			Gson gson = createGson();
			// The anonymous TypeToken subclass keeps the generic argument at runtime, which Gson
			// needs to build SplashPage objects inside the envelope rather than generic maps.
			Type listType = new TypeToken<ServiceResponseObject<SplashPage>>(){}.getType();
			ServiceResponseObject<SplashPage> response = gson.fromJson(reader, listType);
			
			// The URL is passed along with the envelope so that isResponseValid has the request at
			// hand; when it rejects the reply, ret stays null.
			if (isResponseValid(response,url)) {				
				ret = response.getResponseBody().get("getSplashPageToDisplay");
			}
		}
		catch(Exception err) {
            // Any failure, whether network, parsing or a null body, is logged with its stack
            // trace, and the method then returns null.
            Log.e(TAG, err.getMessage(), err);
		}
		
		return ret;
	}

    public MessageGeoNotification getGeoNotificationMessage(String messageKey) {
        MessageGeoNotification ret = null;

        try {
            // The message key is URL-encoded, so a key containing spaces or ampersands still
            // arrives as one parameter.
            String url = "http://api.service-one.example/services/getMessage?messageKey=" + encodeParam(messageKey);
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseObject<MessageGeoNotification>>(){}.getType();
            ServiceResponseObject<MessageGeoNotification> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                // The body key is getMessage, the remote path name, not this method's name.
                ret = response.getResponseBody().get("getMessage");
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        return ret;
    }

    public Product getProductDetails(int productId) {
        Product ret = null;

        try {
            // The product id is sent under the query name promotionId; as an int it needs no
            // encoding.
            String url = "http://api.service-one.example/services/getProductDetails?promotionId=" + productId;
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseObject<Product>>(){}.getType();
            ServiceResponseObject<Product> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                ret = response.getResponseBody().get("getProductDetails");
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        return ret;
    }
    
    public List<SurveyCategory> getAvailableSurveys() {
        // Starts as an empty list so that callers get an empty list, not null, when the request or
        // parsing fails.
        List<SurveyCategory> ret = new ArrayList<SurveyCategory>();
        
        try {
            String url = "http://api.service-one.example/services/getAvailableSurveys";
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            // A list envelope, parsed with ServiceResponseList, because the body holds an array
            // under its key.
            Type listType = new TypeToken<ServiceResponseList<SurveyCategory>>(){}.getType();
            ServiceResponseList<SurveyCategory> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                // Callers receive whatever getActivateObjectList returns for the raw list, not the
                // raw list itself.
                ret = getActivateObjectList(response.getResponseBody().get("getAvailableSurveys"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }

    public List<Survey> getListSurvey() {
        List<Survey> ret = new ArrayList<Survey>();

        try {
            String url = "http://api.service-one.example/services/getListSurvey";
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<Survey>>(){}.getType();
            ServiceResponseList<Survey> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListSurvey"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        return ret;
    }
    
    public List<SurveyTest> getSurveyTest(List<Integer> idAnswers, String tipo) {
        List<SurveyTest> ret = new ArrayList<SurveyTest>();
        
        try {
            // Joins the answer ids into a comma list. For ids 3, 7 and 12 the loop builds 3,7,12,
            // and the substring below then cuts the trailing comma, giving 3,7,12.
            String idAnswersParams = "";
            // A null list leaves the parameter empty, so the request is still sent, with
            // idAnswers= and no value.
            if (idAnswers != null) {
                for (Integer idAnswer : idAnswers) {
                    idAnswersParams += idAnswer + ",";
                }
                
                // Guards the substring: an empty list leaves the string empty, and cutting one
                // character from an empty string would throw.
                if (idAnswersParams.trim().length() > 0) {
                    idAnswersParams = idAnswersParams.substring(0, idAnswersParams.length() - 1);
                }
            }
            
            // Ids are integers joined by commas and go in unencoded; only tipo is encoded.
            String url = "http://api.service-one.example/services/getProductLineFromAnswer?idAnswers=" + idAnswersParams + "&tipo=" + encodeParam(tipo);
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<SurveyTest>>(){}.getType();
            ServiceResponseList<SurveyTest> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {                
                // This list is returned as parsed, without passing through getActivateObjectList.
                ret = response.getResponseBody().get("getProductLineFromAnswer");
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }
    
    /**
     * Returns true only when the reply passes isResponseValid; the body content is never read.
     */
    public boolean insertDiaryByUser(User user, long productLineId) {
        
        try {
            // The user's email is sent as userId, so a null user throws here and the method
            // returns false.
            String url = "http://api.service-one.example/services/insertDiaryByUser?userId=" + encodeParam(user.getEmail()) + "&productLineId=" + productLineId;
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            // The reply is parsed as a SurveyTest object envelope only so that isResponseValid can
            // inspect it.
            Type listType = new TypeToken<ServiceResponseObject<SurveyTest>>(){}.getType();
            ServiceResponseObject<SurveyTest> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {                
            	return true;
            }
        }
        catch(Exception err) {
            // nothing to do
        }
        
        // Reached both on any exception and on a rejected reply. Nothing is logged, so callers
        // cannot tell a network error from a refusal.
        return false;
    }
    
    public List<Treatment> getListProductsLineByUser(User user, String treatmentType) {
        List<Treatment> ret = new ArrayList<Treatment>();
        
        try {
            // Only the user is sent; the treatment type is not part of the request and is applied
            // locally below.
            String url = "http://api.service-one.example/services/getListProductsLineByUser?userId=" + encodeParam(user.getEmail());
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<Treatment>>(){}.getType();
            ServiceResponseList<Treatment> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListProductsLineByUser"));
            }
            
            // keep only treatments of the requested type
            List<Treatment> typedList = new ArrayList<Treatment>();
            // If getActivateObjectList yielded null, the filter is skipped and that null is
            // returned as is.
            if (ret != null) {
	            for (Treatment treatment : ret) {
	            	// equalsIgnoreCase is called on treatmentType, so for the type face a
	            	// treatment whose getTipo is FACE is kept, and one whose getTipo is null is
	            	// dropped.
	            	if (treatmentType.equalsIgnoreCase(treatment.getTipo())) {
	            		typedList.add(treatment);
	            	}
	            }
	            
	            // Replaces the list with the filtered copy, so a type that matches nothing yields
	            // an empty list.
	            ret = typedList;
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }    

    public List<Product> getListProductByProductLineId(long productLineId) {
        List<Product> ret = new ArrayList<Product>();
        
        try {
            // The product line id is a long and is concatenated directly without encoding.
            String url = "http://api.service-one.example/services/getListProductByProductLineId?productLineId=" + productLineId;
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<Product>>(){}.getType();
            ServiceResponseList<Product> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListProductByProductLineId"));
            }            
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }

    public List<TreatmentCategory> getTreatmentCategoryList() {
        List<TreatmentCategory> ret = new ArrayList<TreatmentCategory>();
        
        try {
            // categoryId 1 pairs with the body key getListTreatmentsCat1, just as 2 and 3 pair
            // with the Cat2 and Cat3 keys in the next two methods, which together walk a
            // three-level tree.
            String url = "http://api.service-one.example/services/getListTreatmentsByCategory?categoryId=1";
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<TreatmentCategory>>(){}.getType();
            ServiceResponseList<TreatmentCategory> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListTreatmentsCat1"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }
    
    public List<TreatmentSubCategory> getTreatmentSubCategoryList(int treatmentCategoryId) {
        List<TreatmentSubCategory> ret = new ArrayList<TreatmentSubCategory>();
        
        try {
            // Takes an id from getTreatmentCategoryList as parentId and asks for the categoryId 2
            // entries beneath it. The answer is read from getListTreatmentsCat2ByParentId.
            String url = "http://api.service-one.example/services/getListTreatmentsByParentId?categoryId=2&parentId=" + treatmentCategoryId;
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<TreatmentSubCategory>>(){}.getType();
            ServiceResponseList<TreatmentSubCategory> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListTreatmentsCat2ByParentId"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }
    
    public List<Treatment> getTreatmentList(int treatmentSubCategoryId) {
        List<Treatment> ret = new ArrayList<Treatment>();
        
        try {
            // Same endpoint one level further down: the categoryId 3 children of a subcategory id,
            // read from getListTreatmentsCat3ByParentId.
            String url = "http://api.service-one.example/services/getListTreatmentsByParentId?categoryId=3&parentId=" + treatmentSubCategoryId;
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<Treatment>>(){}.getType();
            ServiceResponseList<Treatment> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListTreatmentsCat3ByParentId"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }
    
    public List<Promo> getPromoList() {
    	List<Promo> ret = new ArrayList<Promo>();
    	
    	try {
    		String url = "http://api.service-one.example/services/getListPromo";
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseList<Promo>>(){}.getType();
    		ServiceResponseList<Promo> response = gson.fromJson(reader, listType);
    		
    		if (isResponseValid(response,url)) {
    			ret = getActivateObjectList(response.getResponseBody().get("getListPromo"));
    		}
    	}
    	catch(Exception err) {
    		Log.e(TAG, err.getMessage(), err);
    	}
    	
    	return ret;
    }
    
    public Promo getPromoDetails(int promotionId) {
    	Promo ret = null;
    	
    	try {
    		// The promotion id is an int and is appended unencoded.
    		String url = "http://api.service-one.example/services/getPromoDetails?promotionId=" + promotionId;
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseObject<Promo>>(){}.getType();
    		ServiceResponseObject<Promo> response = gson.fromJson(reader, listType);
    		
    		if (isResponseValid(response,url)) {
    			ret = response.getResponseBody().get("getPromoDetails");
    		}
    	}
    	catch(Exception err) {
    		Log.e(TAG, err.getMessage(), err);
    	}
    	
    	return ret;
    }
    
    public BannerPromotion getBannerPromotionActive(Context context) {
    	BannerPromotion ret = null;
    	
    	try {
    		String url = "http://api.service-one.example/services/getBannerPromotionActive";
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseObject<BannerPromotion>>(){}.getType();
    		ServiceResponseObject<BannerPromotion> response = gson.fromJson(reader, listType);
    		
    		if (isResponseValid(response,url)) {
    			ret = response.getResponseBody().get("getBannerPromotionActive");
    		}
    	}
    	catch(Exception err) {
    		Log.e(TAG, err.getMessage(), err);
    	}
    	
    	return ret;
    }
    
    public List<BeautyEvent> getBeautyEvents() {
    	List<BeautyEvent> ret = new ArrayList<BeautyEvent>();
    	
    	try {
    		String url = "http://api.service-one.example/services/getListEvents";
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseList<BeautyEvent>>(){}.getType();
    		ServiceResponseList<BeautyEvent> response = gson.fromJson(reader, listType);

    		if (isResponseValid(response,url)) {
    			ret = getActivateObjectList(response.getResponseBody().get("getListEvents"));
    		}
    	}
    	catch(Exception err) {
    		Log.e(TAG, err.getMessage(), err);
    	}
    	
    	return ret;
    }
    
    public BeautyEvent getEventDetails(int eventId) {
    	BeautyEvent ret = null;
    	
    	try {
    		// Like getProductDetails, this sends its id under the query name promotionId.
    		String url = "http://api.service-one.example/services/getEventDetails?promotionId=" + eventId;
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseObject<BeautyEvent>>(){}.getType();
    		ServiceResponseObject<BeautyEvent> response = gson.fromJson(reader, listType);
    		
    		if (isResponseValid(response,url)) {
    			ret = response.getResponseBody().get("getEventDetails");    			
    		}
    	}
    	catch(Exception err) {
    		Log.e(TAG, err.getMessage(), err);
    	}
    	
    	return ret;
    }
    
    public String getAbout() {
    	try {
    		String url = "http://api.service-one.example/services/getAboutPage";
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseObject<About>>(){}.getType();
    		ServiceResponseObject<About> response = gson.fromJson(reader, listType);
    		
    		if (isResponseValid(response,url)) {
    			About ret = response.getResponseBody().get("getAboutPage");
                // Only the URL of the About object is returned. If the body lacks the entry, the
                // call on null throws and the catch turns the result into null.
                return ret.getURL();
    		}
    	}
    	catch(Exception err) {
    		Log.e(TAG, err.getMessage(), err);
    	}
    	
    	return null;
    }
    
    public List<BeautyTip> getBeautyTips() {
    	try {
    		// Needs HomeActivity to have an instance for the context. The tips come from a bundled
    		// asset, so this call does not use the network.
    		Context context = HomeActivity.getInstance();
    		// The whole asset is read into a string first, then parsed through the same envelope
    		// format as the remote replies.
    		Reader reader = new StringReader(IoUtils.getStringOfAssetsFile(context, "tips/tips.json"));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseList<BeautyTip>>(){}.getType();
    		ServiceResponseList<BeautyTip> response = gson.fromJson(reader, listType);
    		
    		// The asset path is passed where the other methods pass their URL, so the file must
    		// satisfy the same isResponseValid checks as a server reply.
    		if (isResponseValid(response,"assets/tips/tips.json")) {    			
    			return getActivateObjectList(response.getResponseBody().get("getListTips"));
    		}
    	}
    	catch(Exception e){
    		// Logs only the localized message, without the stack trace, and then returns null
    		// rather than an empty list.
    		Log.e("ERROR",e.getLocalizedMessage()); 
    	}
    	
    	return null;
    }
    
    public List<SurveyCategory> getAvailableApril2015Surveys() {
        List<SurveyCategory> ret = new ArrayList<SurveyCategory>();
        
        try {
            // A second host; the dtn parameter is sent with no value.
            String url = "http://surveys.service-two.example/cddapp/GetAvailableSurveys?dtn=";
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<SurveyCategory>>(){}.getType();
            ServiceResponseList<SurveyCategory> response = gson.fromJson(reader, listType);
            
            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getAvailableSurveys"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }

    public List<Survey> getListSurveyApril2015(int surveyId, String dtn) {
        List<Survey> ret = new ArrayList<Survey>();

        try {
            // dtn is encoded before it goes into the URL; a null dtn becomes the text null.
            String dtnVal = encodeParam(dtn);
            String url = "http://surveys.service-two.example/cddapp/GetListSurvey?id=" + surveyId + "&dtn=" + dtnVal;
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<Survey>>(){}.getType();
            ServiceResponseList<Survey> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                ret = getActivateObjectList(response.getResponseBody().get("getListSurvey"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        return ret;
    }

    public List<SurveyTest> getSurveyTestApril2015(User user, List<Integer> idAnswers, String tipo) {
        List<SurveyTest> ret = new ArrayList<SurveyTest>();

        try {
            String idAnswersParams = "";
            if (idAnswers != null) {
                for (Integer idAnswer : idAnswers) {
                    idAnswersParams += idAnswer + ",";
                }

                if (idAnswersParams.trim().length() > 0) {
                    idAnswersParams = idAnswersParams.substring(0, idAnswersParams.length() - 1);
                }
            }

            // A new formatter is created on each call and never shared. The birth date is rendered
            // with the pattern yyyyMMdd, eight digits of year, month and day, before it is sent as
            // dtn.
            SimpleDateFormat format = new SimpleDateFormat();
            format.applyPattern("yyyyMMdd");
            String dtn = format.format(user.getBirth_date());

            // Sends the answers together with identity fields: tipo as id, email as mail, the
            // formatted birth date as dtn, last name as cogn and first name as nome. Every value
            // except the joined ids is encoded.
            String url = "http://surveys.service-two.example/cddapp/GetResults?idAnswers=" + idAnswersParams + "&id=" + encodeParam(tipo) + "&mail=" + encodeParam(user.getEmail()) + "&dtn=" + encodeParam(dtn) +
                         "&cogn=" + encodeParam(user.getLastname()) + "&nome=" + encodeParam(user.getFirstname());
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<SurveyTest>>(){}.getType();
            ServiceResponseList<SurveyTest> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                // Returned as parsed, without getActivateObjectList, as in getSurveyTest.
                ret = response.getResponseBody().get("getResults");
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        return ret;
    }

    public List<SurveyTest> getSurveyTestApril2015FromURLString(String urlString) {
        List<SurveyTest> ret = new ArrayList<SurveyTest>();

        try {
            // urlString is appended raw after the question mark, so the caller must pass a
            // complete, already-encoded query such as idAnswers=3,7&id=2.
            String url = "http://surveys.service-two.example/cddapp/GetResults?" + urlString;
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<SurveyTest>>(){}.getType();
            ServiceResponseList<SurveyTest> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                ret = response.getResponseBody().get("getResults");
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        return ret;
    }

    public boolean insertDiaryApril2015ByUser(User user, String surveyId, String resultString) {

        try {
    		// All three values are encoded, so resultString may contain characters such as & or =
    		// without splitting into extra parameters.
    		String url = "http://api.service-one.example/services/insertDiaryApril2015ByUser?userId=" + encodeParam(user.getEmail()) + "&tipoId=" + encodeParam(surveyId) + "&resultString=" + encodeParam(resultString);
    		Reader reader = new InputStreamReader(retrieveStream(url));
    		
    		Gson gson = createGson();
    		Type listType = new TypeToken<ServiceResponseObject<Boolean>>(){}.getType();
    		ServiceResponseObject<Boolean> response = gson.fromJson(reader, listType);
    		
    		if (isResponseValid(response,url)) {                
    			// The body holds a Boolean under the operation key. A missing value throws when
    			// unboxed, is logged, and the method returns false.
    			return response.getResponseBody().get("insertDiaryApril2015ByUser").booleanValue();
    		}
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return false;
    }

    public boolean removeSurveyApril2015Result(String surveyId) {
        try {
            String url = "http://api.service-one.example/services/removeSurveyApril2015Result?tipoId=" + encodeParam(surveyId);
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseObject<Integer>>(){}.getType();
            ServiceResponseObject<Integer> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                // The body holds a count: any positive count, such as 1, gives true, and 0 gives
                // false.
                return response.getResponseBody().get("removeSurveyApril2015Result").intValue() > 0;
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return false;
    }

    public List<SurveyApril2015Result> getSurveyApril2015ResultsFromServer() {
        List<SurveyApril2015Result> ret = new ArrayList<SurveyApril2015Result>();
        
        try {
            String url = "http://api.service-one.example/services/getSurveyApril2015Results";
            Reader reader = new InputStreamReader(retrieveStream(url));
    
            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseList<SurveyApril2015Result>>(){}.getType();
            ServiceResponseList<SurveyApril2015Result> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                // Unlike the two GetResults calls, this list passes through getActivateObjectList.
                ret = getActivateObjectList(response.getResponseBody().get("getSurveyApril2015Results"));
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
        
        return ret;
    }

    public List<Product> getProductsDetailsList(String productIdsSeparatedByComma) {
        List<Product> ret = new ArrayList<Product>();

        // A null or empty id string returns the empty list without making any request.
        if (productIdsSeparatedByComma != null && productIdsSeparatedByComma.length() > 0) {
            try {
                // The ids go in unencoded, exactly as given, and the string must end with a
                // separator. Given 4,9,15, the cut below requests 4,9,15; given 4,9,15 with no
                // trailing comma, it would request 4,9,1.
                String url = "http://api.service-one.example/services/getProductsDetailsList?productIds=" + productIdsSeparatedByComma;
                // drop the trailing separator
                url = url.substring(0, url.length()-1);
                Reader reader = new InputStreamReader(retrieveStream(url));

                Gson gson = createGson();
                Type listType = new TypeToken<ServiceResponseList<Product>>(){}.getType();
                ServiceResponseList<Product> response = gson.fromJson(reader, listType);

                if (isResponseValid(response,url)) {
                    ret = getActivateObjectList(response.getResponseBody().get("getProductsDetailsList"));
                }
            }
            catch(Exception err) {
            }
        }

        // Exceptions in this method are swallowed without logging, so a failure looks the same as
        // an empty result.
        return ret;
    }

    public String requestPDFForSurvey(String resultString) {
        
        try {
            // resultString is appended raw as the whole query, so it must already be encoded.
            String url = "http://api.service-one.example/services/createAndSendPdf?" + resultString;
            Reader reader = new InputStreamReader(retrieveStream(url));

            Gson gson = createGson();
            Type listType = new TypeToken<ServiceResponseObject<String>>(){}.getType();
            ServiceResponseObject<String> response = gson.fromJson(reader, listType);

            if (isResponseValid(response,url)) {
                // Returns the envelope's message, not its body; the String body type is never
                // read.
                return response.getMessage();
            }
        }
        catch(Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }

        // Null covers every failure, including a reply that isResponseValid rejects.
        return null;
    }
}
