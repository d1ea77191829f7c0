/*
 * Lists help questions from an array of Options. The array is restored from the saved bundle under
 * "faqs" when possible. Otherwise a FAQ request is sent with this activity as listener, behind a
 * loading dialog whose cancellation cancels the request. A reply with event 51 carrying Options[]
 * is added to the adapter on the UI thread. onSaveInstanceState writes the same array back so a
 * recreated screen need not ask again. Tapping a row opens FaqInfoActivity with that entry's
 * account field as the answer text.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.Options;

public class FaqActivity extends BaseActivity implements ResponseListener {

    private CompositeAdapter<RowItem> faqAdapter;
    private Options[] faqs;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ensureStarted()) {
            return;
        }

        setContentView(R.layout.activity_faq);
        setTitle(getString(R.string.BUTTON_HELP));

        ListView listView = (ListView) findViewById(android.R.id.list);
        faqAdapter = new CompositeAdapter<>(this, R.layout.composite_list_item_faq);
        
        if (savedInstanceState != null) {
            try {
                // On a read failure faqs stays null, so a fresh request is sent below.
                faqs = BundleSerializer.getStreamableArray(savedInstanceState, "faqs", Options.class);
            } catch (IOException e) {
                AppServices.logger.logError("faqs not found", e);
            }
        }
        
        if (faqs == null) {
            // The request is final so the cancel listener can reach it; cancelling the loading
            // dialog cancels the request.
            final ServerRequest request = ServerRequest.createFaqRequest(this);
            loadingDialog = showProgressDialog(this, null, getString(R.string.GENERAL_LOADING_HELP), false,
                    true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    request.cancel();
                }
            });
        } else {
            showFaqs(faqs);
        }
        

        
        // The adapter may already hold the restored items; showFaqs calls notifyDataSetChanged.
        listView.setAdapter(faqAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent faqAnswerIntent = ResultReceiverIntents.createIntent(FaqActivity.this, FaqInfoActivity.class);
                // The FAQ's account field carries the whole question-and-answer text that
                // FaqInfoActivity splits.
                FaqInfoActivity.putAnswer(faqAnswerIntent, ((FaqListItem) parent.getItemAtPosition(position)).getFaq().account);
                startActivityForResult(faqAnswerIntent, 0);
            }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishing || ensureStarted()) {
            return;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes any loading dialog still open when the screen goes away.
        dismissLoading();
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (faqs != null) {
            try {
                // A write failure is ignored; the restored screen then finds no array and requests
                // the list again.
                BundleSerializer.putStreamableArray(outState, "faqs", faqs);
            } catch (IOException ex) {
            }
        }
        super.onSaveInstanceState(outState);
    }
    
    private void dismissLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // An answer on the request's own thread can come before onCreate shows the wait:
            // the wait is closed on the UI thread, after the code that showed it.
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissLoading();
                }
            });
            return;
        }
        // The null check and reset make extra calls from reply and destroy paths harmless.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onRequestError(ServerRequest request, int eventType, byte value, Object data) {
        dismissLoading();
        super.onRequestError(request, eventType, value, data);
    }

    @Override
    public void onResultReceived(ServerRequest request, int eventType, Object data) {
        dismissLoading();
        switch (eventType) {
            case 51:
                // Data of any other type is logged and not shown.
                if (data instanceof Options[] == false) {
                    AppServices.logger.logWarning("Received unexpected type");
                    return;
                }
                final Object finalData = data;
                // The reply may arrive on a request thread, and showFaqs touches the adapter, so
                // it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showFaqs((Options[]) finalData);
                    }
                });

                break;
            default:
                AppServices.logger.logWarning("Received unexpected type");
                break;
        }
    }
    
    //Must be called on UI thread.
    private void showFaqs(Options[] newFaqs) {
        // One row is appended per FAQ in array order, and the array is kept for saving state.
        faqs = newFaqs;
        for (Options faq : faqs) {
            faqAdapter.addItem(new FaqListItem(this, faq));
        }
        faqAdapter.notifyDataSetChanged();        
    }
}
