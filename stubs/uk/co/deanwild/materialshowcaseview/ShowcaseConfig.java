// Stand-in for MaterialShowcaseView's ShowcaseConfig: settings shared by the steps of a tour.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    /** Delay in milliseconds before a step shows. */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
