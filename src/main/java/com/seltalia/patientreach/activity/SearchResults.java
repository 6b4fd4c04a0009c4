/*
 * Shows search results in a list and acts as its own Retrofit callback for fetching them. Each
 * time the screen resumes, or the refresh menu item is picked, refreshSearchList queues a request
 * and shows a progress dialog. On success or failure the adapter's data is replaced first, but the
 * list is told to redraw only when that progress dialog's dismiss listener runs. On failure, a
 * readable error message is also shown at that point.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.SearchResultsAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.SearchResult;
import com.seltalia.patientreach.model.SearchResultContainer;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchResults extends BaseActivity implements Callback<SearchResultContainer> {
    private ListView searchList;
    private SearchResultsAdapter resultsAdapter;
    /**
     * Holds the latest failure so the dismiss listener can read it after failure() has returned.
     */
    private RetrofitError error;

    @Override
    protected String actionBarTitle() {
        return "Search";
    }

    @Override
    public void failure(RetrofitError error) {
        // An error empties the list so stale results are not left on screen.
        resultsAdapter.setSearchResults(new ArrayList<SearchResult>());
        this.error = error;
        CommonHelpers.dismissProgress(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The redraw and the error message wait until the progress dialog is gone,
                        // so the message is not shown under it.
                        resultsAdapter.notifyDataSetChanged();
                        String errorMessage = PatientReachAPI.getInstance().userReadableErrorMessage(
                                SearchResults.this.error,
                                SearchResults.this
                        );
                        CommonHelpers.showErrorMessage(SearchResults.this, errorMessage);
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        // Starts empty; rows appear only after the first successful request.
        resultsAdapter = new SearchResultsAdapter(new ArrayList<SearchResult>());
        searchList = (ListView) findViewById(R.id.searchResults);
        searchList.setAdapter(resultsAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row back from the adapter by position and casts it, so the adapter
                // must hold SearchResult items.
                SearchResult clicked = (SearchResult) searchList.getAdapter().getItem(position);
                CommonHelpers.showAlert(SearchResults.this, "Thanks for tapping on " + clicked.getTitle());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_results, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Every case sets this; only ids not listed here fall through to the base activity's
        // handling.
        Boolean handled = false;
        switch (id) {
            case R.id.action_advanced_search:
                CommonHelpers.showAlert(SearchResults.this, "Advanced Search yet to be developed");
                handled = true;
                break;
            case R.id.action_logout:
                CommonHelpers.logout(SearchResults.this, true);
                handled = true;
                break;
            case R.id.action_refresh:
                refreshSearchList();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so returning to the screen
        // always fetches again.
        refreshSearchList();
    }

    void refreshSearchList() {
        // Asks for results with a fixed argument of 1 and passes this activity as the callback
        // that receives success or failure.
        PatientReachAPI.getInstance().getSearchResults(1, SearchResults.this);
        CommonHelpers.showProgress(SearchResults.this, getString(R.string.getting_search_results));
    }

    @Override
    public void success(SearchResultContainer list, Response response) {
        // A null list leaves the adapter's earlier results in place, so only the progress dialog
        // is closed.
        if (list.getSearchResults() != null) {
            resultsAdapter.setSearchResults(list.getSearchResults());
            CommonHelpers.dismissProgress(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            resultsAdapter.notifyDataSetChanged();
                        }
                    }
            );
        } else {
            CommonHelpers.dismissProgress();
        }
    }
}
