/*
 * Lists the app's screens, each pairing a numeric id with a title string resource. Entries without
 * their own title pass -1, and EXIT passes 0. getFragmentById turns a stored number back into its
 * constant, and getFragmentTag turns a constant into a string tag.
 */
package com.brarilor.mobile.mathforkids;

public enum FragmentId {
    MENU_FRAGMENT(0, -1),
    TRAINING_FRAGMENT(1, -1),
    COMPARE_TRAINING_FRAGMENT(2, -1),
    SETTINGS_FRAGMENT(3, R.string.settings),
    LEVEL_DONE_FRAGMENT(4, -1),
    STORE_FRAGMENT(5, R.string.store),
    ABOUT_FRAGMENT(6, R.string.about),
    EXIT(100, 0);

    private int id;
    private int titleId;

    FragmentId(int id, int titleId) {
        this.id = id;
        this.titleId = titleId;
    }

    /**
     * Maps a number back to its constant with an explicit switch on the ids above. Any number not
     * listed, such as 7 or 99, leaves fragmentId unset, so the method returns null.
     */
    public static FragmentId getFragmentById(int id) {
        FragmentId fragmentId = null;
        switch (id) {
            case 0:
                fragmentId = FragmentId.MENU_FRAGMENT;
                break;
            case 1:
                fragmentId = FragmentId.TRAINING_FRAGMENT;
                break;
            case 2:
                fragmentId = FragmentId.COMPARE_TRAINING_FRAGMENT;
                break;
            case 3:
                fragmentId = FragmentId.SETTINGS_FRAGMENT;
                break;
            case 4:
                fragmentId = FragmentId.LEVEL_DONE_FRAGMENT;
                break;
            case 5:
                fragmentId = FragmentId.STORE_FRAGMENT;
                break;
            case 6:
                fragmentId = FragmentId.ABOUT_FRAGMENT;
                break;
            case 100:
                fragmentId = FragmentId.EXIT;
                break;
        }

        return fragmentId;
    }

    /**
     * The tag is the decimal form of id, so STORE_FRAGMENT gives "5". Tags stay distinct only
     * while the ids stay distinct.
     */
    public String getFragmentTag() {
        return Integer.toString(id);
    }

    public int getTitleId() {
        return titleId;
    }

    public int getId() {
        return id;
    }
}
