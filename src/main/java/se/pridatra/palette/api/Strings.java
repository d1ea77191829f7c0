package se.pridatra.palette.api;

/**
 * The texts of the user's language, looked up by text id.
 */
public interface Strings {
  public String lookupString(int id);
}
