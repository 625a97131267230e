/*
 * Holds one choice: the value it submits, the label it shows, and an integer priority.
 */
package unnamed;

public final class SelectOption {

    public int priority;
    public String value;
    public String label;

    public SelectOption(String name, int priority, String value, String label) {
        this.priority = priority;
        this.value = value;
        this.label = label;
    }
}
