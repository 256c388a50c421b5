/*
 * Holds a creative's calendar request in public String fields, which the constructor sets and any
 * code may overwrite later, with no parsing or checks.
 */
package com.galvovik.advantage.objects;

/**
 * A calendar event requested by a creative. All values are kept as the creative sent them.
 */
public class CalendarEvent {
    public String title;
    public String description;
    /**
     * The dates, occurrence, reminder and timezone stay unparsed text, so converting them into
     * times is left to the code that reads this object.
     */
    public String startdate;
    public String occurrence;
    public String enddate;
    public String reminder;
    public String location;
    public String timezone;

    public CalendarEvent(String title, String description, String startdate, String occurrence,
                         String enddate, String reminder, String location, String timezone) {
        this.title = title;
        this.description = description;
        this.startdate = startdate;
        this.occurrence = occurrence;
        this.enddate = enddate;
        this.reminder = reminder;
        this.location = location;
        this.timezone = timezone;
    }
}
