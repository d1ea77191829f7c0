package se.pridatra.android.client.report;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/** contains available report types and associations */
public enum ReportType
{
    /** first entry actually represents main menu */
    MENU(0, -1, 0, null, 0),
    /**
     * typeId doubles as the bit index for menu masks and as the list row id, so ids must stay
     * unique and below 31.
     */
    SPEED_LIMIT(1, R.layout.report_speed_limit, R.string.MENU_CATEGORY1, "icon_report_speed_limit", R.string.ERROR_CHOICE1),
    TURN_RESTRICTION(2, R.layout.report_turn_restriction, R.string.MENU_CATEGORY2, "icon_report_turn_not_allowed",  R.string.ERROR_CHOICE2),
    MAP_ISSUE(3, R.layout.report_map_issue, R.string.MENU_CATEGORY3, "icon_report_map_issues", R.string.ERROR_CHOICE3),;

    private final int typeId, layoutId, titleId, errorTextId;
    private final String iconName;

    private ReportType(int typeId, int layoutId, int titleId, String iconName, int errorTextId) {
        this.typeId = typeId;
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.iconName = iconName;
        this.errorTextId = errorTextId;
    }
    /** return the report type id */
    public final int getTypeId() {
        return typeId;
    }

    /** return the layout id associated with this report type */
    public final int getLayoutId() {
        return layoutId;
    }

    /** return true if this type is defined in the supplied mask */
    public final boolean isInMask(final int mask) {
        // For example, SPEED_LIMIT with typeId 1 tests bit 2, and a mask of 14 enables all three
        // report screens.
        return ((1L << typeId) & mask) != 0L;
    }

    /** attempts to resolve a report type from an id value */
    public static ReportType fromId(final int typeId) {
        for (ReportType type : values()) {
            if (type.typeId == typeId)
                return type;
        }
        return null;
    }

    /** combine all available report types into a mask */
    public static int combinedMask() {
        // Includes MENU's bit 1, which setupMenu ignores.
        int mask = 0;
        for (ReportType type : values())
            mask |= (1 << type.typeId);
        return mask;
    }

    /** return resource name for the menu icon associated with this report type */
    public final String getIconName() {
        return iconName;
    }

    /** return the resourceId for the title displayed in report typ menu */
    public final int getTitleId() {
        return titleId;
    }

    public final int getErrorTextId() {
        return errorTextId;
    }
}
