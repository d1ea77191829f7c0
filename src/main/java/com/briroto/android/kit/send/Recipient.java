package com.briroto.android.kit.send;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Invite;
import com.briroto.android.api.R;
import com.briroto.android.net.AddressInfo;
import com.briroto.android.net.Contact;
import com.briroto.android.net.InviteRecord;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.controls.Photo;

/**
 * Class representing known recipient that can be a contact or existing ticket invite.
 */
public class Recipient
{
    private RecipientKind kind;
    private String displayName;
    private String address;
    private boolean nameLocked;
    private boolean fromInvite;
    // Invite type: 0 none, 1 user ID, 2 email, 3 phone, 4 Twitter, 5 Facebook,
    // 6 link, 7 group, 8 application, 9 clipboard
    private int type = 0;

    private Invite invite;
    private Contact contact;
    private AddressInfo entry;

    /**
     * Constructor.
     * @param nameLocked Name-locked recipient. Can be used to lock the name forever to prevent
     *                   renaming (good for facebook contacts, for example).
     * @param type Invite type.
     * @param address Address.
     * @param name Name.
     */
    public Recipient(boolean nameLocked, int type, String address, String name)
    {
        initialize(nameLocked, type, address, name);
    }

    /**
     * Constructor.
     * @param nameLocked Name-locked recipient. Can be used to lock the name forever to prevent
     *                   renaming (good for facebook contacts, for example).
     * @param contact Contact
     * @param entry Entry
     */
    public Recipient(boolean nameLocked, Contact contact, AddressInfo entry)
    {
        // Contact and entry must be set before initialize, which only looks up a contact when one
        // of them is missing.
        this.contact = contact;
        this.entry = entry;
        initialize(nameLocked, 0, null, null);
    }

    /**
     * Constructor.
     * @param nameLocked Name-locked recipient. Can be used to lock the name forever to prevent
     *                   renaming (good for facebook contacts, for example).
     * @param invite Invite.
     * @param fromInvite If true then the recipient is from invite, if false it is from ticket.
     */
    public Recipient(boolean nameLocked, Invite invite, boolean fromInvite)
    {
        this.invite = invite;
        this.fromInvite = fromInvite;
        // The invite must be non-null; its type, address and name seed the recipient.
        initialize(nameLocked, invite.getType(), invite.getAddress(), invite.getName());
    }

    /**
     * Sets recipient kind.
     * @param kind Kind to set.
     */
    public void setKind(RecipientKind kind)
    {
        this.kind = kind;
    }

    /**
     * Gets recipient kind.
     * @return Kind to set.
     */
    public RecipientKind getKind()
    {
            return kind;
    }

    /**
     * Returns true if the recipient was created based on invite, otherwise it is from the ticket.
     * @return True if from invite.
     */
    public boolean isFromInvite()
    {
        return fromInvite;
    }

    /**
     * Sets recipient's name or no-op if name is locked.
     * @param name Recipient name.
     */
    public void setName(String name)
    {
        // For locked recipients of types 4, 5, 7 and 9 the name is never changed; other locked
        // types still accept a new name.
        if (nameLocked)
        {
            switch (getType())
            {
                // These types keep no name when locked
                case 4:
                case 5:
                case 7:
                case 9:
                    return;
            }
        }

        displayName = name;
    }

    /**
     * Get invite type.
     * @return Type.
     */
    public int getType()
    {
        // A stored type of 0 is re-derived from the address on every call.
        return (0 == type) ? InviteRecord.typeFromAddress(getAddress()) : type;
    }

    /**
     * Checks if the recipient has usable identifier (address or type).
     * @return True if there is usable identifier.
     */
    public boolean hasUsableIdentifier()
    {
        boolean result;
        // Types 1, 2, 3 and 7 need a non-empty address; type 0 never qualifies and all other types
        // always do.
        switch (getType())
        {
            case 0:
                result = false;
                break;
            default:
                result = true;
                break;
            case 1:
            case 2:
            case 3:
            case 7:
                result = (!PhoneUtil.isEmpty(getAddress()));
                break;
        }

        return result;
    }

    /**
     * Gets direct-addressable state.
     * @return True if recipient is direct-addressable.
     */
    public boolean isDirectAddress()
    {
        boolean result;
        switch (getType())
        {
            case 2:
            case 3:
            case 7:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Gets recipient address.
     * @return Address or null.
     */
    public String getAddress()
    {
        boolean locked = nameLocked;
        return !PhoneUtil.isEmpty(address) ? address : null;
    }

    /**
     * Gets recipient's name or address.
     * @return Name or address or null.
     */
    public String getNameOrAddress()
    {
        // Locked clipboard recipients never show a name, and locked groups always show the raw
        // address even if null.
        if (nameLocked)
        {
            if (9 == type)
            {
                return null;
            }
            if (7 == type)
            {
                return address;
            }
        }

        String text = null;
        if (!PhoneUtil.isEmpty(displayName))
        {
            text = displayName;
        }
        else if (isDirectAddress())
        {
            text = getAddress();
        }
        return text;
    }

    /**
     * Gets descriptive label of the invite.
     * @param detailed If true the represent will be detailed if possible. For example, will
     *                 show address for link invite instead of "Link".
     * @return Recipient label.
     */
    public String getLabel(boolean detailed)
    {
        String result = SendUtils.normalizeText(getNameOrAddress());
        switch (getType())
        {
            default:
                if (PhoneUtil.isEmpty(result))
                {
                    result = "Unknown";
                }
                break;
            case 1:
                if (PhoneUtil.isEmpty(result))
                {
                    result = "Unknown Beacon user";
                }
                break;
            case 2:
                if (PhoneUtil.isEmpty(result))
                {
                    result = "Unknown email address";
                }
                break;
            case 3:
                if (PhoneUtil.isEmpty(result))
                {
                    result = "Unknown phone number";
                }
                break;
            case 5:
                // Facebook and Twitter labels always start with the service name; the name is
                // appended only in detailed mode.
                result = "Facebook" + (( detailed && ( !PhoneUtil.isEmpty(result) )) ? " (" + result + ")" : "");
                break;
            case 4:
                result = "Twitter" + (( detailed && ( !PhoneUtil.isEmpty(result) )) ? " (" + result + ")" : "");
                break;
            case 7:
                if (PhoneUtil.isEmpty(result))
                {
                    result = "Unknown Beacon group";
                }
                break;
            case 8:
                if (PhoneUtil.isEmpty(result))
                {
                    result = "Unknown application";
                }
                break;
            case 6:
                if (PhoneUtil.isEmpty(result))
                {
                    // The URL suffix needs detailed mode, an unlocked name and an invite with a
                    // URL.
                    result = "Link" + (( detailed && ( !nameLocked ) && ( null != invite ) &&
                            ( !PhoneUtil.isEmpty(invite.getUrl()) ) ) ? " (" + invite.getUrl() + ")" : "");
                }
                break;
            case 9:
                result = "Clipboard" + (( detailed && ( !nameLocked ) && ( null != invite ) &&
                        ( !PhoneUtil.isEmpty(invite.getUrl()) ) ) ? " (" + invite.getUrl() + ")" : "");
                break;
        }

        return result;
    }

    /**
     * Gets additional detail about recipient.
     * @return Detail or null.
     */
    public String getDetailText()
    {
        String text = null;
        switch (getType())
        {
            case 3:
            case 2:
                text = SendUtils.normalizeText(getAddress());
                break;
            case 5:
            case 4:
                text = SendUtils.normalizeText(getNameOrAddress());
                break;
            case 9:
                if (( !nameLocked ) && ( null != invite ))
                {
                    text = (!PhoneUtil.isEmpty(invite.getUrl()) ? invite.getUrl() : null);
                }
                break;
        }
        return text;
    }

    /**
     * Binds photo into a given Photo control depending on the recipient type.
     * @param photoControl Photo control.
     * @param placeholder If true, the placeholder photo will be set if there is no other photo.
     * @return True if the photo control was successfully bound.
     */
    public boolean bindPhoto(Photo photoControl, boolean placeholder)
    {
        if (contact != null)
        {
            // Called on every bind, before the type is checked, whenever a contact is attached.
            contact.markUnread();
        }

        boolean isSet = false;
        switch (getType())
        {
            case 1:
                // The type-1 icon is set but isSet stays false, so a requested placeholder then
                // overwrites it.
                photoControl.setImage(R.drawable.briroto_icon);
                break;
            case 7:
                photoControl.setImage(R.drawable.briroto_x_photo_group);
                isSet = true;
                break;
            case 6:
                // No image needed
                break;
            default:
                if ((contact != null) && (contact.getOwner() != null))
                {
                    photoControl.setAvatar(contact);
                    isSet = true;
                }
                break;
        }

        // Show placeholder if nothing is set
        if (!isSet && placeholder)
        {
            photoControl.setImage(R.drawable.briroto_avatar_placeholder);
        }
        return isSet;
    }

    /**
     * Checks if two recipients are of the same type and have same address.
     * @param o Object to compare with.
     * @return True if two recipients are of the same type and have same address.
     */
    public boolean isSameRecipient(Recipient o)
    {
        boolean result;
        if (( null == o ) || ( o.getType() != getType() ))
        {
            result = false;
        }
        else
        {
            switch (getType())
            {
                default:
                    // Entry keys are compared when present, otherwise lower-cased addresses; a
                    // recipient with an entry and one without compare key against address.
                    result = PhoneUtil.isEqual(( entry != null ?
                            entry.getNormalizedAddress() : PhoneUtil.nonNull(getAddress()).toLowerCase()), ( o.entry != null ?
                            o.entry.getNormalizedAddress() : PhoneUtil.nonNull(o.getAddress()).toLowerCase()));
                    break;

                // These types always match when the types are equal
                case 5:
                case 4:
                case 6:
                case 9:
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Gets original invite if there was one.
     * @return Original invite or null.
     */
    public Invite getInvite()
    {
        return invite;
    }

    /**
     * Gets entry.
     * @return Entry.
     */
    public AddressInfo getEntry()
    {
        return entry;
    }

    /**
     * Gets contact.
     * @return Contact.
     */
    public Contact getContact()
    {
        return contact;
    }

   /**
     * Creates invite record for a given recipient.
     * @return Invite.
     */
    public Invite createInvite()
    {
        // Name falls back to address through getNameOrAddress, so both arguments may be the same
        // string.
        return BrirotoFactory.createUser(getType(), getNameOrAddress(), getAddress());
    }

    private void initialize(boolean nameLocked, int type, String address, String name)
    {
        kind = RecipientKind.CONTACT;
        this.nameLocked = nameLocked;
        // Field type is derived from the address when 0, and the lookups below test the field,
        // so a derived 2 or 3 triggers them.
        this.type = (0 == type) ? InviteRecord.typeFromAddress(address) : type;

        // If address is provided, but no entry, then try to find based on the address and name
        if ((null == contact) || (null == entry))
        {
            // Runs when either contact or entry is missing; a found contact replaces any given one
            // and its first item becomes the entry.
            if (!PhoneUtil.isEmpty(address))
            {
                // Fix-up contact and entry for phone (3) and email (2) addresses
                if (3 == this.type) {
                    // Same lookup for phone and email; it builds the contact directory on first
                    // use.
                    contact = ContactDirectory.getInstance().findContact(name, address);
                } else if (2 == this.type) {
                    contact = ContactDirectory.getInstance().findContact(name, address);
                }

                if (contact != null)
                {
                    // at(0) assumes a found contact has at least one item, which holds because it
                    // was matched by one of its addresses.
                    entry = contact.getItems().at(0);
                }
            }
        }

        String contactDisplayName = null;
        if (null != contact)
        {
            contactDisplayName = SendUtils.normalizeText(contact.getName());
        }

        String entryAddress = null;
        String entryLabel = null;
        if (null != entry)
        {
            entryAddress = entry.getAddress();
            entryLabel = "";
            // Entry type 1 adds " #" and type 2 adds " @" after the address label; other types add
            // nothing.
            switch (entry.getType())
            {
                case 1 :
                    entryLabel = " #";
                    break;
                case 2 :
                    entryLabel = " @";
                    break;
            }
        }

        // Combine does not exists, we need to build it
        String combinedDisplayName = null;
        String combinedAddress = entryAddress;
        if (!PhoneUtil.isEmpty(contactDisplayName))
        {
            // There is contact name
            combinedDisplayName = contactDisplayName;

            // Check for address label
            String entryAddressLabel = SendUtils.normalizeText(null != entry ? entry.getLabel() : null);

            // Use address label if there is one
            if (!PhoneUtil.isEmpty(entryAddressLabel))
            {
                // Example: name "Ann" with label "Work" and entry type 2 gives "Ann (Work @)".
                combinedDisplayName = combinedDisplayName + " (" + entryAddressLabel + entryLabel + ")";
            }
        }

        if (PhoneUtil.isEmpty(combinedDisplayName))
        {
            combinedDisplayName = name;
        }

        if (!PhoneUtil.isEmpty(address))
        {
            combinedAddress = address;
        }

        // Set name first - this may skip
        // The given address wins; the entry address is used only when none was given
        if (!PhoneUtil.isEmpty(combinedDisplayName))
        {
            // Goes through setName so the lock rules apply; an empty combined name leaves the
            // display name unset.
            setName(combinedDisplayName);
        }

        if (!PhoneUtil.isEmpty(combinedAddress))
        {
            this.address = combinedAddress;
        }
    }
}
