/*
 * Bundles one server reply: an action string, for which the ACTION_ constants give status words,
 * together with visitor, portal and error parts.
 */
package com.midavel.facetracker.connection;

public class TrackerResponse {

    public static final String ACTION_OPENED = "OPENED";
    public static final String ACTION_PAUSED = "PAUSED";
    public static final String ACTION_REOPENED = "REOPENED";
    public static final String ACTION_CLOSED = "CLOSED";
    public static final String ACTION_INFO = "INFO";
    public static final String ACTION_ACCEPTED = "ACCEPTED";
    public static final String ACTION_ERROR = "ERROR";

    public Visitor visitor;
    public String action;
    public Portal portal;
    public Error error;

    /**
     * Each part starts as a fresh default object and action as empty, so toString works on a new
     * instance; the fields are public, and setting a part to null makes toString throw.
     */
    public TrackerResponse() {
        visitor = new Visitor();
        action = "";
        portal = new Portal();
        error = new Error();
    }

    @Override
    public String toString() {
        return "{ visitor:" + visitor.toString() + ", action:" + action + ", portal:" + portal.toString() + ", error:" + error.toString() +  " }";
    }

}
