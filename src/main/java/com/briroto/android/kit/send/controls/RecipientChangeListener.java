/*
 * Callbacks that receive the share request and the recipient when a recipient is added to it or
 * removed from it.
 */
package com.briroto.android.kit.send.controls;

import com.briroto.android.kit.send.Recipient;
import com.briroto.android.kit.send.ShareRequest;

public interface RecipientChangeListener
{
  void onRecipientAdded(ShareRequest builder, Recipient recipient);
  void onRecipientRemoved(ShareRequest builder, Recipient recipient);
}
