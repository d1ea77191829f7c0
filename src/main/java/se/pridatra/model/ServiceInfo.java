package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;

/**
 * A service the server offers the user, as listed in its configuration.
 */
public final class ServiceInfo {

    public short kind;

    /** Sent back when the service is requested. */
    public String serviceId;

    public String name;

    public String data;

    /** The question asked before the service runs, and the labels of its two answers. */
    public String description, yes, no;

    public ServiceInfo(short kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public ServiceInfo(short kind, String serviceId, String name, String description, String yes, String no) {
        this.kind = kind;
        this.serviceId = serviceId;
        this.name = name;
        this.description = description;
        this.yes = yes;
        this.no = no;
    }

    /**
     * Reads kind, id, name and data.
     */
    public ServiceInfo(CountingDataInputStream in) {
        kind = in.readShort();
        serviceId = in.readString();
        name = in.readString();
        data = in.readString();
    }
}
