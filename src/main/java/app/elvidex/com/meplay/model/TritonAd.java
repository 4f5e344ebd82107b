/*
 * Plain holder for the parts of one ad: an audio clip with its tracking and impression lists and a
 * duration, a banner with its tracking list and click-through target, an HTML ad and an iframe ad.
 * Unlike the other models it is neither Parcelable nor Serializable and has no Gson annotations,
 * so it is filled only through the constructor or setters and cannot be put into a Bundle as is.
 * Any field may be null or unset, so callers check for the format they want to show.
 */
package app.elvidex.com.meplay.model;

public class TritonAd {

    /**
     * Audio part; its two arrays are stored as given, not copied.
     */
    private String audioAd;
    private String[] audioAdTrackingEvents;
    private String[] adImpressions;
    /**
     * An int with no unit fixed in this class; it stays 0 when never set.
     */
    private int duration;

    private String bannerAd;
    private String[] bannerAdTrackingEvents;
    private String bannerClickThrough;

    private String htmlAd;
    /**
     * A single String, unlike the array-based tracking lists of the audio and banner parts.
     */
    private String htmlAdTrackingEvents;

    private String iframeAd;

    /**
     * Leaves every reference field null and duration 0 until setters run.
     */
    public TritonAd() {
    }

    /**
     * Stores the arrays by reference, so later changes to the caller's arrays show through the
     * getters.
     */
    public TritonAd(String audioAd, String[] audioAdTrackingEvents, String[] adImpressions, int duration, String bannerAd, String[] bannerAdTrackingEvents, String bannerClickThrough, String htmlAd, String htmlAdTrackingEvents, String iframeAd) {
        this.audioAd = audioAd;
        this.audioAdTrackingEvents = audioAdTrackingEvents;
        this.adImpressions = adImpressions;
        this.duration = duration;
        this.bannerAd = bannerAd;
        this.bannerAdTrackingEvents = bannerAdTrackingEvents;
        this.bannerClickThrough = bannerClickThrough;
        this.htmlAd = htmlAd;
        this.htmlAdTrackingEvents = htmlAdTrackingEvents;
        this.iframeAd = iframeAd;
    }

    public String getAudioAd() {
        return audioAd;
    }

    public void setAudioAd(String audioAd) {
        this.audioAd = audioAd;
    }

    /**
     * Returns the stored array itself; changing its elements changes this ad.
     */
    public String[] getAudioAdTrackingEvents() {
        return audioAdTrackingEvents;
    }

    public void setAudioAdTrackingEvents(String[] audioAdTrackingEvents) {
        this.audioAdTrackingEvents = audioAdTrackingEvents;
    }

    public String[] getAdImpressions() {
        return adImpressions;
    }

    public void setAdImpressions(String[] adImpressions) {
        this.adImpressions = adImpressions;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getBannerAd() {
        return bannerAd;
    }

    public void setBannerAd(String bannerAd) {
        this.bannerAd = bannerAd;
    }

    public String[] getBannerAdTrackingEvents() {
        return bannerAdTrackingEvents;
    }

    public void setBannerAdTrackingEvents(String[] bannerAdTrackingEvents) {
        this.bannerAdTrackingEvents = bannerAdTrackingEvents;
    }

    public String getBannerClickThrough() {
        return bannerClickThrough;
    }

    public void setBannerClickThrough(String bannerClickThrough) {
        this.bannerClickThrough = bannerClickThrough;
    }

    public String getHtmlAd() {
        return htmlAd;
    }

    public void setHtmlAd(String htmlAd) {
        this.htmlAd = htmlAd;
    }

    public String getHtmlAdTrackingEvents() {
        return htmlAdTrackingEvents;
    }

    public void setHtmlAdTrackingEvents(String htmlAdTrackingEvents) {
        this.htmlAdTrackingEvents = htmlAdTrackingEvents;
    }

    public String getIframeAd() {
        return iframeAd;
    }

    public void setIframeAd(String iframeAd) {
        this.iframeAd = iframeAd;
    }
}
