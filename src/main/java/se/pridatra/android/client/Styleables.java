/*
 * Holds fixed integer attribute arrays, one per styled view, plus four named aliases whose
 * comments give each index's meaning. An alias refers to the same array object as its letter-named
 * field, so an index read through either name gives the same element and a change to one entry
 * shows through both.
 */
package se.pridatra.android.client;

/**
 * Styleable attribute arrays.
 */
public final class Styleables {

	/**
	 * Within every array the values are listed in ascending numeric order.
	 */
	public static final int[] attrSetA = {
		2130771968,
		2130771969,
		2130771970
	};
	public static final int[] attrSetB = {
		2130772041,
		2130772042,
		2130772043,
		2130772044
	};
	/**
	 * Eight entries, aliased by slidingDrawer, so their order must match the eight positions
	 * listed on that alias.
	 */
	public static final int[] attrSetC = {
		2130772033,
		2130772034,
		2130772035,
		2130772036,
		2130772037,
		2130772038,
		2130772039,
		2130772040
	};
	public static final int[] attrSetD = {
		2130772045,
		2130772046
	};
	/**
	 * Three entries, aliased by bottomBarButton: index 0 text appearance, 1 icon, 2 text.
	 */
	public static final int[] attrSetE = {
		16842804,
		16843015,
		16843087
	};
	/**
	 * A single entry, aliased by GlMapView.
	 */
	public static final int[] attrSetF = {
		2130772032
	};
	public static final int[] attrSetG = {
		2130772031
	};
	public static final int[] attrSetH = {
		16843106,
		16843107,
		16843108,
		16843166,
		2130772028
	};
	public static final int[] attrSetI = {
		2130772027
	};
	public static final int[] attrSetJ = {
		2130772025
	};
	public static final int[] attrSetK = {
		2130772030
	};
	/**
	 * Holds both values of attrSetT and the last value of attrSetE among its twelve entries.
	 */
	public static final int[] attrSetL = {
		16842846,
		16842901,
		16842903,
		16842904,
		16843033,
		16843087,
		16843105,
		16843106,
		16843107,
		16843108,
		16843565,
		2130772023
	};
	public static final int[] attrSetM = {
		2130772026
	};
	public static final int[] attrSetN = {
		16843039,
		16843040,
		2130772024
	};
	public static final int[] attrSetO = {
		2130772029
	};
	public static final int[] attrSetP = {
		2130771971,
		2130771972,
		2130771973,
		2130771974,
		2130771975,
		2130771976,
		2130771977,
		2130771978,
		2130771979,
		2130771980,
		2130771981,
		2130771982,
		2130771983,
		2130771984
	};
	public static final int[] attrSetQ = {
		2130772047,
		2130772048,
		2130772049,
		2130772050,
		2130772051,
		2130772052,
		2130772053,
		2130772054,
		2130772055,
		2130772056,
		2130772057,
		2130772058,
		2130772059,
		2130772060
	};
	public static final int[] attrSetR = {
		2130771985,
		2130771986,
		2130771987,
		2130771988
	};
	public static final int[] attrSetS = {
		2130771989,
		2130771990,
		2130771991,
		2130771992,
		2130771993,
		2130771994,
		2130771995,
		2130771996,
		2130771997,
		2130771998,
		2130771999
	};
	/**
	 * Aliased by textAppearance: index 0 text size, 1 text colour.
	 */
	public static final int[] attrSetT = {
		16842901,
		16842904
	};
	public static final int[] attrSetU = {
		2130772007
	};
	public static final int[] attrSetV = {
		2130772018,
		2130772019,
		2130772020,
		2130772021,
		2130772022
	};
	public static final int[] attrSetW = {
		2130772012,
		2130772013,
		2130772014,
		2130772015
	};
	public static final int[] attrSetX = {
		2130772000,
		2130772001,
		2130772002,
		2130772003,
		2130772004,
		2130772005,
		2130772006
	};
	public static final int[] attrSetY = {
		2130772008,
		2130772009,
		2130772010,
		2130772011
	};
	public static final int[] attrSetZ = {
		2130772016,
		2130772017
	};

	/** GLSurfaceViewTouch: 0 multisampling (boolean, on when missing). */
	public static final int[] GlMapView = attrSetF;

	/**
	 * PridatraSlidingDrawer: 0 handle id, 1 content id, 2 orientation, 3 margin, 4 offset, 5 unused,
	 * 6 sounds, 7 animation.
	 */
	public static final int[] slidingDrawer = attrSetC;

	/** BottomBarButton: 0 text appearance (a style), 1 icon (android:button), 2 text. */
	public static final int[] bottomBarButton = attrSetE;

	/** A text appearance style: 0 text size, 1 text colour. */
	public static final int[] textAppearance = attrSetT;
}
