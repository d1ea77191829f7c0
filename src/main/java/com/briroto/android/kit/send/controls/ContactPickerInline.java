package com.briroto.android.kit.send.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.Recipient;
import com.briroto.android.kit.send.RecipientKind;
import com.briroto.android.kit.send.SendController;
import com.briroto.android.kit.send.ShareRequest;
import com.briroto.android.net.AddressInfo;
import com.briroto.android.net.Contact;
import com.briroto.android.net.GroupList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Text entry with auto-complete suggestions that shows the selected
 * recipients as chips.
 */
public class ContactPickerInline extends MultiAutoCompleteTextView implements EventListener
{
    /**
     * The member fields that form the AutoCompleteTextView.
     */
    private Context context = null;
    /**
     * Not used by the code shown here.
     */
    LayoutInflater inflater = null;
    MultiAutoCompleteTextView.Tokenizer tokenizer = null;
    private SuggestionAdapter adapter = null;
    private GroupList groupList;

    /**
     * The chip recipient listeners and the internal state including
     * the assigned ticket.
     */
    ShareRequest ticket = null;
    /**
     * Not read or written by the code shown here.
     */
    Set<String> enteredAddresses = new HashSet<String>();
    /**
     * Captured once when the field is initialised.
     */
    int hashId = hashCode();
    SelectionChangedListener recipientListener = null;


    public ContactPickerInline(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Assign the context and setup and configure.
        this.context = context;
        // Requires a real Context, because the inflater comes from its system service.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }

    private void init()
    {
        // Bind to the group list as a base for the auto-complete.
        bindRecipients();

        // Setup the adapter for the auto-complete list.
        adapter = new SuggestionAdapter(this, context, new LinkedList<SuggestionItem>());
        // The adapter starts empty and is filled by refreshSuggestions once the group list reports
        // an update.
        setAdapter(adapter);

        // Ensure the chip logic is being used.
        tokenizer = new ChipTokenizer(this);
        // The tokenizer must be set before text is entered because insertChip uses it to find
        // where the typed query starts.
        setTokenizer(tokenizer);

        // Handle the creation of the chip view.
        addTextChangedListener(new ChipTextWatcher(this));

        // Move the cursor past the chip separator when it is clicked on.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = getSelectionStart();
                String text = getText().toString();

                // Zero-width space appended after each chip by insertChip; it separates chips
                // without taking visible room.
                final char SPECIAL_CHAR = '\u200B';

                // If the cursor is right before a separator.
                if (position >= 0 && position < text.length() && text.charAt(position) == SPECIAL_CHAR)
                {
                    // Move cursor location.
                    ContactPickerInline.this.setSelection(position + 1);
                }
            }
        });
    }

    /**
     * Binds the list used for caching the auto-complete contact
     * information.
     */
    private void bindRecipients()
    {
        // Unbind from the contact list.
        if (null != groupList)
        {
            // Removes any earlier list from the tracker before making a new one, so repeated binds
            // do not leave stale lists behind.
            SendController.getInstance(null).getTracker().abortRequest(groupList);
            groupList = null;
        }

        // Configure a special list for the auto-complete refresh.
        groupList = SendController.getInstance(null).getTracker().createRequest(null, 3);
        // This view listens for group list updates so it can rebuild the suggestions.
        groupList.addListener(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Bind again when the view returns after it was detached.
        if (null == groupList)
        {
            bindRecipients();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Remove the list from the tracker so this view is no longer held by it. A controller
        // destroyed first (the screen finishing) has already aborted it with its tracker.
        SendController controller = SendController.getInstance(null);
        if ((null != groupList) && (null != controller) && (null != controller.getTracker()))
        {
            controller.getTracker().abortRequest(groupList);
        }
        groupList = null;
        super.onDetachedFromWindow();
    }

    /**
     * Constructs the suggestion list from all that the auto-complete
     * list can display.
     */
    private void refreshSuggestions()
    {
        List<SuggestionItem> suggestions = new LinkedList<SuggestionItem>();

        // Rebuilds the whole suggestion list on every update instead of merging, so entries that
        // disappear are dropped.
        for (Contact group : PhoneUtil.iterate(groupList.getGroups()))
        {
            for (AddressInfo ai : PhoneUtil.iterate(group.getItems()))
            {
                Recipient recipient = new Recipient(true, group, ai);
                recipient.setKind(RecipientKind.SEARCH_CONTACT);

                // Exclude contacts that cannot be added (i.e. invalid).
                if (0 != recipient.getType())
                {
                    suggestions.add(new SuggestionItem(recipient, group));
                }
            }
        }

        adapter.setSourceItems(suggestions);
    }

    public void setTicketBuilder(ShareRequest ticket)
    {
        this.ticket = ticket;
    }

    /**
     * Left empty so the default replacement does not insert the raw suggestion text; chips come
     * from insertChip instead.
     */
    @Override
    protected void replaceText(CharSequence text)
    {
        // Chips are inserted by insertChip instead.
    }

    /**
     * Called when events have occurred on the group list, refreshes the
     * suggestions when it was updated.
     *
     * @param source Object the event originated from
     * @param type   Type of event
     * @param mask   Mask of the events that actually occurred
     * @param result Related data if pertinent
     */
    @Override
    public void onEvent(BrirotoClient source, int type, int mask, Object result)
    {
        // Refreshes only for event type 65539 with bit 1 set; all other group list events are
        // ignored.
        if ((65539 == type) && ((mask & 1) != 0) && (null != groupList))
        {
            refreshSuggestions();
        }
    }

    /**
     * Creates and inserts the chip into the view at the last location
     * of the cursor and removes the text used to trigger the
     * suggestion list.
     */
    final void insertChip(SuggestionItem suggestionItem)
    {
        String contactName = suggestionItem.contact.getLabel(true);
        SpannableString spannableString = new SpannableString(contactName);

        int selectionEnd = getSelectionEnd();
        // The query start must be found before the text is edited, because the replace below
        // changes the positions.
        int tokenStart = tokenizer.findTokenStart(getText(), selectionEnd);
        int nameLength = contactName.length();

        spannableString.setSpan(createChipSpan(suggestionItem), 0, nameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Deletes the typed query from its start up to the cursor so only the chip stays.
        getText().replace(tokenStart, selectionEnd, "");
        // The chip is always appended at the end of the text, not at the cursor.
        getText().replace(getText().length(), getText().length(), spannableString);

        // Separator the click handler skips over; it also ends the span, since the span is
        // exclusive on both ends.
        append("\u200B");
        setSelection(getText().length());
    }

    /**
     * Creates the appropriate chip span for the specified contact.
     *
     * @param suggestionItem The contact item to generate.
     * @return The span of the contact generated.
     */
    private ContactChipSpan createChipSpan(SuggestionItem suggestionItem)
    {
        TextPaint paint = getPaint();
        Layout layout = getLayout();

        // The chip drawing changes the shared text paint's color and typeface; they are saved here
        // and restored below so the normal text is not affected.
        Typeface prevTypeface = paint.getTypeface();
        int prevColor = paint.getColor();

        Bitmap chipImage = createChipBitmap(suggestionItem, paint, layout);
        Drawable chipDrawable = new BitmapDrawable(getResources(), chipImage);
        // The bounds match the bitmap so the span takes exactly the chip's size in the line.
        chipDrawable.setBounds(0, 0, chipImage.getWidth(), chipImage.getHeight());
        ContactChipSpan chipSpan = new ContactChipSpan(this, chipDrawable, suggestionItem);

        paint.setColor(prevColor);
        paint.setTypeface(prevTypeface);

        return chipSpan;
    }

    /**
     * Creates the image for the chip that is inserted into the text.
     */
    private Bitmap createChipBitmap(SuggestionItem suggestionItem, TextPaint paint, Layout layout)
    {
        // Width available for the label: the view width minus padding, minus a 10 px margin on
        // each side. For a 300 px view with 8 px padding on each side: 300 - 16 - 20 = 264.
        int desiredWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        desiredWidth -= (2 * 10);

        CharSequence name = suggestionItem.contact.getLabel(true);

        name = TextUtils.ellipsize(name, paint, desiredWidth, TextUtils.TruncateAt.END);

        int textWidth = (int)Math.floor(paint.measureText(name, 0, name.length()));
        int h = 40;
        // Chip width is the text width plus 10 px, e.g. a 120 px name gives a 130 px chip;
        // Math.max keeps it from going negative.
        int w = Math.max(0, textWidth + 10 + 0);

        Bitmap chipImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(chipImage);

        Drawable drawable = this.getResources().getDrawable(R.drawable.chip_background);
        drawable.setBounds(0, 0, w, 40);
        drawable.draw(canvas);

        paint.setColor(Color.rgb(49, 87, 163));
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        int nameX = 5;
        // Fixed baseline inside the fixed 40 px chip height.
        int nameY = 30;
        canvas.drawText(name, 0, name.length(), nameX, nameY, paint);

        return chipImage;
    }

    /**
     * Sets the listener that is notified when a recipient was removed.
     *
     * @param listener The listener to notify, recipient removed.
     */
    public void setRecipientListener(SelectionChangedListener listener)
    {
        this.recipientListener = listener;
    }

    /**
     * Clears the text and inserts a chip for every recipient of the
     * assigned ticket.
     */
    public void resetFromTicket()
    {
        // Requires a ticket to have been set; each invite then gets a chip, in the ticket's invite
        // order.
        setText(null);

        for (Recipient recipient : ticket.invites)
        {
            SuggestionItem suggestion = new SuggestionItem(recipient, recipient.getContact());
            insertChip(suggestion);
        }
    }

    /**
     * Removes the recipient that matches the specified name, if any.
     *
     * @param name The name to remove from the recipient list
     * @return True if a recipient was removed, false otherwise.
     */
    final boolean removeRecipientByText(String name)
    {
        boolean recipientRemoved = false;
        // The text is trimmed so spacing around a chip label still matches the invite label.
        name = name.trim();

        for (Recipient to : ticket.invites)
        {
            if (to.getLabel(true).equals(name))
            {
                ticket.removeInvite(to);
                recipientRemoved = true;
                // Only the first matching invite is removed, and the loop stops right after
                // removing it from the list it is iterating.
                break;
            }
        }

        // Indicate if the recipient removed.
        if (recipientRemoved)
        {
            // Requires a recipient listener to have been set whenever a removal can happen.
            recipientListener.onSelectionChanged();
        }

        return recipientRemoved;
    }
}
