package com.zalvenor.myoutfits.adapters;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.utilities.ResourcesUtils;

import java.util.List;

/**
 * List of options of which one is the selected one: its row is shown bold in the theme's
 * appColorPrimary, the other rows in the list's normal text style.
 */
public class SingleChoiceHighlightedAdapter extends BaseAdapter {

    private final List<String> items;
    private int selectedItem = -1;

    public SingleChoiceHighlightedAdapter(List<String> items) {
        this.items = items;
    }

    /**
     * Highlights the row at the position and redraws the list
     */
    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // The row's own text colours, put back when a recycled highlighted row shows another item.
            textView.setTag(textView.getTextColors());
        } else {
            textView = (TextView) convertView;
        }

        textView.setText(getItem(position));
        if (position == selectedItem) {
            textView.setTextColor(ResourcesUtils.getAttributedColor(parent.getContext(), R.attr.appColorPrimary));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textView.setTextColor((ColorStateList) textView.getTag());
            textView.setTypeface(Typeface.DEFAULT);
        }
        return textView;
    }
}
