/*
 * Decodes one server message in its constructor: a type byte and a second byte, then the fields
 * that type carries, each read in a fixed order. Fields a type does not carry keep their null or
 * zero defaults.
 */
package se.pridatra.core.request;

import lombok.val;
import se.pridatra.palette.api.AppServices;

/**
 * A message read from a protocol stream.
 */
public final class ServerMessage {
    public byte type = 0;
    public String text = null;
    public String title = null;
    public String[] primaryButton = null;
    public String[] secondaryButton = null;
    public int upgradeBuildNr = 0;
    public String url = null;

    public ServerMessage(CountingDataInputStream in) {
        type = (byte) in.read();
        val typeSet = in.read();

        switch (type) {
        case 1:
            title = in.readShortString();
            text = in.readShortString();
            break;
        case 5:
            title = in.readShortString();
            text = in.readShortString();
            break;
        case 3:
            title = in.readShortString();
            break;
        case 4:
            title = in.readShortString();
            text = in.readShortString();
            // Each button is optional: a null label means it is absent, and its second string is
            // then not read.
            String buttonText = in.readString();
            if (buttonText != null) {
                primaryButton = new String[2];
                primaryButton[0] = buttonText;
                primaryButton[1] = in.readString();
            }
            buttonText = in.readString();
            if (buttonText != null) {
                secondaryButton = new String[2];
                secondaryButton[0] = buttonText;
                secondaryButton[1] = in.readString();
            }
            break;
        case 2:
            upgradeBuildNr = in.readInt();
            title = in.readShortString();
            text = in.readShortString();
            url = in.readShortString();
            AppServices.logger.log("Update-message upgradeToBuildNr=" +
                    upgradeBuildNr + " url " + url);
            break;
        // Unknown types read nothing past the two header bytes.
        default:
            break;
        }
    }
}
