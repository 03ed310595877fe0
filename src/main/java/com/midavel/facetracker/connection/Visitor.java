/*
 * Describes one identified person and the state of their workday: identity, position, recognition
 * confidence, durations and details of an expired day. Text fields are private and read through
 * getters that turn null into an empty string; numeric fields are public and stay zero until
 * assigned.
 */
package com.midavel.facetracker.connection;

public class Visitor {

    /**
     * OPEN is the starting value of workday_open_action; the remaining constants are not
     * referenced inside this class.
     */
    public static final String ACTION_DAY_OPEN = "OPEN";
    public static final String ACTION_DAY_REOPEN = "REOPEN";
    public static final String ACTION_OPENED = "OPENED";
    public static final String ACTION_PAUSED = "PAUSED";
    public static final String ACTION_CLOSED = "CLOSED";
    public static final String ACTION_EXPIRED = "EXPIRED";

    public int id;
    private String full_name;
    private String name;
    private String last_name;
    private String work_position;
    public int confidence;
    private String workday_status;
    /**
     * Duration and timestamp fields carry no unit in this class and stay 0 until something assigns
     * them.
     */
    public long workday_duration;
    public long workday_pause_duration;
    private String workday_expired_reasons_string;
    private String workday_expired_day;
    private String workday_open_action;
    public long workday_expired_start;
    public long workday_expired_predicted_close_time;

    /**
     * Apart from reflection, this constructor is the only code that assigns the private text
     * fields, since none of them has a setter.
     */
    public Visitor() {
        id = 0;
        full_name = "";
        name = "";
        last_name = "";
        work_position = "";
        workday_status = "";
        workday_expired_reasons_string = "";
        workday_expired_day = "";
        workday_open_action = ACTION_DAY_OPEN;
    }

    public String getFullName() {
        return full_name != null ? full_name : "";
    }

    public String getName() {
        return name != null ? name  : "";
    }

    public String getLastName() {
        return last_name != null ? last_name : "";
    }

    public String getWorkPosition() {
        return work_position != null ? work_position : "";
    }

    public String getWorkdayStatus() {
        return workday_status != null ? workday_status : "";
    }

    public String getWorkdayExpiredReasonsString() {
        return workday_expired_reasons_string != null ? workday_expired_reasons_string : "";
    }

    public String getWorkdayExpiredDay() {
        return workday_expired_day != null ? workday_expired_day : "";
    }

    /**
     * Returns the OPEN default unless the field was replaced; a null value comes back as an empty
     * string, not as OPEN.
     */
    public String getWorkdayOpenAction() {
        return workday_open_action != null ? workday_open_action : "";
    }

    /**
     * Prints the raw fields, so a null text field shows as null here even though its getter
     * returns an empty string.
     */
    @Override
    public String toString() {
        return "{ id:" + id +
                ", full_name:" + full_name +
                ", name:" + name +
                ", last_name:" + last_name +
                ", work_position:" + work_position +
                ", confidence:" + confidence +
                ", workday_status:" + workday_status +
                ", workday_duration:" + workday_duration +
                ", workday_pause_duration:" + workday_pause_duration +
                ", workday_expired_reasons_string:" + workday_expired_reasons_string +
                ", workday_expired_day:" + workday_expired_day +
                ", workday_open_action:" + workday_open_action +
                ", workday_expired_start:" + workday_expired_start +
                ", workday_expired_predicted_close_time:" + workday_expired_predicted_close_time +
                " }";
    }

}
