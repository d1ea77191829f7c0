package se.pridatra.palette.api;

/**
 * The sound output: plays a sequence of sound ids.
 */
public interface SoundOutput {
  /** Plays the first size sound ids of buffer, one after the other. */
  public void fill(byte[] buffer, int size);

  /** True while a sequence is playing. */
  public boolean hasData();
}
