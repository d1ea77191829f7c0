package se.pridatra.android.client.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import se.pridatra.android.client.platform.AndroidNetwork;
import se.pridatra.palette.api.AppServices;

/**
 * Runs on the UI thread and acts on each part of a service reply; every part that is not null is
 * handled, in order.
 */
final class MoreActivity$3 implements Runnable
{
	final MoreActivity activity;
	final String title;
	final String text;
	final String phone;
	final String hybridPage;
	final String hybridArg;
	final String link;

	MoreActivity$3(MoreActivity activity,
				   String title, String text,
				   String phone, String hybridPage,
				   String hybridArg, String link)
	{
		this.activity = activity;
		this.title = title;
		this.text = text;
		this.phone = phone;
		this.hybridPage = hybridPage;
		this.hybridArg = hybridArg;
		this.link = link;
	}

    public final void run()
    {
    	MoreActivity host = activity;
    	// Closes the wait dialog shown when the request started.
    	host.dismissProgress();
		if(title != null)
			host.showMessage(text,title);

        if(phone != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                host.startActivity(intent);
            } catch (Exception e) {
                host.showError("Failed to make phone call");
                Log.e("MoreActivity", "Failed to invoke call", e);
            }
        }

        if(hybridPage != null)
            ((AndroidNetwork)AppServices.config).matches(hybridPage, hybridArg);
        if(link != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        	// As with the service link, a failure to start the viewer is not caught here.
        	host.startActivity(intent);
        }
    }
}
