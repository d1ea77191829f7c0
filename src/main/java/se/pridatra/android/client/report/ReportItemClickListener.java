/*
 * Turns a tap on the report menu into a screen switch by resolving the item's id to a ReportType
 * and passing it to ReportComponent.showType.
 */
package se.pridatra.android.client.report;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/** listens for menu item clicks and performs an appropriate action */
final class ReportItemClickListener implements AdapterView.OnItemClickListener {

    final ReportComponent component;

    ReportItemClickListener(final ReportComponent component) {
        this.component = component;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // An id that matches no ReportType is only logged, and the screen stays as it is.
        ReportType type = ReportType.fromId((int)id);
        if (type != null)
            component.showType(type);
        else
            Log.e("ReportComponent", "Invalid id value " + id);
    }
}
