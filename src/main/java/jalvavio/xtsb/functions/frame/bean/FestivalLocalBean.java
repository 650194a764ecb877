package jalvavio.xtsb.functions.frame.bean;

/**
 * Holds a date with a top and a bottom file path. Values are set in the constructor and there are
 * no setters.
 */
public class FestivalLocalBean {
    String  date;
    String  topFilePath;
    String  bottomFilePath;

    public FestivalLocalBean(String date, String topFilePath, String bottomFilePath) {
        this.date = date;
        this.topFilePath = topFilePath;
        this.bottomFilePath = bottomFilePath;
    }

    public String getDate() {
        return date;
    }

    public String getTopFilePath() {
        return topFilePath;
    }

    public String getBottomFilePath() {
        return bottomFilePath;
    }
}
