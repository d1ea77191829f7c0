/*
 * Uploads an avatar image as a JPEG request body and reports the outcome to a Destination task.
 * The constructor captures the session id and token and puts the task in state 1. onStart builds
 * the upload URL and writes the pixels, or cancels when the image has none. onResult parses the
 * JSON reply into result, error and the avatar URL. begin then acts on those fields: it hands the
 * upload to the session's share task on an oauth_token error, fails the task on other errors, or
 * stores the URL and image and saves the message store.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.ImageData;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonUtil;

class AvatarUploadRequest extends HttpJob
{

    /**
     * The URL parts used later by onStart (session id and token) are captured once here from the
     * session's request queue.
     */
    public AvatarUploadRequest(Session session, Destination task, ImageData avatar)
    {
        // Setup.
        closeOnFailure = true;
        mSession = session;
        mUserCache = mSession.getCache();
        mTask = task;
        mAvatar = avatar;
        ServerRequestQueue sessionHolder = mSession.getServerPost();
        mSessionId = sessionHolder.getSessionId();
        mToken = sessionHolder.getStoreName();
        // The task is put in state 1 before any network work; begin and end later move it to 2 or
        // 3.
        mTask.setState(1);
    }

    @Override
    public void onStart()
    {
        // Build url.
        StringBuilder sb = new StringBuilder(256);
        // The URL is joined with no separators added: scheme, session id, the upload path, then
        // the token, in that order.
        sb.append(AppConstants.getSecureScheme());
        sb.append(mSessionId);
        sb.append("users/self/upload_avatar?oauth_token=");
        sb.append(mToken);

        // Check Avatar
        boolean tryToUpload = true;
        // With no pixels the upload is skipped. cancelled is set so begin still judges the job,
        // and parseResult(null) leaves result and error both at failure. begin then takes the
        // branch that sets state 3.
        if ((null == mAvatar.getPixels()))
        {
            if (!mAvatar.isLoaded() || (mAvatar.getPixels() == null))
            {
                tryToUpload = false;
                cancelled = true;
                parseResult(null);
            }
        }

        if (tryToUpload)
        {
            // Now that we know we have data, set from it.
            connection.setUrl(sb.toString());
            connection.addHeader(PhoneUtil.literal("Content-Type"), PhoneUtil.literal("image/jpeg"));
            connection.setDoOutput(true);
            connection.writeBody(mAvatar.getPixels(), mAvatar.getLength());
        }
    }

    @Override
    public void onResult()
    {
        // Process results. (If we failed, there are no results to process)
        if (isSucceeded())
        {
            // Parse server response.
            ValueMap map = JsonUtil.parseJson(connection.readResponseText());
            // parseResult resets result and error to failure first, then copies the server's
            // result, and when that is not ok, also copies meta.error.
            parseResult(map);

            // Only an ok reply is examined further. It must hold a response map with a non-empty
            // type. The type picks the key that holds the URL: user reads avatar, avatar reads
            // url. Any other case sets result to failure, so begin reports a failed task.
            if (result.equals("ok"))
            {
                // Fetch the response object.
                ValueMap response = map.getMapByKey(PhoneUtil.literal("response"));
                if (null == response)
                {
                    result = PhoneUtil.literal("failure");
                }
                else
                {
                    // Fetch the avatar type.
                    String avatarType = response.getString(PhoneUtil.literal("type"));
                    if (PhoneUtil.isEmpty(avatarType))
                    {
                        result = PhoneUtil.literal("failure");
                    }
                    else
                    {
                        if (avatarType.equals("user"))
                        {
                            mAvatarUrl = response.getString(PhoneUtil.literal("avatar"));
                        }
                        else if (avatarType.equals("avatar"))
                        {
                            mAvatarUrl = response.getString(PhoneUtil.literal("url"));
                        }
                        else
                        {
                            result = PhoneUtil.literal("failure");
                            // Returning here skips the caching below; result is already failure.
                            return;
                        }

                        // Store the uploaded image in the user cache.
                        mUserCache.cacheImage(mAvatarUrl, mAvatar);
                        // The image is cached under the URL the server returned, then recycled.
                        mAvatar.recycle();
                    }
                }
            }
        }
    }

    /**
     * Runs after the parent's begin, and only while the session is started, acting on the outcome
     * left by onStart or onResult.
     */
    @Override public void begin()
    {
        super.begin();

        // Process results.
        if (mSession.isStarted())
        {
            // cancelled covers the no-pixels case from onStart, so both it and a successful
            // exchange are judged by result.
            if (cancelled || isSucceeded())
            {
                if (!result.equals("ok"))
                {
                    // An oauth_token error passes the same token, task and image to the session's
                    // share task instead of failing the task.
                    if (error.equals("oauth_token"))
                    {
                        ShareTask sender = mSession.getShareTask();
                        sender.share(mToken, mTask, mAvatar);
                    }
                    else
                    {
                        mTask.setState(3);
                        mTask.onEvent(mSession, 7, 1, mTask);
                    }
                }
                else
                {
                    // On ok the task gets the server URL and the image, moves to state 2 and fires
                    // event 7 with 1, then the session's message store is saved.
                    mTask.setUrl(mAvatarUrl);
                    mTask.setDrawable(mAvatar);
                    mTask.setState(2);
                    mTask.onEvent(mSession, 7, 1, mTask);
                    MessageStore messageStore = mSession.getMembers();
                    messageStore.save();
                }
            }
            else
            {
                // Check if we've exceeded number of allowed retries.
                if (failureCount > 12)
                {
                    // Neither cancelled nor succeeded: once failureCount from HttpJob exceeds 12
                    // (the thirteenth failure), the task is failed and the job aborted. Below
                    // that, nothing is done here.
                    mTask.setState(3);
                    mTask.onEvent(mSession, 7, 1, mTask);

                    abort();
                }
            }
        }
    }

    /**
     * After the parent's end, the task is unconditionally set to state 3 and notified.
     */
    @Override
    public void end()
    {
        // Pass to parent implementation.
        super.end();

        // Update the task.
        mTask.setState(3);
        mTask.onEvent(mSession, 7, 1, mTask);
    }

    /**
     * Defaults both fields to failure, so a null map, a missing or empty result, or a missing meta
     * block still yields a non-ok outcome. error is only taken from meta.error when result is not
     * ok. Example: {result:"error", meta:{error:"oauth_token"}} gives result error and error
     * oauth_token, which begin routes to the share task.
     */
    private void parseResult(ValueMap map)
    {
        result = PhoneUtil.literal("failure");
        error = PhoneUtil.literal("failure");

        if(null != map)
        {
            String tmpResult = null;
            tmpResult = map.getString(PhoneUtil.literal("result"));
            if (!PhoneUtil.isEmpty(tmpResult))
            {
                result = tmpResult;
                if (!result.equals("ok"))
                {
                    ValueMap metaData = map.getMapByKey(PhoneUtil.literal("meta"));
                    if (null != metaData)
                    {
                        String tmpError = metaData.getString(PhoneUtil.literal("error"));
                        if (!PhoneUtil.isEmpty(tmpError))
                        {
                            error = tmpError;
                        }
                    }
                }
            }
        }
    }

    private Session mSession;
    private ValidatorManager mUserCache;
    private Destination mTask;
    private ImageData mAvatar;
    private String mSessionId;
    private String mToken;
    private String mAvatarUrl;
    /**
     * Filled by parseResult and onResult, read by begin.
     */
    private String result;
    private String error;
}
