/*
 * Reads a user's id as a byte, name and email as short strings, then level as a short; it has no
 * accessors.
 */
package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;

public final class UserInfo {

    private int id;

    private String name;

    private String email;

    private int level;

    public UserInfo(CountingDataInputStream dis) {

        this.id = dis.readByte();
        this.name = dis.readShortString();
        this.email = dis.readShortString();
        this.level = dis.readShort();

    }
}
