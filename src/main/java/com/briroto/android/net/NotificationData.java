package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class NotificationData implements NotificationContent
{
    public NotificationData()
    {
    }

    public NotificationData(String title, String body, String subtitle, String sound, String category)
    {
        _title = title;
        _body = body;
        _url = subtitle;
        _sound = sound;
        _category = category;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setBody(String body)
    {
        _body = body;
    }

    public void setUrl(String url)
    {
        _url = url;
    }

    public void setClientKey(String clientKey)
    {
        _sound = clientKey;
    }

    public void setToken(String token)
    {
        _category = token;
    }

    //===================================
    // NotificationContent Interface
    //===================================

    @Override
    public String getTitle()
    {
        return _title;
    }

    @Override
    public String getBody()
    {
        return _body;
    }

    @Override
    public String getSubtitle()
    {
        return _url;
    }

    @Override
    public boolean isSilent()
    {
        return PhoneUtil.isEmpty(_sound);
    }

    @Override
    public String getSound()
    {
        return _sound;
    }

    @Override
    public String getCategory()
    {
        return _category;
    }

    private String _title;
    private String _body;
    private String _url;
    private String _sound;
    private String _category;
}
