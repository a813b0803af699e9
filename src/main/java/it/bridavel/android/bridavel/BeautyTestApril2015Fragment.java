/*
 * Runs a multi-answer survey for one category, one question per page. initData starts
 * LoadDataTask, which shows a blocking progress dialog, fetches the questions in the background
 * and opens question 0 through getPage. getPage shows a page by downloading its image first when
 * one is set, and onImageLoaded then fills in the question and builds one check box per answer.
 * Check box changes keep exclusive and non-exclusive answers apart and cap each question at its
 * maximum answer count. onStop cancels both tasks and records in reloadData and reloadPage whether
 * each task was still unfinished.
 */
package it.bridavel.android.bridavel;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.dto.Survey;
import it.bridavel.android.bridavel.dto.SurveyAnswer;
import it.bridavel.android.bridavel.widget.CircleIndicator;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class BeautyTestApril2015Fragment extends BeautyTestFragment 
							implements CompoundButton.OnCheckedChangeListener{
	
	protected DownloadImageTask imageTask;
	protected BeautyTestApril2015Fragment.LoadDataTask dataTask;
	protected LinearLayout answerGroupLayout;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.beauty_test_april_2015, container, false);
		
		circleIndicator = (CircleIndicator) contentView.findViewById(R.id.indicator);
		testTitleText = (TextView) contentView.findViewById(R.id.testTitleText);
		questionText = (TextView) contentView.findViewById(R.id.questionText);
		
		radioAnswers = (RadioGroup) contentView.findViewById(R.id.radioAnswers);
		answerGroupLayout = (LinearLayout) contentView.findViewById(R.id.layoutAnswers);
		
		contentView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		// A freshly built view has no load running yet; initData sets this field.
		dataTask = null;
		return contentView;
	}
	
	@Override
	protected void getPage()
	{
		// A negative index means the user went back past the first question, so the screen is
		// left.
		if (questionNumber < 0)
		{
			HomeActivity.getInstance().activityBack();
		}
		else if (questionNumber < surveyList.size()) {
			Survey survey = surveyList.get(questionNumber);
			String urlImage = survey.getUrlImage();
			
			if (urlImage != null && urlImage.length() > 0) {
				// Cancels a download still running for another page, so that its result cannot
				// overwrite this page's image and answers.
				if (imageTask != null) {
					imageTask.cancel(true);
					imageTask = null;
				}
				imageTask = new DownloadImageTask((ImageView) contentView.findViewById(R.id.questionImage));
				// onPostExecute calls onImageLoaded only when an owner is set.
				imageTask.owner = this;
				imageTask.execute(urlImage);
			} else {
				// Without an image, the answers are built at once.
				onImageLoaded();
			}
			Button b = (Button) contentView.findViewById(R.id.nextButton);
			// For example, with 5 questions, index 4 gives 4+1 >= 5, so the button shows the
			// last-page label.
			if (questionNumber + 1 >= surveyList.size())
			{
				b.setText(getString(R.string.beauty_test_last_button));
			}
			else {
				b.setText(getString(R.string.beauty_test_next_button));
			}
		}
		else { 
			// Past the last question, the current answers are evaluated and selectLine from the
			// base class takes over.
			setQuestionResult();
			
			selectLine();
		}
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		public BeautyTestApril2015Fragment owner = null;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Runs off the UI thread. Any failure is logged and yields a null bitmap, so onPostExecute
		 * clears the image and still builds the answers.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Runs on the UI thread and is skipped once the task has been cancelled.
		 */
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
			if (owner != null) {
				owner.onImageLoaded();
			}
		}
	}
	
	/**
	 * Rebuilds the whole answer list for the current question. Each answer's stored selection is
	 * reset, so earlier choices are not kept when a question is shown again.
	 */
	protected void onImageLoaded()
	{
		circleIndicator.setIndicatorSelected(questionNumber);
		
		Survey survey = surveyList.get(questionNumber);
		List<SurveyAnswer> answers = survey.getAnswer();
		
		questionText.setText(survey.getQuestion());
		
		answerGroupLayout.removeAllViews();
		
		if (answers != null) {
			// With a weight sum equal to the answer count and weight 1 on each box, every answer
			// gets an equal share of the layout.
			answerGroupLayout.setWeightSum(answers.size());
			
			for (SurveyAnswer answer : answers) {
				CheckBox child = new CheckBox(getActivity());
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1);

				child.setLayoutParams(params);
				child.setTextColor(getResources().getColor(R.color.foreground_dark_color));
				child.setButtonDrawable(getResources().getDrawable(R.drawable.btn_radio));
				child.setTypeface(Typeface.SANS_SERIF);

				// The tag carries the SurveyAnswer so that onCheckedChanged can read and update
				// it.
				child.setTag(answer);
				child.setText(answer.getAnswer());
				answer.setSelected(false);
				child.setChecked(answer.isSelected());
				
				// The listener is attached only after setChecked, so building the list does not
				// fire onCheckedChanged.
				child.setOnCheckedChangeListener(this); 
				answerGroupLayout.addView(child);
			}
		}
	}
	@Override
	protected void initData() {
		// Without a category, nothing is loaded and the page stays empty.
		if (surveyCategory != null) {
			testTitleText.setText(surveyCategory.getTitle());
			dataTask = (BeautyTestApril2015Fragment.LoadDataTask) new BeautyTestApril2015Fragment.LoadDataTask()
					.execute();
		}
	}
	
	protected class LoadDataTask extends AsyncTask<Void, Void, List<Survey>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be dismissed by the user and is closed only in onPostExecute.
			pDialog = new ProgressDialog(getActivity());
			
			pDialog.setMessage(getString(R.string.beauty_test_wait_message));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		@Override
		protected List<Survey> doInBackground(Void... params) {
			return ServicesManager.getInstance()
					.getListSurveyApril2015(getActivity(), surveyCategory.getId());
		}
		
		@Override
		protected void onPostExecute(List<Survey> result) {
			pDialog.dismiss();

			// Both a null result and an empty list end in onLoadingError, and no question is
			// shown.
			if (result != null) {
				if (result.size() > 0){
					surveyList = result;
					circleIndicator.setIndicators(surveyList.size());
					questionNumber = 0;
					getPage();
				}
				else {
					onLoadingError();
				}
			} else {
				onLoadingError();
			}
		}
	}
	
	/**
	 * Cancels both tasks so that their callbacks do not touch the views after the screen stops;
	 * onStart starts a cancelled one again.
	 */
	@Override
	public void onStop() {
	
		if (dataTask != null) {
			// The flag is raised when the task was pending or running. The |= operator keeps a
			// true value from an earlier stop.
			reloadData |= dataTask.getStatus() != AsyncTask.Status.FINISHED;
			dataTask.cancel(true);
			dataTask = null;
		}
		if (imageTask != null) {
			reloadPage |= imageTask.getStatus() != AsyncTask.Status.FINISHED;
			imageTask.cancel(true);
			imageTask = null;
		}
		super.onStop();
	}

	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
		// The tag is the SurveyAnswer attached in onImageLoaded. Each setChecked(false) below
		// fires this listener again with isChecked false, which also clears that answer's
		// selection.
		SurveyAnswer answer = (SurveyAnswer) checkbox.getTag();
		if (isChecked) 
		{
			// an exclusive answer clears the non-exclusive ones, and vice versa
			if (answer.isExclusive())
			{
				int count = answerGroupLayout.getChildCount();
				
				for (int i = 0; i < count; i++) {
					CheckBox child = (CheckBox) answerGroupLayout.getChildAt(i);
					
					SurveyAnswer surveyAnswer = (SurveyAnswer) child.getTag();
					
					if (surveyAnswer != answer)
					{
						if (!surveyAnswer.isExclusive())
						{
							child.setChecked(false);
							surveyAnswer.setSelected(false);
						}
					}
				}
			}
			else {
				int count = answerGroupLayout.getChildCount();
				
				for (int i = 0; i < count; i++) {
					CheckBox child = (CheckBox) answerGroupLayout.getChildAt(i);
					
					SurveyAnswer surveyAnswer = (SurveyAnswer) child.getTag();
					
					if (surveyAnswer != answer)
					{
						if (surveyAnswer.isExclusive())
						{
							child.setChecked(false);
							surveyAnswer.setSelected(false);
						}
					}
				}
			}
			
			// The box just checked is already counted. For example, with a maximum of 2 and two
			// boxes checked, a third makes the count 3, so it is unchecked again and a toast tells
			// the user to remove one first.
			if (!checkAnswerCount()) {
				checkbox.setChecked(false);
				Toast.makeText(getActivity(), "Hai già selezionato il numero massimo di risposte accettate!\nRimuovine una prima di selezionarne un'altra.", Toast.LENGTH_LONG).show();
			}
			else {
				answer.setSelected(true);
			}
		}
		else {
			answer.setSelected(false);
		}
	}
	/**
	 * Counts checked boxes and returns false as soon as the count exceeds the current question's
	 * max_answer. With a maximum of 0, any single checked box fails.
	 */
	protected boolean checkAnswerCount() {
		int selectedCount = 0;
		int count = answerGroupLayout.getChildCount();
		Survey survay = surveyList.get(questionNumber);
		
		for (int i = 0; i < count; i++) {
			CheckBox child = (CheckBox) answerGroupLayout.getChildAt(i);
			
			if (child.isChecked()) {
				selectedCount++;
			}
			if (selectedCount > survay.getMax_answer()) {
				return false;
			}
		}
		return true;
	}
	@Override
	protected boolean setQuestionResult() {
		if (questionNumber >= 0 && questionNumber < surveyList.size()) {
			Survey survey = surveyList.get(questionNumber);
			List<SurveyAnswer> answers = survey.getAnswer();
			if (answers != null)
			{
				for (SurveyAnswer answer : answers) 
				{
					if (answer.isSelected()) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
