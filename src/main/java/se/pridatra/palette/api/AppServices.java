package se.pridatra.palette.api;

/**
 * The registry of the platform's services; the program fills it through init before the core
 * starts.
 */
public final class AppServices {
  public static Player player;
  public static Codec codec;
  public static Logger logger;
  public static FastMath fastMath;
  public static Config config;
  public static Storage storage;
  public static Strings strings;
  public static SoundOutput buffer;
  public static Renderer locator;
  public static FrameSource frames;

  private AppServices() {
  }

  public static void init(Player player, Codec codec, Logger logger, FastMath fastMath,
      Config config, Storage storage, Strings strings, SoundOutput buffer, Renderer locator,
      FrameSource frames) {
    AppServices.player = player;
    AppServices.codec = codec;
    AppServices.logger = logger;
    AppServices.fastMath = fastMath;
    AppServices.config = config;
    AppServices.storage = storage;
    AppServices.strings = strings;
    AppServices.buffer = buffer;
    AppServices.locator = locator;
    AppServices.frames = frames;
  }
}
