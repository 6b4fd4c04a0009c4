/*
 * Builds a fixed seven-row list for a ServerPicker: a header row at 0, plain text rows at 1 to 5,
 * and a custom row with an edit field at 6. The header text comes from the picker. When the user
 * finishes typing in the custom row, its text is passed to picker.setURL. Rows carry no data
 * objects, only positions and view types.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.activity.ServerPicker;

public class ServerListAdapter extends BaseAdapter {

	private final static int HEADER = 0;
	private final static int SERVER = 1;
	private final static int CUSTOM = 2;
	
	private ServerPicker picker = null;
	
	public ServerListAdapter(ServerPicker picker) {
		super();
		
		this.picker = picker;		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		// HEADER + 5 equals 5, so rows 0 and 5 report as disabled and every other row reports as
		// enabled.
		return (position != HEADER && position != HEADER + 5);
	}

	@Override
	public int getCount() {
		// The row count is fixed at seven, no matter what the picker holds.
		return 7;
	}

	@Override
	public Object getItem(int position) {		
		// Rows have no backing objects; callers identify a row only by its position and id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		
		int type = SERVER;
		
		// Position 0 is the header, position 6 is the custom row, and every other position,
		// including 5, is a server row.
		if (position == 0) {
			type = HEADER;
		} else if (position >= 5) {			
			if (position == 6) {
				type = CUSTOM;
			} 
		}
		
		return type;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Inflates from the application-wide context rather than from the parent's context.
		LayoutInflater inflater = (LayoutInflater)PatientReach.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int viewType = getItemViewType(position);
		
		if (viewType == HEADER || viewType == SERVER) {
			if (view == null) {
				view = inflater.inflate(R.layout.server_list_item, parent, false);
			}
			
			TextView serverTextView = (TextView) view.findViewById(R.id.server_text_view);
			// Resets the colour on every bind, because a recycled view may still carry the
			// charcoal colour set for the header.
			serverTextView.setTextColor(Color.parseColor("#000000"));

			if (position == 0) {
				serverTextView.setText(picker.getTypeHeader());
				serverTextView.setTextColor(view.getResources().getColor(R.color.SRCharcoal));
			} else if (position == 1) {
				serverTextView.setText( "Apiary");
			} else if (position == 2) {
				serverTextView.setText( "Elbrus");
			} else if (position == 3) {
				serverTextView.setText( "McKinley");
			} else if (position == 4) {
				serverTextView.setText( "Staging");
			} else if (position == 5) {
				serverTextView.setText( "Production");
			} else if (position == 6) {
				serverTextView.setText(picker.getLiveDescription());
			}
			
		} else {
			if (view == null) {
				view = inflater.inflate(R.layout.custom_server_list_item, parent, false);
			}
			
			EditText input = (EditText)view.findViewById(R.id.custom_server_edit_text);			
			// A new listener is attached on every bind. The Done action, or IME_NULL (sent for the
			// Enter key), consumes the event and hands the typed text to picker.setURL.
			input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					boolean consumed = false;
					
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
						consumed = true;
						
						String urlText = v.getText().toString();
						
						if (viewType == CUSTOM) {
							picker.setURL(urlText);
						}						
					}
					
					return consumed;
				}
			});
		}
		
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Three view types keep recycling from handing the edit-text layout to a text row, or the
		// reverse.
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
