/*
 * Contact filter that accepts every invite; it keeps the picker it was built with but never reads
 * it.
 */
package com.briroto.android.kit.send.controls;

import com.briroto.android.api.Invite;

class AcceptAllContactFilter implements ContactFilter {
    final ContactPicker picker;    
    
    AcceptAllContactFilter(ContactPicker picker) {
        this.picker = picker;
    }
    
    @Override
    public boolean accept(Invite item) {
        return true;
    }
}
