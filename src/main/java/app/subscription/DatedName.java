/*
 * Pairs a name fixed at construction with a date that stays null until setDate is called.
 */
package app.subscription;

import java.util.Date;

public class DatedName {
    private Date date;
    private String name;

    public DatedName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return this.date;
    }

    public String getName() {
        return this.name;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
