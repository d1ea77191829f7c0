package com.pelvera.internal;

import com.pelvera.LocationContext;

/**
 * A {@link com.pelvera.XoneTip} represents a contextually relevant Xone Tip to be shown to a user.
 * The calling Activity participates by calling {@link #recordShown()} when the Tip is displayed
 * to the user, {@link #recordHidden()} when the Tip is hidden, and {@link #recordDismissedByUser()}
 * when the Tip is dismissed by the user.
 */
public abstract class BaseXoneTip {
    public LocationContext mLocationContext;

    protected BaseXoneTip(LocationContext locationContext) {
        // Later casts to LocationContextImpl depend on this check.
        if (!(locationContext instanceof LocationContextImpl))
            throw new IllegalArgumentException("Incorrect implementation for LocationContext");
        mLocationContext = locationContext;

    }

    /**
     * To be called when a Tip is shown to the user.
     * Protected, since this should ideally not be called externally.
     */
    protected void recordShown() {
        // All recording runs on the service thread and assumes the XoneService instance exists
        // when the task runs.
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                XoneService.getInstance().stockTipShown((LocationContextImpl) mLocationContext);
            }
        });
    }

    /**
     * To be called when a Tip is hidden from the user.
     * Protected, since this should ideally not be called externally.
     */
    protected void recordHidden() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                XoneService.getInstance().stockTipHidden();
            }
        });
    }

    /**
     * Method used to communicate to the XoneService that the given Tip was dismissed
     * by the user.
     */
    public void recordDismissedByUser() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                XoneService.getInstance().stockTipDismissedByUser((LocationContextImpl) mLocationContext);
            }
        });
    }
}
