package com.briroto.android.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.briroto.android.api.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The clearable field: its clear button, read-only modes, and what it hands on to the inner field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClearableEditTextTest {
    private ClearableEditText field;
    private ImageButton clear;

    @Before
    public void create() {
        field = new ClearableEditText(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Briroto));
        clear = (ImageButton) field.getChildAt(2);
    }

    @Test
    public void theClearButtonEmptiesTheFieldAndWatchersHearIt() {
        final List<String> seen = new ArrayList<>();
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        });

        field.setText("Home");
        assertEquals("the cursor goes after the text", 4, field.getEditText().getSelectionStart());
        assertTrue(clear.performClick());
        assertEquals("", field.getText().toString());
        assertEquals(List.of("Home", ""), seen);
        assertSame(field.getEditText(), field.findViewById(R.id.briroto_cet_edit));
    }

    @Test
    public void readOnlyKeepsTheClearButtonOnlyWhenAsked() {
        field.setText("Office");
        field.setReadOnly(true, true);
        assertFalse(field.getEditText().isEnabled());
        assertTrue(clear.isEnabled());
        clear.performClick();
        assertEquals("", field.getText().toString());

        field.setText("Office");
        field.setReadOnly(true, false);
        assertFalse(clear.isEnabled());
        assertFalse(clear.isClickable());
    }

    @Test
    public void theTextRunsBetweenTheTwoIcons() {
        ImageView search = (ImageView) field.getChildAt(1);
        EditText edit = field.getEditText();
        assertEquals(search.getDrawable().getIntrinsicWidth(), edit.getPaddingLeft());
        assertEquals(clear.getDrawable().getIntrinsicWidth(), edit.getPaddingRight());
        assertTrue(edit.isFocusable());
    }

    @Test
    public void twoFieldsInOneLayoutEachGetTheirOwnTextBack() {
        LinearLayout before = twoFields(), after = twoFields();
        ((ClearableEditText) before.getChildAt(0)).setText("Home");
        ((ClearableEditText) before.getChildAt(1)).setText("Office");
        SparseArray<Parcelable> state = new SparseArray<>();
        before.saveHierarchyState(state);
        after.restoreHierarchyState(state);
        assertEquals("Home", ((ClearableEditText) after.getChildAt(0)).getText().toString());
        assertEquals("Office", ((ClearableEditText) after.getChildAt(1)).getText().toString());
    }

    /** A screen's layout holding two clearable fields, each with its own id. */
    private LinearLayout twoFields() {
        LinearLayout layout = new LinearLayout(field.getContext());
        for (int id = 1; id <= 2; id++) {
            ClearableEditText each = new ClearableEditText(field.getContext());
            each.setId(id);
            layout.addView(each);
        }
        return layout;
    }
}
