package com.briroto.android.net;

/**
 * Searchable person record that keeps each raw field alongside its normalized key.
 */
public class PersonRecord extends GroupBase
{
    public PersonRecord()
    {
        super();
    }

    public PersonRecord(long id, String color, String icon, String name, String ownerName)
    {
        super();
        this.id = id;
        this.description = color;
        // Each normalized key is derived from the raw field just set, so order matters.
        this.color = normalizeKey(this.description);
        this.iconUrl = icon;
        this.createdAt = normalizeKey(this.iconUrl);
        this.name = name;
        this.updatedAt = normalizeKey(this.name);
        this.ownerName = ownerName;
        this.ownerId = normalizeKey(this.ownerName);
    }

    public static PersonRecord fromGroup(Contact group)
    {
        // Copies fields but not items; callers add the matching items themselves.
        PersonRecord result = new PersonRecord();
        result.id = group.getId();
        result.description = group.getDescription();
        result.color = group.getColor();
        result.iconUrl = group.getIconUrl();
        result.createdAt = group.getCreatedAt();
        result.name = group.getName();
        result.updatedAt = group.getUpdatedAt();
        result.ownerName = group.getOwnerName();
        result.ownerId = group.getOwnerId();
        result.owner = group.getOwner();
        return result;
    }
}
