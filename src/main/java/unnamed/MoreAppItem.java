package unnamed;

/**
 * One cell of a more-apps grid: name, icon URL and the link that a tap opens.
 */
public class MoreAppItem {

    /**
     * All fields are null until their setters run.
     */
    private String name, icon, link;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
