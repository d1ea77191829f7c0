package com.pelvera.internal;

import java.util.Map;

/**
 * Result of WebContentLoader.load; exactly one method is called per load.
 */
public interface WebContentLoader$Callback
{
    public void loaded(String content, Map<String, String> contentOptions);
    public void error(Exception e);
}
