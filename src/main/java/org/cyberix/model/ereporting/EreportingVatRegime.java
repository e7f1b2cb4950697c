package org.cyberix.model.ereporting;

import org.cyberix.model.catalog.CalendarYearly;

/**
 * A VAT regime for e-reporting, whose cadence calendar sets the reporting periods.
 */
public class EreportingVatRegime {

    private String code;

    /**
     * previousCalendarDate throws on a calendar with no day, so a regime needs at least one.
     */
    private CalendarYearly cadenceCalendar;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CalendarYearly getCadenceCalendar() {
        return cadenceCalendar;
    }

    public void setCadenceCalendar(CalendarYearly cadenceCalendar) {
        this.cadenceCalendar = cadenceCalendar;
    }
}
