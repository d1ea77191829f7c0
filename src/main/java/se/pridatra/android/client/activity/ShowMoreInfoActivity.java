/*
 * Shows a detail screen with a title, optional info text, and either a plain subtitle or a star
 * rating placed in the title bar. The values come from the intent extras on first start and from
 * the saved bundle afterwards. Both sources use the same keys, so onSaveInstanceState writes
 * exactly what onCreate reads.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.ReviewSummary;

public class ShowMoreInfoActivity extends BaseActivity {

    // Intent extra keys
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitleText";
    /**
     * When true, the stars, rating and review count extras are used and EXTRA_SUBTITLE is ignored,
     * both when reading and when saving.
     */
    public static final String EXTRA_RATING_SUBTITLE = "hasReviewSubtitle"; // use rating as the subtitle
    public static final String EXTRA_INFO_TEXT = "infoText";
    public static final String EXTRA_STARS = "numOfStars";
    public static final String EXTRA_RATING = "rating";
    public static final String EXTRA_NUM_OF_REVIEWS = "numOfReviews";

    // local data
    private boolean hasReviewSubtitle;
    private String title;
    private String subtitleText = null;
    private String infoText;
    /**
     * These fields are read with getByte and getShort, so callers must put them with putByte and
     * putShort; a value of another type or a missing value gives the default 0.
     */
    private byte rating;
    private byte numOfStars;
    private short numOfReviews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!ensureStarted())
            return;

        setContentView(R.layout.activity_review);
        if (savedInstanceState == null) {
            // Falls back to the intent extras so one code path reads both a fresh start and a
            // restore.
            savedInstanceState = getIntent().getExtras();
        }

        this.infoText = savedInstanceState.getString(EXTRA_INFO_TEXT);
        // Add more info
        if (this.infoText != null) {
            // The displayed text is taken from the intent extra and trimmed, while the bundle
            // value only decides whether the row is added.
            String childViewTxt = getIntent().getStringExtra(EXTRA_INFO_TEXT);
            childViewTxt = childViewTxt.trim();

            LayoutInflater inflater = getLayoutInflater();
            LinearLayout parentView = (LinearLayout) findViewById(R.id.reviewInnerLayout);
            // Inflated without attaching so it gets layout params from parentView, then added
            // explicitly; the row's arrow image is hidden.
            LinearLayout childView = (LinearLayout) inflater.inflate(R.layout.composite_destination_info_text, parentView, false);
            parentView.addView(childView);
            TextView text = (TextView) childView.findViewById(R.id.TestTextView);
            text.setText(childViewTxt);
            ImageView arrow = (ImageView) childView.findViewById(R.id.arrowImage);
            arrow.setVisibility(View.GONE);
        }

        // Set Title
        this.title = savedInstanceState.getString(EXTRA_TITLE);
        setTitle(title);

        // Set subtitle
        this.hasReviewSubtitle = savedInstanceState.getBoolean(EXTRA_RATING_SUBTITLE, false);
        if (hasReviewSubtitle) {
            this.numOfStars = savedInstanceState.getByte(EXTRA_STARS, (byte) 0);
            this.rating = savedInstanceState.getByte(EXTRA_RATING, (byte) 0);
            this.numOfReviews = savedInstanceState.getShort(EXTRA_NUM_OF_REVIEWS, (short) 0);
            ReviewSummary ratingSummary = new ReviewSummary(rating, numOfStars, numOfReviews);
            // rating section in the header (title bar) for the layout
            if (findViewById(R.id.titleLabel) != null) {
                RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titleBar);
                TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
                if (ratingSummary == null) {
                    this.showTitleExtension(false);
                } else if (titleBar != null && titleLabel != null) {
                    LinearLayout extV = (LinearLayout) getLayoutInflater().inflate(R.layout.composite_rating_bar, titleBar, false);
                    // The cast works because extV was inflated against titleBar, which is a
                    // RelativeLayout, so its params are RelativeLayout.LayoutParams.
                    RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams) extV.getLayoutParams();
                    p.addRule(RelativeLayout.CENTER_VERTICAL);
                    RatingBar ratingBar = (RatingBar) extV.findViewById(R.id.ratingBar);
                    // give Max-rating number and score to ratingbar
                    ratingBar.setNumStars(ratingSummary.getThreshold());
                    ratingBar.setRating(ratingSummary.getScore());
                    TextView textView2 = (TextView) extV.findViewById(R.id.nrOfReviews);
                    textView2.setText(ratingSummary.getSummary());
                    // add the rating view to title bar
                    titleBar.addView(extV);
                    this.showTitleExtension(true);
                }
            }
        } else {
            this.subtitleText = savedInstanceState.getString(EXTRA_SUBTITLE);
            this.setSubtitle(this.subtitleText);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!finishing && !ensureStarted())
            return;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors onCreate: title and info text are always written, then either the three rating
        // values or the subtitle, depending on hasReviewSubtitle.
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_INFO_TEXT, infoText);
        // save rating
        outState.putBoolean(EXTRA_RATING_SUBTITLE, hasReviewSubtitle);
        if (hasReviewSubtitle) {
            outState.putByte(EXTRA_STARS, this.numOfStars);
            outState.putByte(EXTRA_RATING, this.rating);
            outState.putShort(EXTRA_NUM_OF_REVIEWS, this.numOfReviews);
        } else {
            outState.putString(EXTRA_SUBTITLE, subtitleText);
        }

    }
}
