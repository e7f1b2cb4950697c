package org.cyberix.service.ereporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.admin.Seller;

/**
 * The content of one e-reporting transactions report: a seller's transactions over a period
 * (start inclusive, end exclusive), bucketed by day and category.
 */
public class EreportingDocument {

    private Seller seller;

    /**
     * Inclusive. Written as yyyyMMdd in the report id and period.
     */
    private Date periodStart;

    /**
     * Exclusive, and written as given: the first day after the period, not its last day.
     */
    private Date periodEnd;

    /**
     * Each bucket becomes one Transactions element, in list order.
     */
    private List<TransactionsBucket> buckets = new ArrayList<>();

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(Date periodStart) {
        this.periodStart = periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(Date periodEnd) {
        this.periodEnd = periodEnd;
    }

    public List<TransactionsBucket> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<TransactionsBucket> buckets) {
        this.buckets = buckets;
    }
}
