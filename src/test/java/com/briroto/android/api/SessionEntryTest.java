package com.briroto.android.api;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.briroto.android.hal.BrirotoService;
import com.briroto.android.net.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The kit's entry: BrirotoFactory.createSession hands out the session the service already
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionEntryTest
{
    @After
    public void tearDown()
    {
        BrirotoService.session = null;
    }

    @Test
    public void whileTheServiceRunsASessionEveryCallerGetsIt()
    {
        Context context = RuntimeEnvironment.getApplication();
        BrirotoClient first = BrirotoFactory.createSession(context, null, "key-1");

        // Whatever the caller asks for.
        BrirotoService.session = (Session) first;
        assertSame(first, BrirotoFactory.createSession(context, "someone", "key-2", null));
    }
}
