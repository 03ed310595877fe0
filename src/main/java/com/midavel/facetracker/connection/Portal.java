/*
 * Holds portal settings: title and agreement text are never returned as null by their getters,
 * logo24 starts true and agreement false, and toString leaves out the agreement text.
 */
package com.midavel.facetracker.connection;

public class Portal {

    private String title;
    public boolean logo24;
    public boolean agreement;
    private String agreementText;

    public Portal() {
        title = "";
        logo24 = true;
        agreementText = "";
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getAgreementText() {
        return agreementText != null ? agreementText : "";
    }

    @Override
    public String toString() {
        return "{ title:" + title + ", logo24:" + logo24 + ", agreement:" + agreement +" }";
    }

}
