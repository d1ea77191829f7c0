/*
 * Dialog that hosts a GTimerView so the user can pick a duration or change an expire time; it
 * shows the expire time as text and caches the timer's values. Configuration setters may run
 * before the view exists, so they store the mode, listeners and time provider in fields that
 * onCreateView re-applies once the layout is inflated. The fragment listens to the timer, updates
 * duration and expireTime, and forwards each event to its own listeners. onDestroy reports a
 * dismissal only if the confirm button was never pressed.
 */
package com.briroto.android.controls;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroto.android.api.R;

import java.util.Date;

public class TimePickerFragment extends DialogFragment
{
    private TextView                expiresText;
    private GTimerView              timerView;
    private android.widget.Button   confirmButton;

    ConfirmListener         confirmListener;
    /**
     * Set by the confirm button and checked in onDestroy to decide whether the dismiss listener
     * fires.
     */
    boolean                 confirmed;
    private DismissListener dismissListener;
    DurationListener        durationListener;
    ExpireTimeListener      expireTimeListener;
    UserActionListener      userActionListener;
    private TimeProvider    timeProvider;

    boolean                 showConfirmAlways;
    boolean                 dismissOnComplete;

    // Values saved for onCreateView
    int                     durationMode = -1;
    /**
     * At most one of durationMode and modifyMode differs from -1, because each setter resets the
     * other; -1 means unset.
     */
    long                    modifyMode = -1;

    // Stored values
    int                     duration = -1;
    /**
     * Latest values read from the timer; both stay -1 until onCreateView runs.
     */
    long                    expireTime = -1;


    public TimePickerFragment()
    {
        setStyle(STYLE_NO_TITLE, R.style.Theme_Briroto_Dialog);
        // A retained instance keeps its stored modes and listeners across activity re-creation,
        // and onCreateView restores them on the new view.
        setRetainInstance(true);
    }


    public void setOnConfirmListener(ConfirmListener listener)
    {
        confirmListener = listener;
        // Setting a confirm listener can make the confirm button visible.
        updateConfirmVisibility();
    }


    public void setOnDismissListener(DismissListener listener)
    {
        dismissListener = listener;
    }


    public void setOnDurationChangedListener(DurationListener listener)
    {
        durationListener = listener;
    }


    public void setOnExpireTimeChangedListener(ExpireTimeListener listener)
    {
        expireTimeListener = listener;
    }


    public void setOnUserActionCompleteListener(UserActionListener listener)
    {
        userActionListener = listener;
    }


    public void setTimeProvider(TimeProvider provider)
    {
        timeProvider = provider;

        if (timerView != null)
            timerView.setTimeProvider(provider);
    }


    public void setDurationMode(int seconds)
    {
        // The mode is applied at once if the view exists, and it is stored so onCreateView can
        // apply it again later.
        if (timerView != null)
            timerView.setDurationMode(seconds);

        durationMode = seconds;
        modifyMode = -1;
    }


    public void setModifyMode(long expireTime)
    {
        if (timerView != null)
            timerView.setModifyMode(expireTime);

        modifyMode = expireTime;
        durationMode = -1;
    }


    public void setShowConfirmAlways(boolean value)
    {
        showConfirmAlways = value;
        updateConfirmVisibility();
    }


    public void setDismissOnComplete(boolean value)
    {
        dismissOnComplete = value;
    }


    public int getDuration()
    {
        return duration;
    }


    public long getExpireTime()
    {
        return expireTime;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.briroto_time_picker_fragment, null);

        expiresText = (TextView)view.findViewById(R.id.briroto_text_expires);
        timerView = (GTimerView)view.findViewById(R.id.briroto_timer);
        confirmButton = (android.widget.Button)view.findViewById(R.id.briroto_button_confirm);
        // Runs before the timer check; if the layout has no confirm button, it does nothing.
        updateConfirmVisibility();

        if (timerView == null)
            throw new IllegalStateException("GTimePickerFragment requires that briroto_time_picker_fragment layout contains briroto_timer.");

        timerView.setOnDurationChangedListener(new DurationListener()
        {
            public void onDurationChanged(GTimerView view, int seconds)
            {
                // Keeps a stored duration mode in step with the user's edits, so a re-created view
                // restores the latest value instead of the initial one.
                if (durationMode >= 0)
                    durationMode = seconds;

                duration = seconds;

                if (durationListener != null)
                    durationListener.onDurationChanged(view, seconds);
            }
        });

        timerView.setOnExpireTimeChangedListener(new ExpireTimeListener()
        {
            public void onExpireTimeChanged(GTimerView view, long time)
            {
                // Likewise tracks the newest expire time while in modify mode.
                if (modifyMode >= 0)
                    modifyMode = time;

                expireTime = time;
                updateExpiresText();

                if (expireTimeListener != null)
                    expireTimeListener.onExpireTimeChanged(view, time);
            }
        });

        timerView.setOnUserActionCompleteListener(new UserActionListener()
        {
            public void onUserActionComplete(GTimerView view)
            {
                if (userActionListener != null)
                    userActionListener.onUserActionComplete(view);

                // With dismissOnComplete set, the dialog closes after each finished user action.
                if (dismissOnComplete)
                    dismiss();
            }
        });

        if (timeProvider != null)
            timerView.setTimeProvider(timeProvider);

        // Re-applies the stored mode through the public setters, which now reach timerView;
        // duration mode is checked first.
        if (-1 != durationMode)
            setDurationMode(durationMode);
        else if (-1 != modifyMode)
            setModifyMode(modifyMode);

        // Update values (defaults valid or user-set)
        duration = timerView.getDuration();
        // Reads the timer's values back, so the getters are valid even if the user changes
        // nothing.
        expireTime = timerView.getExpireTime();
        updateExpiresText();

        // Set up the confirm button
        if (confirmButton != null)
        {
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmed = true;

                    if (confirmListener != null)
                        confirmListener.onConfirmed(TimePickerFragment.this);

                    // Unless showConfirmAlways is set, the dialog stays open after a confirm.
                    if (showConfirmAlways)
                        dismiss();
                }
            });
        }

        return view;
    }


    @Override
    public void onDestroyView()
    {
        // Clear the dismiss message of a retained dialog before its view goes away
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();

        // Once the views are null, the setters and text updates do nothing until the next
        // onCreateView.
        timerView = null;
        expiresText = null;
        confirmButton = null;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Fires only for a dialog closed without confirming. After that, every listener and the
        // provider are dropped.
        if (!confirmed && dismissListener != null)
            dismissListener.onDismissed(this);

        confirmListener = null;
        dismissListener = null;
        durationListener = null;
        expireTimeListener = null;
        userActionListener = null;
        timeProvider = null;
    }


    final void updateExpiresText()
    {
        if (expiresText != null)
        {
            // An expire time of zero or less counts as none and shows the no-expire text.
            if (expireTime > 0)
            {
                String text = getResources().getString(R.string.briroto_time_picker_expires_at);
                // The string resource is a template in which {0} marks where the bold, lower-cased
                // local time goes; i + 3 skips those three characters. A template without {0} is
                // shown unchanged.
                int i = text.indexOf("{0}");

                if (i >= 0)
                {
                    java.text.DateFormat df = DateFormat.getTimeFormat(getActivity());
                    expiresText.setText(
                            new HtmlBuilder()
                                    .appendEscaped(text.substring(0, i))
                                    .appendBold()
                                    .appendEscaped(" " + df.format(new Date(expireTime)).toLowerCase())
                                    .appendBoldEnd()
                                    .appendEscaped(text.substring(i + 3))
                                    .toSpanned(), TextView.BufferType.SPANNABLE);
                }
                else
                {
                    expiresText.setText(text);
                }
            }
            else
            {
                expiresText.setText(R.string.briroto_time_picker_no_expire_time);
            }
        }
    }


    private void updateConfirmVisibility()
    {
        // The button is visible when showConfirmAlways is set or a confirm listener exists;
        // otherwise it is GONE.
        if (confirmButton != null)
            confirmButton.setVisibility((showConfirmAlways || (confirmListener != null)) ? View.VISIBLE : View.GONE);
    }
}
