/*
 * Groups the rate buckets of one day and one transaction category. The list starts empty and the
 * setter replaces it whole.
 */
package org.cyberix.service.ereporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The transactions of one day and category, by VAT rate.
 */
public class TransactionsBucket {

    /**
     * The marshalling test sets it at 00:00 and expects it written as yyyyMMdd, for example
     * 20260302.
     */
    private Date day;

    private EreportingTransactionCategoryEnum categoryCode;

    private List<RateBucket> rateBuckets = new ArrayList<>();

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public EreportingTransactionCategoryEnum getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(EreportingTransactionCategoryEnum categoryCode) {
        this.categoryCode = categoryCode;
    }

    public List<RateBucket> getRateBuckets() {
        return rateBuckets;
    }

    public void setRateBuckets(List<RateBucket> rateBuckets) {
        this.rateBuckets = rateBuckets;
    }
}
