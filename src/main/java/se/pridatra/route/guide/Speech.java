/*
 * Holds the audio bytes and identifier for one queued speech item, together with a list of
 * requested route indexes. addRequest records each index and raises the inherited position to the
 * largest index seen so far. findRequest then scans that list in insertion order.
 */
package se.pridatra.route.guide;

import java.util.Vector;

/**
 * Class holding data for a speech-queue element during map/navigation.
 */
public final class Speech extends Junction
{
    private byte[]          audioData;
    private String          speechId;
    private int             count  = 0;
    private Vector          requests = new Vector();

    public Speech(String speechId)
    {
        super();
        this.speechId = speechId;
    }

    @Override
    public final void reset()
    {
        // Only the audio is dropped; the id and the request list stay, so the item can receive
        // media again through setMedia.
        this.audioData = null;
    }

    /**
     * Returns media data.
     */
    public final byte[] getAudioData()
    {
        return audioData;
    }
    
    /**
     * Sets media data.
     */
    @Override
    public final void setMedia(byte[] audioData)
    {
        this.audioData = audioData;
    }

    /**
     * Returns identifier.
     */
    @Override
    public final String getId()
    {
        return speechId;
    }

    public final void addRequest(int index)
    {
        requests.addElement(new Integer(index));
        if(this.position < index)
            this.position = index;
    }

    /**
     * Returns the first recorded index, in insertion order, that is not below position, which is
     * not necessarily the smallest such index. With requests 9 then 5 and position 3 it returns 9;
     * it returns -1 when no index qualifies.
     */
    public final int findRequest(final int position)
    {
        for(int i=0; i<requests.size(); i++)
        {
            int pos = ((Integer)requests.elementAt(i)).intValue();
            if(pos >= position)
                return pos;
        }

        return -1;
    }

    @Override
    public final String toString()
    {
        return "Speech: id=" + speechId + " requested=" + active +
                                           " hasMedia=" + (audioData!=null);
    }
}
