/*
 * Shows a secure-message thread as chat bubbles in a list. Each message is split into an optional
 * text row plus one row per attached file. setMessages builds that flat row list; getItemViewType
 * picks a text or file row by whether the row has text, and getView hands off to the matching
 * builder. Both builders share setSpacingAndTimestamps, which uses newConversation, reply and
 * minutesSinceLastMessage to compare each row with the one before it for date headers, gaps, tails
 * and the read footer. Rows going to the practice sit on the right, the others on the left in the
 * practice's theme color.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.SecureFile;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.view.BubbleImageView;
import com.seltalia.patientreach.view.BubbleTextLayout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MessageThreadAdapter extends BaseAdapter {

    /**
     * Screen width given to the constructor, used as pixels for every bubble size; it is never
     * changed afterwards.
     */
    private int screenWidth;
    private DisplayImageOptions displayOptions;
    private Context context;
    /**
     * View-type codes returned by getItemViewType; they must stay 0 and 1, because
     * getViewTypeCount returns 2 and ListView expects types from 0 to count minus 1.
     */
    private static int TEXT_BUBBLE_TYPE = 0;
    private static int IMAGE_BUBBLE_TYPE = 1;
    /**
     * Rows built by setMessages, not the caller's messages: each entry is either a text-only copy
     * or a new message carrying one file.
     */
    private List<SecureMessage> messages = new ArrayList<SecureMessage>();
    /**
     * Subscriber theme color, parsed once in the constructor and used for text bubbles not going
     * to the practice.
     */
    int practiceColor;

    /**
     * Builds a file row: images load from the file link into a square bubble half the screen wide,
     * other files show a type icon in a square 35% wide. For example, screenWidth 1080 gives
     * 540×540 for an image and 378×378 for a document. Only the first attached file is read, which
     * is the single file setMessages puts on each file row.
     */
    private View getBubbleImageView(int position, View convertView, ViewGroup parent)
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SecureMessage message = (SecureMessage)getItem(position);

        SecureFile file = message.getApiSecureFile().get(0);
        boolean image = isImageMimeType(file.getMimeType());
        ImageSize size;

        if (image)
            size = new ImageSize((int)(screenWidth * 0.5), (int)(screenWidth * 0.5));
        else
            size = new ImageSize((int)(screenWidth * 0.35), (int)(screenWidth * 0.35));

        BubbleImageView imageBubble = null;

        // ListView only hands back a cell of the same view type, so a non-null convertView is
        // already an image cell and only needs its bubble looked up.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.message_image_cell, parent, false);
            imageBubble = (BubbleImageView)convertView.findViewById(R.id.bubble);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageBubble.getLayoutParams();
            params.width = size.getWidth();
            params.height = size.getHeight();
        }
        else
        {
            imageBubble = (BubbleImageView)convertView.findViewById(R.id.bubble);
            // A recycled cell may have shown the other kind of file, so its size is set again.
            imageBubble.getLayoutParams().width = size.getWidth();
            imageBubble.getLayoutParams().height = size.getHeight();
        }

        // Runs before the side and tail are set; it changes only the header, the footer and the
        // bubble's margins.
        setSpacingAndTimestamps(position, convertView);

        // Messages to the practice sit on the right; all others sit on the left.
        if (message.getDestination() == SecureMessage.Destination.PRACTICE)
        {
            imageBubble.setLeftHanded(false);
            ((LinearLayout.LayoutParams)(imageBubble.getLayoutParams())).gravity = Gravity.RIGHT;

        }
        else
        {
            imageBubble.setLeftHanded(true);
            ((LinearLayout.LayoutParams)(imageBubble.getLayoutParams())).gravity = Gravity.LEFT;

        }

        // A tail is drawn on the first row, when the direction flips from the row before, and on
        // the first row after a gap of more than 10 minutes; later rows of a run from one side go
        // without.
        if ((position == 0) || reply(position) || newConversation(position)) {
            imageBubble.setTail(true);
        }
        else
        {
            imageBubble.setTail(false);
        }


        // Non-image files show a fixed icon chosen by MIME type. Images are fetched by
        // ImageLoader, which with these options leaves a recycled cell's old picture in place
        // until the new one arrives.
        if (!image)
        {
            int resourceId = drawableIdForMimeType(file.getMimeType());
            imageBubble.setImageDrawable(parent.getResources().getDrawable(resourceId));
        }
        else
        {
            ImageLoader.getInstance().displayImage(file.getLink(), imageBubble, displayOptions, null);
        }

        return convertView;


    }

    /**
     * Maps a document MIME type to its icon; anything not listed, upper-case spellings included,
     * gets the unknown icon. The type must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    private int drawableIdForMimeType(String type)
    {
        int resourceId = 0;

        switch(type)
        {
            case "application/msword":

                resourceId = R.drawable.doc;
                break;

            case "application/pdf":

                resourceId = R.drawable.pdf;
                break;

            case "application/vnd.ms-excel":

                resourceId = R.drawable.exl;
                break;

            case "application/vnd.ms-powerpoint":

                resourceId = R.drawable.ppt;
                break;

            case "text/csv":

                resourceId = R.drawable.csv;
                break;

            case "text/plain":

                resourceId = R.drawable.txt;
                break;

            case "text/richtext":

                resourceId = R.drawable.rtf;
                break;

            default:

                resourceId = R.drawable.unknown;
                break;

        }

        return resourceId;
    }

    /**
     * True only for the five listed types, matched exactly; "image/webp", for example, is false,
     * so such a file gets the unknown-document icon instead of being loaded.
     */
    private boolean isImageMimeType(String type)
    {
        boolean isImage = false;

        switch (type)
        {
            case "image/bmp":
            case "image/gif":
            case "image/jpeg":
            case "image/pjpeg":
            case "image/png":

                isImage = true;
                break;

        }

        return isImage;
    }

    /**
     * Builds a text row: a charcoal bubble on the right for messages to the practice, a
     * practice-colored bubble on the left for the rest.
     */
    private View getBubbleTextView(int position, View convertView, ViewGroup parent)
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SecureMessage message = (SecureMessage)getItem(position);

        TextView messageText = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.message_text_cell, parent, false);
            messageText = (TextView)convertView.findViewById(R.id.bubble_text);
            // Maximum width is set only when the cell is first inflated, at two thirds of the
            // screen (1080 gives 720); recycled cells keep it because screenWidth does not change.
            messageText.setMaxWidth(screenWidth * 2 / 3);

        }
        else
        {
            messageText = (TextView)convertView.findViewById(R.id.bubble_text);
        }

        setSpacingAndTimestamps(position, convertView);

        BubbleTextLayout bubble = (BubbleTextLayout)convertView.findViewById(R.id.bubble);

        if (message.getDestination() == SecureMessage.Destination.PRACTICE) {
            bubble.setColor(context.getResources().getColor(R.color.SRCharcoal));
            bubble.setLeftHanded(false);
            ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = Gravity.RIGHT;
        }
        else
        {
            bubble.setColor(practiceColor);
            bubble.setLeftHanded(true);
            ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = Gravity.LEFT;
        }

        if ((position == 0) || reply(position) || newConversation(position)) {
            bubble.setTail(true);
        }
        else
        {
            bubble.setTail(false);        }

        // Text is set on every call, so a recycled cell never shows the previous row's message.
        messageText.setText(message.getMessage());

        return convertView;
    }

    /**
     * Lays out the parts of a cell that depend on the rows around it: the date header, the
     * bubble's top margin and, on the last row, either the read footer or a bottom margin. Every
     * branch resets the bubble margins, so a recycled cell carries none over from its previous
     * row.
     */
    private void setSpacingAndTimestamps(int position, View cell)
    {
        SecureMessage currentMessage = messages.get(position);
        TextView header = (TextView)cell.findViewById(R.id.date_header);
        View bubble = cell.findViewById(R.id.bubble);

        // A row starting a new conversation shows the date header and gets no top margin on the
        // bubble.
        if (newConversation(position)) {

            header.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) bubble.getLayoutParams()).setMargins(0, 0, 0, 0);

            DateTime messageDate = currentMessage.getSentDateTime();
            String timePart;
            // Messages sent since local midnight show "Today " and the time; older ones show the
            // locale's medium date, a comma and the short time.
            if (messageDate.isAfter(DateTime.now().withTimeAtStartOfDay())) {
                timePart = "Today ";
            }
            else
            {
                timePart = DateTimeFormat.mediumDate().print(messageDate) + ", ";
            }

            String time = DateTimeFormat.shortTime().print(messageDate);

            SpannableString dateTime = new SpannableString(timePart + time);

            // Only the day part, trailing space or comma included, is bold.
            dateTime.setSpan(new StyleSpan(Typeface.BOLD), 0, timePart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            header.setText(dateTime);
        }
        else
        {
            header.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) bubble.getLayoutParams());

            // Without a header, an 11 dp gap above the bubble marks a change of side or more than
            // one whole minute since the row before. Minutes are truncated, so a 90-second gap
            // counts as 1 and gets no gap, while 120 seconds does.
            if (reply(position) || minutesSinceLastMessage(position) > 1) {
                int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, context.getResources().getDisplayMetrics());
                params.setMargins(0, topMargin, 0, 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }
        }

        TextView readStatus = (TextView)cell.findViewById(R.id.read_footer);

        DateTime readDate = currentMessage.getReadDateTime();

        // The read footer shows only on the last row, only for a message to the practice, and only
        // once it has a read date; in every other case it is hidden.
        if ((readDate == null) ||
            (currentMessage.getDestination() != SecureMessage.Destination.PRACTICE) ||
            (position != (messages.size() - 1)))
        {
            readStatus.setVisibility(View.GONE);

            // The last row without a footer gets 15 dp below it and keeps the top margin just
            // chosen.
            if (position == messages.size() - 1)
            {

                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) bubble.getLayoutParams());

                float bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                params.setMargins(0, params.topMargin, 0, (int)bottom);
            }
        }
        else {

            readStatus.setVisibility(View.VISIBLE);

            // A read since local midnight shows "Read " and the time; an earlier read shows the
            // short date instead. "Read " is bold in both.
            if (readDate.isAfter(DateTime.now().withTimeAtStartOfDay())) {
                String dateTime = "Read " + DateTimeFormat.shortTime().print(readDate);
                SpannableString ss = new SpannableString(dateTime);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, "Read ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                readStatus.setText(ss);
            } else {
                String dateTime = "Read " + DateTimeFormat.shortDate().print(readDate);

                SpannableString ss = new SpannableString(dateTime);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, "Read ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                readStatus.setText(ss);
            }
        }
    }

    /**
     * Whole minutes between the send times of this row and the row before, truncated by integer
     * division; 10 min 59 s gives 10. Row 0 has no predecessor and gets Integer.MAX_VALUE, which
     * is above both thresholds the callers test.
     */
    private int minutesSinceLastMessage(int position)
    {
        int minutesSinceLastMessage = Integer.MAX_VALUE;

        if (position != 0) {

            SecureMessage currentMessage = messages.get(position);
            SecureMessage priorMessage = messages.get(position-1);

            long previousTime = priorMessage.getSentDateTime().getMillis();
            long currentTime = currentMessage.getSentDateTime().getMillis();

            minutesSinceLastMessage = (int)((currentTime - previousTime)/1000/60);
        }

        return minutesSinceLastMessage;
    }

    /**
     * A row starts a new conversation when it is first or comes more than 10 whole minutes after
     * the row before: 10 min 59 s is not new, 11 minutes is.
     */
    private boolean newConversation(int position) {

        boolean isNewConversation = false;

        if ((position == 0) || (minutesSinceLastMessage(position) > 10))
            isNewConversation = true;

        return isNewConversation;
    }

    /**
     * True when this row goes the opposite way from the row before; row 0 is never a reply.
     */
    private boolean reply(int position)
    {
        boolean isReply = false;

        if (position != 0) {
            SecureMessage currentMessage = messages.get(position);
            SecureMessage previousMessage = messages.get(position-1);

            if (currentMessage.getDestination() != previousMessage.getDestination())
                isReply = true;
        }

        return isReply;
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the subscriber's theme color is not a
     * color string it can parse. The image options decode to RGB_565, two bytes per pixel instead
     * of four, and scale images to the target size.
     */
    public MessageThreadAdapter(Context context, List<SecureMessage> messages, int screenWidth) {
        super();
        this.context = context;
        setMessages(messages);

        this.displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();


        practiceColor = Color.parseColor(UserInformation.userInfo().getCurrentSubscriber().getThemeColor());
        this.screenWidth = screenWidth;

    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only file rows respond to taps, so text rows are disabled and areAllItemsEnabled returns
     * false.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == IMAGE_BUBBLE_TYPE;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * A row with non-empty text is a text row. A row with null or empty text is a file row, which
     * getBubbleImageView expects to carry at least one file.
     */
    @Override
    public int getItemViewType(int position) {

        int dataType;

        SecureMessage message = messages.get(position);

        if ((message.getMessage() != null) && (message.getMessage().length() > 0)) {
            dataType = TEXT_BUBBLE_TYPE;
        }
        else
        {
            dataType = IMAGE_BUBBLE_TYPE;
        }

        return dataType;
    }

    /**
     * The id is the row index, so a row's id shifts when rows are added before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell = null;

        if (getItemViewType(position) == TEXT_BUBBLE_TYPE)
        {
            cell = getBubbleTextView(position, convertView, parent);
        }
        else
        {
            cell = getBubbleImageView(position, convertView, parent);
        }

        return cell;
    }

    /**
     * Replaces the rows with a flat list. For each message its text comes first, only if
     * non-empty, then one row per attached file, each copying direction, sender, send and read
     * times, subject and index. A message with text and two files becomes three rows; one with no
     * text and one file becomes one row. The list is not notified.
     */
    public void setMessages(List<SecureMessage> messages)
    {
        this.messages = new ArrayList<>();

        for (SecureMessage secureMessage : messages)
        {
            SecureMessage messageWithText = new SecureMessage(secureMessage);

            if ((secureMessage.getMessage() != null) && (secureMessage.getMessage().length() > 0))
                this.messages.add(messageWithText);

            for (SecureFile file : messageWithText.getApiSecureFile())
            {
                SecureMessage fileMessage = new SecureMessage();
                fileMessage.getApiSecureFile().add(file);
                fileMessage.setDestination(secureMessage.getDestination());
                fileMessage.setSentBy(secureMessage.getSentBy());
                fileMessage.setSentDateTime(secureMessage.getSentDateTime());
                fileMessage.setReadDateTime(secureMessage.getReadDateTime());
                fileMessage.setSubject(secureMessage.getSubject());
                fileMessage.setPortalMsgIdx(secureMessage.getPortalMsgIdx());
                this.messages.add(fileMessage);
            }

            // Clearing the text copy's files keeps its row text-only, so the files appear only in
            // their own rows.
            messageWithText.getApiSecureFile().clear();
        }
    }

    /**
     * Appends the message as one row without splitting out its files and without notifying the
     * list; a message with both text and files shows only as a text row.
     */
    public void addMessage(SecureMessage message)
    {
        messages.add(message);
    }
}
