package se.pridatra.palette.api;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ServerRequest;

/**
 * The phone and its network: identity of the SIM and the device, the connection, text
 * messages, and the sending of server requests.
 */
public interface Config {
  /** Country code of the SIM (MCC). */
  public String getAuthor();

  /** Connection type: 1 on Wi-Fi, 2 otherwise. */
  public int getCount();

  /** The phone number (MSISDN), if known. */
  public String getLocale();

  /** Network code of the SIM (MNC). */
  public String getPath();

  /** The device id (IMEI). */
  public String getSubtitle();

  /** The serving cell, as "1,mcc,mnc,lac,cid,60". */
  public String getTitle();

  /** The platform and device model. */
  public String getVersion();

  /** True while roaming abroad. */
  public boolean isEnabled();

  /** Sends message as a text message to recipient; true when it went out. */
  public boolean matches(String message, String recipient);

  /** Cancels the loading of a request. */
  public void setFilter(ServerRequest session);

  /** Sends a request and loads its response. */
  public void setSorter(ServerRequest session);

  /** Takes the list of services the server offers. */
  public void setItems(Vector items);

  /** Wraps a compressed response stream in its decompression. */
  public CountingDataInputStream transform(CountingDataInputStream in) throws IOException;
}
