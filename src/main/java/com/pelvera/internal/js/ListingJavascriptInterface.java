/*
 * Connects a WebView's JavaScript to native Android actions. The page calls callSdk with a command
 * name, a JSON string and a callback name, and reflection sends it to the private method whose
 * name matches the command. Every handler answers through performCallback, which makes the WebView
 * run callback(json, error). Handlers that start another activity first store an
 * ActivityResultCallback under a request code, so the host must pass onActivityResult into
 * handleActivityResult to finish them. setActivity must attach an activity before any command that
 * uses one, and paths of photos taken here are kept so that only those files can be shared, posted
 * or deleted.
 */
package com.pelvera.internal.js;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelvera.internal.CapabilitiesManager;
import com.pelvera.internal.ListingActivity;
import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.IntentHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ListingJavascriptInterface {
    /**
     * Error type labels given to EventLogger.error; reportError picks one from the report's
     * "caught" flag.
     */
    private static final String ERROR_TYPE_JS_CAUGHT = "JsCaughtError";
    private static final String ERROR_TYPE_JS_UNCAUGHT = "JsUncaughtError";

    /**
     * Site names the page sends in "site" and gets back from getNativeNetworks; nativePost
     * compares "site" against them and also passes it to IntentHelper as the package to target.
     */
    private static final String SOCIAL_SITE_FACEBOOK = "facebook";
    private static final String SOCIAL_SITE_TWITTER = "twitter";

    /**
     * Request codes serve as keys in mActivityResultCallbacks and as startActivityForResult codes.
     * They must differ from each other and from ImageCaptureUtilities.REQUEST_IMAGE_CAPTURE, or
     * one pending callback would replace another.
     */
    private static final int REQUEST_CONTACTS = 45;
    private static final int REQUEST_SCREENSHOT_DOCUMENT_CREATE = 43;

    private static final String TAG = "PopJavascriptInterface";

    /**
     * Package-private so ScreenshotResultCallback can measure and draw the WebView and call its
     * activity; mActivity stays null until setActivity.
     */
    WebView mWebView;
    ListingActivity mActivity;
    EventLogger mLogger;
    /**
     * Absolute paths of photos returned by takePhoto. nativePost and postPhoto accept an
     * imageIdentifier only if it is in this list, and cleanUpFiles deletes the files it names.
     */
    List<String> mCapturedPhotos;

    /**
     * One-shot callbacks keyed by request code. They are added from JavaScript bridge calls and
     * taken out in handleActivityResult, which is why a concurrent map is used.
     */
    private Map<Integer, ActivityResultCallback> mActivityResultCallbacks;

    public ListingJavascriptInterface(WebView webView, EventLogger logger) {
        super();
        mWebView = webView;
        mLogger = logger;
        mCapturedPhotos = new ArrayList<>();
        mActivityResultCallbacks = new ConcurrentHashMap<>();
    }

    /**
     * Deletes the files of photos taken so far before the new activity is attached.
     */
    public void setActivity(ListingActivity activity) {
        cleanUpFiles();
        mActivity = activity;
    }

    /**
     * An unknown request code is ignored. The entry is removed before it is invoked, so each
     * registration fires at most once.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = mActivityResultCallbacks.get(requestCode);

        if (callback != null) {
            mActivityResultCallbacks.remove(requestCode);
            callback.callback(resultCode, data);
        }
    }

    /**
     * Deletes each listed file through ImageCaptureUtilities; the list of paths is not changed.
     */
    public void cleanUpFiles() {
        for (String s : mCapturedPhotos) {
            ImageCaptureUtilities.deleteFile(s);
        }
    }

    /**
     * cmd must name a method declared on this class that takes (JSONObject, String), for example
     * callSdk("track", "{\"eventString\":\"open\"}", "cb") runs track(data, "cb"). An unknown
     * command, malformed JSON, or any exception thrown inside a handler (wrapped in
     * InvocationTargetException) is logged and sent to the callback as e.toString().
     */
    @JavascriptInterface
    public void callSdk(final String cmd, String jsonDataString, final String callback) {
        JSONObject data;

        // This only logs; the command is still dispatched.
        if (mActivity == null) {
            mLogger.error(new RuntimeException("No valid activity attached to ListingJavascriptInterface"));
        }

        try {
            data = new JSONObject(jsonDataString);

            // getDeclaredMethod finds private methods but not inherited ones, and the parameter
            // types must match exactly; setAccessible lets the private handlers be invoked.
            Method invokedMethod = this.getClass().getDeclaredMethod(cmd, JSONObject.class, String.class);
            invokedMethod.setAccessible(true);

            invokedMethod.invoke(this, data, callback);
        } catch (NoSuchMethodException|JSONException|IllegalAccessException|InvocationTargetException e) {
            mLogger.error(e);
            performCallback(callback, null, e.toString());
        }
    }


    /**
     * Sends no callback to the page.
     */
    private void close(JSONObject data, String callback) {
        mActivity.close();
    }

    // Event capture methods
    private void reportError(JSONObject data, String callback) {
        // Missing fields become "" or 0 through optString and optInt, so a report with no
        // timestamp is logged at Date(0). The callback always reports success with (null, null).
        DebugLog.i(TAG, "Logging Error: " + data);
        String errMsg = data.optString("eventString");
        JSONObject errData = data.optJSONObject("data");
        // When "caught" is absent the error counts as uncaught.
        String errType = data.optBoolean("caught", false) ? ERROR_TYPE_JS_CAUGHT : ERROR_TYPE_JS_UNCAUGHT;
        mLogger.error(data.optString("message"), errType, data.optString("source"),
                    data.optInt("lineNumber"), data.optInt("columnNumber"),
                    data.optString("stackTrace"), new Date(data.optLong("timestamp")));
        performCallback(callback, null, null);
    }

    private void track(JSONObject data, String callback) {
        String eventString = data.optString("eventString");
        // Null when "data" is absent or is not an object.
        JSONObject eventData = data.optJSONObject("data");
        DebugLog.i(TAG, "Track Event: " + data);
        mLogger.log(eventString, eventData);
        performCallback(callback, null, null);
    }

    /**
     * Sends {"sites":[...]} listing only the sites whose apps CapabilitiesManager reports, for
     * example ["facebook","twitter"] when both are present and [] when neither is.
     */
    private void getNativeNetworks(JSONObject data, final String callback) {
        JSONArray networks = new JSONArray();

        if (CapabilitiesManager.hasFacebook(mActivity)) {
            networks.put(SOCIAL_SITE_FACEBOOK);
        }

        if (CapabilitiesManager.hasTwitter(mActivity)) {
            networks.put(SOCIAL_SITE_TWITTER);
        }

        JSONObject jsonNetworks = new JSONObject();

        try {
            jsonNetworks.put("sites", networks);
        } catch (JSONException e) {
            mLogger.error(e);
        }

        performCallback(callback, jsonNetworks, null);
    }

    /**
     * Writes the contact straight into the contacts provider as one batch, with no editor screen.
     * The raw-contact insert is operation 0, and every data row refers back to it so that it gets
     * the row id that insert generates when applyBatch runs.
     */
    private void addToContactsInBackground(JSONObject data, final String callback) {
        try {
            Contact contact = new Contact(data.getJSONObject("contact"));
            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();
            // Read before anything is added, so it is 0, the index of the raw-contact insert that
            // the later rows refer back to.
            int rawContactInsertIndex = ops.size();
            ContentResolver resolver = mActivity.getContentResolver();

            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFirstName() + " " + contact.getLastName())
                    .build());
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getOrganizationName())
                    .build());

            // Phones and emails are optional; each entry becomes its own data row with its number
            // or address and its type.
            if (contact.getPhones() != null) {
                for (int i = 0; i < contact.getPhones().size(); i++) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhones().get(i).getNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contact.getPhones().get(i).getType())
                            .build());
                }
            }

            if (contact.getEmails() != null) {
                for (int i = 0; i < contact.getEmails().size(); i++) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.getEmails().get(i).getEmailAddress())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, contact.getEmails().get(i).getType())
                            .build());
                }
            }

            // All operations are sent in one call. A provider failure surfaces as RemoteException
            // or OperationApplicationException and is reported through the catch below.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);

            JSONObject response = new JSONObject();
            response.put("added", true);

            performCallback(callback, response, null);
        } catch (JSONException | RemoteException|OperationApplicationException e) {
            mLogger.error(e);
            performCallback(callback, null, e.getMessage());
        }
    }

    /**
     * Opens the system contact editor with the fields filled in instead of writing directly. The
     * answer arrives later through the REQUEST_CONTACTS callback, as {"added": true} only when the
     * editor returns RESULT_OK.
     */
    private void addToContacts(JSONObject data, final String callback) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        try {
            Contact contact = new Contact(data.getJSONObject("contact"));
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getFirstName() + " " + contact.getLastName());
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getOrganizationName());
            ArrayList<ContentValues> contactData = new ArrayList<ContentValues>();
            contactData.addAll(contact.getPhonesAsContentValuesList());
            contactData.addAll(contact.getEmailsAsContentValuesList());
            // Website and address values are always appended; what they hold when the contact has
            // none depends on Contact.
            contactData.add(contact.getWebsiteAsContentValues());
            contactData.add(contact.getAddressAsContentValues());

            // Attach the contact to the xone account
            ContentValues xoneAccountValues = new ContentValues();
            xoneAccountValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.pelvera");
            xoneAccountValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, "xoneuser");
            contactData.add(xoneAccountValues);
            // The account values travel as one more row in the Insert.DATA list, along with the
            // phone, email, website and address rows.
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
            // Asks the editor to finish once the contact is saved, so control and the result come
            // back to this activity.
            intent.putExtra("finishActivityOnSaveCompleted", true);

            // Registered before the editor starts so the result always finds it. A second call
            // before the result arrives replaces this entry, and the earlier callback never fires.
            mActivityResultCallbacks.put(REQUEST_CONTACTS, new ActivityResultCallback() {
                @Override
                public void callback(int resultCode, Intent data) {
                    boolean result = (resultCode == Activity.RESULT_OK);
                    JSONObject response = new JSONObject();
                    try {
                        response.put("added", result);
                        performCallback(callback, response, null);
                    } catch (JSONException e) {
                        performCallback(callback, null, e.toString());
                    }
                }
            });
            mActivity.startActivityForResult(intent, REQUEST_CONTACTS);
        } catch (JSONException e) {
            performCallback(callback, null, e.toString());
        }
    }

    private void nativePost(JSONObject data, String callback) {
        // An empty site ends the method without starting anything.
        String site = data.optString("site");

        if (site.length() > 0) {
            String message = data.optString("message");
            String link = data.optString("link");
            String imageIdentifier = data.optString("imageIdentifier");

            // Only paths produced by takePhoto may be attached; any other non-empty identifier is
            // rejected.
            if (imageIdentifier.length() > 0 && !mCapturedPhotos.contains(imageIdentifier)) {
                performCallback(callback, null, "Invalid image identifier");
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            if (imageIdentifier.length() > 0) {
                shareIntent.setType("image/*");
                // The captured photo is shared as a file URI built from its absolute path.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageIdentifier)));
            } else {
                shareIntent.setType("text/plain");
            }

            Intent intent = IntentHelper.getIntentForPackage(mActivity, shareIntent, site);

            if (intent != null) {
                // For facebook only the link is sent as text and the message is dropped. For
                // twitter, link L and message M become "L - M"; with no message the link alone is
                // sent; with no link the message is sent unchanged. Other sites get no text.
                if (site.equals(SOCIAL_SITE_FACEBOOK) && link.length() > 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, link);
                } else if (site.equals(SOCIAL_SITE_TWITTER)) {
                    if (message.length() > 0 && link.length() > 0) {
                        message = link + " - " + message;
                    } else if (message.length() <= 0) {
                        message = link;
                    }
                    if (message.length() > 0) {
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                }
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The NEW_TASK flag lets the target app start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
                performCallback(callback, null, null);
            }

        }
    }

    /**
     * Both preview bounds must be non-zero for a preview to be made; a missing previewBounds
     * counts as 0. The file is created first, then the result callback is registered, then the
     * camera is launched. On RESULT_OK the path is added to mCapturedPhotos and the answer holds
     * imageIdentifier and, if bounds were given, a base64 preview at quality 100. Otherwise the
     * answer is {"completed": false} and the path is not recorded.
     */
    private void takePhoto(JSONObject data, final String callback) {
        JSONObject previewBounds = data.optJSONObject("previewBounds");
        final int currentBoundsHeight = previewBounds != null ? previewBounds.optInt("height") : 0;
        final int currentBoundsWidth = previewBounds != null ? previewBounds.optInt("width") : 0;
        try {
            final File file = ImageCaptureUtilities.createImageFile(mActivity);
            mActivityResultCallbacks.put(ImageCaptureUtilities.REQUEST_IMAGE_CAPTURE, new ActivityResultCallback() {
                @Override
                public void callback(int resultCode, Intent data) {
                    boolean success = (resultCode == Activity.RESULT_OK);

                    try {
                        JSONObject response = new JSONObject();
                        response.put("completed", success);

                        if (success) {
                            mCapturedPhotos.add(file.getAbsolutePath());
                            response.put("completed", true);
                            response.put("imageIdentifier", file.getAbsolutePath());
                            if (currentBoundsHeight != 0 && currentBoundsWidth != 0) {
                                Bitmap image = ImageCaptureUtilities.imageScaledToBounds(file.getAbsolutePath(), currentBoundsWidth, currentBoundsHeight);
                                response.put("previewData", ImageCaptureUtilities.base64StringFromBitmap(image, 100));
                            }
                        }
                        performCallback(callback, response, null);
                    } catch (JSONException e) {
                        performCallback(callback, null, e.getMessage());
                    }
                }
            });
            // Camera launch goes through ImageCaptureUtilities; the result returns through
            // handleActivityResult under REQUEST_IMAGE_CAPTURE.
            ImageCaptureUtilities.captureImage(mActivity, file);
        } catch (IOException e) {
            performCallback(callback, null, e.getMessage());
        }
    }

    /**
     * Checks run in order: identifier, then url, then bounds, and each failure answers with its
     * own error and stops.
     */
    private void postPhoto(JSONObject data, final String callback) {

        String imageIdentifier = data.optString("imageIdentifier");
        if (imageIdentifier.length() == 0 || !mCapturedPhotos.contains(imageIdentifier)) {
            performCallback(callback, null, "Invalid image identifier");
            return;
        }

        String postUrl = data.optString("url");
        if (postUrl.length() == 0) {
            performCallback(callback, null, "Invalid url");
            return;
        }

        // Without "bounds" both limits stay at Integer.MAX_VALUE. With partial bounds such as
        // {"width":800}, only the missing side keeps that value, giving width 800 and height
        // MAX_VALUE.
        int width = Integer.MAX_VALUE;
        int height = Integer.MAX_VALUE;

        JSONObject bounds = data.optJSONObject("bounds");

        if (bounds != null) {
            height = bounds.optInt("height", Integer.MAX_VALUE);
            width = bounds.optInt("width", Integer.MAX_VALUE);

            // Zero or negative bounds are rejected; they are checked only when a bounds object was
            // given.
            if (height <= 0 || width <= 0) {
                performCallback(callback, null, "Invalid Image Bounds");
                return;
            }
        }

        // PNG-style default of 100 when "androidCompression" is absent; the value is passed as
        // quality to the upload.
        int quality = data.optInt("androidCompression", 100);

        Bitmap image = ImageCaptureUtilities.imageScaledToBounds(imageIdentifier, width, height);

        // The upload result arrives through these callbacks. performCallback posts to the WebView,
        // so it can be called from whatever thread ImageHttpUtilities uses.
        ImageHttpUtilities.uploadImageToUrl(image, postUrl, quality, new ImageHttpUtilities.ImageUploadCallbacks() {
            public void imageUploadSuccess() {
                performCallback(callback, null, null);
            }

            public void imageUploadFailure(Error error) {
                performCallback(callback, null, error.getMessage());
            }
        });
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; a
     * missing number yields a bare "tel:" URI. The callback reports success as soon as the dialer
     * starts.
     */
    private void phoneCall(JSONObject data, String callback) {
        String phoneNumber = data.optString("number");

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(callIntent);
        performCallback(callback, null, null);
    }

    /**
     * Sends the text only to the package CapabilitiesManager reports for SMS; when IntentHelper
     * finds no matching app, the page gets "No SMS app available".
     */
    private void sendTextMessage(JSONObject data, String callback) {
        String message = data.optString("message");

        if (message.isEmpty()) {
            performCallback(callback, null, "No message provided");
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            Intent intent = IntentHelper.getIntentForPackage(mActivity, sendIntent, CapabilitiesManager.getSmsPackageName(mActivity));

            if (intent != null) {
                mActivity.startActivity(intent);
                performCallback(callback, null, null);
            } else {
                performCallback(callback, null, "No SMS app available");
            }
        }
    }

    /**
     * Shows a chooser that leaves out the listed packages. A provided "blacklistedPackages" array,
     * even an empty one, replaces the default list entirely, and entries that getString rejects
     * are logged and skipped.
     */
    private void share(JSONObject data, String callback) {
        String message = data.optString("message");

        if (message.isEmpty()) {
            performCallback(callback, null, "No message provided");
        } else {
            List<String> packages = new ArrayList<String>();
            JSONArray blacklistedPackages = data.optJSONArray("blacklistedPackages");

            if (blacklistedPackages != null) {
                for (int i = 0; i < blacklistedPackages.length(); i++) {
                    try {
                        packages.add(blacklistedPackages.getString(i));
                    } catch (JSONException e) {
                        mLogger.error(e);
                    }
                }
            } else {
                packages.add("android.apps.docs");
                packages.add("android.app.FileShareClient");
                packages.add("android.bluetooth");
                packages.add("com.dropbox");
                packages.add("com.samsung.android.app.memo");
            }

            // The package the chooser should show first defaults to the SMS app.
            String firstPackage = data.optString("firstPackage", CapabilitiesManager.getSmsPackageName(mActivity));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            Intent intent = IntentHelper.getChooserIntent(mActivity, sendIntent, "Share via", packages, firstPackage);
            // If no activity handles the intent, startActivity throws, and callSdk's catch reports
            // that through InvocationTargetException.
            mActivity.startActivity(intent);
            performCallback(callback, null, null);
        }
    }

    /**
     * Builds the dialog on the main looper because bridge calls arrive on another thread and
     * dialogs must be created on the UI thread. Title and message are required. The cancel button,
     * if given, comes first, then otherButtons in order; with no buttons at all a single "OK" is
     * shown and counted as cancel.
     */
    private void alert(final JSONObject data, final String callback) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
           @Override
           public void run() {
               try {
                   String title = data.getString("title");
                   String message = data.getString("message");
                   String cancelButton = data.optString("cancelButton");
                   JSONArray otherButtons = data.optJSONArray("otherButtons");
                   List<String> buttons = new ArrayList<String>();

                   boolean hasCancelButton;

                   if (cancelButton.length() > 0) {
                       buttons.add(cancelButton);
                       hasCancelButton = true;
                   } else {
                       hasCancelButton = false;
                   }

                   if (otherButtons != null) {
                       for (int i = 0; i < otherButtons.length(); i++) {
                           buttons.add(otherButtons.getString(i));
                       }
                   }

                   if (buttons.size() == 0) {
                       buttons.add("OK");
                       hasCancelButton = true;
                   }

                   final boolean finalHasCancelButton = hasCancelButton;

                   AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                   alertDialog.setTitle(title);
                   alertDialog.setMessage(message);

                   for (int i = 0; i < buttons.size(); i++) {
                       final String buttonTitle = buttons.get(i);
                       final int buttonResource;

                       // The first button takes the negative (cancel) slot
                       switch (i) {
                           case 0:
                               buttonResource = DialogInterface.BUTTON_NEGATIVE;
                               break;
                           case 1:
                               buttonResource = DialogInterface.BUTTON_NEUTRAL;
                               break;
                           default:
                               buttonResource = DialogInterface.BUTTON_POSITIVE;
                       }

                       alertDialog.setButton(buttonResource, buttonTitle, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(final DialogInterface dialog, final int which) {
                               dialog.dismiss();
                               // Only the negative slot counts as cancel, and only when a cancel
                               // button exists. With no cancelButton and otherButtons ["A","B"],
                               // pressing A reports cancelled false.
                               boolean cancelled = finalHasCancelButton && which == DialogInterface.BUTTON_NEGATIVE;
                               try {
                                   JSONObject alert = new JSONObject();
                                   alert.put("cancelled", cancelled);
                                   alert.put("button", buttonTitle);
                                   performCallback(callback, alert, null);
                               } catch (JSONException e) {
                                   mLogger.error(e);
                               }
                           }
                       });
                   }
                   alertDialog.show();
               } catch (JSONException e) {
                   // Also reached when an otherButtons entry is not a string, with the same
                   // message.
                   performCallback(callback, null, "No title or message provided");
               }
           }
        });
    }

    /**
     * Asks the user to pick where to create a PNG document, with fileName as the suggested name
     * when given. ScreenshotResultCallback renders and writes the image once that choice comes
     * back.
     */
    private void screenshot(JSONObject data, String callback) {
        String fileName = data.optString("fileName");

        // Get location via file picker
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/png");
        if (!fileName.isEmpty())
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
        mActivityResultCallbacks.put(REQUEST_SCREENSHOT_DOCUMENT_CREATE, new ScreenshotResultCallback(this, callback));
        mActivity.startActivityForResult(intent, REQUEST_SCREENSHOT_DOCUMENT_CREATE);
    }

    private void passbook(JSONObject data, String callback) {
        String url = data.optString("url");

        if (url.isEmpty()) {
            performCallback(callback, null, "No url provided");
        } else {
            // Open the pass with an app that handles its MIME type.
            String mimeType = "application/pkpass";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            mActivity.startActivity(intent);
            try {
                JSONObject result = new JSONObject();
                result.put("result", true);
                performCallback(callback, result, null);
            } catch (JSONException e) {
                performCallback(callback, null, e.getMessage());
            }
        }
    }

    /**
     * Builds a javascript: URL that calls the named function with the JSON (or null) and the error
     * as a quoted JS string (or null). For example, callback "done" with {"added":true} and no
     * error gives javascript:done({"added":true},null). A null callback or "undefined" sends
     * nothing. loadUrl is posted to the WebView, so this may be called from any thread.
     */
    final void performCallback(String callback, JSONObject json, String error) {
        if (callback != null && !callback.equals("undefined")) {
            final String jsString = "javascript:" + callback + "(" +
                    (json != null ? json.toString(): "null") + "," +
                    (error != null ? JSONObject.quote(error) : "null") + ")";

            mWebView.post(new Runnable() {
                            public void run() {
                                mWebView.loadUrl(jsString);
                            }
                          });
        }
    }

    /**
     * A one-shot handler that handleActivityResult runs once for the matching request code.
     */
    interface ActivityResultCallback {
        void callback(int resultCode, Intent data);
    }

    /**
     * Supplied by the host app; receives tracked events and both native and JavaScript errors.
     */
    public interface EventLogger {
        void log(String eventString, JSONObject data);

        /**
         * Log an exception.
         * @param  e the exception to be logged.
         */
        void error(Exception e);


        /**
         * Log an error with its location and stack trace.
         * @param description human-readable description of the error
         * @param source the type of the error
         * @param timestamp as a Date
         */
        void error(String description, String source, String file,
                Integer line, Integer col, String stackTrace,
                Date timestamp);
    }

    public static final class ContactDupeHandling {
        public static final int REPORT = 0;

        public static final int OVERWRITE = 1;

        public static final int NEW = 2;
    }

    public static final class PassbookResult {
        public static final int UNKNOWN = 0;
        public static final int ADDED = 1;
        public static final int CANCELLED = 2;
        public static final int DUPLICATE = 3;
    }
}
