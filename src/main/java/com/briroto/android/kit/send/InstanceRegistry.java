/*
 * Keeps four string-keyed tables, for lite instances, clients, tickets and platform tasks, in one
 * process-wide registry so objects can be stored under an id and fetched later. Adding under an
 * existing id replaces the earlier entry. Removing an unknown id changes nothing, and a lookup of
 * an unknown id returns null. Anyone can register or remove, but only code in this package can
 * fetch. Hashtable throws NullPointerException for a null id or value.
 */
package com.briroto.android.kit.send;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Ticket;
import com.briroto.android.hal.Task;
import com.briroto.android.lite.GBrirotoLite;

import java.util.Hashtable;

public class InstanceRegistry
{
    private static InstanceRegistry sInstance = null;

    private Hashtable<String, GBrirotoLite> lites = null;
    private Hashtable<String, BrirotoClient> clients = null;
    private Hashtable<String, Ticket> tickets = null;
    private Hashtable<String, Task> platformObjects = null;

    protected InstanceRegistry()
    {
        lites = new Hashtable<String, GBrirotoLite>();
        clients = new Hashtable<String, BrirotoClient>();
        tickets = new Hashtable<String, Ticket>();
        platformObjects = new Hashtable<String, Task>();
    }

    public void addLite(String id, GBrirotoLite lite)
    {
        lites.put(id, lite);
    }

    public void removeLite(String id)
    {
        lites.remove(id);
    }

    GBrirotoLite getLite(String id)
    {
        return lites.get(id);
    }

    public void addClient(String id, BrirotoClient client)
    {
        clients.put(id, client);
    }

    public void removeClient(String id)
    {
        clients.remove(id);
    }

    BrirotoClient getClient(String id)
    {
        return clients.get(id);
    }

    public void addTicket(String id, Ticket ticket)
    {
        tickets.put(id, ticket);
    }

    public void removeTicket(String id)
    {
        tickets.remove(id);
    }

    Ticket getTicket(String id)
    {
        return tickets.get(id);
    }

    public void addPlatformObject(String id, Task t) {
        platformObjects.put(id, t);
    }

    public void removePlatformObject(String id) {
        platformObjects.remove(id);
    }

    Task getPlatformObject(String id) {
        return platformObjects.get(id);
    }

    /**
     * Synchronized so concurrent first calls create only one registry; each table's own methods
     * are synchronized by Hashtable.
     */
    public static synchronized InstanceRegistry getInstance()
    {
        if( sInstance == null )
        {
            sInstance = new InstanceRegistry();
        }

        return sInstance;
    }
}
