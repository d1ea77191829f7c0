/*
 * Shows one help answer taken from the "answer" extra that putAnswer writes. The text before "<b>"
 * becomes the question, and the text up to "</b>" plus a newline becomes the header. The following
 * part becomes the answer. For example, "Why? <b>Title</b>\nBody" gives question "Why?", header
 * "Title" and answer "Body".
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import junit.framework.Assert;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.palette.api.AppServices;

public class FaqInfoActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!ensureStarted()) {
            return;
        }
        
        setContentView(R.layout.activity_faq_info);
        setTitle(getString(R.string.BUTTON_HELP));
        
        String faqText = getIntent().getStringExtra("answer");
        
        Assert.assertNotNull(faqText);
        if (faqText != null) {
            AppServices.logger.log(faqText);
            
            // The text must contain "<b>" and then "</b>" followed by a newline, or the indexing
            // of the split arrays throws.
            String[] faqSplit = faqText.split("<b>");   
            String[] answerSplit = faqSplit[1].split("</b>\n");
            
            TextView question = (TextView) findViewById(R.id.faq_question);
            question.setText(faqSplit[0].trim());
            
            LinearLayout label = (LinearLayout) findViewById(R.id.faq_label);
            ((TextView)label.findViewById(R.id.headerTextView)).setText(answerSplit[0]);
            
            TextView answer = (TextView) findViewById(R.id.faq_answer);
            answer.setText(answerSplit[1]);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (finishing || ensureStarted()) {
            return;
        }
    }
    
    /**
     * Writes the extra under the same key onCreate reads.
     */
    public static void putAnswer(Intent intent, String answer) {
        intent.putExtra("answer", answer);
    }
}
