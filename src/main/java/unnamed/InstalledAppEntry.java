/*
 * An immutable pair of a package name and its first install time. The app manager lists these, and
 * usage statistics are matched against them.
 */
package unnamed;

import java.util.Date;

public class InstalledAppEntry {
    private final String appString;
    private final Date installed;

    public InstalledAppEntry(String appString, Date installed) {
        this.appString = appString;
        this.installed = installed;
    }

    public String getAppString() {
        return appString;
    }

    public Date getInstalled() {
        return installed;
    }
}
