package model;

/**
 * Plain status record. statusItemStatus is not set by the constructor, so it starts false until
 * setStatusItemStatus is called.
 */
public class StatusItem
{
    int id;
    String statusTitle;
    String statusDesctiption;
    boolean statusItemStatus;

    public boolean getStatusItemStatus() {
        return statusItemStatus;
    }

    public void setStatusItemStatus(boolean statusItemStatus) {
        this.statusItemStatus = statusItemStatus;
    }

    public StatusItem(int id, String statusTitle, String statusDesctiption) {
        this.id = id;
        this.statusTitle = statusTitle;
        this.statusDesctiption = statusDesctiption;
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

    public String getStatusDesctiption() {
        return statusDesctiption;
    }

    public void setStatusDesctiption(String statusDesctiption) {
        this.statusDesctiption = statusDesctiption;
    }

    @Override
    public String toString() {
        // id is not printed, so two items with the same title and description look identical in
        // logs.
        return "StatusItem{" +
                "statusTitle='" + statusTitle + '\'' +
                ", statusDesctiption='" + statusDesctiption + '\'' +
                ", statusItemStatus=" + statusItemStatus +
                '}';
    }
}
