package com.briroto.android.net;

import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.PhoneUtil;

/**
 * Registers this device, with its push id when there is one, for the signed-in user.
 *
 *  @private
 */
class RegisterDeviceRequest extends ResponseAdapter
{
    /**
     * @param deviceId  push registration id, or null to register the device without one
     */
    public RegisterDeviceRequest(Session context, String deviceId)
    {
        _context = context;
        _deviceId = deviceId;
        response = new ResponseParser();
    }

    @Override
    public String buildUrl(String host, String token)
    {
        StringBuilder command = new StringBuilder(256);

        if (host != null)
        {
            command.append(AppConstants.getSecureScheme());
            command.append(host);
        }

        command.append("users/self/register_device?platform=");
        command.append(PhoneUtil.urlEncode(DeviceUtil.getPlatformName()));

        if (!PhoneUtil.isEmpty(_deviceId))
        {
            command.append("&device_id=");
            command.append(PhoneUtil.urlEncode(_deviceId));
        }

        if (token != null)
        {
            command.append("&oauth_token=");
            command.append(token);
        }

        return command.toString();
    }

    @Override
    public boolean processResponse()
    {
        return "ok".equals(response.result);
    }

    @Override
    public void cancel()
    {
        response = new ResponseParser();
    }

    private Session _context;
    private String _deviceId;
}
