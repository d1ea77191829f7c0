package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
abstract class TrackedItemManager implements ConfigManager.ConfigListener
{
  private static final String TAG = "TrackedItemManager";

  private Deque<JSONObject> mTrackedItemJsonObjects;
  private boolean mPendingSend;
  private Date mLastSendItemsSendDate;
  private Future<?> mSendItemsFuture;

  protected TrackedItemManager()
  {
    mTrackedItemJsonObjects = new ArrayDeque<JSONObject>();

    ConfigManager.getInstance().addListener(this);
  }

  public synchronized void record(TrackedItem trackedItem, boolean immediateSend)
  {
    record(trackedItem, immediateSend, true);
  }

  /**
   * Recording is skipped when the limit is zero or less or the item is null.
   */
  private synchronized void record(TrackedItem trackedItem, boolean immediateSend, boolean shouldRecordExceptions)
  {
    if(getMaxItemsToRecord() > 0 && trackedItem != null)
    {
      // Evict from the head until there is room for one more, so after the add the queue holds at
      // most getMaxItemsToRecord() items, newest at the tail.
      while(mTrackedItemJsonObjects.size() >= getMaxItemsToRecord())
      {
        mTrackedItemJsonObjects.removeFirst(); // remove oldest entry when exceeding number of items to record
      }

      try
      {
        JSONObject itemObject = trackedItem.toJson();

        mTrackedItemJsonObjects.addLast(itemObject); // add newest entry to end
        trackedItem.setRecorded(true);

        if(immediateSend)
        {
          sendItems();
        }
        else
        {
          scheduleFutureSendOfItems();
        }
      }
      catch (Exception e) // something happened in recording the item
      {
        // record a tracked exception caught, but note if an exception occurs during this one then don't record it to avoid a loop
        if(shouldRecordExceptions)
        {
          TrackedError trackedError = new TrackedError(e);
          // The error is recorded with shouldRecordExceptions false, so a failure while recording
          // it is dropped instead of recursing without end.
          trackedError.getTrackedItemManager().record(trackedError, immediateSend, false);
        }
      }
    }
  }

  /**
   * Removes all items to be sent from the internal list and resets the send state so the next item will trigger a send.
   *
   * @return JSON array of items to send
   */
  public synchronized JSONArray fetchItemsToSend()
  {
    // Fetching counts as the send, so a queued delayed send is no longer needed.
    if(mSendItemsFuture != null)
    {
      mSendItemsFuture.cancel(false);
      mSendItemsFuture = null;
      DebugLog.i(TAG, "Cancelled scheduled force event send");
    }

    // allow following events to be sent out immediately
    mPendingSend = false;
    // Marks the last send time used by the background delay in scheduleFutureSendOfItems.
    mLastSendItemsSendDate = new Date();

    JSONArray result = new JSONArray(mTrackedItemJsonObjects);

    mTrackedItemJsonObjects.clear();

    return result;
  }

  /**
   * Used to reinsert fetched items into the send queue that failed to be sent. Will remove the oldest items that exceed the items to record limit.
   *
   * @param jsonArray The JSON array of items that failed to send.
   */
  public synchronized void itemsFailedToSend(JSONArray jsonArray)
  {
    if(jsonArray == null || jsonArray.length() == 0)
    {
      return;
    }

    scheduleFutureSendOfItems();

    // go in reverse order so we can remove oldest items that still would exceed number of items to record
    final int minIndex = Math.max(mTrackedItemJsonObjects.size() + jsonArray.length() - getMaxItemsToRecord(), 0);

    // Walking backwards with addFirst keeps the fetched order ahead of items recorded since the
    // fetch.
    for (int i = jsonArray.length() - 1; i >= minIndex; i--)
    {
      try
      {
        mTrackedItemJsonObjects.addFirst(jsonArray.getJSONObject(i));
      }
      catch (JSONException ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }

  protected void sendItems()
  {
    // Only one send runs until fetchItemsToSend clears mPendingSend; calls in between, scheduled
    // ones included, do nothing.
    if(!mPendingSend)
    {
      if (mTrackedItemJsonObjects.size() != 0) // only send events in queue
      {
        // Set only when a request goes out, as only its fetch clears it again.
        mPendingSend = true;

        Mothership.getInstance().sendRequest("sendEvents", null, new Mothership.MothershipCallbacks()
        {
          @Override
          public void onRequestComplete(JSONObject result)
          {
            DebugLog.i(TAG, "Events sent");
          }

          @Override
          public void onRequestFailure(Exception e)
          {
            DebugLog.e(TAG, "Events sent failure", e);
          }
        });
      }
    }
  }

  private void scheduleFutureSendOfItems()
  {
    long delayUntilSendInMs = 0;

    // if we are already in background and have sent once before, then check when we are allowed to send in background again
    if(mLastSendItemsSendDate != null && XoneService.getInstance().isBackground())
    {
      // In background the wait runs until the threshold after the last fetch; it goes negative
      // once that time has passed, and the buffer below is still added.
      delayUntilSendInMs += mLastSendItemsSendDate.getTime() + (1000 * ConfigManager.getInstance().eventSendBackgroundThresholdSeconds) - new Date().getTime();
    }

    delayUntilSendInMs += ConfigManager.getInstance().eventSendBufferSeconds * 1000; // also add the additional send buffer in no matter what

    boolean hasExistingEventToSend = false;

    // Any earlier scheduled send is replaced, so each new item pushes the send out again.
    if(mSendItemsFuture != null)
    {
      hasExistingEventToSend = true;
      mSendItemsFuture.cancel(false);
      mSendItemsFuture = null;
    }

    DebugLog.i(TAG, (hasExistingEventToSend ? "Rescheduling" : "Scheduling") + " items to send in " + delayUntilSendInMs + " ms");

    mSendItemsFuture = XoneService.runOnServiceThread(new Runnable()
    {
      @Override
      public void run()
      {
        sendItems();
      }
    }, delayUntilSendInMs, TimeUnit.MILLISECONDS);
  }

  @Override
  public void onChange(ConfigManager oldConfig, ConfigManager newConfig)
  {
    // Only a change in the background threshold triggers a send attempt.
    if(oldConfig.eventSendBackgroundThresholdSeconds != newConfig.eventSendBackgroundThresholdSeconds)
    {
      sendItems();
    }
  }

  protected abstract int getMaxItemsToRecord();
}
