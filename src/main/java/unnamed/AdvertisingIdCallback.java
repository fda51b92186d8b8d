/*
 * A single callback, fired once the advertising id read has returned.
 */
package unnamed;

public interface AdvertisingIdCallback {
    void finished();
}
