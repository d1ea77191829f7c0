/*
 * Holds the child views CompositeAdapter finds once by ID for a row and stores as its tag. Any
 * field is null when the row layout lacks that ID.
 */
package se.pridatra.android.client.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder
{
    public View root;
    public ImageView image1;
    public ImageView image2;
    public ImageView arrow1;
    public ImageView buttonImage;
    public ViewGroup imageLayout;
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public Button button1;
    public ViewGroup buttonLayout;
    public CheckBox checkBox1;
    public View selectionMarker;
}
