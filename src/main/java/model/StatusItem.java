/*
 * Holds one status entry for display: an id, title and description from the constructor, plus a
 * boolean flag that starts false and is changed through setStatusItemStatus.
 */
package model;

public class StatusItem
{
    int id;
    String statusTitle;
    String statusDescription;
    /**
     * The constructor does not set this flag, so it starts as false until setStatusItemStatus is
     * called.
     */
    boolean statusItemStatus;

    public boolean getStatusItemStatus() {
        return statusItemStatus;
    }

    public void setStatusItemStatus(boolean statusItemStatus) {
        this.statusItemStatus = statusItemStatus;
    }

    public StatusItem(int id, String statusTitle, String statusDescription) {
        this.id = id;
        this.statusTitle = statusTitle;
        this.statusDescription = statusDescription;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Prints title, description and flag, but not id.
     */
    @Override
    public String toString() {
        return "StatusItem{" +
                "statusTitle='" + statusTitle + '\'' +
                ", statusDescription='" + statusDescription + '\'' +
                ", statusItemStatus=" + statusItemStatus +
                '}';
    }
}
