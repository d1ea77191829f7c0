/*
 * Holds one shared set of application components, built by init in a fixed order and handed out by
 * getInstance. getInstance succeeds only after init has started, and either while init is still
 * running or once every checked component is non-null; otherwise it clears initStarted and throws.
 * init rebuilds the components whenever the instance is missing or incomplete, reusing an existing
 * object.
 */
package se.pridatra.gps;

import se.pridatra.model.NotificationHandler;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.MessageSink;
import se.pridatra.core.request.UserManager;
import se.pridatra.core.request.UserManagerDelegate;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.SpeedWarner;
import se.pridatra.util.TimerThread;

public final class Core
{
	private static boolean		initStarted	= false;
	private static boolean		initializing	= false;
	private static Core			instance	= null;
	private static MessageSink		backend		= null;

	public ConfigProperties			settings	= null;
	public UserSettings			preferences	= null;
	public Navigation			navigator	= null;
	public SpeedLimitTracker	navigation	= null;
	public SoundEncoder			sessionInfo	= null;
	public UserManager			network		= null;
	public GpsManager			events		= null;
	public TimerThread			telemetry	= null;
	public DataMiningManager	dataMining	= null;
	public SpeedWarner			serverLink	= null;
	public NotificationHandler	adTracker	= null;

	private CoreCallback		callback	= null;
	private String				versionString	= null;

	private Core()
	{
		callback = null;
	}


	public static MessageSink getBackend()
	{
		return backend;
	}


	public static Core getInstance()
	{
		// The initializing flag lets components created inside init call getInstance before the
		// instance is complete.
		if(initStarted && instance != null && (initializing || instance.isReady())) return instance;
		initStarted = false;
		throw new RuntimeException("Core has not been initialized!");
	}


	/**
	 * Checks ten fields; navigation is not among them, and a null advertizer passed to init keeps
	 * this false, so the next init rebuilds everything.
	 */
	private boolean isReady()
	{
		return (settings != null) && (preferences != null) && (navigator != null) &&
		(sessionInfo != null) && (network != null) &&
		(events != null) && (telemetry != null) && (dataMining != null) && (serverLink != null) && (adTracker != null);
	}


	public static void init(CoreCallback callback,
		UserManagerDelegate indicator, MessageSink backend, NotificationHandler advertizer)
	{
		Core core = Core.instance;
		if(!Core.initStarted || core == null || !core.isReady())
		{
			Core.initStarted = true;
			Core.initializing = true;
			if(core == null)
			{
				core = new Core();
				Core.instance = core;
			}
			core.callback = callback;

			// Preferences are loaded before SoundEncoder is built because its constructor takes
			// their language; a failure decoding the stored blob is only logged and init
			// continues.
			core.settings = new ConfigProperties(callback.getStore());
			core.telemetry = new TimerThread();
			core.preferences = UserSettings.getInstance();
			core.preferences.loadPreferences();
			final byte[] data = AppServices.storage.readBlob(4);
			if(data != null)
			{
				try
				{
					core.preferences.loadSettings(data);
				}
				catch(Throwable t)
				{
					AppServices.logger.logError("Core.init, Failed to load settings", t);
				}
			}
			core.navigator = new Navigation();
			core.navigation = new SpeedLimitTracker();
			core.network = new UserManager(indicator);
			core.serverLink = new SpeedWarner();
			core.dataMining = new DataMiningManager();
			core.sessionInfo = new SoundEncoder(core.preferences.getLanguage());
			core.events = new GpsManager();
			core.adTracker = advertizer;

			FavouritesManager.getInstance().setHandler(backend);
			Core.backend = backend;
			initializing = false;
		}
	}


	public final String getVersionString()
	{
		if(this.versionString == null)
		{
			// Built once; missing keys read as empty strings, so version 3 with revision 7 gives
			// 3(7), and neither gives ().
			this.versionString = this.settings.getString("configVersion")+"("+this.settings.getString("configRevision")+")";
		}
		return this.versionString;
	}


	public final CoreCallback getCallback()
	{
		return this.callback;
	}


	public final void sendToCallback(byte event, Object data)
	{
		// Events are dropped when no callback has been set.
		if(this.callback != null)
		{
			this.callback.onEvent(event, data);
		}
	}
}
