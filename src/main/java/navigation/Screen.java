package navigation;

/**
 * Screens that an intent's data path can open, e.g. a notification's tap.
 */
public enum Screen {
    STORE_FRAGMENT("store");

    private final String path;

    Screen(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
