/*
 * Holds what every PDF report maker shares: the chosen style, the trial flag, and the doReport and
 * cancel operations each subclass supplies.
 */
package com.dalvotro.reporter.document;

public abstract class PDFReportMakerBase {

    /**
     * An inner, non-static class, so each Style is created through a maker instance.
     */
    public class Style {
        public String menuItem;
        public String description;

        Style() {
        }

        Style(String menuItem, String description) {
            this.menuItem = menuItem;
            this.description = description;
        }
    }

    protected Style style;

    public abstract void doReport();
    public abstract void cancel();

    /**
     * Subclasses override this; the default offers no styles.
     */
    public Style[] getStyles() {
        return new PDFReportMakerBase.Style[0];
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    protected boolean isTrial;
    
    public void setTrial(boolean trial) {
        this.isTrial = trial;
    }

}
