// Stand-in for the pattern lock screen: a 3x3 grid of cell buttons tapped in order, then Done; 4 cells at least.
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity implements View.OnClickListener {
    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.NEW_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.CHECK_PATTERN";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.PATTERN";

    private final Button[] cells = new Button[9];
    private final StringBuilder pattern = new StringBuilder();
    private TextView prompt;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        prompt = new TextView(this);
        prompt.setText("Tap at least 4 cells in order, then Done");
        root.addView(prompt);
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(this);
            for (int c = 0; c < 3; c++) {
                Button cell = new Button(this);
                cell.setTag((char) ('1' + r * 3 + c));
                cell.setOnClickListener(this);
                cells[r * 3 + c] = cell;
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(row);
        }
        done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(this);
        root.addView(done);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        if (v != done) {
            pattern.append((char) (Character) v.getTag());
            v.setEnabled(false);
            ((Button) v).setText(String.valueOf(pattern.length()));
        } else if (pattern.length() < 4) {
            pattern.setLength(0);
            for (Button cell : cells) {
                cell.setEnabled(true);
                cell.setText("");
            }
            prompt.setText("Use at least 4 cells; try again");
        } else {
            char[] drawn = pattern.toString().toCharArray();
            if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
                setResult(Arrays.equals(drawn, getIntent().getCharArrayExtra(EXTRA_PATTERN)) ? RESULT_OK : 2);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, drawn));
            }
            finish();
        }
    }
}
