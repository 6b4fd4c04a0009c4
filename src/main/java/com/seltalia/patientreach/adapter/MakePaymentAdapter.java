/*
 * Builds a payment screen as a list. In getView, position 0 is a balance row with an amount field
 * and pay button, 1 is a phone-questions row, 2 is a disclaimer, 3 is a section header, and each
 * account item gets a row from position 4 on. The amount field's input filter parses what the user
 * types and stores it as cents on the MakePayment activity. The pay button reads that value back
 * to decide whether to launch card scanning. The balance row is filled from the activity's cents
 * only once per notifyDataSetChanged or new inflation, tracked by settingBalance, so ordinary
 * redraws do not overwrite the typed amount.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.MakePayment;
import com.seltalia.patientreach.model.AccountItem;
import com.seltalia.patientreach.model.Location;
import com.seltalia.patientreach.model.Subscriber;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;

public class MakePaymentAdapter extends BaseAdapter {
    /**
     * getItemId returns these ids for the fixed rows. They are negative, while account rows get
     * position - 4.
     */
    public static final int BALANCE_ID = -1;
    public static final int ACCOUNT_HEADER_ID = -2;
    public static final int PHONE_ID = -3;
    public static final int DISCLAIMER_ID = -4;
    /**
     * getItemViewType returns these row kinds, and getViewTypeCount reports 5.
     */
    public static final int BALANCE_TYPE = 0;
    public static final int ACCOUNT_HEADER_TYPE = 1;
    public static final int ACCOUNT_TYPE = 2;
    public static final int PHONE_TYPE = 3;
    public static final int DISCLAIMER_TYPE = 3;

    private List<AccountItem> accountItems;

    /**
     * Stays true until the balance row has been filled from the activity's cents.
     * notifyDataSetChanged, or inflating a new balance row, sets it again so the row is refilled.
     */
    private boolean settingBalance = true;

    private final MakePayment makePaymentActivity;

    public MakePaymentAdapter(MakePayment makePaymentActivity) {
        this.makePaymentActivity = makePaymentActivity;

        accountItems = new ArrayList<AccountItem>();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list that some rows may be disabled, so it asks isEnabled for
        // each position.
        return false;
    }

    @Override
    public int getCount() {
        // Four fixed rows plus one per account item: 3 items give 7 rows, none give 4.
        return accountItems.size() > 0 ? accountItems.size() + 4 : 4;
    }

    @Override
    public Object getItem(int position) {
        // Positions 0 to 3 have no item; later positions index accountItems from position - 4.
        return position > 3 ? accountItems.get(position - 4) : null;
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? BALANCE_ID : position == 1 ? PHONE_ID : position == 2 ? DISCLAIMER_ID :
                position == 3 ? ACCOUNT_HEADER_ID : position - 4;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? BALANCE_TYPE : position == 1 ? PHONE_TYPE : position == 2 ? DISCLAIMER_TYPE :
                position == 3 ? ACCOUNT_HEADER_TYPE : ACCOUNT_TYPE;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // The inflater and current subscriber are fetched on every call, because each branch may
        // inflate a view and several branches read subscriber settings.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Subscriber currentSubscriber = UserInformation.userInfo().getCurrentSubscriber();

        // Create a new row view
        if (position == 0) {
            // The balance row is built and wired only when no view is being reused. A recycled
            // balance view keeps the listeners and filter it already has; a new one is filled below.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.balance_information, parent, false);
                settingBalance = true;

                //Load the svg image
                ImageView balanceIcon = (ImageView) rowView.findViewById(R.id.balance_icon);
                // The icon dimension is rounded to whole pixels and used as both the width and the
                // height of the SVG.
                int imageSize = Math.round(rowView.getResources().getDimension((R.dimen.standard_icon_size)));
                CommonHelpers.loadSVGImage(balanceIcon, "InstantPaymentMast.svg", imageSize, imageSize);

                final EditText paymentText = (EditText) rowView.findViewById(R.id.payment_amount);

                final Button payNowButton = (Button) rowView.findViewById(R.id.pay_now);
                final LinearLayout payNowSection = (LinearLayout) rowView.findViewById(R.id.pay_now_section);
                // One listener serves both the button and its surrounding section, so tapping
                // either one behaves the same.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        paymentText.clearFocus();
                        // Card scanning starts only when the field has non-blank text and the
                        // filter has stored a positive cents value. For example, "0.00" is
                        // non-blank but leaves 0 cents, so it falls through to the invalid-amount
                        // message.
                        if (paymentText.getText() != null && paymentText.getText().toString().trim().length() != 0 && makePaymentActivity.getCentsToCharge() > 0) {
                            ((PatientReach) makePaymentActivity.getApplication()).setActivityIgnoreTransitionTime();

                            // Asks the card scanning activity to require expiry, CVV and postal
                            // code and to hide its logo. The result returns to the activity with
                            // request code 0.
                            Intent scanIntent = new Intent(makePaymentActivity, CardIOActivity.class);

                            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true);
                            scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
                            scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

                            makePaymentActivity.startActivityForResult(scanIntent, 0);
                        } else {
                            // Non-blank text that yields no positive cents gets the invalid-amount
                            // message; blank text gets the blank-amount message. The keyboard is
                            // dismissed in both cases.
                            if (paymentText.getText() != null && paymentText.getText().toString().trim().length() != 0) {
                                CommonHelpers.showErrorMessage(makePaymentActivity, makePaymentActivity.getString(R.string.valid_payment_amount_message));
                            } else {
                                CommonHelpers.showErrorMessage(makePaymentActivity, makePaymentActivity.getString(R.string.blank_payment_amount_message));
                            }
                            CommonHelpers.dismissKeyboard(makePaymentActivity);
                        }
                    }
                };
                payNowButton.setOnClickListener(listener);
                payNowSection.setOnClickListener(listener);

                ImageView visaLogo = (ImageView) rowView.findViewById(R.id.cc_logo_visa);
                // Each card logo is set only if the inflated layout contains its view.
                if (visaLogo != null) {
                    visaLogo.setImageBitmap(CardType.VISA.imageBitmap(rowView.getContext()));
                }

                ImageView mastercardLogo = (ImageView) rowView.findViewById(R.id.cc_logo_mastercard);
                if (mastercardLogo != null) {
                    mastercardLogo.setImageBitmap(CardType.MASTERCARD.imageBitmap(rowView.getContext()));
                }

                ImageView discoverLogo = (ImageView) rowView.findViewById(R.id.cc_logo_discover);
                if (discoverLogo != null) {
                    discoverLogo.setImageBitmap(CardType.DISCOVER.imageBitmap(rowView.getContext()));
                }

                ImageView amexLogo = (ImageView) rowView.findViewById(R.id.cc_logo_amex);
                // The Amex logo shows only when the subscriber has Amex enabled. Otherwise it is
                // made INVISIBLE, so it still takes up its space.
                if (currentSubscriber.getAmExEnabled() && amexLogo != null) {
                    amexLogo.setImageBitmap(CardType.AMEX.imageBitmap(rowView.getContext()));
                } else if (amexLogo != null) {
                    amexLogo.setVisibility(View.INVISIBLE);
                }

                // Under the InputFilter contract, returning a sequence replaces the inserted text,
                // while returning null keeps the inserted text as typed.
                paymentText.setFilters(new InputFilter[] {new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dStart, int dEnd) {
                        // Builds the text as it would look after the edit; the whole- and
                        // fraction-part checks below work on this result.
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(spanned);
                        stringBuilder.replace(dStart, dEnd, charSequence, start, end).toString();

                        String changedString = charSequence.subSequence(start, end).toString();
                        CharSequence currentString = spanned.subSequence(dStart, dEnd);

                        int dotCount = 0;

                        for (int i = 0; i < changedString.length(); i++) {
                            if (changedString.charAt(i) == '.') dotCount++;
                        }

                        // Edits that add at most one dot, and do not add a dot where one already
                        // exists outside the replaced text, go through the checks below. All other
                        // edits are rejected like the checks' rejections.
                        boolean twoDotsAdded = (dotCount > 1);
                        boolean dotExists = (spanned.toString().substring(0, dStart) + spanned.toString().substring(dEnd)).contains(".");
                        boolean newDotAdded = dotCount > 0;

                        if (!twoDotsAdded && (!dotExists || !newDotAdded)) {
                            // Every character that is not a digit or dot is stripped from both the
                            // resulting text and the inserted text, so a pasted "$1,250.5" is
                            // checked as "1250.5".
                            SpannableStringBuilder entireString = new SpannableStringBuilder(stringBuilder.toString().replaceAll("[^\\d\\.]", ""));

                            changedString = changedString.replaceAll("[^\\d\\.]", "");

                            // Splitting on the dot gives the whole and fraction parts: "1250.5"
                            // becomes ["1250", "5"]. Each rejection below returns currentString,
                            // the text being replaced, which leaves the field unchanged.
                            String[] stringsSeparatedByDot = entireString.toString().split("\\.");

                            if (stringsSeparatedByDot.length > 0) { //There is a number in the string
                                String whole = stringsSeparatedByDot[0];
                                // More than six whole digits is rejected, so the largest whole
                                // part is 999999.
                                if (whole.length() > 6) {
                                    return currentString;
                                }

                                // A whole part of exactly "00" is rejected.
                                if (whole.equals("00")) {
                                    return currentString;
                                }
                            }

                            if (stringsSeparatedByDot.length > 1) {
                                String part = stringsSeparatedByDot[1];

                                // More than two decimal places is rejected; for example, typing to
                                // "12.345" keeps "12.34".
                                if (part.length() > 2) {
                                    return currentString;
                                }
                            }

                            // A third part would mean the text holds a second dot.
                            if (stringsSeparatedByDot.length > 2) {
                                return currentString;
                            }

                            // An empty field or a lone dot stores 0 cents. Otherwise the text is
                            // parsed as dollars and rounded to whole cents: "12.5" gives 1250,
                            // ".5" gives 50 and "19.99" gives 1999.
                            if (entireString.length() == 0 || entireString.toString().equals(".")) {
                                makePaymentActivity.setCentsToCharge(0);
                            } else {
                                makePaymentActivity.setCentsToCharge((int) Math.round(Double.parseDouble(entireString.toString()) * 100));
                            }
                        } else {
                            return currentString;
                        }
                        // An accepted edit inserts only the digits and dots from the typed text.
                        return changedString;
                    }
                }
                });

                // When focus moves from focus_keeper to the amount field while the field shows
                // "0.00", the field is emptied so typing starts from blank.
                rowView.findViewById(R.id.focus_keeper).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focus) {
                        if (!focus && paymentText.hasFocus() && paymentText.getText().toString().equals("0.00")) {
                            paymentText.setText("");
                        }
                    }
                });
            }

            // This block runs once after each notifyDataSetChanged or new inflation, so later
            // redraws leave the typed amount alone.
            if (settingBalance) {
                //Set the balance
                int cents = makePaymentActivity.getCentsToCharge();

                // A negative cents value is shown as 0.00.
                if (cents < 0) {
                    cents = 0;
                }

                // Formats the cents as dollars with grouping and two decimals in US form, which the
                // amount filter reads in any locale; for example, 123456 cents becomes "1,234.56".
                String balance = String.format(Locale.US, "%1$,.2f", cents / 100.0);

                LinearLayout paymentLayout = (LinearLayout) rowView.findViewById(R.id.payment_layout);
                TextView txtBalanceBlurb = (TextView) rowView.findViewById(R.id.balance_blurb);
                //Allow the payment screen or not
                if (currentSubscriber.allowPayments()) {
                    // When payments are allowed, the amount field and button are enabled and
                    // prefilled with the balance. Otherwise the whole payment layout is removed
                    // and only balance information is described.
                    paymentLayout.setVisibility(View.VISIBLE);

                    //Set the payment button and text
                    final Button payNowButton = (Button) rowView.findViewById(R.id.pay_now);

                    final EditText paymentAmountText = (EditText) rowView.findViewById(R.id.payment_amount);

                    payNowButton.setEnabled(true);
                    paymentAmountText.setEnabled(true);
                    paymentAmountText.setText(balance);
                    txtBalanceBlurb.setText(parent.getContext().getString(R.string.make_an_instant_payment));
                } else {
                    paymentLayout.setVisibility(View.GONE);
                    txtBalanceBlurb.setText(parent.getContext().getString(R.string.balance_information));
                }

                LinearLayout balanceDueSection = (LinearLayout) rowView.findViewById(R.id.balance_line);
                // The balance-due line appears only when payment details are enabled. The divider
                // below appears only when both payments and payment details are on.
                if (currentSubscriber.isPaymentDetailsEnabled()) {
                    balanceDueSection.setVisibility(View.VISIBLE);
                } else {
                    balanceDueSection.setVisibility(View.GONE);
                }

                View line = rowView.findViewById(R.id.payment_divider);
                if (currentSubscriber.allowPayments() && currentSubscriber.isPaymentDetailsEnabled()) {
                    line.setVisibility(View.VISIBLE);
                } else {
                    line.setVisibility(View.GONE);
                }

                //Display balance
                TextView balanceDueText = (TextView) rowView.findViewById(R.id.balance_due);
                balanceDueText.setText(balance);

                settingBalance = false;
            }
        } else if (position == 1) {
            // The fixed rows at positions 1 to 3 ignore rowView and inflate a fresh view on every
            // call.
            rowView = inflater.inflate(R.layout.questions_row, parent, false);

            TextView questions = (TextView) rowView.findViewById(R.id.questions);

            // Reads the phone number of the subscriber's recommended location. The text is then
            // colored with the subscriber's theme color, which Color.parseColor must be able to
            // parse.
            Location currentLocation = currentSubscriber.getLocationWithIdx(currentSubscriber.getRecommendedLocation());

            questions.setText(String.format(parent.getResources().getString(R.string.questions_phone_format), currentLocation.getLocPhoneNumber()));
            questions.setTextColor(Color.parseColor(currentSubscriber.getThemeColor()));
        } else if (position == 2) {
            rowView = inflater.inflate(R.layout.disclaimer_row, parent, false);

            TextView disclaimer = (TextView) rowView.findViewById(R.id.disclaimer);

            currentSubscriber.getLocationWithIdx(currentSubscriber.getRecommendedLocation());

            disclaimer.setText(parent.getResources().getString(R.string.disclaimer));
        } else if (position == 3) {
            rowView = inflater.inflate(R.layout.grouped_table_section, parent, false);

            ((TextView) rowView.findViewById(R.id.section_title_text)).setText(rowView.getResources().getString(R.string.account_items));

            // With no account items, the section header stays in the layout but is made invisible,
            // so its space is kept.
            if (accountItems.size() > 0) {
                rowView.setVisibility(View.VISIBLE);
            } else {
                rowView.setVisibility(View.INVISIBLE);
            }
        } else {
                rowView = inflater.inflate(R.layout.payment_item_detail, parent, false);

            // Account rows in getView start at position 4, so position 4 shows accountItems index
            // 0.
            AccountItem accountItem = accountItems.get(position - 4);

            ((TextView) rowView.findViewById(R.id.description)).setText(accountItem.getDescription());
            ((TextView) rowView.findViewById(R.id.date)).setText(DateTimeFormat.shortDate().print(accountItem.getCreatedDate()));



            TextView amount = ((TextView) rowView.findViewById(R.id.amount));

            double accountItemAmount = accountItem.getAdjAmount();

            String amountText;

            // Negative amounts are credits. They are shown with a leading minus ("-12.50" for
            // -12.5) on the credit background and in the credit color. Other amounts show on white
            // in black.
            if (accountItemAmount < 0) {
                amountText = String.format("-%1$,.2f", -accountItemAmount);
                rowView.setBackground(new ColorDrawable(rowView.getResources().getColor(R.color.account_credit_background)));
                amount.setTextColor(rowView.getResources().getColor(R.color.account_credit_amount));
            } else {
                amountText = String.format("%1$,.2f", accountItemAmount);
                rowView.setBackground(new ColorDrawable(rowView.getResources().getColor(android.R.color.white)));
                amount.setTextColor(rowView.getResources().getColor(android.R.color.black));
            }

            amount.setText(amountText);

            rowView.setTag(ACCOUNT_TYPE);
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids tell the list that each getItemId value names the same row across data
        // changes.
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Setting the flag here means the next balance-row draw reloads the amount from the
        // activity.
        settingBalance = true;
    }

    public void setAccountItems(List<AccountItem> accountItems) {
        // Only the reference is replaced, with no notification; a later notifyDataSetChanged
        // refreshes the rows and also resets settingBalance.
        this.accountItems = accountItems;
    }
}
