package com.ixbenia.AUTOUPDATE;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;

/**
 * The UpdateListener class is used for any update listener to provide a common interface
 * to the caller. Caller will be informed if update is available, has been performed, etc.
 */
public abstract class UpdateListener {
    /**
     * Stays false until a subclass sets it.
     */
    private boolean eligible;
    private String location;
    private String version;
    private String features;
    private URL webpage;


    /**
     * Return `true' if the update was performed.
     */
    public abstract boolean performUpdate(String productName, String serialNumber, String version, Frame frame);

    /**
     * By default lastCheck and frequency are ignored and every scheduled check updates at once;
     * subclasses override this to throttle.
     */
    public boolean scheduledUpdate(String productName, String serialNumber, String version, GregorianCalendar lastCheck, Integer frequency, Frame frame) {
        return performUpdate(productName, serialNumber, version, frame);
    }


    public boolean isEligible() {
        return eligible;
    }

    public String getLocation() {
        return location;
    }

    public String getVersion() {
        return version;
    }

    public String getFeatures() {
        return features;
    }

    public URL getWebpage() {
        return webpage;
    }

    protected void setLocation(String location) {
        this.location = location;
    }

    protected void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    protected void setFeatures(String features) {
        this.features = features;
    }

    protected void setWebpage(String webpage) {
        // A malformed address is only printed, and the earlier webpage value is kept.
        try {
            this.webpage = new URL(webpage);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
