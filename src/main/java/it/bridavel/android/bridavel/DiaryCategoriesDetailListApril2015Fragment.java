/*
 * Shows one survey category's test results, loaded by two chained background tasks.
 * LoadResultDataTask fetches every stored result from the server and keeps the one whose survey id
 * matches the category. It saves that result through SurveyManager and hands it to LoadDataTask,
 * which turns it into a list of SurveyTest items. buildResultViews then draws one result view per
 * item. The loadData flag is shared by the initial load and the PDF request: while it is true,
 * taps on the send-result container are ignored. onStop cancels any running task and removes this
 * fragment as PDF listener.
 */
package it.bridavel.android.bridavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.manager.SurveyManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.SurveyApril2015Result;
import it.bridavel.android.bridavel.dto.SurveyCategory;
import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.util.GuiUtil;

import java.util.ArrayList;
import java.util.List;

public class DiaryCategoriesDetailListApril2015Fragment extends Fragment implements
        SurveyManager.SurveyManagerPDFListener {

    protected View contentView;

    protected DisplayImageOptions options;
    protected ImageLoader imageLoader;
    /**
     * True from construction until a load ends, and set true again while a PDF request is pending,
     * so it also blocks repeated PDF requests.
     */
    protected boolean loadData = false;
    protected LinearLayout mainContentView;
    /**
     * Kept across view recreation by the retained instance, which lets onActivityCreated redraw
     * results without fetching again.
     */
    protected List<SurveyTest> surveyTestList;
    protected LoadDataTask dataTask;
    protected LoadResultDataTask resultDataTask;
    protected View listProgress;
    protected SurveyCategory surveyCategory;
    protected String currentResult;
    public final static String SURVEY_CATEGORY_KEY = "SURVEY_CATEGORY_KEY";

    public DiaryCategoriesDetailListApril2015Fragment() {
        loadData = true;
        imageLoader = ImageLoader.getInstance();
        surveyTestList = new ArrayList<SurveyTest>(8);
    }

    /**
     * Reads only the category into a field and does not pass the bundle to super; a null bundle or
     * missing key leaves the previous category in place.
     */
    public void setArguments(Bundle bundle) {
        if (bundle != null) {
            if (bundle.getSerializable(SURVEY_CATEGORY_KEY) != null) {
                surveyCategory = (SurveyCategory) bundle.getSerializable(SURVEY_CATEGORY_KEY);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.diary_items_list_april_2015, container, false);
        mainContentView = (LinearLayout) contentView.findViewById(R.id.mainContentView);
        listProgress = contentView.findViewById(R.id.listProgress);
        // Reset for every new view, so a finished or cancelled task from an earlier view is not
        // referenced.
        currentResult = null;
        resultDataTask = null;
        dataTask = null;
        View v = contentView.findViewById(R.id.sendResultContainer);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPDF();
            }
        });

        return contentView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showHomeButton();
        HomeActivity.getInstance().showPromoBanner();
        options = GuiUtil.initDisplayImageOptions();
        // Retaining the instance keeps loadData and surveyTestList alive across activity
        // recreation, which is what the two branches below rely on.
        setRetainInstance(true);
        if (loadData) {
            initData();
        }
        else if (surveyTestList != null && surveyTestList.size() > 0) {
            buildResultViews();
        }
    }

    @Override
    public void onStop() {
        if (resultDataTask != null) {
            // A task cancelled here does not run onPostExecute, so loadData stays true and the
            // next onActivityCreated starts the load again.
            resultDataTask.cancel(true);
            resultDataTask = null;
        }
        if (dataTask != null) {
            dataTask.cancel(true);
            dataTask = null;
        }
        SurveyManager.getInstance().removePDFListenerIfEqual(this);
        super.onStop();
    }

    protected void initData() {
        if (surveyCategory != null) {
            // execute returns the task itself, so the cast holds. With no category nothing loads,
            // and loadData stays true.
            resultDataTask = (LoadResultDataTask) new LoadResultDataTask().execute(surveyCategory);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (surveyCategory != null) {
            GAService.track("mydiary-survey-result-listing-" + surveyCategory.getTitle() + "-" +
                                    surveyCategory.getId());
        }
        else {
            GAService.track("mydiary-survey-result-listing/");
        }
    }

    protected void buildResultViews() {
        // The send-result container is taken out before the children are cleared and put back
        // first. This keeps it on top with its click listener, while every other child is
        // replaced. For example, three tests give four children.
        View sendResultContainer = mainContentView.findViewById(R.id.sendResultContainer);
        mainContentView.removeAllViews();
        mainContentView.addView(sendResultContainer);
        if (surveyTestList != null && surveyTestList.size() > 0) {
            BeautyTestResultApril2015BaseView baseView;
            for (SurveyTest item : surveyTestList) {
                baseView = BeautyTestResultApril2015BaseView.createItemForResult(item, getActivity());
                baseView.loadResult(item);
                baseView.setTag(getClass().getName());
                baseView.setOwner(this);
                mainContentView.addView(baseView);
            }
        }
        mainContentView.setVisibility(View.VISIBLE);
    }

    private class LoadResultDataTask extends AsyncTask<SurveyCategory, Void, List<SurveyApril2015Result>> {

        /**
         * Set on the background thread from the task parameter and read later in onPostExecute to
         * match the result.
         */
        private SurveyCategory surveyCategoryToLoad;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Emptied before loading, so a later empty answer shows no stale tests.
            surveyTestList.clear();
            listProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SurveyApril2015Result> doInBackground(SurveyCategory... params) {
            if (params.length > 0) {
                surveyCategoryToLoad = params[0];
                // The category is used only for matching afterwards; the server call returns the
                // results of all surveys.
                return ServicesManager.getInstance().getSurveyApril2015ResultsFromServer(getActivity());
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SurveyApril2015Result> surveyResults) {
            if (surveyResults != null && surveyResults.size() > 0) {
                // cerco il risultato della categoria richiesta
                for (SurveyApril2015Result result : surveyResults) {
                    // Compares the ids by ==. If no result matches, the loop ends without starting
                    // LoadDataTask, and the branch below ends the load as for no results.
                    if (result.getSurveyId() == surveyCategoryToLoad.getId()) {
                        currentResult = result.getResultString();
                        // salvo il risultato scaricato
                        SurveyManager.getInstance().saveResult("" + result.getSurveyId(), currentResult);
                        // This task has finished, so its reference is dropped and onStop will not
                        // cancel it. Setting dataTask makes the check below skip the end-of-load
                        // steps, which LoadDataTask performs instead.
                        resultDataTask = null;
                        dataTask = (LoadDataTask) new LoadDataTask().execute(result);
                        break;
                    }
                }
            }
            if (dataTask == null) {
                listProgress.setVisibility(View.GONE);
                surveyTestList.clear();

                // Clearing the flag on an empty answer, or one without this category, lets the user
                // request a PDF anyway and stops a reload when the view is recreated.
                loadData = false;
            }
        }
    }

    private class LoadDataTask extends AsyncTask<SurveyApril2015Result, Void, List<SurveyTest>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SurveyTest> doInBackground(SurveyApril2015Result... params) {
            // Returns null when no result was passed, and onPostExecute then builds only the
            // container.
            return params.length > 0
                   ? ServicesManager.getInstance()
                    .getSurveyTestApril2015FromResult(getActivity(), params[0]) : null;
        }

        @Override
        protected void onPostExecute(List<SurveyTest> surveyTests) {
            listProgress.setVisibility(View.GONE);
            if (surveyTests != null) {
                // A copy replaces the list. A null answer keeps the list cleared by the first
                // task, so no result views are built.
                surveyTestList = new ArrayList<SurveyTest>(surveyTests);
            }
            // ora le view
            buildResultViews();
            dataTask = null;
            // Set only after the views exist, which reopens the PDF request.
            loadData = false;
        }
    }

    public void onPDFLoadStart(SurveyManager manager) {
        listProgress.setVisibility(View.VISIBLE);
    }

    public void onPDFLoadEnd(SurveyManager manager, String resultMessage) {
        listProgress.setVisibility(View.INVISIBLE);
        // Clearing the flag lets the user send another PDF request after the dialog.
        loadData = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(resultMessage).setNegativeButton(R.string.close_application,
                                                      new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int id) {
                                                              dialog.dismiss();
                                                          }
                                                      }).show();
    }

    protected void requestPDF() {
        // While loadData is true, because the first load or a PDF request is still running, taps
        // do nothing.
        if (!loadData) {
            if (surveyCategory != null) {
                loadData = true;
                // The category id is sent as a string, and this fragment is passed as the
                // SurveyManagerPDFListener.
                SurveyManager.getInstance().getPDFForSurvey("" + surveyCategory.getId(), this);
            }
            else {
                // Without a category, the error goes through the same path a finished request
                // uses, with a null manager. That path also clears loadData.
                onPDFLoadEnd(null, getString(R.string.generic_error_message));
            }
        }
    }
}
