/*
 * Static entry points that forward their arguments to factories in the net, api or hal packages
 * and return the result unchanged. createBriroto is the one two-step path: it builds a session
 * from the context, host and API key, then wraps that session as a GBrirotoLite.
 */
package com.briroto.android.lite;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.net.BrirotoFactory;

public class LiteFactory 
{
	public static GBrirotoLite createBriroto(Context context, String host,
			String apiKey) {
		return BrirotoFactory.createLiteBriroto(
				com.briroto.android.api.BrirotoFactory.createSession(context,
						host, apiKey));
	}
	
	public static GDrawable createDrawable(BitmapDrawable image)
	{
		return PlatformFactory.createDrawable(image);
	}

	public static GDrawable createDrawable(String base64, int flags)
	{
		return PlatformFactory.createDrawable(base64, flags);
	}
	
	public static GTicketLite createTicket(int ticketFlags, String title,
			GPlace place) 
	{
		return BrirotoFactory.createLiteTicket(ticketFlags, title, place);
	}

	public static GPlace createPlace(double latitude, double longitude,
			String address) 
	{
		return BrirotoFactory.createPlace(latitude, longitude, address);
	}
}
