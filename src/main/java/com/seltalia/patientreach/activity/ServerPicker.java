/*
 * Lets the user pick the server the API talks to from a list. Tapping one of rows 1 to 5 sets a
 * fixed host as the base URL for both PatientReachAPI and CommonHelpers, then shows a toast and
 * closes the picker.
 */
package com.seltalia.patientreach.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.adapter.ServerListAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;

public class ServerPicker extends AppCompatActivity {


  private String baseURL = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    setContentView(R.layout.server_picker);
    if(getSupportActionBar() != null) {
      getSupportActionBar().setIcon(android.R.color.transparent);
    }

    ListView serverPickerView = (ListView)findViewById(R.id.server_list);

    serverPickerView.setAdapter(new ServerListAdapter(this));

    serverPickerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0, and any row past 5, matches no branch, so tapping it changes nothing and the
        // picker stays open.
        if(position == 1 ) {
          setURL("mock-api.example");
        } else if(position == 2) {
          setURL("staging-one.devhost.example");
        } else if (position == 3) {
          setURL("staging-two.devhost.example");
        } else if(position == 4) {
          setURL("stage.portal.example");
        } else if (position == 5) {
          setURL("portal.example");
        }
      }
    });

    PatientReachAPI.getInstance();
    getIntent();
  }

  public void setURL(String url) {

    // A bare name without a dot is taken as a development host
    if(url != null && url.contains(".") == false) {
      // For example "qa" becomes "qa.devhost.example".
      this.baseURL = url + ".devhost.example";
    } else {
      // A null url, or one containing a dot, is used unchanged.
      this.baseURL = url;
    }

    PatientReachAPI.getInstance().setBaseURL(baseURL);
    // CommonHelpers receives the URL read back from the API singleton, so both use whatever value
    // the singleton ended up holding.
    CommonHelpers.setBaseURL(PatientReachAPI.getInstance().getBaseURL());

    Toast.makeText(PatientReach.getAppContext(),"Server switched to '" + baseURL + "'",Toast.LENGTH_LONG).show();
    this.finish();
  }
  

  public String getTypeHeader() {
    return "Main Server";
  }
  
  public String getLiveDescription() {
    return "Acme Health";
  }

}
