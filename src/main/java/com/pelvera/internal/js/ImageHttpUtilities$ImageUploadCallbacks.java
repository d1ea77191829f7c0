package com.pelvera.internal.js;

/**
 * Upload result; exactly one method is called per upload.
 */
public interface ImageHttpUtilities$ImageUploadCallbacks
{
    void imageUploadSuccess();
    void imageUploadFailure(Error error);
}
