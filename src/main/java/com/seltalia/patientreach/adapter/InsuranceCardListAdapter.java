/*
 * Lists insurance cards as rounded images sized from the screen width, each taken from the card's
 * front image URL. The options object built in the constructor is reused for every row. Sizing is
 * applied only when a row is first inflated, so recycled rows keep the size they were given.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.joooonho.SelectableRoundedImageView;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.model.InsuranceCard;

import java.util.ArrayList;
import java.util.List;

public class InsuranceCardListAdapter extends BaseAdapter {

    private List<InsuranceCard> cards;
    private int screenWidth;
    /**
     * Built once from the DisplayImageOptions.Builder chain and passed to every displayImage call.
     */
    private DisplayImageOptions displayOptions;

    /**
     * screenWidth is set only here, so every row is sized from the width given at construction.
     */
    public InsuranceCardListAdapter(int screenWidth) {
        super();
        cards = new ArrayList<>();
        this.screenWidth = screenWidth;

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SelectableRoundedImageView cardImage;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.insurance_card_row, parent, false);
            // Width is screenWidth minus 32, and height keeps the card's aspect ratio; for
            // example, screenWidth 1080 gives width 1048 and height floor(1048 / aspectRatio). The
            // corner radius is that height divided by heightToCornerRatio and rounded down.
            int width = (screenWidth - 32);
            int height = (int)Math.floor((1/ InsuranceCard.aspectRatio) * (width));
            int borderRadius =  (int)Math.floor((int)Math.floor((1/ InsuranceCard.aspectRatio) * (width))/InsuranceCard.heightToCornerRatio);

            cardImage = (SelectableRoundedImageView)convertView.findViewById(R.id.insurance_card_image);

            ViewGroup.LayoutParams params = cardImage.getLayoutParams();
            params.width = width;
            params.height = height;
            // The radius is divided by the display density and truncated to an int, then passed
            // four times to setCornerRadiiDP.
            int borderRadiusDp = (int)(borderRadius / parent.getResources().getDisplayMetrics().density);
            cardImage.setCornerRadiiDP(borderRadiusDp, borderRadiusDp, borderRadiusDp, borderRadiusDp);
        } else {
            cardImage = (SelectableRoundedImageView)convertView.findViewById(R.id.insurance_card_image);
        }

        InsuranceCard card = cards.get(position);
        // Passes the card's front image URL, the row's image view and the shared options, with
        // null as the last argument.
        ImageLoader.getInstance().displayImage(card.getFrontImageUrl(), cardImage, displayOptions, null);

        return convertView;
    }

    /**
     * Replaces the list without notifying, so the caller must call notifyDataSetChanged.
     */
    public void setCards(List<InsuranceCard> cards) {
        this.cards = cards;
    }
}
