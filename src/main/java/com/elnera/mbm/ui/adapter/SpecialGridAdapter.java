/*
 * Lays out items three to a row. Each list row is a TableLayout holding one TableRow with three
 * cells, which the subclass makes through createItemView and fills through getGridView. The row
 * count comes from the size of the stored list, while the cells that get filled depend on
 * getNormalListSize. That method returns 0 here, so a subclass overrides it and keeps it in step
 * with the list it passes to setArrayList.
 */
package com.elnera.mbm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public abstract class SpecialGridAdapter extends BaseAdapter {
    protected Context mContext;

    public SpecialGridAdapter(Context context) {
        mContext = context;
    }

    /**
     * Starts empty, so getCount returns 0 before any list is set. The one-argument constructor
     * leaves it empty.
     */
    private List list = new ArrayList();

    public SpecialGridAdapter(Context context, List list) {
        mContext = context;
        this.list = list;
    }

    /**
     * Ceiling of size divided by three: 7 items give 7/3 + 1 = 3 rows, 6 give 2, and 0 give 0.
     */
    public int getCount() {
        return ((list.size() % 3 == 0) ? (list.size() / 3)
                : (list.size() / 3 + 1));
    }

    /**
     * The number of real items. Cells whose index reaches this value are hidden, so without an
     * override every cell stays invisible.
     */
    public int getNormalListSize() {
        return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Expects the clicked view's tag to be the item position as an Integer.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.itemClick(v, (Integer) v.getTag());
            }
        }
    };

    public interface OnItemClickListener {
        public void itemClick(View v, int position);
    }

    private OnItemClickListener itemClickListener;


    public abstract void getGridView(int position, View view, ViewGroup parent);

    public abstract View createItemView();


    class Holder {
        View itemLayout01;
        View itemLayout02;
        View itemLayout03;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();

            // Built in code once per new row. Stretched columns give each of the three cells an
            // equal share of the width.
            TableLayout tableLayout = new TableLayout(mContext);
            tableLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            tableLayout.setStretchAllColumns(true);

            TableRow tableRow = new TableRow(mContext);

            holder.itemLayout01 = createItemView();
            holder.itemLayout02 = createItemView();
            holder.itemLayout03 = createItemView();

            tableRow.addView(holder.itemLayout01);
            tableRow.addView(holder.itemLayout02);
            tableRow.addView(holder.itemLayout03);

            tableLayout.addView(tableRow);

            convertView = tableLayout;

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();

        }

        // Index of the first item in this row: row 2 covers items 6, 7 and 8.
        int currRow = position * 3;

        // INVISIBLE rather than GONE keeps an empty cell's space, so a last row with one item
        // still shows it in the left third.
        if (currRow < getNormalListSize()) {
            holder.itemLayout01.setVisibility(View.VISIBLE);
            getGridView(currRow, holder.itemLayout01, (ViewGroup) convertView);
        } else {
            holder.itemLayout01.setVisibility(View.INVISIBLE);
        }

        if (currRow + 1 < getNormalListSize()) {
            holder.itemLayout02.setVisibility(View.VISIBLE);
            getGridView(currRow + 1, holder.itemLayout02,
                    (ViewGroup) convertView);
        } else {
            holder.itemLayout02.setVisibility(View.INVISIBLE);
        }

        if (currRow + 2 < getNormalListSize()) {
            holder.itemLayout03.setVisibility(View.VISIBLE);
            getGridView(currRow + 2, holder.itemLayout03, (ViewGroup) convertView);
        } else {
            holder.itemLayout03.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public List getArrayList() {
        return list;
    }

    /**
     * Does not notify observers, so the caller must call notifyDataSetChanged itself, as
     * UserGiftCountAdapter does.
     */
    public void setArrayList(List list) {
        this.list = list;
    }

}
