/*
 * A mutable row object for one tracked app, filled by the database reader and written back through
 * its column mapping. The candidate date is held only as text. The Date setter formats it through
 * BackendDateParser, and getParsedCandidateDate parses it back, so both sides keep the backend's
 * UTC format.
 */
package unnamed;

import java.util.Date;

/**
 * A tracked promoted app. Installed codes: 1 installed, 0 candidate from the play button,
 * 2 not found. The candidate date is kept as backend date text.
 */
public class PromotedApp {
    private String appId;
    private int installed;
    private String candidateDate;
    private int playedSecs;
    private int currentLevel;
    private long lastTimeBooked;
    private int maxLevel;
    private int maxLevelTime;
    private int currentLevelTime;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The status is an int, so callers compare it against the codes 1, 0 and 2.
     */
    public int isInstalled() {
        return installed;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public String getCandidateDate() {
        return candidateDate;
    }

    public void setCandidateDate(String candidateDate) {
        this.candidateDate = candidateDate;
    }

    /**
     * An overload for Date values. Milliseconds survive the round trip: 10:00:00.123 comes back as
     * .123.
     */
    public void setCandidateDate(Date candidateDate) {
        this.candidateDate = BackendDateParser.formatToBackendDate(candidateDate);
    }

    /**
     * Null when no candidate date is set.
     */
    public Date getParsedCandidateDate() {
        // Also returns null when the stored text does not parse in the backend format.
        return candidateDate == null ? null : BackendDateParser.formatFromBackendDate(candidateDate);
    }

    public int getPlayedSecs() {
        return playedSecs;
    }

    public void setPlayedSecs(int playedSecs) {
        this.playedSecs = playedSecs;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }

    public long getLastTimeBooked() {
        return lastTimeBooked;
    }

    /**
     * Unlike the other counters this is a long, read back with getLong.
     */
    public void setLastTimeBooked(long lastTimeBooked) {
        this.lastTimeBooked = lastTimeBooked;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevelTime() {
        return maxLevelTime;
    }

    public void setMaxLevelTime(int maxLevelTime) {
        this.maxLevelTime = maxLevelTime;
    }

    public int getCurrentLevelTime() {
        return currentLevelTime;
    }

    public void setCurrentLevelTime(int currentLevelTime) {
        this.currentLevelTime = currentLevelTime;
    }
}
