/*
 * Lists months as rows showing the full month name and the year, using the list passed to
 * setMonths. Row ids combine year and month, so each month keeps the same id wherever it sits in
 * the list.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltalia.patientreach.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.YearMonth;

public class MonthAdapter extends BaseAdapter {

    /**
     * Empty until setMonths is called, so the list shows no rows before then.
     */
    private List<YearMonth> months = new ArrayList<YearMonth>();
    public MonthAdapter() {
        super();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return months.size();
    }

    @Override
    public Object getItem(int position) {
        return months.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the year and month (e.g. 202612), so the same month in different years has its
        // own id. An empty list gives 0.
        return (months.size() > 0) ? months.get(position).getYear() * 100 + months.get(position).getMonthOfYear() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.month_item, parent, false);
        }
        else
        {
            rowView = convertView;
        }

        TextView month = (TextView)rowView.findViewById(R.id.month_text);
        YearMonth yearMonth = months.get(position);

        // The "MMMM" pattern gives the full month name in the default locale; String.format below
        // also formats the year in the default locale.
        month.setText(yearMonth.toString("MMMM"));

        TextView year = (TextView)rowView.findViewById(R.id.year_text);
        String strYear = String.format("%d",yearMonth.getYear());
        year.setText(strYear);

        return rowView;
    }

    /**
     * Keeps the caller's list itself and does not call notifyDataSetChanged, so the caller must
     * call it for the list to redraw.
     */
    public void setMonths(List<YearMonth> months) {
        this.months = months;
    }
}
