/*
 * Holds one more-apps entry from the settings: its ID, icon URL, display name and package name,
 * fixed at construction and exposed only through getters.
 */
package unnamed;

/**
 * One entry of a more-apps list in the app's settings.
 */
public class MoreApp {

    private final String id, icon, name, packageName;

    public MoreApp(String id, String icon, String name, String packageName) {
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.packageName = packageName;
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
