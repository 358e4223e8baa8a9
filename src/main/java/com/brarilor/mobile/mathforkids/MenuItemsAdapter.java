package com.brarilor.mobile.mathforkids;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.dao.Training;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

/**
 * The level grid of one mode: position p is level p + 1, shown as that training's image with the
 * level number on it. A tap hands the level to showFragmentByNumber.
 */
public abstract class MenuItemsAdapter extends BaseAdapter {

    private final Context context;
    private Mode mode;
    private int cellWidth;

    public MenuItemsAdapter(Context context, Mode mode) {
        this.context = context;
        this.mode = mode;
    }

    public abstract void showFragmentByNumber(int level, Mode mode);

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void refreshThumbs() {
        TrainingUtils.refreshTrainingMenuImages(context);
    }

    @Override
    public int getCount() {
        return mode.getNumberOfLevels();
    }

    @Override
    public Training getItem(int position) {
        return TrainingUtils.getTrainings(context).get(TrainingUtils.getAbsoluteLevelNumber(mode.getId(), position + 1));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            cell = new FrameLayout(context);
            // Made once: the grid keeps flags of its own in a cell's layout params.
            cell.setLayoutParams(new AbsListView.LayoutParams(0, 0));
            cell.addView(new ImageView(context));
            TextView number = new TextView(context);
            number.setGravity(Gravity.CENTER);
            number.setTextSize(24);
            number.setTextColor(ContextCompat.getColor(context, R.color.darkText));
            cell.addView(number);
        }
        cell.getLayoutParams().width = cellWidth;
        cell.getLayoutParams().height = cellWidth;
        ((ImageView) cell.getChildAt(0)).setImageResource(getItem(position).getImage());
        ((TextView) cell.getChildAt(1)).setText(String.valueOf(position + 1));
        final Mode cellMode = mode;
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentByNumber(position + 1, cellMode);
            }
        });
        return cell;
    }
}
