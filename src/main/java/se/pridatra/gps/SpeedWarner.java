package se.pridatra.gps;

import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Player;
import se.pridatra.model.GpsFix;
import se.pridatra.route.guide.RoadEvent;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.TrafficEvent;

/**
 * Plays navigation announcements and keeps track of the distance warnings
 * already given for the current event.
 *
 */
public final class SpeedWarner
{
	/**
	 * Navigation instance object
	 */
	public static Navigation navigator = null;

	/**
	 * Flag for first warning
	 */
	private static boolean warnedAhead = false;

	/**
	 * Flag for current warning
	 */
	private static boolean warningActive = false;

	/**
	 * Visible warning
	 */
	private static boolean warningShown = false;

	private static String pendingText = null;

	/**
	 * GPS status we got last
	 */
	private static int lastStatus = 2;

	/**
	 * RoadSign pending sound output
	 */
	private static RoadEvent pendingSign = null;

	/**
	 * Current road event, or null while suppressed
	 */
	public static RoadEvent getCurrentSign()
	{
		return !navigator.isSuppressed() ? navigator.getCurrentEvent() : null;
	}

	/**
	 * Pending traffic event
	 */
	public static RoadEvent getPendingSign()
	{
		return pendingSign != null && warningActive ? pendingSign : null;
	}

	/**
	 * Distribute updates received.
	 */
	public static void updateLimits(int cmpSpeed, int speedLimit)
	{
		// Speeding raises both flags; otherwise warnedAhead tracks whether the junction before the
		// destination has a limit below 71.
		if ((cmpSpeed > speedLimit))
		{
			warningActive = true;
			warningShown = true;
		}
		else
		{
			warningActive = false;
			warningShown = false;

			int currentIndex = navigator.getRouteIndex();
			Route session = navigator.getRoute();

			TrafficEvent junction = session.getJunction(
					session.getJunctionIndexAt(currentIndex) - 1);

			warnedAhead = junction.sortOrder < 71;
		}

		// check if we are suppressed
		if (navigator.isSuppressed())
		{
			warningActive = true;
			warnedAhead = true;
		}

		// update pending sign
		pendingSign = null;
		RoadEvent nextSign = navigator.getNearestEvent();

		if (nextSign != null)
		{
			float speed = navigator.getSpeed();
			boolean updatePending = false;

			// The speed cap for keeping a pending sign depends on its kind: 200 for alternates,
			// 150 for type 32, 80 otherwise.
			if (!navigator.isSuppressed() && nextSign != null)
			{
				if (nextSign.isAlternate())
				{
					updatePending = speed < 200;
				}
				else if (nextSign.getEventType() == 32)
				{
					updatePending = speed < 150;
				}
				else
				{
					updatePending = speed < 80;
				}
			}

			if (updatePending)
			{
				pendingSign = nextSign;
			}
		}
	}

	/**
	 * Check distance warnings for the current navigation event
	 */
	public static void checkWarnings()
	{
		float distance;
		float kilometerDistance = -1;

		final GpsFix currentPos = Core.getInstance().events.lastPosition;

		/* current navigation state */
		int state = navigator.getState();
		boolean silent = navigator.silent;

		final SoundEncoder soundEncoder = Core.getInstance().sessionInfo;

		// gps status transitions
		if (lastStatus != currentPos.status)
		{
			if (currentPos.status == 2
					&& lastStatus != 3
					&& (state == 4
					|| state == 2 || state == 3))
			{
				Player player = AppServices.player;
				Object listener = navigator.listener;
			}

			/* save the new last status */
			lastStatus = currentPos.status;
		}

		// warn on navigation
		if (state != 4)
		{
			// check if we have a current navigation event
			if (state == 3)
			{
				// last distance to a junction
				distance = navigator.getDistanceToEvent();

				/* the event we are at or approaching */
				RoadEvent sign = navigator.getCurrentEvent();

				Navigation navigation = navigator;
				GpsFix currentFix = currentPos;

				float cmpSpeed;
				if (currentFix.status == 0
						|| currentFix.status == 3
						|| currentFix.status == 4)
				{
					cmpSpeed = currentFix.speed;
				}
				else
				{
					cmpSpeed = 0;
				}

				// Distance travelled while a prompt plays: configured time factor times speed over
				// 100, later scaled by the prompt length.
				float estimatedPlayTime = (Core.getInstance().settings.getInt(
						"configSpeechTimeDiff")
						* cmpSpeed) / 100.0f;

				float f;
				int prefixLength;

				prefixLength = SoundEncoder.getPrefixLength(sign, false, false);
				if (pendingSign != null)
				{
					prefixLength = SoundEncoder.getPrefixLength(
							pendingSign, false, true);
				}
				f = distance - prefixLength * estimatedPlayTime;

				// The near warning needs under 100 and ten times the distance within 4 times speed
				// plus 100, halved while suppressed; otherwise -1 disables it.
				if (f < 100f)
				{
					float limit = 4 * cmpSpeed + 100f;
					if (!(10 * f <= (navigator.isSuppressed() ? limit / 2f : limit)))
					{
						f = -1;
					}
				}
				else
				{
					f = -1;
				}

				final int twoHunderedMeters = AppServices.fastMath.toIntRounded(f);

				prefixLength = SoundEncoder.getPrefixLength(sign, true, false);
				if (pendingSign != null)
				{
					prefixLength = SoundEncoder.getPrefixLength(
							pendingSign, false, true);
				}
				f = distance - prefixLength * estimatedPlayTime;

				// The middle announcement needs under 700 and ten times the distance within 45
				// times speed plus 1000.
				final int threeHunderedMeters = AppServices.fastMath.toIntRounded(
						f < 700
						? (10 * f <= cmpSpeed * 45 + 1000f ? f : -1f)
						: -1f);

				f = distance - SoundEncoder.getPrefixLength(sign, true, false) * estimatedPlayTime;

				UserSettings units = UserSettings.getInstance();

				if (units.isImperialUnits())
				{
					// Converts metres to yards; 1760 to 1860 yards is a window just past one mile.
					float yards = (1094 * f) / 1000;
					if (yards >= 1760f && yards < 1860f)
					{
						kilometerDistance = f;
					}
				}
				else if ((f >= 1500f && f < 1600f) || (f >= 1000f && f < 1100f))
				{
					kilometerDistance = f;
				}

				final int oneKilometer = AppServices.fastMath.toIntRounded(kilometerDistance);

				// immediate warning, the pending sign is played along
				if (twoHunderedMeters != -1)
				{
					// check that we do not play two nearby advance warning
					if (!warningShown)
					{
						if (sign != null && sign.getEventType() != 44 && sign.isAllowed() && !silent)
						{
							if (pendingSign != null && pendingSign.getEventType() != 44)
							{
								soundEncoder.playSoundAfter(sign, pendingSign);
							}
							else if (sign.isTimed() || !warningActive)
							{
								soundEncoder.playNavSound(sign);
							}
						}
						warnedAhead = true;
						warningShown = true;
						warningActive = true;
					}
				}
				// no distance warning issued, check if we should announce an event
				else if (threeHunderedMeters != -1
						&& !warningActive)
				{
					/* play pending event as well */
					if (sign.isAllowed() && !silent)
					{
						AppServices.logger.log("Notification " + threeHunderedMeters
								+ " real " + distance);

						if (pendingSign != null && pendingSign.getEventType() != 44)
						{
							soundEncoder.playSoundPair(sign, threeHunderedMeters, pendingSign);
						}
						else
						{
							soundEncoder.playSound(sign, threeHunderedMeters);
						}
					}
					warnedAhead = true;
					warningActive = true;
				}
				else if (oneKilometer != -1
						&& !warnedAhead)
				{
					warnedAhead = true;

					// early distance announcement
					if (sign.isAllowed() && !silent)
					{
						soundEncoder.playSound(sign, oneKilometer);
					}
				}
			}
		}
	}

	/**
	 * Reset warnings upon state changes
	 */
	public static void onNavigationState(int newState)
	{
		switch (newState)
		{
		// Entering state 3 calls updateLimits with speed below limit, clearing the active and
		// shown flags.
		case 3:
			updateLimits(0, 1);
			break;
		}
	}

	/**
	 * Return the navigator's current fix.
	 */
	public static GpsFix getPosition()
	{
		return navigator.getCurrentFix();
	}
}
