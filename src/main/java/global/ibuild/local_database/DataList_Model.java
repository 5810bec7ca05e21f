package global.ibuild.local_database;

/**
 * One row of a cache table: its id and the stored text.
 */
public class DataList_Model {
    private int id;
    private String dataString;

    public void setId(int id) {
        this.id = id;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
