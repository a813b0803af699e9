/*
 * Runs a multiple-choice survey for the category passed in the arguments, one question per screen.
 * LoadDataTask fetches the questions in the background, and getPage draws the question at
 * questionNumber as radio buttons. next() stores the checked choice on the answer objects before
 * it moves forward. Once the index passes the last question, LoadSurveyTestTask sends the ids of
 * every selected answer and replaces this screen with a result fragment. questionNumber and
 * surveyList are shared by all these steps, and both tasks use the one pDialog field.
 */
package it.bridavel.android.bridavel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.Survey;
import it.bridavel.android.bridavel.dto.SurveyAnswer;
import it.bridavel.android.bridavel.dto.SurveyCategory;
import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.widget.CircleIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BeautyTestFragment extends Fragment {
	
	/**
	 * Bundle key for the result list handed to each result fragment.
	 */
	public static final String SURVAY_TEST_KEY 		 = "BEAUTY_TEST_KEY";
	public static final String SURVEY_CATEGORY_KEY = "SURVEY_CATEGORY_KEY";
	
	protected View 				contentView;
    protected CircleIndicator 	circleIndicator;
	protected TextView 			testTitleText;
	protected TextView 			questionText;
	protected RadioGroup 		radioAnswers;
	
	protected LoadDataTask 		 loadDataTask;
	protected LoadSurveyTestTask loadSurveyTestTask;

	protected ProgressDialog 		pDialog;	
	/**
	 * Set when onStop cancels a task still running, the questions' load or the page's own task (the
	 * answers' submission, an image); onStart then starts it again.
	 */
	protected boolean reloadData, reloadPage;
	/**
	 * Index of the question shown. -1 means the user went back past the first question, and
	 * surveyList.size() means they went forward past the last one.
	 */
	protected int questionNumber = 0;
	protected SurveyCategory surveyCategory;
    /**
     * Set only when LoadDataTask returns a non-empty list. getPage and setQuestionResult read it
     * without a null check.
     */
    protected List<Survey> surveyList;
	
	@Override
    public void setArguments(Bundle args) {
    	// The category is kept only when the bundle holds one. Otherwise surveyCategory keeps its
    	// value, and if that is null initData loads nothing.
    	if (args != null && args.getSerializable(SURVEY_CATEGORY_KEY) != null) {
    		surveyCategory = (SurveyCategory) args.getSerializable(SURVEY_CATEGORY_KEY);
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.beauty_test, container, false);
        circleIndicator  = (CircleIndicator) contentView.findViewById(R.id.indicator);
        testTitleText 	 = (TextView)  contentView.findViewById(R.id.testTitleText);
        questionText  	 = (TextView)  contentView.findViewById(R.id.questionText);
        radioAnswers 	 = (RadioGroup) contentView.findViewById(R.id.radioAnswers);
        
        contentView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	next();
            }
        });
        
    	// Clears the task references that onStop inspects, so no task from an earlier view is
    	// cancelled or flagged.
    	loadDataTask = null;
        loadSurveyTestTask = null;
        
        return contentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showHomeButton();
        HomeActivity.getInstance().hidePromoBanner();
        
        // Back presses go to back(), so the user steps through earlier questions instead of
        // leaving the screen.
        HomeActivity.getInstance().setOnBackPressedListener(new HomeActivity.OnBackPressedListener() {
			@Override
			public void onBackPressed() {
				back();
			}
        });
        // Both flags start false, so onStart reloads only after an onStop has cancelled a running
        // task.
        reloadData = reloadPage = false;
        initData();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	if (reloadData) {
    		initData();
    	} else if (reloadPage) {
    		// Shows the question again or, past the last one, sends the answers again.
    		getPage();
    	}
    	// Clearing the flags keeps a later start without a stop in between from loading again.
    	reloadData = reloadPage = false;
    }
    
    /**
     * Cancels pending loads so their callbacks do not touch a stopped fragment, and closes their
     * progress dialog, which a cancelled task never dismisses; onStart starts them again.
     */
    @Override
    public void onStop() {
    	if (loadDataTask != null) {
    		// The |= keeps an earlier true. A task that is still PENDING or RUNNING sets the flag;
    		// a FINISHED one leaves it unchanged.
    		reloadData |= loadDataTask.getStatus() != AsyncTask.Status.FINISHED;
            loadDataTask.cancel(true);
            loadDataTask = null;
    	}
    	if (loadSurveyTestTask != null) {
    		reloadPage |= loadSurveyTestTask.getStatus() != AsyncTask.Status.FINISHED;
    		loadSurveyTestTask.cancel(true);
    		loadSurveyTestTask = null;
    	}
    	if (pDialog != null) {
    		pDialog.dismiss();
    	}
    	super.onStop();
    }
    
    /**
     * Shown when a load returns null or an empty list. Its only button goes through the host
     * activity's back handling.
     */
    public void onLoadingError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.alert_no_connection)
			   .setPositiveButton(R.string.close_application, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   HomeActivity.getInstance().onBackPressed();
				   }
			   });
		AlertDialog aderror = builder.create();
		aderror.show();		
	}
    
    /**
     * Without a category nothing is loaded and the screen stays blank. The title is shown before
     * the questions arrive.
     */
    protected void initData() {
    	if (surveyCategory != null) {    		
    		testTitleText.setText(surveyCategory.getTitle());
    		
    		loadDataTask = new LoadDataTask();
	        loadDataTask.execute();
    	}
    }
    
    public void onResume() {
		super.onResume();
		if (surveyCategory != null) {
			// The tracked name carries both the category title and the id, separated by dashes.
			GAService.track("survey-detail-" + surveyCategory.getTitle() + "-" + surveyCategory.getId());	
		} else {
			GAService.track("survey-detail/");
		}
	}
    
	protected void getPage() {
		// Three cases: before the first question the host activity goes back; within range the
		// question is drawn; past the end the answers are submitted.
		if (questionNumber < 0) {
			HomeActivity.getInstance().activityBack();
		} else if (questionNumber < surveyList.size()) {
			circleIndicator.setIndicatorSelected(questionNumber);
			
			Survey survey = surveyList.get(questionNumber);			
			List<SurveyAnswer> answers = survey.getAnswer();
			
			questionText.setText(survey.getQuestion());
			
			// The buttons are rebuilt on every page, so a checked state shown earlier comes only
			// from answer.isSelected().
			radioAnswers.clearCheck();
			radioAnswers.removeAllViews();
			if (answers != null) {
				for( SurveyAnswer answer : answers ) {
					RadioButton child = new RadioButton(getActivity());
					RadioGroup.LayoutParams params  = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
					child.setLayoutParams(params);
					child.setTextColor(getResources().getColor(R.color.foreground_dark_color));
					child.setButtonDrawable(getResources().getDrawable(R.drawable.btn_radio));
					child.setTypeface(Typeface.SANS_SERIF);
					
					// setQuestionResult finds the answer by child index, not by this tag, so
					// buttons must be added in the same order as the answer list.
					child.setTag(answer);
					child.setText(answer.getAnswer());
					child.setChecked(answer.isSelected());
					radioAnswers.addView(child);
				}
			}
			
			Button b = (Button) contentView.findViewById(R.id.nextButton);
			// With 3 questions, questionNumber 2 gives 3 >= 3, so the last question gets the final
			// label.
			if ((questionNumber+1) >= surveyList.size()) {
				b.setText(getString(R.string.beauty_test_last_button));
			} else {
				b.setText(getString(R.string.beauty_test_next_button));
			}
			
			
		} else {			
			setQuestionResult();
			// Sends the collected answers and opens the result screen once they return.
			selectLine();
		}
	}
	
	/**
	 * Steps back without saving the current choice. From question 0 the index becomes -1, and
	 * getPage leaves the screen.
	 */
	protected void back() {
		questionNumber--;
		getPage();
	}
	
	/**
	 * With no answer checked, nothing happens and the same question stays on screen.
	 */
	protected void next() {
		if (setQuestionResult()) {
			questionNumber++;
			getPage();
		}
	}
	
	protected boolean setQuestionResult() {
		boolean result = false;
		if ( questionNumber >= 0 && questionNumber < surveyList.size() ) {
			// Turns the checked button id into a child index. When nothing is checked the index
			// comes out as -1, and the question is left untouched.
			View selectedChild = radioAnswers.findViewById(radioAnswers.getCheckedRadioButtonId());
			int idx=radioAnswers.indexOfChild(selectedChild);
			
			Survey question = surveyList.get(questionNumber);
			if (idx >= 0) {
				// Every answer is cleared before one is set, so each question holds at most one
				// selected answer.
				for( SurveyAnswer surveyAnswer : question.getAnswer()) {
					surveyAnswer.setSelected(false);
				}
				
				question.getAnswer().get(idx).setSelected(true);
				result = true;
			}
		}
		return result;
	}
	
	protected void selectLine() {
		loadSurveyTestTask = new LoadSurveyTestTask();
		loadSurveyTestTask.execute();
	}
	
	
	/**
	 * Submits the selected answers and routes the returned results to the result fragment for the
	 * category.
	 */
	protected class LoadSurveyTestTask extends AsyncTask<Void, Void, List<SurveyTest>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.beauty_test_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override		
		@SuppressLint("DefaultLocale")
		protected List<SurveyTest> doInBackground(Void... params) {
			List<SurveyTest> result = null;
			
			List<Integer> idAnswers = new ArrayList<Integer>();
			
			// Gathers the ids of the selected answers from all questions, in question order.
			for( Survey question : surveyList ) {
				for (SurveyAnswer surveyAnswer : question.getAnswer()) {
					if (surveyAnswer.isSelected()) {
						idAnswers.add(surveyAnswer.getId());
					}
				}
			}
			
			// Categories up to id 3 use a request keyed by the category field. Higher ids first
			// remove the result stored on the server and then request new results, passing the id
			// as a string. The list fragment uses the same threshold to pick the survey fragment.
			if (surveyCategory.getId() <= 3) {
				result = ServicesManager.getInstance().getSurveyTest(getActivity(),
																	 idAnswers, 
																	 surveyCategory.getField() 
						 );
			} else {
				ServicesManager.getInstance().removeSurveyApril2015ResultFromServer(getActivity(), 
																					""+surveyCategory.getId()
				 				);			
				
				result = ServicesManager.getInstance().getSurveyTestApril2015(getActivity(),
																			  idAnswers,
																			  ""+surveyCategory.getId()
																			  );
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(List<SurveyTest> list) {
			// Clearing the reference keeps a later onStop from marking this finished submission
			// for a rerun.
			loadSurveyTestTask = null;
			pDialog.dismiss();
			
			if (list != null) {
				if (list.size() > 0) {
					// Back handling for questions is removed before this screen is left, so back
					// presses on the result screen no longer reach back().
					HomeActivity.getInstance().removeOnBackPressedListener();
					
					HomeActivity.getInstance().back(1);
					
					if (surveyCategory.getId() <= 3) {
						// The result type is matched without regard to case; any other value, null
						// included, gets the standard result screen.
						if ("banner".equalsIgnoreCase(surveyCategory.getResult_type())) {
							Fragment frag = new BeautyTestResultBannerFragment();
							Bundle arguments = new Bundle();
							arguments.putSerializable(BeautyTestFragment.SURVAY_TEST_KEY, (Serializable) list);
							frag.setArguments(arguments);
							HomeActivity.getInstance().replaceFragment(frag);
						} else {							
							Fragment frag = new BeautyTestResultFragment();
							Bundle arguments = new Bundle();
							arguments.putSerializable(BeautyTestFragment.SURVAY_TEST_KEY, (Serializable) list);
							frag.setArguments(arguments);
							HomeActivity.getInstance().replaceFragment(frag);
						}						
					} else {
						Fragment frag = new BeautyTestApril2015ResultFragment();
						Bundle arguments = new Bundle();
						arguments.putSerializable(BeautyTestFragment.SURVAY_TEST_KEY, (Serializable) list);
						// The April 2015 result screen also receives the category id as a string.
						arguments.putSerializable(BeautyTestApril2015ResultFragment.SURVAY_APRIL_2015_TEST_KEY, ""+surveyCategory.getId());
						frag.setArguments(arguments);
						HomeActivity.getInstance().replaceFragment(frag);
					}
				} else {
					// An empty result list is treated the same as a failed request.
					onLoadingError();
				}
			} else {
				onLoadingError();
			}
		}
	}
	
	
	/**
	 * Loads the category's questions and shows the first one.
	 */
	protected class LoadDataTask extends AsyncTask<Void, Void, List<Survey>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.beauty_test_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected List<Survey> doInBackground(Void... params) {
			return ServicesManager.getInstance().getListSurvey(getActivity(), surveyCategory.getId());
		}

		@Override
		protected void onPostExecute(List<Survey> result) {
			pDialog.dismiss();
			
			if (result != null) {
				if (result.size() > 0) {
					
					// Setting the indicator count and resetting to question 0 make a reload after
					// onStop start again from the first question.
					surveyList = result;
					
					circleIndicator.setIndicators( surveyList.size() );
					
					questionNumber = 0;
					// loadDataTask is cleared only on success. After an error it stays FINISHED,
					// so onStop does not request a reload.
					loadDataTask = null;
					
					getPage();
				} else {
					onLoadingError();
				}
			} else {
				onLoadingError();
			}
		}
	}

    
	
}
