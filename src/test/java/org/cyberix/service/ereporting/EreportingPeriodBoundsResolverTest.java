/*
 * Checks that the resolver, looked up from the container, returns the latest fully elapsed period
 * of a regime's yearly cadence calendar, including one that spans the year boundary, and returns
 * nothing when the calendar has no days or is absent.
 */
package org.cyberix.service.ereporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.catalog.CalendarYearly;
import org.cyberix.model.ereporting.EreportingVatRegime;
import org.junit.jupiter.api.Test;

class EreportingPeriodBoundsResolverTest extends EjbContainerTest {

    @Test
    void resolvesTheLastClosedPeriodOfTheCadenceCalendar() throws Exception {
        EreportingPeriodBoundsResolver resolver = lookup(EreportingPeriodBoundsResolver.class);
        List<MonthDay> days = new ArrayList<>();
        // Three boundaries per month, 36 in all, so periods run roughly ten days.
        for (int month = 1; month <= 12; month++) {
            days.add(MonthDay.of(month, 1));
            days.add(MonthDay.of(month, 11));
            days.add(MonthDay.of(month, 21));
        }
        CalendarYearly calendar = new CalendarYearly();
        calendar.setDays(days);
        EreportingVatRegime regime = new EreportingVatRegime();
        regime.setCode("DECADE");
        regime.setCadenceCalendar(calendar);

        // On 15 March the 11–21 period is still open, so the last closed one is 1–11 March.
        PeriodBounds march = resolver.resolveLastClosedPeriod(regime, date("2026-03-15T00:00")).orElseThrow();
        assertEquals(date("2026-03-01T00:00"), march.getPeriodStart());
        assertEquals(date("2026-03-11T00:00"), march.getPeriodEnd());

        // On 5 January the only boundary passed this year is 1 January, so the closed period
        // starts at the previous year's 21 December boundary.
        PeriodBounds newYear = resolver.resolveLastClosedPeriod(regime, date("2026-01-05T00:00")).orElseThrow();
        assertEquals(date("2025-12-21T00:00"), newYear.getPeriodStart());
        assertEquals(date("2026-01-01T00:00"), newYear.getPeriodEnd());

        regime.setCadenceCalendar(new CalendarYearly());
        assertTrue(resolver.resolveLastClosedPeriod(regime, date("2026-03-15T00:00")).isEmpty());
        regime.setCadenceCalendar(null);
        assertTrue(resolver.resolveLastClosedPeriod(regime, date("2026-03-15T00:00")).isEmpty());
    }
}
