/*
 * Lets the user pick a channel for inviting a friend and then shares the server's invite text
 * through it. onCreate lists four channels under a header, and tapping a row stores it in
 * selectedTarget and calls its onSelected. The server reply to the invite request arrives in
 * onResultReceived, which picks the share intent by the exact class of selectedTarget. That field
 * is shared state: it must be set by a tap before sendInvite or onResultReceived run.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.gps.ServiceHolder;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;

public class InviteActivity extends BaseActivity implements ResponseListener {
    /**
     * Null until a list row is tapped; written by the click listener and read by sendInvite and
     * onResultReceived.
     */
    InviteItem selectedTarget;

    public InviteActivity() {
        super();
        selectedTarget = null;

    }

    // Sends a fixed test invite with this activity as the listener
    static void sendTestMessage(InviteActivity activity) {
        ServerRequest.createInviteRequest(activity, "test.user@mail.example", "Test message from Alex.",
                "test.user@mail.example");
    }

    // Asks the server for the invite message of the chosen channel; the reply arrives in
    // onResultReceived, which shares it through that channel.
    final void sendInvite() {
        // The selected channel's title goes first, then the bound service's description, or an
        // empty string when no service is bound; selectedTarget must already be set.
        ServerRequest.createInviteRequest(this, selectedTarget.getTitle(),
                ServiceHolder.isBound() ? ServiceHolder.service.description : "", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All layout and list setup is skipped when ensureStarted returns false, leaving the
        // activity without content.
        if(ensureStarted()) {
            setContentView(R.layout.activity_invite);
            setTitle(getString(R.string.INVITE_A_FRIEND));

            ListView list = (ListView)findViewById(android.R.id.list);
            View headerView = this.getLayoutInflater().inflate(R.layout.invite_list_header,
                    list, false);

            CompositeAdapter<InviteItem> adapter = new CompositeAdapter<InviteItem>(this,
                    R.layout.composite_list_item_level_1_with_icon);

            // The order of addItem calls sets the row order: Facebook, Twitter, SMS, then email.
            adapter.addItem(new FacebookInviteItem(this, R.drawable.facebook_sic,
                    R.string.SOCIALNETWORK_FACEBOOK));
            adapter.addItem(new TwitterInviteItem(this, R.drawable.twitter_sic,
                    R.string.SOCIALNETWORK_TWITTER));
            adapter.addItem(new SmsInviteItem(this, R.drawable.sms_sic, R.string.SOCIALNETWORK_SMS));
            adapter.addItem(new EmailInviteItem(this, R.drawable.mail_sic, R.string.GENERAL_EMAIL));


            // The header is added as not selectable, so taps on it give no item click. It also
            // shifts adapter rows down by one, which getItemAtPosition in the listener accounts
            // for.
            list.addHeaderView(headerView, null, false);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new InviteTargetClickListener(this));

            TextView inviteText = (TextView) findViewById(R.id.invite_text);

            // Without a bound service the invite text keeps whatever the layout defines.
            if(ServiceHolder.isBound()) {
                inviteText.setText(ServiceHolder.service.description);
            }

            inviteText.invalidate();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onResultReceived(ServerRequest request, int resultCode, Object data) {
        // The reply is expected to be an Object[] whose index 5 holds the message text, used by
        // the email, SMS and Twitter branches.
        Object[] argsReceived = (Object[])data;
        String message = "";

        // Exact class comparison is used, so a subclass of one of these items would match no
        // branch and nothing would be launched.
        if(selectedTarget.getClass() == EmailInviteItem.class) {
            message = (String)argsReceived[5];
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            emailIntent.setType("message/rfc822");
            startActivity(emailIntent);

        } else if(selectedTarget.getClass() == SmsInviteItem.class) {
            message = (String)argsReceived[5];
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.putExtra("sms_body", message);
            smsIntent.setType("vnd.android-dir/mms-sms");
            startActivity(smsIntent);

        } else if(selectedTarget.getClass() == FacebookInviteItem.class) {
            // The Facebook branch ignores the server text and shares a fixed link, naming the
            // Facebook app's share activity directly, so it only launches where that component
            // exists.
            Intent fbIntent = new Intent("android.intent.category.SEND");

            fbIntent.setType("text/*");
            fbIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/invite");
            fbIntent.setClassName("com.facebook.katana", "com.facebook.katana.ShareLinkActivity");
            startActivity(fbIntent);

        } else if(selectedTarget.getClass() == TwitterInviteItem.class) {
            message = (String)argsReceived[5];
            final Intent tweetIntent = new Intent(Intent.ACTION_SEND);

            tweetIntent.setAction(Intent.ACTION_SEND);
            // These flags replace any set earlier and make the Twitter post activity take over
            // this activity's place for returning results.
            tweetIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            tweetIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(tweetIntent);
        }
    }

    /**
     * Bridges list taps to the activity by recording the tapped channel before asking it to act.
     */
    private static final class InviteTargetClickListener implements AdapterView.OnItemClickListener
    {
		final InviteActivity activity;
	
		InviteTargetClickListener(final InviteActivity activity) {
			this.activity = activity;
		}
	
		@Override
		public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			// getItemAtPosition uses the list's own position, which counts the header, so the
			// returned object is the channel row itself, not the header.
			this.activity.selectedTarget = (InviteItem)adapterView.getItemAtPosition(position);
			this.activity.selectedTarget.onSelected();
		}
    }
}
