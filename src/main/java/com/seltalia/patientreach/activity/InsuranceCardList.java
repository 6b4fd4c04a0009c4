/*
 * Lists the user's insurance cards and fetches them again from PatientReachAPI every time the
 * screen resumes, so changes made in InsuranceCardDetails show on return. Tapping a row passes
 * that card as a Parcelable extra to InsuranceCardDetails. The add menu starts card capture with
 * the new-card origin. Results arrive in success, which fills the adapter and switches between the
 * list and an empty label, or in failure, which shows a readable error.
 */
package com.seltalia.patientreach.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.InsuranceCardListAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.InsuranceCard;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InsuranceCardList extends BaseActivity implements Callback<List<InsuranceCard>> {

    @Override
    protected String actionBarTitle() {
        return this.getString(R.string.insurance_cards);
    }

    private InsuranceCardListAdapter insuranceCardListAdapter;
    private ListView insuranceCardList;
    private TextView noCards;
    /**
     * Held in a field so the dismiss listener, which runs later, can build the error message from
     * it.
     */
    private RetrofitError error;

    @Override
    public void failure(RetrofitError error) {
        this.error = error;
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // setCards is not called on failure, so the adapter redraws whatever cards it
                // already held.
                InsuranceCardList.this.insuranceCardListAdapter.notifyDataSetChanged();
                PatientReachAPI api = PatientReachAPI.getInstance();
                String userReadableErrorMessage = api.userReadableErrorMessage(InsuranceCardList.this.error, InsuranceCardList.this);
                CommonHelpers.showErrorMessage(InsuranceCardList.this, userReadableErrorMessage);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_card_list);
        this.noCards = (TextView)this.findViewById(R.id.no_cards);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        this.insuranceCardList = (ListView)this.findViewById(R.id.insurance_card_list);
        // The adapter is built with the screen width in pixels.
        this.insuranceCardListAdapter = new InsuranceCardListAdapter(screenWidth);
        this.insuranceCardList.setAdapter(this.insuranceCardListAdapter);

        this.insuranceCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(InsuranceCardList.this, InsuranceCardDetails.class);
                // The adapter item is cast to InsuranceCard and sent under INSURANCE_CARD_EXTRA,
                // which InsuranceCardDetails requires in onCreate.
                InsuranceCard insuranceCard = (InsuranceCard)InsuranceCardList.this.insuranceCardListAdapter.getItem(position);
                intent.putExtra(InsuranceCardDetails.INSURANCE_CARD_EXTRA, insuranceCard);
                InsuranceCardList.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_card:
                Intent intent = new Intent(this, CardCaptureInstructions.class);
                // Marks the capture as a new card; InsuranceCardDetails starts the same flow with
                // the edit origin to replace images.
                intent.putExtra(CardCaptureReview.CAPTURE_ORIGIN_EXTRA, CardCaptureReview.CAPTURE_ORIGIN_NEW);
                this.startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserInformation info = UserInformation.userInfo();
        PatientReachAPI api = PatientReachAPI.getInstance();
        // Runs on every resume, including the return from details or capture. The progress dialog
        // is shown after the request is queued, and success or failure dismisses it.
        api.getInsuranceCards(info.getApiUser().getApiUserIdx(), this);
        CommonHelpers.showProgress(this, getString(R.string.getting_insurance_cards));
    }

    @Override
    public void success(List<InsuranceCard> insuranceCards, Response response) {
        // An empty result hides the list and shows the no-cards label; otherwise the reverse.
        // INVISIBLE keeps the hidden view's layout space, and the adapter is updated in both
        // cases.
        if (insuranceCards.size() == 0) {
            this.insuranceCardList.setVisibility(View.INVISIBLE);
            this.noCards.setVisibility(View.VISIBLE);
        } else {
            this.noCards.setVisibility(View.INVISIBLE);
            this.insuranceCardList.setVisibility(View.VISIBLE);
        }
        this.insuranceCardListAdapter.setCards(insuranceCards);
        this.insuranceCardListAdapter.notifyDataSetChanged();
        CommonHelpers.dismissProgress();
    }
}
