package io.infoworks.platform.notification.common.model;

import io.infoworks.platform.notification.common.model.message.Summary;

/** Stand-in for the platform library (not served by any registry): a notification's content. */
public class EventMessage {

    private String text;
    private Summary summary;

    public void setText(String text) {
        this.text = text;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return text + " " + summary;
    }
}
