package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.AdapterView;

final class InviteActivity$1 implements AdapterView.OnItemClickListener
{
	final InviteActivity activity;
	
	InviteActivity$1(final InviteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		// The adapter item is kept so the server reply can be routed to the matching channel.
		this.activity.selectedTarget = (InviteItem)adapterView.getItemAtPosition(position);
		this.activity.selectedTarget.onSelected();
	}
}
