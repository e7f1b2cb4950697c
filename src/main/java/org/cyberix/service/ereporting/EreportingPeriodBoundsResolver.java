package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;

import java.util.Date;
import java.util.Optional;

import org.cyberix.model.catalog.CalendarYearly;
import org.cyberix.model.ereporting.EreportingVatRegime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for resolving closed period boundaries based on cadence calendar and a reference date.
 * <p>
 * This service encapsulates the logic of determining which reporting periods are "closed"
 * (ended before the reference date). It uses the cadence calendar from EreportingVatRegime
 * to compute period boundaries.
 * <p>
 * Invariant: A period is closed if and only if its period end date is before the reference date.
 * Note: periodEnd is EXCLUSIVE (period covers [periodStart, periodEnd)).
 */
@Stateless
public class EreportingPeriodBoundsResolver {

    private static final Logger log = LoggerFactory.getLogger(EreportingPeriodBoundsResolver.class);

    /**
     * Resolves the most recent closed period for a given VAT regime and reference date.
     * <p>
     * Uses the cadence calendar to find the last calendar date before the reference date,
     * which is taken as the period end, and the calendar date preceding it as the period start.
     * A period is closed if its period end date is before the reference date.
     *
     * @param vatRegime The EreportingVatRegime containing the cadence calendar reference
     * @param asOfDate The date to use as reference
     * @return Optional containing PeriodBounds if a closed period exists, empty otherwise
     */
    public Optional<PeriodBounds> resolveLastClosedPeriod(EreportingVatRegime vatRegime, Date asOfDate) {
        if (vatRegime == null || vatRegime.getCadenceCalendar() == null) {
            log.debug("No cadence calendar configured for VAT regime: {}",
                vatRegime != null ? vatRegime.getCode() : "null");
            return Optional.empty();
        }

        CalendarYearly cadenceCalendar = vatRegime.getCadenceCalendar();

        try {
            // The most recent calendar date before the reference date is the period end
            Date periodEnd = cadenceCalendar.previousCalendarDate(asOfDate);

            // A period is closed if its end date < asOfDate (period ended before now)
            // Note: if periodEnd == asOfDate, that period is NOT closed
            if (periodEnd.before(asOfDate)) {
                // The period start is the calendar date preceding the period end
                // (searched from one millisecond before the end)
                Date periodStart = cadenceCalendar.previousCalendarDate(
                    new Date(periodEnd.getTime() - 1)
                );

                log.debug("Resolved closed period for VAT regime {}: start={}, end={}",
                    vatRegime.getCode(), periodStart, periodEnd);

                return Optional.of(new PeriodBounds(periodStart, periodEnd));
            } else {
                // The most recent period end equals or is after asOfDate, meaning
                // the current period is still open - no closed period exists yet
                log.debug("Period ending {} has not yet closed as of {}", periodEnd, asOfDate);
                return Optional.empty();
            }

        } catch (IllegalStateException e) {
            // Only IllegalStateException from the calendar becomes "no closed period"; other
            // runtime exceptions reach the caller.
            log.warn("Failed to resolve period boundaries for VAT regime {}: {}",
                vatRegime.getCode(), e.getMessage());
            return Optional.empty();
        }
    }
}
