/*
 * Collects the groups reply as the JSON parser streams values into it. Context 1 supplies the
 * result string and context 2 the time and error fields. Every value in context 3 is appended as a
 * group id. Ending the context-1 object pops this handler off the parser.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonValueReader;

class GroupsResponse extends ApiResponse {

    public VectorArray<String> groupIds;

    public GroupsResponse() {
        super();

        // initialize
        groupIds = new VectorArray<String>();
    }

    @Override
    public boolean value(int context, JsonValueReader r) {
        switch (context) {
            case 1: {
                if (currentName.equals("result")) {
                    result = r.getString(true);
                }
            }
            break;

            case 2: {
                if (currentName.equals("time")) {
                    time = r.getLong();
                }
                else if (currentName.equals("error")) {
                    error = r.getString(true);
                }
                else if (currentName.equals("error_detail")) {
                    errorDetail = r.getString(true);
                }
            }
            break;

            // The name is not checked here, so each string in this context becomes one group id in
            // arrival order, and duplicates are kept.
            case 3: {
                String key = r.getString(true);
                groupIds.addElement(key);
            }
            break;
        
            default:
            break;
        }
        return true;
    }

    @Override
    public boolean endObject(int context) {
        if (context == 1) {
            parser.popHandler();
        }
        return true;
    }
}
