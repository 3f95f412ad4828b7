/**
 * One entry of the quest list.
 */
public class Quest {
    public String title;
    public String description;
    public int id;

    public Quest(String title, String description, int id) {
        this.title = title;
        this.description = description;
        this.id = id;
    }
}
