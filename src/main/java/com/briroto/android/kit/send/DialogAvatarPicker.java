/*
 * Lets the user replace their avatar photo with a camera snapshot or a gallery pick. onViewCreated
 * sets up the two buttons, hides whichever one no installed activity can handle, and registers
 * with the image worker so that onEvent can enable the buttons only while that worker is idle. The
 * launch methods start the system activity from the host activity. The static result handlers turn
 * a returned Intent into a drawable and hand it to the controller's image worker, logging any
 * failure instead of throwing it.
 */
package com.briroto.android.kit.send;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Member;
import com.briroto.android.api.R;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.BitmapDrawableCompat;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.kit.send.controls.Photo;
import com.briroto.android.net.Logger;

import java.io.File;

public class DialogAvatarPicker extends DialogBase implements EventListener
{
    public DialogAvatarPicker()
    {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // inflate content
        inflateLayout(R.layout.briroto_dialog_avatar_picker);

        // set title
        setDialogTitle(R.string.briroto_avatar_picker_title);

        // set focus
        findContentView(R.id.briroto_button_camera).requestFocus();

        // get buttons
        Button buttonCamera = (Button)findContentView(R.id.briroto_button_camera);
        Button buttonGallery = (Button)findContentView(R.id.briroto_button_gallery);

        // enable buttons only while not busy
        updateButtonStates();

        // listen for busy status changes
        getG().getImageWorker().addListener(this);

        // get current user
        Member user = getG().getCurrentUser();
        // When getCurrentUser returns null, the Photo control is left as inflated.
        if( user != null )
        {
            // let progress control update
            ((Photo)findContentView(R.id.briroto_photo)).setProgress(user);
        }

        // see if there's a camera app
        if( !hasCameraApp() )
        {
            // hide button
            SendUtils.setVisibilityIfChanged(buttonCamera, android.view.View.GONE);
        }

        // see if there's a gallery app
        if( !hasGalleryApp() )
        {
            // hide button
            SendUtils.setVisibilityIfChanged(buttonGallery, android.view.View.GONE);
        }

        // hook button handlers
        buttonCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                launchCamera();
            }
        });
        buttonGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                launchGallery();
            }
        });
    }

    /**
     * DialogBase.onDismiss calls this with false, so the listener added in onViewCreated is
     * removed on every close. It is removed before the base hook runs, whatever the active value.
     */
    @Override
    public void onActiveChanged(boolean active)
    {
        // stop listening when closed
        getG().getImageWorker().removeListener(this);

        // let base finish cleanup
        super.onActiveChanged(active);
    }

    /**
     * Both buttons share one flag read from the image worker, so neither launch can start while
     * isBusy is true. onViewCreated runs this once, and onEvent runs it again on the matching
     * status event.
     */
    private void updateButtonStates()
    {
        // enable/disable
        boolean not_busy = !getG().getImageWorker().isBusy();
        ((Button)findContentView(R.id.briroto_button_camera)).setEnabled(not_busy);
        ((Button)findContentView(R.id.briroto_button_gallery)).setEnabled(not_busy);
    }

    /**
     * Without EXTRA_OUTPUT the capture activity returns a small bitmap in the result's "data"
     * extra, which is what handleCameraResult reads.
     */
    private static Intent createCameraIntent()
    {
        // launch camera
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private static Intent createGalleryIntent()
    {
        // launch gallery
        Intent i = new Intent(Intent.ACTION_PICK);
        // Picking from the external images collection with the image content type limits the
        // picker to images, and the chosen item's content Uri comes back through getData.
        i.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.CONTENT_TYPE);
        return i;
    }

    /**
     * Uses the same factory as launchCamera, so the visibility check tests exactly the intent that
     * is later sent.
     */
    private boolean hasCameraApp()
    {
        // return true if there's a camera app
        return getG().canHandleIntent(createCameraIntent());
    }

    private boolean hasGalleryApp()
    {
        // return true if there's a gallery app
        return getG().canHandleIntent(createGalleryIntent());
    }

    final void launchCamera()
    {
        try
        {
            // Started from the activity rather than the fragment, so the result reaches the
            // activity's onActivityResult under request code 556. Failures, such as no matching
            // activity, are logged instead of reaching the click handler.
            getActivity().startActivityForResult(createCameraIntent(), 556);
        }
        catch( Exception ex )
        {
            // report failure
            Logger.logThrowable(ex, false);
        }
    }

    final void launchGallery()
    {
        try
        {
            // Same pattern as launchCamera, but with request code 557, so the activity can tell
            // gallery results apart from camera results.
            getActivity().startActivityForResult(createGalleryIntent(), 557);
        }
        catch( Exception ex )
        {
            // report failure
            Logger.logThrowable(ex, false);
        }
    }

    /**
     * Static, so it can run after this dialog instance is gone; it reaches the controller through
     * SendController.getInstance(null). A null Intent, missing extras or a missing "data" extra
     * each return silently and leave the avatar unchanged. A non-Bitmap value makes the cast
     * throw, and the catch below logs it.
     */
    static void handleCameraResult(Intent data)
    {
        // make sure data exists
        if( null == data )
        {
            return;
        }

        try
        {
            // get extras
            Bundle extras = data.getExtras();
            if( null == extras )
            {
                return;
            }

            // get picture
            Object thumb_data = extras.get("data");
            if( null == thumb_data )
            {
                return;
            }

            // create drawable from result
            Bitmap thumb = (Bitmap)thumb_data;

            // apply changes
            GDrawable drawable = PlatformFactory.createDrawable(BitmapDrawableCompat.createBitmapDrawable(Resources.getSystem(), thumb));
            // Sets state 4 with source 2 before showing the image; the gallery path uses state 4
            // with source 3.
            SendController.getInstance(null).getImageWorker().setStateAndSource(4, 2);
            SendController.getInstance(null).getImageWorker().showImage(drawable, 2);
        }
        catch( Exception ex )
        {
            // report failure
            Logger.logThrowable(ex, false);
        }
    }

    /**
     * Prefers decoding directly from a readable file path found through MediaStore. It falls back
     * to loading the bitmap through the content resolver when no readable path turns up or the
     * query fails.
     */
    static void handleGalleryResult(Intent data)
    {
        // safely
        try
        {
            // get result
            if( null == data )
            {
                return;
            }

            // from gallery
            Uri selected_image = data.getData();
            if( null == selected_image )
            {
                return;
            }

            // get absolute path
            String image_path = null;
            int image_orientation = 0;
            Cursor cursor = null;
            try
            {
                // A null projection returns every column, so DATA and ORIENTATION are each looked
                // up by name and skipped when absent (index -1).
                cursor = MediaStore.Images.Media.query(SendController.getInstance(null).getContext().getContentResolver(), selected_image, null);
                if( cursor != null && cursor.moveToFirst() )
                {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if( column_index >= 0 )
                    {
                        image_path = cursor.getString(column_index);
                        if( !PhoneUtil.isEmpty(image_path) )
                        {
                            File image = new File(image_path);
                            // An unreadable path is cleared so that the fallback below decodes
                            // through the Uri instead.
                            if( !image.canRead() )
                            {
                                image_path = null;
                            }
                        }
                    }
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    if( column_index >= 0 )
                    {
                        // The orientation value, in degrees such as 90, is used only by the
                        // path-based branch below.
                        image_orientation = cursor.getInt(column_index);
                    }
                }
            }
            catch( Exception ex )
            {
                // report failure
                Logger.logThrowable(ex, false);
            }
            finally
            {
                // close cursor
                if( cursor != null )
                {
                    // Closed in finally, so the cursor is released even when a column read throws.
                    cursor.close();
                }
            }

            // create drawable
            GDrawable drawable = null;
            // Example: a readable path with orientation 90 takes this branch and passes both
            // values. A row without a DATA column leaves image_path null, so getBitmap is used and
            // the orientation read above is ignored.
            if( !PhoneUtil.isEmpty(image_path) )
            {
                // easy path
                drawable = PlatformFactory.createDrawable(image_path, image_orientation);
            }
            else
            {
                // slow path
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(SendController.getInstance(null).getContext().getContentResolver(), selected_image);
                drawable = PlatformFactory.createDrawable(BitmapDrawableCompat.createBitmapDrawable(Resources.getSystem(), bitmap));
            }

            // apply changes
            SendController.getInstance(null).getImageWorker().setStateAndSource(4, 3);
            // Same state 4 as the camera path, but with source 3.
            SendController.getInstance(null).getImageWorker().showImage(drawable, 3);
        }
        catch( Exception ex )
        {
            // report failure
            Logger.logThrowable(ex, false);
        }
    }

    /**
     * Every event is logged at level 1, but only an events value exactly equal to 131075 refreshes
     * the buttons; a value with any extra bit set does not match.
     */
    @Override
    public void onEvent(BrirotoClient client, int events, int flags, Object data)
    {
        // debug
        Logger.log(1, "DialogAvatarPicker.eventsOccurred - " + ListenerEventNames.describeEvents(client, events, flags, data));

        // check for busy status changes
        if( 131075 == events )
        {
            // update buttons
            updateButtonStates();
        }
    }
}
