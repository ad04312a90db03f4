/*
 * Holds one reminder's title and body, fixed at construction and read through the two getters.
 */
package com.welromex.pushes;

/**
 * The title and body of one reminder.
 */
public class NotificationClass {

    private final String title;

    private final String body;

    public NotificationClass(String title, String body) {

        this.title = title;

        this.body = body;
    }

    public String getTitle() {

        return title;
    }

    public String getBody() {

        return body;
    }
}
