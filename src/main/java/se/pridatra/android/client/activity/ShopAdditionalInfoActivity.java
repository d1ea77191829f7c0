/*
 * Shows the terms for the chosen payment method and allows buying only after the user ticks both
 * checkboxes. The payment method comes from ObjectStash on first creation, or from the saved state
 * after recreation. Its note picks one of three texts, which onCreate cuts into headers and
 * paragraphs added to the inner layout. One click handler serves both checkboxes and the buy
 * button: checkbox clicks turn the button on or off, and the button opens a confirmation dialog.
 * The dialog's buy action starts the purchase-in-progress screen with the serialized payment
 * method.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.model.MapMarker;
import se.pridatra.util.Utils;

/**
 * Acts as its own View.OnClickListener, so one handler serves both checkboxes and the buy button.
 */
public class ShopAdditionalInfoActivity extends BaseActivity implements View.OnClickListener
{
    /** The payment method selected by the user */
    private MapMarker paymentMethod;

    /**
     * A new confirmation dialog is built on each buy click; this holds the latest one.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ensureStarted()) {

            if (savedInstanceState != null)
            {
                // See if we already have the payment method in our bundle.
                try
                {
                    // Reads the value that onSaveInstanceState wrote under the same key; if
                    // reading throws, paymentMethod stays null.
                    paymentMethod = BundleSerializer.getStreamable(
                            savedInstanceState, "PaymentMethod", MapMarker.class);
                }
                catch (IOException e)
                {
                }
            }
            else
            {
                Intent parentIntent = getIntent();
                // When the extra is missing, key -1 is used for the stash lookup.
                paymentMethod = (MapMarker) ObjectStash.fetch(parentIntent.getIntExtra("PaymentMethodKey", -1));
            }

            setContentView(R.layout.activity_shop_additional_info);
            setTitle(R.string.MOBILE_SHOP_ADDITIONAL_INFO_HEADER);

            int mainTextStringID;

            // The note picks the text: "1MonthNational" and "1DayNational" each have their own
            // string, and any other note uses the third.
            if ( paymentMethod.note.equals("1MonthNational"))
            {
                mainTextStringID = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_1;
            }
            else if (paymentMethod.note.equals("1DayNational"))
            {
                mainTextStringID = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_2;
            }
            else
            {
                mainTextStringID = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_3;
            }

            String mainTxt = (String) getResources().getText(mainTextStringID);


            // Fills the placeholder with the payment method's comment, then strips any "$s"
            // markers that remain.
            mainTxt = Utils.fillPlaceholder(mainTxt, paymentMethod.comment);
            mainTxt = mainTxt.replace("$s", "");

            // Everything before the first "<b>" lands in strings[0] and is not shown; each later
            // piece starts with a header that ends at "</b>". The indexing below needs at least
            // six pieces, otherwise an ArrayIndexOutOfBoundsException ends onCreate.
            String[] strings = mainTxt.split("<b>");

            // Splitting at "</b>" plus a newline puts the header in [0] and the paragraph in [1];
            // for "Price</b>\nBilled monthly" that gives "Price" and "Billed monthly". A piece
            // without the marker yields one element, and [1] throws.
            String[] stringsTmp = strings[1].split("</b>\n");

            addHeader(stringsTmp[0]);
            addParagraph(stringsTmp[1]);
            stringsTmp = strings[1].split("</b>\n");

            addHeader(stringsTmp[0]);
            addParagraph(stringsTmp[1]);

            stringsTmp = strings[2].split("</b>\n");
            addHeader(stringsTmp[0]);
            addParagraph(stringsTmp[1]);

            stringsTmp = strings[3].split("</b>\n");
            addHeader(stringsTmp[0]);
            addParagraph(stringsTmp[1]);

            stringsTmp = strings[4].split("</b>\n");
            addHeader(stringsTmp[0]);
            addParagraph(stringsTmp[1]);

            // The last piece is split at "</b>" alone, and only its header is shown; any text
            // after it is not added.
            stringsTmp = strings[5].split("</b>");
            addHeader(stringsTmp[0]);

            String link1Txt = (String)getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_LINK_1);
            String link2Txt = (String)getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_LINK_2);

            // Html.fromHtml turns the anchor into a clickable span, and LinkMovementMethod makes
            // the TextView respond to taps on it.
            TextView textView = (TextView) findViewById(R.id.link1);
            textView.setText(Html.fromHtml("<a href=\"http://www.terms.example/agb/direkt?AGBID=2121\">" + link1Txt + " </a>"));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView = (TextView) findViewById(R.id.link2);
            textView.setText(Html.fromHtml("<a href=\"http://www.terms.example/agb/direkt?AGBID=1313\">" + link2Txt + "</a>"));
            textView.setMovementMethod(LinkMovementMethod.getInstance());


            CheckBox checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
            CheckBox checkbox2 = (CheckBox) findViewById(R.id.checkbox2);

            String textCheckbox1 = (String) getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_BOX_1);
            String textCheckbox2 = (String) getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_BOX_2);

            checkbox1.setText(textCheckbox1);
            checkbox2.setText(textCheckbox2);



            // Both boxes report to onClick, which checks the buy button's state again.
            checkbox1.setOnClickListener(this);
            checkbox2.setOnClickListener(this);

            Button buyButton = (Button) findViewById(R.id.button1);
            buyButton.setOnClickListener(this);
        }
    }

    /**
     * Persist state.
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Stored under the key that onCreate reads on recreation; if serialization fails, the
        // value is left out of the bundle.
        if (paymentMethod != null) {
            // Persist data.
            try
            {
                BundleSerializer.putStreamable(outState, "PaymentMethod", paymentMethod);
            }
            catch (IOException e)
            {
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Appends a TextView to the inner layout in call order, with a 9dp left margin converted to
     * pixels: at density 2.0 that is 18px, and at 1.5 the 13.5 is cut down to 13.
     */
    private void addParagraph(String text)
    {
        TextView textView = new TextView( this );
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.shop_inner);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9,
                getResources().getDisplayMetrics());
        layoutParams.setMargins(px, 0 , 0 , 0);
        textView.setLayoutParams(layoutParams);

        textView.setText(text);

        linearLayout.addView(textView);
    }

    private void addHeader(String headerTxt)
    {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.shop_inner);
        // Inflated with the parent so its layout params apply, but not attached; addView then
        // appends it after the views already added.
        View header = getLayoutInflater().inflate(
                R.layout.composite_header_with_line,
                linearLayout,
                false);

        ((TextView) header.findViewById(R.id.headerTextView)).setText(headerTxt);

        linearLayout.addView(header);
    }

    @Override
    public void onClick(View v)
    {
        // Views are looked up again on each click, so the handler needs no fields set in onCreate.
        CheckBox checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
        CheckBox checkbox2 = (CheckBox) findViewById(R.id.checkbox2);
        Button buyButton = (Button) findViewById(R.id.button1);
        // An identity comparison picks out the buy button; every other click comes from one of the
        // checkboxes.
        if (v == buyButton)
        {
            // Captured in a final local so the dialog listener can use it.
            final MapMarker pm = paymentMethod;

            // show a confirmation dialog
            String buyButtonText = getResources().getText(R.string.GENERAL_BUY).toString();
            String cancelButtonText = getResources().getText(R.string.BUTTON_CANCEL).toString();
            String comment;

            // The method's url text is the confirmation message, with literal backslash-n
            // sequences removed; a null url falls back to the standard confirmation string.
            comment = pm.url;

            if (comment == null)
            {
                comment = getString(R.string.CONFIRM_PURCHASE_MESSAGE);
            }
            else
            {
                comment = comment.replace("\\n", "");
            }
            Builder builder = createDialog(null, comment);
            dialog = builder.create();

            // setButton and setButton2 attach the buy button and the cancel button; tapping either
            // one closes the dialog.
            dialog.setButton(buyButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = ResultReceiverIntents.createIntent(ShopAdditionalInfoActivity.this, ShopPurchaseInProgressActivity.class);
                    try
                    {
                        // If serialization throws, the trace is printed and the screen still
                        // starts, without the payment method extra.
                        ResultReceiverIntents.putSerialized(intent, "PaymentMethod", pm);
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }

                    startActivityForResult(intent, 0);
                }
            });
            dialog.setButton2(cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            dialog.show();
        }
        else
        {
            // Buying is possible only while both boxes are checked.
            if (checkbox1.isChecked() && checkbox2.isChecked())
            {
                buyButton.setEnabled(true);
            }
            else
            {
                buyButton.setEnabled(false);
            }
        }
    }
}
