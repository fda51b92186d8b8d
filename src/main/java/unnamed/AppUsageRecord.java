/*
 * An immutable usage summary of one installed package. The app manager sends the stop time as
 * backend date text and the summed time converted to whole seconds.
 */
package unnamed;

public class AppUsageRecord {
    private final String appString;
    private final long stop;
    private final long diffCum;

    /**
     * @param stop    ms of the last use
     * @param diffCum ms in the foreground, summed
     */
    public AppUsageRecord(String appString, long stop, long diffCum) {
        this.appString = appString;
        this.stop = stop;
        this.diffCum = diffCum;
    }

    public String getAppString() {
        return appString;
    }

    public long getStop() {
        return stop;
    }

    public long getDiffCum() {
        return diffCum;
    }
}
