/*
 * Sizes and fills the game's views from the physical display, read from the system-wide display
 * metrics with the long side treated as width and the short side as height, so results do not
 * depend on orientation. The screen-setup methods derive popup, helper, button, grid and text
 * sizes from those two numbers. They write the sizes straight into each view's existing layout
 * params, so every view passed in must already have layout params. The drawing methods walk a
 * container's child ImageViews by index and show, resize or collapse each one by comparing its
 * position with the given counts. The remaining methods map numbers to drawable ids, convert
 * between px, dp and sp, detect a tablet from the screen diagonal, and decode background bitmaps
 * downsampled to the screen size.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.dao.Mode;

public class ImageUtils {

    /**
     * Returns the longer display side in pixels, whatever the current orientation. For example,
     * 1080x1920 and 1920x1080 both give 1920.
     */
    public static int getDisplayWidth() {
        return Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    /**
     * Returns the shorter display side in pixels, so it is the landscape height. Header, footer
     * and ground sizes are all derived from it.
     */
    public static int getDisplayHeight() {
        return Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    private static int getHeaderHeight() {
        return (int) (getDisplayHeight() * 0.5);
    }

    private static int getFooterHeight() {
        return (int) (getDisplayHeight() * 0.5);
    }

    /**
     * Ten percent of the footer, which is itself half the short side.
     */
    private static int getGroundSize() {
        return (int) (getFooterHeight() * 0.1);
    }

    /**
     * Sizes the training screen for the given mode. Every view must already have layout params,
     * because they are changed in place.
     */
    public static void setTrainingLayers(LinearLayout header, LinearLayout footer, LinearLayout ground, ImageView helper, ImageView helperPopup, TextView digit, ImageView helperPopupUp, TextView digitUp, ImageView responsePopup, LinearLayout responseBtns, Mode mode) {
        int cWidth = ImageUtils.getDisplayWidth();
        int headerHeight = ImageUtils.getHeaderHeight();

        int popupHeight;
        int popupWidth;
        int helperSize;
        int buttonSize;
        int digitSize;

        // Each mode listed here hides the ground. Any mode not listed keeps the visibility set by
        // the layout.
        switch (mode) {
            case SUB_SIGNLE_DIGIT:
            case ADD_SIGNLE_DIGIT:
            case DIGITS_1_9:
            case DIGITS_7_9:
                ground.setVisibility(View.GONE);
                break;
            case REVERSE_ORDER_ZERO:
            case DIGITS_10_20:
                ground.setVisibility(View.GONE);
                break;
            case DIGITS_1_3:
                ground.setVisibility(View.GONE);
                break;
            case DIGITS_4_6:
                ground.setVisibility(View.GONE);
                break;
        }

        // Traced on a 1920x1080 screen, the single-digit modes give a header of 648, popup
        // 411x316, helper 274 and buttons (1920-274-411)/5 = 247.
        switch (mode) {
            case SUB_SIGNLE_DIGIT:
            case ADD_SIGNLE_DIGIT:
                header.getLayoutParams().height = (int) (headerHeight * 1.2);
                popupWidth = (int) (cWidth * 1.5 / 7);
                popupHeight = (int) (popupWidth / 1.3);
                // Integer division, so 1920/7 gives 274.
                helperSize = cWidth / 7;
                buttonSize = (cWidth - helperSize - popupWidth) / 5;
                digitSize = ImageUtils.pxToSp((int) (popupHeight * 0.4));
                break;
            case REVERSE_ORDER_ZERO:
            case DIGITS_10_20:
                header.getLayoutParams().height = (int) (headerHeight * 1.2);
                popupWidth = (int) (cWidth * 1.5 / 7);
                popupHeight = (int) (popupWidth / 1.3);
                helperSize = cWidth / 6;
                buttonSize = (cWidth - helperSize - popupWidth) / 5;
                digitSize = ImageUtils.pxToSp((int) (popupHeight * 0.4));
                break;
            // For any other mode, the default gives a popup of 480x369, helper 320 and buttons
            // (1920-320-480)/4 = 280. The digit text height is half the popup height here, not
            // 0.4.
            default:
                // The ground is resized only when the first switch left it visible.
                if (ground.getVisibility() == View.VISIBLE) {
                    // 1080*0.5*0.1 = 54 px.
                    ground.getLayoutParams().height = ImageUtils.getGroundSize();
                }
                header.getLayoutParams().height = headerHeight;
                popupWidth = (int) (cWidth * 1.5 / 6);
                popupHeight = (int) (popupWidth / 1.3);
                helperSize = cWidth / 6;
                buttonSize = (cWidth - helperSize - popupWidth) / 4;
                digitSize = ImageUtils.pxToSp((int) (popupHeight * 0.5));
                break;
        }
        // The sp text size is also used as a pixel count for the top padding, at four fifths of
        // it.
        digit.setPadding(0, digitSize * 4 / 5, 0, 0);
        digit.setTextSize(digitSize);
        digitUp.setTextSize(digitSize);
        digitUp.setPadding(0, digitSize * 4 / 5, 0, 0);

        helper.getLayoutParams().width = helperSize;
        helper.getLayoutParams().height = helperSize;
        helperPopup.getLayoutParams().width = popupWidth;
        helperPopup.getLayoutParams().height = popupHeight;
        helperPopupUp.getLayoutParams().width = popupWidth;
        helperPopupUp.getLayoutParams().height = popupHeight;
        responsePopup.getLayoutParams().width = popupWidth;
        responsePopup.getLayoutParams().height = popupHeight;
        // Each child of the button row becomes a square of buttonSize, but only while the row is
        // visible. A hidden row keeps its old sizes.
        if (responseBtns.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < responseBtns.getChildCount(); i++) {
                responseBtns.getChildAt(i).getLayoutParams().width = buttonSize;
                responseBtns.getChildAt(i).getLayoutParams().height = buttonSize;
            }
        }
    }

    /**
     * Sizes the compare screen entirely from the short display side. Each grid must hold at least
     * nine ImageView children, otherwise the loops below fail on a null or mistyped child.
     */
    public static void setCompareTrainingLayers(ImageView compareFirstPopup, ImageView compareSecondPopup, TextView digit1, TextView digit2, ImageView helperIco, GridLayout glFirst, GridLayout glSecond, ImageView btnLess, ImageView btnMore, ImageView btnEquals) {
        int displayHeight = ImageUtils.getDisplayHeight();
        //Меняем размеры элементов в соответствии с высотой экрана

        int compareDigitHeight = (int) (displayHeight / 2.5); // высота ячеек формул
        compareFirstPopup.getLayoutParams().height = compareDigitHeight;
        compareSecondPopup.getLayoutParams().height = compareDigitHeight;

        compareFirstPopup.getLayoutParams().width = compareDigitHeight;
        compareSecondPopup.getLayoutParams().width = compareDigitHeight;
        helperIco.getLayoutParams().width = (int) (displayHeight * 1.5 / 5);
        helperIco.getLayoutParams().height = (int) (displayHeight * 1.5 / 5);
        int gridSize = displayHeight / 2;
        glFirst.getLayoutParams().width = gridSize;
        glFirst.getLayoutParams().height = gridSize;

        glSecond.getLayoutParams().width = gridSize;
        glSecond.getLayoutParams().height = gridSize;

        btnLess.getLayoutParams().width = displayHeight / 5;
        btnLess.getLayoutParams().height = displayHeight / 5;
        btnMore.getLayoutParams().width = displayHeight / 5;
        btnMore.getLayoutParams().height = displayHeight / 5;
        btnEquals.getLayoutParams().width = displayHeight / 5;
        btnEquals.getLayoutParams().height = displayHeight / 5;

        int digitSize = ImageUtils.pxToSp((int) (compareDigitHeight * 0.6));
        digit1.setTextSize(digitSize);
        digit2.setTextSize(digitSize);
        digit1.setPadding(0, digitSize * 4 / 5, 0, 0);
        digit2.setPadding(0, digitSize * 4 / 5, 0, 0);

        // Fills each grid as 3x3 square cells, taking 5 px off each cell. For a 540 grid, 540/3-5
        // = 175.
        for (int i = 0; i < 9; i++) {
            ImageView mushroom = (ImageView) glFirst.getChildAt(i);
            mushroom.getLayoutParams().width = gridSize / 3 - 5;
            mushroom.getLayoutParams().height = gridSize / 3 - 5;
        }

        for (int i = 0; i < 9; i++) {
            ImageView mushroom = (ImageView) glSecond.getChildAt(i);
            mushroom.getLayoutParams().width = gridSize / 3 - 5;
            mushroom.getLayoutParams().height = gridSize / 3 - 5;
        }
    }

    /**
     * A filled slot gets the mode's picture and size, while an empty slot loses its background.
     * Modes not listed in the switch leave a filled slot unchanged.
     */
    private static void setItemImage(ImageView imageView, boolean filled, Mode mode) {
        if (filled) {
            switch (mode) {
                case DIGITS_1_9:
                    // For DIGITS_1_9 on a 1920 long side, the slot is 192 wide and 384 tall.
                    imageView.getLayoutParams().width = ImageUtils.getDisplayWidth() / 10;
                    imageView.getLayoutParams().height = imageView.getLayoutParams().width * 2;
                    imageView.setBackgroundResource(R.drawable.apple);
                    break;
                case DIGITS_1_3:
                    imageView.getLayoutParams().width = ImageUtils.getDisplayWidth() / 4;
                    imageView.getLayoutParams().height = ImageUtils.getDisplayWidth() / 4;
                    imageView.setBackgroundResource(R.drawable.carrot);
                    break;
                case DIGITS_7_9:
                    imageView.getLayoutParams().width = ImageUtils.getDisplayWidth() / 10;
                    imageView.getLayoutParams().height = imageView.getLayoutParams().width * 2;
                    imageView.setBackgroundResource(R.drawable.bone);
                    break;
                case DIGITS_4_6:
                    imageView.getLayoutParams().width = ImageUtils.getDisplayWidth() / 7;
                    imageView.getLayoutParams().height = imageView.getLayoutParams().width * 2;
                    imageView.setBackgroundResource(R.drawable.honey);
                    break;
                case REVERSE_ORDER_ZERO:
                    imageView.getLayoutParams().width = ImageUtils.getDisplayWidth() / 10;
                    imageView.getLayoutParams().height = (int) (1.5 * imageView.getLayoutParams().width);
                    imageView.setBackgroundResource(R.drawable.acorn);
                    break;
                case DIGITS_10_20:
                    imageView.getLayoutParams().width = ImageUtils.getDisplayWidth() / 11;
                    imageView.getLayoutParams().height = imageView.getLayoutParams().width;
                    imageView.setBackgroundResource(R.drawable.cookie);
                    break;
            }
        } else {
            imageView.setBackgroundResource(0);
            // In DIGITS_10_20, empty slots keep their size and only lose their picture. Every
            // other mode collapses them to 0x0.
            if (mode != Mode.DIGITS_10_20) {
                imageView.getLayoutParams().width = 0;
                imageView.getLayoutParams().height = 0;
            }
        }
    }

    /**
     * A status of 0 collapses the view, 1 shows imgRes1 and 2 shows imgRes2. Any other status
     * leaves the view untouched. Width is a tenth of the long side and height is width times
     * ratio.
     */
    private static void setIllustrationImage(ImageView img, int status, int imgRes1, int imgRes2, double ratio) {

        int width = ImageUtils.getDisplayWidth() / 10;
        int height = (int) (width * ratio);
        switch (status) {
            case 0:
                img.setBackgroundResource(0);
                img.getLayoutParams().width = 0;
                img.getLayoutParams().height = 0;
                break;
            case 1:
                img.getLayoutParams().width = width;
                img.getLayoutParams().height = height;
                img.setBackgroundResource(imgRes1);
                break;
            case 2:
                img.getLayoutParams().width = width;
                img.getLayoutParams().height = height;
                img.setBackgroundResource(imgRes2);
                break;
        }
    }


    /**
     * Fills child slots 0 to first-1 and empties slots first to total-1. Children from index total
     * onward are not touched, and the layout needs at least total children. For example, first=3
     * and total=9 fills 3 slots and empties 6.
     */
    public static void drawItemsForCounting(LinearLayout layout, int first, int total, Mode mode) {
        ImageView layoutItem;
        for (int i = 0; i < total; i++) {
            layoutItem = (ImageView) layout.getChildAt(i);
            if (i < first) {
                setItemImage(layoutItem, true, mode);
            } else {
                setItemImage(layoutItem, false, mode);
            }
            layoutItem.invalidate();
        }
    }

    /**
     * Uses the first layout for indices 0 to 9 and the second for 10 upward, so index 13 lands on
     * child 3 of layout2.
     */
    public static void drawItemsForCounting2Lines(LinearLayout layout1, LinearLayout layout2, int first, int total, Mode mode) {

        // First narrows the second row's first ten children to an eleventh of the long side, so
        // layout2 must have at least ten children.
        for (int i = 0; i < 10; i++) {
            layout2.getChildAt(i).getLayoutParams().width = ImageUtils.getDisplayWidth() / 11;
        }
        ImageView layoutItem;
        for (int i = 0; i < total; i++) {
            if (i < 10) {
                layoutItem = (ImageView) layout1.getChildAt(i);
            } else {
                layoutItem = (ImageView) layout2.getChildAt(i - 10);
            }
            if (i < first) {
                setItemImage(layoutItem, true, mode);
            } else {
                setItemImage(layoutItem, false, mode);
            }
            layoutItem.invalidate();
        }
    }

    /**
     * Splits every child into three runs. For example, with firstStatus 2, secondStatus 3 and
     * seven children, children 0-1 show imgId, 2-4 show imgId2 and 5-6 collapse.
     */
    public static void drawIllustrations(LinearLayout layout, int firstStatus, int secondStatus, int imgId, int imgId2, double ratio) {
        ImageView layoutItem;
        for (int i = 0; i < layout.getChildCount(); i++) {
            layoutItem = (ImageView) layout.getChildAt(i);
            if (i < firstStatus) {
                // рисуем первое из пары
                setIllustrationImage(layoutItem, 1, imgId, imgId2, ratio);
            } else if (i >= firstStatus && i < (firstStatus + secondStatus)) {
                // рисуем второе из пары
                setIllustrationImage(layoutItem, 2, imgId, imgId2, ratio);
            } else {
                // убираем ненужные
                setIllustrationImage(layoutItem, 0, imgId, imgId2, ratio);
            }
            layoutItem.invalidate();
        }
    }

    /**
     * Maps 0 to 20 to its button drawable. Any other value returns 0.
     */
    public static int getDigitImage(int digit) {
        int res = 0;
        switch (digit) {
            case 0:
                res = R.drawable.btn_0;
                break;
            case 1:
                res = R.drawable.btn_1;
                break;
            case 2:
                res = R.drawable.btn_2;
                break;
            case 3:
                res = R.drawable.btn_3;
                break;
            case 4:
                res = R.drawable.btn_4;
                break;
            case 5:
                res = R.drawable.btn_5;
                break;
            case 6:
                res = R.drawable.btn_6;
                break;
            case 7:
                res = R.drawable.btn_7;
                break;
            case 8:
                res = R.drawable.btn_8;
                break;
            case 9:
                res = R.drawable.btn_9;
                break;
            case 10:
                res = R.drawable.btn_10;
                break;
            case 11:
                res = R.drawable.btn_11;
                break;
            case 12:
                res = R.drawable.btn_12;
                break;
            case 13:
                res = R.drawable.btn_13;
                break;
            case 14:
                res = R.drawable.btn_14;
                break;
            case 15:
                res = R.drawable.btn_15;
                break;
            case 16:
                res = R.drawable.btn_16;
                break;
            case 17:
                res = R.drawable.btn_17;
                break;
            case 18:
                res = R.drawable.btn_18;
                break;
            case 19:
                res = R.drawable.btn_19;
                break;
            case 20:
                res = R.drawable.btn_20;
                break;
        }

        return res;
    }

    /**
     * Maps 1 to 9 to its animated drawable. 0 and any value outside that range return 0.
     */
    public static int getAnimatedDigit(int digit) {
        int res = 0;
        switch (digit) {
            case 1:
                res = R.drawable.gif1;
                break;
            case 2:
                res = R.drawable.gif2;
                break;
            case 3:
                res = R.drawable.gif3;
                break;
            case 4:
                res = R.drawable.gif4;
                break;
            case 5:
                res = R.drawable.gif5;
                break;
            case 6:
                res = R.drawable.gif6;
                break;
            case 7:
                res = R.drawable.gif7;
                break;
            case 8:
                res = R.drawable.gif8;
                break;
            case 9:
                res = R.drawable.gif9;
                break;
        }

        return res;
    }

    /**
     * Divides by the given resources' density and truncates. At density 2.625, 100 px gives 38 dp.
     */
    public static int pxToDp(int px, Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int dp = (int) (px / displayMetrics.density);
        return dp;
    }

    public static int dpToPx(int dp, Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    /**
     * Uses the system scaledDensity, which includes the user's font scale, and truncates the
     * result. At 3.0, 126 px gives 42 sp.
     */
    public static int pxToSp(int px) {
        float sScaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        int sp = (int) (px / sScaledDensity);
        return sp;
    }

    /**
     * Makes the view a square of the long side divided by divider. A divider of 0 throws an
     * ArithmeticException.
     */
    public static void setButtonSize(View button, int divider) {
        button.getLayoutParams().height = ImageUtils.getDisplayWidth() / divider;
        button.getLayoutParams().width = ImageUtils.getDisplayWidth() / divider;
    }

    /**
     * Computes the physical diagonal in inches from pixels divided by dpi. For example, 1920x1080
     * at 320 dpi is 6 by 3.375, a diagonal of about 6.88, so it is not a tablet.
     */
    public static boolean isTablet() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        return size >= 6.95;
    }

    public static Bitmap decodeBitmapForBackground(Resources res, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only outWidth and outHeight, without allocating pixels.
        // inScaled=false keeps those sizes unscaled by screen density, for both passes.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeResource(res, resId, options);
        int reqWidth = Math.min(ImageUtils.getDisplayWidth(), ImageUtils.getDisplayHeight());
        int reqHeight = Math.max(ImageUtils.getDisplayWidth(), ImageUtils.getDisplayHeight());
        // The targets are swapped twice, so the image's width is checked against the long display
        // side and its height against the short side.
        options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the requested
     * size. For example, 8000x4000 against 1920x1080 gives 2, because 2000/2 is below 1920.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits within the requested size in both dimensions keeps a sample
        // size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                   && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


}
