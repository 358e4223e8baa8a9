/*
 * Builds the main menu: a vertical strip of mode tabs on the left and a grid of level cells for
 * the current mode on the right. initMenuFragmentUi creates the grid adapter, wires the tabs to
 * MainActivity's current mode, and then sizes both halves from the display width. Tapping a tab
 * changes the mode in MainActivity and in the adapter. Tapping a cell starts training for that
 * mode and level unless saved progress keeps the level locked.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.MenuItemsAdapter;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.brarilor.mobile.mathforkids.utils.ImageUtils;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment {

    private static final String SCREEN_NAME = "Menu";
    private MainActivity mainActivity;
    /**
     * Holds the children of leftMenu in layout order; position i stands for the mode with id i +
     * 1.
     */
    private List<FrameLayout> leftMenuItems = new ArrayList<>();
    private GridView mainMenuGW;
    private MenuItemsAdapter menuItemsAdapter;
    private LinearLayout leftMenu;
    private ScrollView leftScroll;
    private View rootView;
    /**
     * A quarter of the display width, set in initMenuFragmentUi before setColumnWidth reads it.
     */
    private int columnWidth;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        leftMenu = rootView.findViewById(R.id.left_menu);

        initMenuFragmentUi();

        mainActivity.showToolbar(FragmentId.MENU_FRAGMENT);
        mainActivity.sendScreenView(SCREEN_NAME);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each left tab is made a square exactly one column wide.
     */
    private void resizeLeftMenu() {
        for (FrameLayout menuItem : leftMenuItems) {
            menuItem.getLayoutParams().width = columnWidth;
            menuItem.getLayoutParams().height = columnWidth;
        }
    }

    private void setColumnWidth() {
        resizeLeftMenu();

        // Grid cells are 20 dp narrower than a column, which leaves spacing between them; the
        // adapter needs the same width for its cells, and notifyDataSetChanged redraws the
        // existing cells at that width.
        mainMenuGW.setColumnWidth(columnWidth - ImageUtils.dpToPx(20, getResources()));
        menuItemsAdapter.setCellWidth(columnWidth - ImageUtils.dpToPx(20, getResources()));
        menuItemsAdapter.notifyDataSetChanged();
    }

    private void getLeftMenuIcons() {
        // Clearing first stops the list from growing twice as long when the view is rebuilt.
        leftMenuItems.clear();
        for (int i = 0; i < leftMenu.getChildCount(); i++) {
            leftMenuItems.add((FrameLayout) leftMenu.getChildAt(i));
        }
        leftMenuItems.get(0).setBackgroundResource(R.drawable.menu_item_selected);

    }

    private void selectLeftMenuItem() {
        getLeftMenuIcons();
        // Mode ids start at 1 while list positions start at 0, so mode id 1 maps to the first tab;
        // scrolling is requested so the preselected tab comes into view.
        selectLeftMenuItemUiChange(leftMenuItems.get(mainActivity.getMode().getId() - 1), true);

        for (final FrameLayout menuItem : leftMenuItems) {
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.vibrate();
                    selectLeftMenuItemUiChange(menuItem, false);
                    // indexOf + 1 turns the tab's position back into a mode id, so the third tab
                    // selects mode id 3; the grid then scrolls back to its first cell for the new
                    // mode.
                    mainActivity.setMode(Mode.getModeById((leftMenuItems.indexOf(menuItem) + 1)));
                    menuItemsAdapter.setMode(mainActivity.getMode());
                    menuItemsAdapter.notifyDataSetChanged();
                    mainMenuGW.smoothScrollToPosition(0);
                }
            });
        }
    }

    private void selectLeftMenuItemUiChange(final FrameLayout menuItem, boolean needScroll) {
        menuItem.setBackgroundResource(R.drawable.menu_item_selected);
        for (int i = 0; i < leftMenuItems.size(); i++) {
            if (i != leftMenuItems.indexOf(menuItem)) {
                leftMenuItems.get(i).setBackgroundResource(0);
            }
        }
        // getTop is only valid after layout, so the scroll waits for the next global layout pass,
        // and the listener removes itself so it runs once. The API check picks the removal method
        // the device has; the newer name exists from Jelly Bean on.
        if (needScroll) {
            leftScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        leftScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        leftScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    leftScroll.scrollTo(0, menuItem.getTop());
                }
            });
        }
    }

    private void initGridView() {
        menuItemsAdapter = new MenuItemsAdapter(getContext(), mainActivity.getMode()) {

            @Override
            public void showFragmentByNumber(int index, Mode mode) {
                int levelOpen = PreferenceUtils.getModeProgress(MenuFragment.this.getContext(), mode.getId());
                boolean isPurchase = true;
                // A cell is refused only for a purchased mode, only while openAllLevels is off,
                // and only when its absolute level number lies beyond the first level's number
                // plus the saved progress. A refused tap does nothing at all; any other tap
                // vibrates and opens training.
                if (mode.isPurchased() && !CommonUtils.openAllLevels &&
                        TrainingUtils.getAbsoluteLevelNumber(mode.getId(), index) >
                                TrainingUtils.getAbsoluteLevelNumber(mode.getId(), 0) + levelOpen) {
                    isPurchase = false;
                }

                if (isPurchase) {
                    mainActivity.vibrate();
                    if (mode != Mode.COM_SIGNLE_DIGIT) {
                        TrainingFragment trainingFragment = (TrainingFragment) mainActivity.getFragment(FragmentId.TRAINING_FRAGMENT);
                        trainingFragment.configure(mode, index);
                        mainActivity.showFragment(FragmentId.TRAINING_FRAGMENT, trainingFragment);
                    } else {
                        CompareTrainingFragment compareTrainingFragment = new CompareTrainingFragment();
                        compareTrainingFragment.configure(index);
                        mainActivity.showFragment(FragmentId.COMPARE_TRAINING_FRAGMENT, compareTrainingFragment);
                    }
                }
            }
        };

        mainMenuGW.setAdapter(menuItemsAdapter);
    }

    /**
     * Thumbnails are always refreshed, but the grid is redrawn only for a purchased mode other
     * than DIGITS_1_3.
     */
    public void refreshIcons() {
        menuItemsAdapter.refreshThumbs();
        if (mainActivity.getMode() != Mode.DIGITS_1_3 && mainActivity.getMode().isPurchased()) {
            menuItemsAdapter.notifyDataSetChanged();
        }
    }

    private void initMenuFragmentUi() {
        mainMenuGW = rootView.findViewById(R.id.menu_items);
        leftScroll = rootView.findViewById(R.id.scroll_left);

        // The adapter has to exist before setColumnWidth, which sizes its cells.
        initGridView();
        selectLeftMenuItem();

        // Example: on a 1080 px wide screen each column is 270 px, the grid gets the remaining 810
        // px, and each grid cell is 270 px minus 20 dp.
        columnWidth = ImageUtils.getDisplayWidth() / 4;
        mainMenuGW.getLayoutParams().width = ImageUtils.getDisplayWidth() - columnWidth;
        setColumnWidth();
    }

}
