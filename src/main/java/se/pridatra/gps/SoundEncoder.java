/*
 * Turns route events into sequences of byte sound codes, each an index into soundNames, and hands
 * them to the shared SoundOutput buffer for playback. Each play method builds a 25-byte array and
 * calls encodeSound once or twice, then fills the buffer; the second call, for a follow-up event,
 * passes minimal=true. In quiet mode the play methods send a single beep instead. encodeSound
 * chooses its wording from the static languageCode set through setLanguage. It writes an optional
 * "then", an optional "in", a distance phrase and a manoeuvre phrase, using per-language helpers
 * with encodeDefault as the common fallback. buildSoundPath resolves a code to a file path from
 * the static soundFolder, so constructing or reconfiguring any instance changes the language for
 * every caller.
 */
package se.pridatra.gps;

import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.SoundOutput;
import se.pridatra.route.guide.RoadEvent;
import se.pridatra.route.guide.Speech;

/**
 * Sound generation, responsible for building sound sequences and queueing them.
 */
public final class SoundEncoder {
		
	/** Activated sound folder code (e.g., "sv" for Swedish) */
	private static String soundFolder = null;
	
	/** Parsed integer constant for the sound language code. */
	private static int languageCode = -1;
	
	/** Extra speech attached to the sequence being queued. */
	private Speech vqueueSound = null;

	/** Sound file names, indexed by sound code. */
	public static final String[] soundNames = new String[] {"30", "50", "70", "100", "150", "200", "300", "400", "500", "600",
		"1", "1point5", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "exit", "meters", "kilometer", "in",
		"turn", "bear", "keep", "left", "right", "performU", "toExitMotorway", "mergeOntoMotorway", "toDestination",
		"then", "atRoundabout", "embarkFerry", "youHaveReachedYourDestination", "take", "forkOnThe", "special1",
		"special2", "special3", "special4", "special5", "special6", "special7", "special8", "speedLimitBeep",
		"wrongWayBeep", "signBeep", "speedCamera", "silent", "naviBeep", "naviBeep2", "roaming", "trafficInfo"};
	
	/**
	 * The constructor and setConfig both write the static soundFolder and languageCode, so the
	 * most recent instance or call decides the language for every SoundEncoder and for the static
	 * buildSoundPath.
	 */
	public SoundEncoder(LanguageInfo language) {
		soundFolder = language.speechCode;
		setLanguage(language.dictionaryCode);
	}

	/** Sets the sound language. */
	public final void setConfig(LanguageInfo language) {
		// speechCode and dictionaryCode are read separately: the first names the folder sound
		// files are loaded from, the second selects the word-order rules in encodeSound.
		soundFolder = language.speechCode;
		setLanguage(language.dictionaryCode);
	}
			
	/**
	 * Maps a dictionary code to the integer that encodeSound switches on. The values do not follow
	 * the order of the checks: lt gives 24, ru gives 21 and tr gives 25. A new language therefore
	 * needs an unused value plus matching cases in encodeSound. A null code throws
	 * NullPointerException at the first equals.
	 */
	private static void setLanguage(String code) {
	    if (code.equals("en")) {
	    	languageCode = 0;
	    } else if (code.equals("sv")) {
	    	languageCode = 1;
	    } else if (code.equals("de")) {
	    	languageCode = 2;
	    } else if (code.equals("fr")) {
	    	languageCode = 3;
	    } else if (code.equals("it")) {
	    	languageCode = 4;
	    } else if (code.equals("es")) {
	    	languageCode = 5;
	    } else if (code.equals("fi")) {
	    	languageCode = 6;
	    } else if (code.equals("nl")) {
	    	languageCode = 7;
	    } else if (code.equals("pt")) {
	    	languageCode = 8;
	    } else if (code.equals("dk")) {
	    	languageCode = 9;
	    } else if (code.equals("no")) {
	    	languageCode = 10;
	    } else if (code.equals("bg")) {
	    	languageCode = 11;
	    } else if (code.equals("el")) {
	    	languageCode = 12;
	    } else if (code.equals("lt")) {
		    	languageCode = 24;
	    } else if (code.equals("ar")) {
		    	languageCode = 13;
	    } else if (code.equals("pl")) {
		    	languageCode = 14;
	    } else if (code.equals("ru")) {
		    	languageCode = 21;
	    } else if (code.equals("cs")) {
	    	languageCode = 15;
	    } else if (code.equals("hr")) {
		    	languageCode = 16;
	    } else if (code.equals("sl")) {
		    	languageCode = 17;
	    } else if (code.equals("hi")) {
		    	languageCode = 18;
	    } else if (code.equals("ms")) {
		    	languageCode = 19;
	    } else if (code.equals("id")) {
		    	languageCode = 20;
	    } else if (code.equals("zh-Hans")) {
		    languageCode = 22;		
	    } else if (code.equals("zh-Hant")) {
		    languageCode = 23;
	    } else if (code.equals("tr")) {
		    	languageCode = 25;
	    } else {
	    	// An unknown code is logged and then encoded with the English rules (0), so sequences
	    	// are still built against whatever sound folder was set.
	    	AppServices.logger.logError("ERROR: Sound.setLanguage: Unknown soundCode " + code, null);
	    	
	    	// Fall back to the default language
	    	languageCode = 0;
	    }
	}
	
	/**
	 * Sounds from index 47 on (beeps and messages) are shared by all languages
	 * and are stored in the "general" folder.
	 */
	public static boolean isRegionalSound(int index) {
		// Index 46 (special8) still comes from the language folder. From 47 (speedLimitBeep) on,
		// including the beeps 52 and 53 used by playTone, true means the sound is shared and read
		// from the general folder.
		return index > 46;
	}
	

	/**
	 * Example: with soundFolder "sv", key 24 gives "/sv/sv_turn" and key 52 gives
	 * "/general/general_naviBeep", each followed by the extension read from the
	 * configSoundFileExtension setting. key must lie within 0..55 or the array lookup throws. If
	 * no instance has set soundFolder yet, the folder part is the text null.
	 */
	public static String buildSoundPath(int key, boolean convert) {
		StringBuffer file = new StringBuffer();
		
		// Language independent sounds are fetched from the general folder
		String floor = isRegionalSound(key) ? "general" : soundFolder;

		file.append("/");
		file.append(floor);
		file.append("/");
		file.append(floor + "_" + soundNames[key]);
		file.append(Core.getInstance().settings.getString("configSoundFileExtension")); //$NON-NLS-1$
		return file.toString();
	}
	
	
	/**
	 * Returns the attached speech and empties the slot. The play methods call it just before
	 * filling the buffer, so the next encodeSound can attach new speech instead of logging "extra
	 * sound overflow".
	 */
	private Speech takePendingSound() {
		Speech ret = vqueueSound;
		vqueueSound = null;
		return ret;
	}
	
	/**
	 * Sums three parts. It adds one for a leading word when minimal and three when a distance is
	 * spoken, then an amount chosen by event type, 2 by default. Example: type 32 with a distance
	 * and minimal gives 1 + 3 + 3 = 7; type 44 with minimal and no distance gives 1 - 1 = 0.
	 */
	public static int getPrefixLength(RoadEvent ev, boolean hasDistance, boolean minimal) {
		int prefixLength = 0;
		if(minimal) {
			prefixLength ++;
		}
		
		if(hasDistance) {
			prefixLength += 3;
		}
		
		switch(ev.getEventType()) {
			case 12:
			case 28:
				prefixLength++;
				break;
			case 20:
			case 24:
				prefixLength += 3;
				break;
			case 32:
				prefixLength += minimal ? 3 : 4;
				break;
			case 36:
				prefixLength += 4;
				break;
			case 44:
				prefixLength += minimal ? -1 : 1;
				break;
			default:
				prefixLength += 2;
				break;
		}
	
		return prefixLength;
	}
	
	/**
	 * navi selects code 52 (naviBeep), otherwise 53 (naviBeep2). Both lie in the range that
	 * isRegionalSound treats as shared.
	 */
	public final void playTone(boolean navi) {
		if(navi)
			sendBeep((byte) 52, (byte) 0);
		else
			sendBeep((byte) 53, (byte) 0);
	}
	
	/**
	 * distance 0 means no distance phrase; any other value is spoken rounded to one of the table's
	 * distances. Quiet mode replaces the whole phrase with the navi beep.
	 */
	public final void playSound(RoadEvent ev, int distance) {

		if(Core.getInstance().preferences.quietMode) {
			playTone(true);
		}
		else {
			// encodeSound writes into this array without bounds checks, so every combination of
			// prefix, distance, manoeuvre and speech marker has to fit within 25 codes.
			byte[] sound = new byte[25];
			int len = 0;
	
			len = encodeSound(sound, 0, distance, ev, false);
		
			SoundOutput buffer = AppServices.buffer;
			takePendingSound();
			// The buffer receives only the codes, including the 127 marker when encodeSound
			// attached speech; fill is called even when len is 0.
			buffer.fill(sound, len);
		}
	}

	/**
	 * Concatenates the two given events to a single sequence.
	 */
	public final void playSoundPair(RoadEvent ev, int distance, RoadEvent nextEvent) {
		if(Core.getInstance().preferences.quietMode) {
			playTone(true);
		}
		else {
			byte[] sound = new byte[25];
			int len = 0;
	
			// Example, English with metric units: a type 4 event at 300 m followed by a type 16
			// event, with direction 2 on the second, gives 23, 6, 21, 24, 27, 33, 26, 28. That is
			// "in 300 meters turn left then keep right", eight codes.
			len = encodeSound(sound, len, distance, ev, false);
			// The follow-up is encoded with distance 0 and minimal=true. This adds the leading
			// "then" (33) and keeps it from attaching speech, so a pair carries at most one 127
			// marker.
			len = encodeSound(sound, len, 0, nextEvent, true);
		
			SoundOutput buffer = AppServices.buffer;
			takePendingSound();
			buffer.fill(sound, len);
		}
	}
		
	public final void playSoundAfter(RoadEvent ev, RoadEvent nextEvent) {
		// The call is skipped entirely while the buffer still holds codes, rather than being added
		// to them. Both events are then encoded without a distance.
		if(AppServices.buffer.hasData())
			return;
	
		if(Core.getInstance().preferences.quietMode) {
			playTone(true);
		}
		else {
			byte[] sound = new byte[25];
			int len = 0;
		
			len = encodeSound(sound, len, 0, ev, false);
			len = encodeSound(sound, len, 0, nextEvent, true);

			SoundOutput buffer = AppServices.buffer;
			takePendingSound();
			buffer.fill(sound, len);
		}
	}


	/**
	 * Only bb[0] is played because the length passed is 1. The method returns true in every case.
	 */
	public static boolean sendBeep(byte soundCode, byte soundRate) {
		byte[] bb = new byte[3];
		bb[0] = soundCode;
		AppServices.buffer.fill(bb, 1);		
		return true;
	}
	
	public final void playNavSound(RoadEvent ev) {

		// Like playSound with no distance, but it is skipped while the buffer has data and uses
		// the second beep (53) in quiet mode.
		if(AppServices.buffer.hasData())
			return;

		if(Core.getInstance().preferences.quietMode) {
			playTone(false);
			return;
		}
		
		byte[] sound = new byte[25];
		int len = 0;
		
		len = encodeSound(sound, len, 0, ev, false);
		
		// An event type that no encoder branch handles, with no distance and no speech, leaves len
		// at 0, and then nothing is sent.
		if(len > 0) {
			SoundOutput buffer = AppServices.buffer;
			takePendingSound();
			buffer.fill(sound, len);
		}
	}
	
	/**
	 * Appends the sound codes (indices into soundNames) for the event and returns the new length.
	 */
	private int encodeSound(final byte[] sound, int len, int distance, RoadEvent ev, boolean minimal) {
		// Only distance 0 suppresses the distance phrase. A negative distance is still spoken and
		// falls into the smallest bucket, code 0 ("30").
		boolean hasDistance = distance != 0;
		// seventyTen is true only for event type 44. Several languages use it to change their
		// prefix, closing word or unit code.
		final boolean seventyTen = ev.getEventType() == 44;
		
		// A minimal (follow-up) event starts with "then" (33). For SV and DK with no distance and
		// types 4, 8, 16, 20 or 24, it is left out here because those manoeuvre branches insert 33
		// after the first word. Changing only one side would double or drop the word.
		if(minimal) {
			boolean first = true;
			switch(languageCode) {
			case 1: // SV
			case 9: // DK
				int type = ev.getEventType();
				if(!hasDistance && (type == 4 || type == 8 || type == 20 || type == 16 || type == 24))
					first = false;
				break;
			}

			if(first)
				sound[len++] = 33; // then
		}
		
		// Placement of "in" (23): NL puts it before every distance. Every other language except
		// FI, HI and TR puts it before a distance for types other than 44, and LT also before a
		// type-44 distance. FI, HI and TR place it later: FI after the digits, HI after the
		// distance, TR inside encodeRoadTail.
		if(languageCode == 7) { // NL
			if(hasDistance) {
				sound[len++] = 23; // in
			}
		} 
		else if(languageCode == 24 && hasDistance && seventyTen) {
			sound[len++] = 23;	
		}
		else if(languageCode != 6 && languageCode != 18 && languageCode != 25 && hasDistance && !seventyTen) {
			sound[len++] = 23;	
		}
		
		// The distance phrase is normally a number code 0..11 followed by a unit code. Languages
		// without their own ladder delegate to encodeSpeedDigits.
		if(hasDistance) {
			switch(languageCode) {
			case 0: { // EN
				// In imperial mode, metres are first scaled by 1094/1000 to pick among the short
				// values. Above 900, the raw distance is rescaled by 621/1000 to choose between
				// codes 10 and 11. Example: 1000 m gives 1094, then 621, so codes 10 and 40;
				// metric 1000 m gives 10 and 22; imperial 500 m gives 547, so 8 and 39.
				boolean imperial = Core.getInstance().preferences.isImperialUnits();
				
				int dd = distance;
					
				if(imperial)
					dd = (dd * 1094) / 1000;
					
				if(dd > 900) {
					dd = distance;
					if(imperial)
						dd = (dd * 621) / 1000;
					
					if(dd < 1200) {
						sound[len++] = 10;
						sound[len++] = imperial ? (byte) 40 : (byte) 22;
					}
					else {
						sound[len++] = 11;
						sound[len++] = imperial ? (byte) 40 : (byte) 22;
					}						
				}
				else {
					// In imperial mode the same midpoint thresholds are applied to the scaled
					// value, so the number code is chosen from the converted distance, not from
					// the metres.
					if(dd >= 550)
						sound[len++] = 9;
					else if(dd >= 450)
						sound[len++] = 8;
					else if(dd >= 350)
						sound[len++] = 7;
					else if(dd >= 250)
						sound[len++] = 6;
					else if(dd >= 175)
						sound[len++] = 5;
					else if(dd >= 125)
						sound[len++] = 4;
					else if(dd >= 85)
						sound[len++] = 3;
					else if(dd >= 60)
						sound[len++] = 2;
					else if(dd >= 40)
						sound[len++] = 1;
					else 
						sound[len++] = 0;

					sound[len++] = imperial ? (byte) 39 : (byte) 21;
				}
			}
			break;
			
			case 1: { // SV
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;

			
			case 2: { // DE
				// DE keeps its own ladder. Above 1200 it emits 11 and then 39 (type 44) or 22.
				// From 901 to 1200 it emits 10 (or 45 for type 44) and then 22, so exactly 1200
				// gets code 10 where encodeSpeedDigits would give 11. Below that, every bucket
				// closes with 40 for type 44 and 21 otherwise.
				if(distance > 1200) {
					sound[len++] = 11;
					sound[len++] = seventyTen ? (byte) 39 : (byte) 22; 
				}
				else if(distance > 900) {
					sound[len++] = seventyTen ? (byte) 45 : (byte) 10;
					sound[len++] = 22;
				}
				else if(distance >= 550) {
					sound[len++] = 9;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 450) {
					sound[len++] = 8;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 350) {
					sound[len++] = 7;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 250) {
					sound[len++] = 6;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 175) {
					sound[len++] = 5;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 125) {
					sound[len++] = 4;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 85) {
					sound[len++] = 3;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 60) {
					sound[len++] = 2;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else if(distance >= 40) {
					sound[len++] = 1;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
				else {
					sound[len++] = 0;
					sound[len++] = seventyTen ? (byte) 40 : (byte) 21;
				}
			}
			break;

			case 3: { // FR
				// Above 1200, FR and IT emit 10, 22, 11. At 1200 or less encodeSpeedDigits runs,
				// which maps exactly 1200 to 11 and 22.
				if(distance > 1200) {
					sound[len++] = 10;
					sound[len++] = 22;
					sound[len++] = 11;
				}
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 4: { // IT
				if(distance > 1200) {
					sound[len++] = 10;
					sound[len++] = 22;
					sound[len++] = 11;
				}
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 5:  { // ES
				// ES speaks only the number above 900, with no unit code: 11 above 1200 and 10
				// from 901 to 1200.
				if(distance > 1200) {
					sound[len++] = 11;
				}
				else if(distance > 900) {
					sound[len++] = 10;
				}
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 6: { // FI 
				// FI wraps the distance. Type 44 opens with 32, and the closing code is 44 for
				// type 44 and 23 ("in") otherwise.
				if(seventyTen) {
					sound[len++] = 32;
				}
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				sound[len++] = seventyTen ? (byte) 44 : (byte) 23;
			}
			break;

			case 7: { // NL
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;
			
			case 8: { // PT
				// PT puts the unit before the number for long distances: 22 then 11 above 1200,
				// and only 22 from 901 to 1200.
				if(distance > 1200) {
					sound[len++] = 22;
					sound[len++] = 11;
				}
				else if(distance > 900) {
					sound[len++] = 22;
				} 			
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 9: { // DK
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;

			case 10: { // NO
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;

			case 11: { // BG
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;

			case 12: { // EL
				// For type 44 only, EL adds 32 and 23 before the distance, because the general
				// prefix skips "in" for type 44.
				if(seventyTen) {
					sound[len++] = 32; 
					sound[len++] = 23;
				}
				
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;
		
			case 13: { // AR
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			}
			break;

			// These languages use the standard buckets with meters as the short unit and no extra
			// words.
			case 14: // PL
			case 18: // HI
			case 19: // MS
			case 20: // ID
			case 22: // ZH-HANS
			case 24: // LT
				len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				break;
				
			case 15: { // CS
				// CS swaps the short unit to 43 for type 44; kilometre values still use 22.
				len = encodeSpeedDigits(sound, len, distance, seventyTen ? (byte) 43 : (byte) 21);
			}
			break;

			case 16: { // HR
				// HR and RU at 1200 or more emit 11 followed by 39 instead of the kilometre unit.
				// Below 1200 they use the standard buckets.
				if(distance >= 1200) {
					sound[len++] = 11;
					sound[len++] = 39; 			
				}
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 17: { // SL
				// SL uses >= here, so exactly 1200 already gets the three-code form 10, 22, 11.
				if(distance >= 1200) {
					sound[len++] = 10;
					sound[len++] = 22;
					sound[len++] = 11;
				}
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 21: { // RU
				if(distance >= 1200) {
					sound[len++] = 11;
					sound[len++] = 39; 			
				}
				else {
					len = encodeSpeedDigits(sound, len, distance, (byte) 21);
				}
			}
			break;

			case 23: { // ZH-HANT
				// ZH-Hant swaps the short unit to 45 for type 44.
				len = encodeSpeedDigits(sound, len, distance, seventyTen ? (byte) 45 : (byte) 21);
			}
			break;

			case 25: { // TR
				// For types 20 and 24 the distance is left out here, because encodeRoadTail
				// inserts it in the middle of that phrase, after the exit word and side code.
				if(ev.getEventType() != 20 && ev.getEventType() != 24)
					len = encodeOptionalPrefix(sound, len, distance, seventyTen);
			}
			break;
			}
		}
		
		// HI: "in" follows the distance
		if(!seventyTen && languageCode == 18 && hasDistance) {
			// HI places "in" after the distance. Its manoeuvre branches likewise put 37 at the
			// end.
			sound[len++] = 23;	
		}
		
		// Manoeuvre phrase: each language branch handles the event types whose words or order
		// differ and passes every other type to encodeDefault.
		switch(languageCode) {
		case 0: { // EN
			// direct is 1 only when getDirection() returns 2. Throughout, 1 selects the first code
			// of each side pair (here 28, "right") and 0 the second.
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 16:
				sound[len++] = 26;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27; // right / left
				break;
				
			case 20:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 30;
				break;

			case 24:
				sound[len++] = 26;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 30;
				break;

			case 36: {
				// Type 36 counts the position from the low end (subtypeA + 1) or from the high end
				// (subtypeB - subtypeA). It takes the high end when subtypeA + 1 exceeds (subtypeB
				// + 1) / 2, or subtypeB / 2 when direct is 1, with integer division. Example:
				// subtypeA 1, subtypeB 3, direct 0 gives 2 > 2 false, so delta 2 and side 27. With
				// direct 1 it gives 2 > 1, so delta 3 - 1 = 2 and side 28.
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				
				sound[len++] = 37;
				// delta + 11 turns 1..8 into codes 12..19 (1st to 8th). A delta outside that range
				// lands on other table entries, for example 9 gives 20, "exit".
				sound[len++] = (byte) (delta + 11); // ordinal
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
			break;
		}
			
		case 1: { // SV
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
				case 4:
					sound[len++] = 24;
					
					// SV and DK put "then" (33) after the first manoeuvre word of a follow-up
					// event without distance. This is the other half of the skip at the start of
					// encodeSound.
					if(!hasDistance && minimal) {
						sound[len++] = 33;
					}
					
					sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
					break;

				case 8:
				case 16:
					sound[len++] = 25;
					if(!hasDistance && minimal) {
						sound[len++] = 33;
					}
					
					sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
					break;
					
				case 20:
				case 24:
					sound[len++] = 25;
					if(!hasDistance && minimal) {
						sound[len++] = 33;
					}
					sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
					sound[len++] = 30;
					break;

				case 36: {
					int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
					int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
					
					sound[len++] = 37;
					sound[len++] = (byte) (delta + 11);
					sound[len++] = 38;
					sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
					break;
				}

				default:
					len = encodeDefault(sound, len, ev, hasDistance, minimal);
					break;
			}
			
		}
		break;
			
		case 2: { // DE
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 4:
				// DE puts the side code before the verb. For types 20 and 24 it uses 31 where most
				// languages use 25.
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 24;
				break;
				
			case 8:
			case 16:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 25;
				break;

			case 12:
				sound[len++] = 31;
				break;
				
			case 20:
			case 24:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 31;
				sound[len++] = 30;
				break;
				
			case 28:
				sound[len++] = 29;
				break;

			case 32:
				// DE closes both roundabout phrases (types 32 and 36) with 41 after the usual
				// codes.
				if(hasDistance || minimal) {
					sound[len++] = 34;
				}
				sound[len++] = 37;
				sound[len++] = (byte) (ev.subtypeA + 11);
				sound[len++] = 20;
				sound[len++] = 41;
				break;

			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
				sound[len++] = 37;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 41;
				break;
			}
						
			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;
		
		case 3: { // FR
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {			
			case 12:
				sound[len++] = 31;
				break;

			case 28:
				sound[len++] = 29;
				break;
			
			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
				sound[len++] = 37;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}
			
			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 4: { // IT
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 8:
			case 16:
				sound[len++] = 25;
				// IT, PT and FI use 39 and 40 as their side pair, with direct 1 selecting 39.
				sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
				break;
				
			case 20:
			case 24:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
				sound[len++] = 30;
			break;
			
			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				
				sound[len++] = 37;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}

			// Type 60 is listed so that it produces no manoeuvre codes for IT, ES and PT.
			case 60:
				break;

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;
		
		case 5: { // ES
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 16:
				sound[len++] = 26;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				break;
				
			case 20:
			case 24:
				sound[len++] = 26;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 30;
			break;

			case 60: 
				break;

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 6: { // FI
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
				case 8:
				case 16:
					sound[len++] = 25;
					sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
				break;

				case 20:
				case 24:
					sound[len++] = 25;
					sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
					sound[len++] = 30;
				break;
			
				case 36: {
					int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
					int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
					sound[len++] = 37;
					sound[len++] = (byte) (delta + 11);
					// FI ends the roundabout phrase with 43 or 42 in place of 38 and a side code.
					sound[len++] = thresh != 0 ? (byte) 43 : (byte) 42;
				}
				break;
			
				case 44:
					// With a distance, FI's distance phrase already ended with 44 for type 44, so
					// only the no-distance case adds 36.
					if(!hasDistance) {
						sound[len++] = 36;
					}
				break;

				default:
					len = encodeDefault(sound, len, ev, hasDistance, minimal);
					break;
			}
		}
		break;
	
		case 7: { // NL
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 4:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 24;									
				break;

			case 8:
			case 16:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 25;
				break;

			case 20:
			case 24:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 25;
				sound[len++] = 30;
				break;
				
			case 32:
				// NL says 37 before 34 and has no side word after the exit.
				sound[len++] = 37;
				if(hasDistance || minimal) {
					sound[len++] = 34;
				}
				sound[len++] = (byte) (ev.subtypeA + 11);
				sound[len++] = 20;
				break;

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 8: { // PT
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 8:
			case 16:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
				break;
				
			case 20:
			case 24:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
				sound[len++] = 30;
			break;
			
			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				
				sound[len++] = 37;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}

			case 60:
			break;

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;
	
		case 9: { // DK
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 4:
				sound[len++] = 24;
				if(!hasDistance && minimal) {
					sound[len++] = 33;
				}
				
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				break;
				
			case 8:
			case 16:
				sound[len++] = 25;
				if(!hasDistance && minimal) {
					sound[len++] = 33;
				}
				
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				break;
				
			case 20:
			case 24:
				sound[len++] = 25;
				if(!hasDistance && minimal) {
					sound[len++] = 33;
				}
				
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 30;
				break;

			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				
				// DK opens the type 36 phrase with 39 instead of 37.
				sound[len++] = 39;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;
		
		case 10: { // NO
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 36: {
				// NO follows 37, the ordinal and 20 with 40 when counting from the high end and 39
				// when counting from the low end.
				int direction = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int c = direction != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				sound[len++] = 37;
				sound[len++] = (byte) (c + 11);
				sound[len++] = 20;
				sound[len++] = direction != 0 ? (byte) 40 : (byte) 39;
				break;	
			}

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;
		
		case 11: { // BG
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 36: {
				int direction = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int c = direction != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				// BG speaks no ordinal number, only 39 when the count is 1 and 40 for any other
				// count, followed by 38 and the side.
				sound[len++] = c == 1 ? (byte) 39 : (byte) 40; 
				sound[len++] = 38;
				sound[len++] = direction != 0 ? (byte) 28 : (byte) 27;
				break;	
			}
	
			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 12: { // EL
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 16:
				sound[len++] = 26;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				break;

			case 20:
				// EL uses 25 for type 20 but 26 for type 24.
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 30;
				break;

			case 24:
				sound[len++] = 26;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 30;
				break;
			
			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				sound[len++] = 38;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 39;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}

			case 44:
				// Only without a distance; with a distance, EL already spoke 32 in its distance
				// phrase.
				if(!hasDistance) {
					sound[len++] = 36;
				}
				break;

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 13: { // AR
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 20:
			case 24:
				// AR opens with 41 and names the side with 40 for direct 1 and 39 otherwise.
				sound[len++] = 41;
				sound[len++] = direct != 0 ? (byte) 40 : (byte) 39;
				sound[len++] = 30;
				break;

			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				sound[len++] = 37;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 40 : (byte) 39;
				break;
			}

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 14: { // PL
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 8:
			case 16:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 41 : (byte) 42;
				break;

			case 20:
			case 24:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 41 : (byte) 42;
				sound[len++] = 30;
				break;

			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				sound[len++] = 37;
				// PL only tells a count of 1 (43) apart from every other count (44). Its side pair
				// is 41/42.
				sound[len++] = delta == 1 ? (byte) 43 : (byte) 44;
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 41 : (byte) 42;
				break;
			}

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 15: { // CS
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				// CS opens with 40 and, like PL, only tells a count of 1 (41) apart from any other
				// (42).
				sound[len++] = 40;
				sound[len++] = delta == 1 ? (byte) 41 : (byte) 42;
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				break;
			}

			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 16: // HR
			// HR and SL delegate the whole manoeuvre to their own helpers, which in turn fall back
			// to encodeDefault.
			len = encodeCroatian(sound, len, ev, hasDistance, minimal);
			break;

		case 17: // SL
			len = encodeSlovenian(sound, len, ev, hasDistance, minimal);
			break;
			
		case 18: { // HI
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 4:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 24;
				break;
			
			case 8:
			case 16:
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 25;
				break;

			case 20:
			case 24:
				// For types 20 and 24, HI puts the exit word 30 first and the verb 25 last. For
				// types 32 and 36, 37 comes last.
				sound[len++] = 30;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 25;
				break;

			case 32:
				if(hasDistance || minimal) {
					sound[len++] = 34;
				}
				sound[len++] = (byte) (ev.subtypeA + 11);
				sound[len++] = 20;
				sound[len++] = 37;
				break;

			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 37;
				break;
			}
				
			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 19: // MS
			len = encodeMalay(sound, len, ev, hasDistance, minimal);
			break;

		case 20: // ID
			len = encodeIndonesian(sound, len, ev, hasDistance, minimal);
			break;
		
		case 21: { // RU
			int direct = ((ev.getDirection() == 2) ? 1 : 0);

			switch(ev.getEventType()) {
			case 8:
			case 16:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 41 : (byte) 42;
				break;

			case 20:
			case 24:
				sound[len++] = 25;
				sound[len++] = direct != 0 ? (byte) 41 : (byte) 42;
				sound[len++] = 30;
				break;

			case 36: {
				int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
				int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
				sound[len++] = 37;
				sound[len++] = (byte) (delta + 11);
				sound[len++] = 38;
				// RU names the side of a type 36 exit with 45 from the high end and 44 from the
				// low end.
				sound[len++] = thresh != 0 ? (byte) 45 : (byte) 44;
				break;
			}
				
			default:
				len = encodeDefault(sound, len, ev, hasDistance, minimal);
				break;
			}
		}
		break;

		case 22: // ZH-Hans
		case 23: { // ZH-Hant
			// Both Chinese variants share one helper, which branches on languageCode only for type
			// 4.
			len = encodeAction(sound, len, ev, hasDistance, minimal);
		}
		break;

		case 24: { // LT
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
		}
		break;

		case 25: { // TR
			// TR receives distance as well, because encodeRoadTail places the distance itself for
			// types 20 and 24.
			len = encodeRoadTail(sound, len, ev, hasDistance, distance, minimal);
		}
		break;
		}
		
		Speech avk = ev.getSpeech();
		// Speech is attached only when all of these hold: the event is not minimal, it has audio
		// data, TTS is enabled and getCount() is below 2. The event's increment() is then called.
		if(avk != null && avk.getAudioData() != null && Core.getInstance().preferences.isTtsEnabled() && !minimal && ev.getCount() < 2) {
			if(vqueueSound == null) {
				vqueueSound = avk;
				// 127 is beyond the last soundNames index (55), so it names no sound file and only
				// marks where the held speech belongs.
				sound[len++] = 127;
				ev.increment();
			}
			else {
				// A second attachment before takePendingSound empties the slot is logged, and no
				// marker is written for it.
				AppServices.logger.logError("extra sound overflow", null);
			}
		}
		return len;
	}

	/** Encodes the manoeuvre part for Chinese. */
	private int encodeAction(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 4:
			// ZH-Hans puts the side before 24, while ZH-Hant puts it after.
			if(languageCode == 22) { // ZH-HANS
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
				sound[len++] = 24;
			}
			else {
				sound[len++] = 24;
				sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;

			}
		break;

		case 8:
		case 16:
			sound[len++] = 25;
			sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
			break;

		case 20:
		case 24:
			sound[len++] = 25;
			sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
			sound[len++] = 30;
			break;
			
		case 36: {
			int c = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int direction = c != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			sound[len++] = 37;
			// Here c selects the side, 41 from the high end and 42 from the low end. direction
			// only decides whether the count is 1 (43) or more (44).
			sound[len++] = c != 0 ? (byte) 41 : (byte) 42;
			sound[len++] = direction == 1 ? (byte) 43 : (byte) 44;
			sound[len++] = 38;
			} 
		break;	
		
		default:
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
			break;
		}
		
		return len;
	}
	
	/** Encodes the manoeuvre part for Malay. */
	private int encodeMalay(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 32: {
			if(hasDistance || minimal)
				sound[len++] = 34;
			
			// Malay and Indonesian put 20 before the ordinal, the reverse of encodeDefault.
			sound[len++] = 37;
			sound[len++] = 20;
			sound[len++] = (byte) (ev.subtypeA + 11);
		}
		break;

		case 36: {
			int c = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int direction = c != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			sound[len++] = 37;
			// The count is reduced to two words: 39 for 1 and 40 for anything else.
			sound[len++] = direction == 1 ? (byte) 39 : (byte) 40; 
			sound[len++] = 38;
			sound[len++] = c != 0 ? (byte) 28 : (byte) 27;
			} 
		break;	
		
		default:
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
			break;
		}
		
		return len;
	}
	
	
	/** Encodes the manoeuvre part for Indonesian. */
	private int encodeIndonesian(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 32: {
			if(hasDistance || minimal)
				sound[len++] = 34;
			
			// The same order as in encodeMalay: 20 comes before the ordinal.
			sound[len++] = 37;
			sound[len++] = 20;
			sound[len++] = (byte) (ev.subtypeA + 11);
		}
		break;

		case 36: {
			int c = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int direction = c != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			sound[len++] = 37;
			sound[len++] = direction == 1 ? (byte) 39 : (byte) 40; 
			sound[len++] = 38;
			sound[len++] = c != 0 ? (byte) 28 : (byte) 27;
			} 
		break;	
		
		default:
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
			break;
		}
		
		return len;
	}

	/** Encodes the manoeuvre part for Slovenian. */
	private int encodeSlovenian(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 8:
		case 16:
			sound[len++] = 25;
			sound[len++] = direct != 0 ? (byte) 41 : (byte) 42;
			break;
	
		case 20:
		case 24:
			sound[len++] = 25;
			// This gives the same mapping as the type 8/16 branch, written with the condition
			// reversed: direct 1 gives 41.
			sound[len++] = direct == 0 ? (byte) 42 : (byte) 41;
			sound[len++] = 30;
			break;

		case 36: {
			int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			sound[len++] = 37;
			sound[len++] = (byte) (delta + 11);
			sound[len++] = 38;				
			sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
			} 
			break;
			
		default:
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
			break;
		}
		
		return len;
	}
	
	
	
	/** Encodes the manoeuvre part for Croatian. */
	private int encodeCroatian(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 36: {
			int c = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int direction = c != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			// HR opens with 40, speaks 41 for a count of 1 and 42 otherwise, and ends with 44 from
			// the high end or 43 from the low end.
			sound[len++] = 40;
			sound[len++] = direction == 1 ? (byte) 41 : (byte) 42; 
			sound[len++] = 38;
			sound[len++] = c != 0 ? (byte) 44 : (byte) 43;
			} 
		break;	
				
		
		default:
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
			break;
		}
		
		return len;
	}
	
	/**
	 * For type 44 the distance is wrapped as 32, the distance, then 41. Otherwise only the
	 * distance is written, with meters as the short unit.
	 */
	private int encodeOptionalPrefix(byte[] sound, int len, int distance, boolean seventyten) {
		if(seventyten) {
			sound[len++] = 32;
			len = encodeSpeedDigits(sound, len, distance, (byte) 21);
			sound[len++] = 41;
		}
		else {
			len = encodeSpeedDigits(sound, len, distance, (byte) 21);
		}
		
		return len;
	}
	
	/**
	 * Encodes the manoeuvre part for Turkish.
	 */
	private int encodeRoadTail(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, int distance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 4: {
			// TR adds "in" (23) itself before these phrases, because the general prefix in
			// encodeSound excludes TR.
			if(hasDistance) {
				sound[len++] = 23;	
			}
			
			sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
			sound[len++] = 24;
			} 
		break;

		case 8:
		case 16:
			sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
			sound[len++] = 26;
			break;

		case 12:
			if(hasDistance) {
				sound[len++] = 23;	
			}
			
			sound[len++] = 31;
			break;
	
		case 20: 
		case 24:
			sound[len++] = 30;
			sound[len++] = direct != 0 ? (byte) 39 : (byte) 40;
			// The distance goes between the side and 26, and TR adds no "in" here. Example: type
			// 20 at 300 m gives 30, then 39 or 40, then 6, 21, 26.
			if(hasDistance) {
				len = encodeOptionalPrefix(sound, len, distance, false);
			}
			sound[len++] = 26;
			break;

		case 28:
			if(hasDistance) {
				sound[len++] = 23;	
			}
			
			sound[len++] = 29;
			break;
		
		case 32:
			if(hasDistance) {
				sound[len++] = 23;	
			}
			
			sound[len++] = 34;
			sound[len++] = (byte) (ev.subtypeA + 11);
			sound[len++] = 20;
			sound[len++] = 37;
			break;	
		
		case 36: {
			int c = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int direction = c != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			if(hasDistance) {
				sound[len++] = 23;	
			}
				
			// The opener depends on which end is counted: 45 from the high end, 46 from the low
			// end.
			sound[len++] = c != 0 ? (byte) 45 : (byte) 46;
			sound[len++] = (byte) (direction + 11);
			sound[len++] = 38;
			} 
		break;

		case 44:
			// With a distance, the TR prefix already spoke 32 and 41 around it, so 36 is added
			// only when there is no distance.
			if(!hasDistance) {
				sound[len++] = 36;
			}
			break;

		default:
			len = encodeDefault(sound, len, ev, hasDistance, minimal);
			break;
		}
		
		return len;
	}

	/**
	 * Encodes the manoeuvre part shared by most languages.
	 */
	private static int encodeDefault(final byte[] sound, int len, RoadEvent ev, boolean hasDistance, boolean minimal) {
		int direct;
		
		direct = ((ev.getDirection() == 2) ? 1 : 0);

		switch(ev.getEventType()) {
		case 4:
			sound[len++] = 24; // turn
			sound[len++] = direct != 0 ? (byte) 28 : (byte) 27; // right / left
			break;
			
		case 8:
		case 16:
			sound[len++] = 25; // bear
			// Equivalent to direct != 0 ? 28 : 27.
			sound[len++] = direct == 0 ? (byte) 27 : (byte) 28;
			break;

		case 12:
			sound[len++] = 31; // mergeOntoMotorway
			break;
			
		case 20:
		case 24:
			sound[len++] = 25; // bear
			sound[len++] = direct != 0 ? (byte) 28 : (byte) 27;
			sound[len++] = 30; // toExitMotorway
			break;

		case 28:
			sound[len++] = 29; // performU
			break;

		case 32:
			// atRoundabout is spoken only when a distance comes first or the event follows
			// another, so a bare alert starts with 37. subtypeA is used directly as the ordinal
			// here: subtypeA 1 gives 12, "1st".
			if(hasDistance || minimal)
				sound[len++] = 34; // atRoundabout
			
			sound[len++] = 37; // take
			sound[len++] = (byte) (ev.subtypeA + 11); // ordinal
			sound[len++] = 20; // exit
			break;

		case 36: {
			int thresh = (ev.subtypeA + 1 > ((direct != 0 ? 0 : 1) + ev.subtypeB) / 2) ? 1 : 0;
			int delta = thresh != 0 ? (ev.subtypeB - ev.subtypeA) : ev.subtypeA + 1;
			
			sound[len++] = 37; // take
			sound[len++] = (byte) (delta + 11); // ordinal
			sound[len++] = 20; // exit
			sound[len++] = thresh != 0 ? (byte) 28 : (byte) 27;
			} 
			break;

		case 44:
			sound[len++] = hasDistance ? (byte) 32 : (byte) 36; // toDestination / youHaveReachedYourDestination
			break;

		// Event types not listed here, 60 among them, add nothing and return len unchanged.
		case 56:
			sound[len++] = 35; // embarkFerry
			break;
		}
		
		return len;
	}
	
	/**
	 * Encodes a distance as a number sound followed by the given unit sound.
	 */
	private static int encodeSpeedDigits(final byte[] sound, int len, int distance, byte hundred) {
		// Each threshold lies midway between neighbouring spoken values: 40 between 30 and 50, 550
		// between 500 and 600. The distance is therefore rounded to the nearest one. However,
		// everything from 550 to 900 gives 9 ("600"), 901 to 1199 gives 10 and 22, and 1200 up
		// gives 11 and 22. Example: 320 gives 6 ("300") followed by hundred.
		if(distance >= 1200) {
			sound[len++] = 11; // 1.5
			sound[len++] = 22; // kilometer
		}
		else if(distance > 900) {
			sound[len++] = 10; // 1
			sound[len++] = 22; // kilometer
		}
		else if(distance >= 550) {
			sound[len++] = 9;
			sound[len++] = hundred;
		}
		else if(distance >= 450) {
			sound[len++] = 8;
			sound[len++] = hundred;
		}
		else if(distance >= 350) {
			sound[len++] = 7;
			sound[len++] = hundred;
		}
		else if(distance >= 250) {
			sound[len++] = 6;
			sound[len++] = hundred;
		}
		else if(distance >= 175) {
			sound[len++] = 5;
			sound[len++] = hundred;
		}
		else if(distance >= 125) {
			sound[len++] = 4;
			sound[len++] = hundred;								
		}
		else if(distance >= 85) {
			sound[len++] = 3;
			sound[len++] = hundred;								
		}
		else if(distance >= 60) {
			sound[len++] = 2;
			sound[len++] = hundred;								
		}
		else if(distance >= 40) {
			sound[len++] = 1;
			sound[len++] = hundred;								
		}
		else {
			sound[len++] = 0;
			sound[len++] = hundred;								
		}					
		return len;
	}

}
