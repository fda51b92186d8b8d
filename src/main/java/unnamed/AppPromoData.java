/*
 * An immutable bundle of one promotion's fields. PromotionTimeoutTask reads it directly for the
 * notification's title, text and tap target.
 */
package unnamed;

public class AppPromoData {
    public final String appTitle;
    public final String appId;
    /**
     * May be null, in which case the notification gets no tap action.
     */
    public final String trackingLink;
    public final String smallImage;
    public final String bigImage;
    public final String promoText;
    public final String campaignId;

    public AppPromoData(String appTitle, String appId, String trackingLink, String smallImage,
                        String bigImage, String promoText, String campaignId) {
        this.appTitle = appTitle;
        this.appId = appId;
        this.trackingLink = trackingLink;
        this.smallImage = smallImage;
        this.bigImage = bigImage;
        this.promoText = promoText;
        this.campaignId = campaignId;
    }
}
