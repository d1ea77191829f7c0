package se.pridatra.core.api;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The string resource of each text number the program looks up (AppServices.strings); 0 where
 * the program has no text for the number.
 */
public final class ResourceIds {

	public static final int[] ids = new int[1148];

	static {
		ids[22] = R.string.text_22;
		ids[23] = R.string.text_23;
		ids[24] = R.string.text_24;
		ids[87] = R.string.text_87;
		ids[88] = R.string.text_88;
		ids[89] = R.string.text_89;
		ids[90] = R.string.text_90;
		ids[91] = R.string.text_91;
		ids[92] = R.string.text_92;
		ids[93] = R.string.text_93;
		ids[103] = R.string.text_103;
		ids[104] = R.string.text_104;
		ids[105] = R.string.text_105;
		ids[106] = R.string.text_106;
		ids[107] = R.string.text_107;
		ids[108] = R.string.text_108;
		ids[109] = R.string.text_109;
		ids[110] = R.string.text_110;
		ids[111] = R.string.text_111;
		ids[112] = R.string.text_112;
		ids[113] = R.string.text_113;
		ids[114] = R.string.text_114;
		ids[125] = R.string.text_125;
		ids[135] = R.string.text_135;
		ids[138] = R.string.text_138;
		ids[139] = R.string.text_139;
		ids[141] = R.string.text_141;
		ids[142] = R.string.text_142;
		ids[330] = R.string.text_330;
		ids[331] = R.string.text_331;
		ids[350] = R.string.text_350;
		ids[351] = R.string.text_351;
		ids[356] = R.string.text_356;
		ids[609] = R.string.text_609;
		ids[667] = R.string.text_667;
		ids[734] = R.string.text_734;
		ids[805] = R.string.text_805;
		ids[841] = R.string.text_841;
		ids[854] = R.string.text_854;
		ids[856] = R.string.text_856;
		ids[873] = R.string.text_873;
		ids[884] = R.string.text_884;
		ids[898] = R.string.text_898;
		ids[905] = R.string.text_905;
		ids[912] = R.string.text_912;
		ids[913] = R.string.text_913;
		ids[931] = R.string.text_931;
		ids[932] = R.string.text_932;
		ids[990] = R.string.text_990;
		ids[991] = R.string.text_991;
		ids[1121] = R.string.text_1121;
		ids[1122] = R.string.text_1122;
		ids[1123] = R.string.text_1123;
		ids[1124] = R.string.text_1124;
		ids[1125] = R.string.text_1125;
		ids[1126] = R.string.text_1126;
		ids[1127] = R.string.text_1127;
		ids[1128] = R.string.text_1128;
		ids[1129] = R.string.text_1129;
		ids[1130] = R.string.text_1130;
		ids[1131] = R.string.text_1131;
		ids[1147] = R.string.text_1147;
	}

	private ResourceIds() {
	}
}
