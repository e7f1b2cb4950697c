package org.cyberix.service.ereporting;

import java.util.Date;

/**
 * The bounds of a reporting period: start inclusive, end exclusive.
 */
public class PeriodBounds {

    private final Date periodStart;

    private final Date periodEnd;

    /**
     * No check that start precedes end; either may be null.
     */
    public PeriodBounds(Date periodStart, Date periodEnd) {
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }
}
