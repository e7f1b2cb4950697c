package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.util.ResourceBundle;
import org.cyberix.model.TaxablePersonStatusEnum;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for selecting invoice lines for e-reporting transactions report generation.
 * <p>
 * This service centralizes the selection logic for invoice lines to be included in
 * e-reporting documents. Lines are selected based on:
 * <ul>
 * <li>Period (invoice date between periodStart inclusive and periodEnd exclusive)</li>
 * <li>Seller (invoice line seller)</li>
 * <li>Invoice status (VALIDATED only)</li>
 * <li>Taxable person status (NON_TAXABLE_PERSON only)</li>
 * </ul>
 * <p>
 * The service applies the taxable person status filter after fetching invoice lines,
 * using {@link BillingAccountService#getTaxablePersonStatus(BillingAccount)}. This operates
 * as an application-side filter rather than a database join, with the resolved status
 * cached per billing account.
 */
@Stateless
public class EreportingLineSelectionService {

    private static final Logger log = LoggerFactory.getLogger(EreportingLineSelectionService.class);

    @Inject
    private BillingAccountService billingAccountService;

    @Inject
    private ResourceBundle resourceMessages;

    /**
     * Holds aggregated data for a billing account whose taxable person status is unset (null).
     */
    private static class UnsetStatusBA {
        final String baCode;
        final String customerCode;
        int excludedLineCount = 0;

        UnsetStatusBA(String baCode, String customerCode) {
            this.baCode = baCode;
            this.customerCode = customerCode;
        }
    }

    /**
     * Selects reportable invoice lines for the given seller and period.
     * <p>
     * Selection criteria:
     * <ul>
     * <li>il.seller = seller</li>
     * <li>il.invoice.invoiceDate &gt;= periodStart AND il.invoice.invoiceDate &lt; periodEnd</li>
     * <li>il.invoice.status = VALIDATED</li>
     * <li>Taxable person status resolves to NON_TAXABLE_PERSON</li>
     * </ul>
     *
     * Lines with billing accounts whose taxable person status is null (unset) are excluded
     * and logged as warnings.
     *
     * @param seller The seller for which to select invoice lines
     * @param periodStart The start date of the period (inclusive)
     * @param periodEnd The end date of the period (exclusive)
     * @return List of reportable InvoiceLines for the given seller and period,
     *         filtered by taxable person status, ordered by invoice date and ID
     */
    public List<InvoiceLine> selectReportableLines(Seller seller, Date periodStart, Date periodEnd) {
        // Delegates with a throwaway list, so the exclusion warnings are still logged but never
        // reach the caller.
        return selectReportableLines(seller, periodStart, periodEnd, new ArrayList<>());
    }

    /**
     * Selects reportable invoice lines for the given seller and period, adding exclusion
     * warnings to the provided list when taxable person status is unset (null).
     * <p>
     * Selection criteria:
     * <ul>
     * <li>il.seller = seller</li>
     * <li>il.invoice.invoiceDate &gt;= periodStart AND il.invoice.invoiceDate &lt; periodEnd</li>
     * <li>il.invoice.status = VALIDATED</li>
     * <li>Taxable person status resolves to NON_TAXABLE_PERSON</li>
     * </ul>
     *
     * Lines with billing accounts whose taxable person status is null (unset) are excluded.
     * Warning messages listing these billing accounts are added to exclusionFlags.
     *
     * @param seller The seller for which to select invoice lines
     * @param periodStart The start date of the period (inclusive)
     * @param periodEnd The end date of the period (exclusive)
     * @param exclusionFlags List to which exclusion warning messages are added (may be null)
     * @return List of reportable InvoiceLines for the given seller and period,
     *         filtered by taxable person status, ordered by invoice date and ID
     */
    public List<InvoiceLine> selectReportableLines(Seller seller, Date periodStart, Date periodEnd, List<String> exclusionFlags) {
        // Any missing argument yields an empty, mutable list instead of an exception, so callers
        // must not read an empty result as "no sales in the period".
        if (seller == null || periodStart == null || periodEnd == null) {
            log.warn("selectReportableLines called with null parameter: seller={}, periodStart={}, periodEnd={}",
                    seller != null ? seller.getCode() : null, periodStart, periodEnd);
            return new ArrayList<>();
        }

        log.debug("Selecting reportable lines for seller={}, period=[{}, {})",
                seller.getCode(), periodStart, periodEnd);

        // Load all invoice lines matching period, seller, and VALIDATED status
        // Order by invoice date ascending, then by invoice line id ascending (deterministic)
        TypedQuery<InvoiceLine> query = billingAccountService.getEntityManager()
            .createQuery(
                "select il from InvoiceLine il "
                + "left join fetch il.tax "
                + "left join fetch il.accountingArticle "
                + "left join fetch il.invoice inv "
                + "left join fetch inv.invoiceType it "
                + "left join fetch it.occTemplate "
                + "where il.seller = :seller "
                + "and inv.status = :status "
                + "and inv.invoiceDate >= :periodStart "
                + "and inv.invoiceDate < :periodEnd "
                + "order by inv.invoiceDate, il.id",
                InvoiceLine.class
            )
            .setParameter("seller", seller)
            .setParameter("status", InvoiceStatusEnum.VALIDATED)
            .setParameter("periodStart", periodStart)
            .setParameter("periodEnd", periodEnd);

        // The whole period is loaded into memory in one query; the fetch joins make sure tax,
        // article, invoice type and its OCC template are present for every line.
        List<InvoiceLine> allLines = query.getResultList();

        log.debug("Found {} invoice lines with VALIDATED invoices in period [{}, {})",
                allLines.size(), periodStart, periodEnd);

        // Apply taxable person status filter: keep lines whose billing account's
        // taxable person status is NON_TAXABLE_PERSON.
        // Cache resolved statuses per billing account to avoid redundant resolution
        // for multiple lines sharing the same billing account.
        Map<Long, TaxablePersonStatusEnum> taxableStatusCache = new HashMap<>();

        // Track unset-status billing accounts for logging and flags
        Map<Long, UnsetStatusBA> unsetBAs = new LinkedHashMap<>();

        List<InvoiceLine> reportableLines = new ArrayList<>();
        for (InvoiceLine line : allLines) {
            // A line with no billing account cannot be checked for taxable status, so it is always
            // dropped rather than passed through.
            BillingAccount ba = line.getBillingAccount();
            if (ba == null) {
                log.warn("InvoiceLine id={} has no billing account; excluding from e-reporting", line.getId());
                continue;
            }

            TaxablePersonStatusEnum status;
            // containsKey is needed instead of a null check on get, because a null status is
            // cached as well and must not be resolved again for every line of that account.
            if (taxableStatusCache.containsKey(ba.getId())) {
                status = taxableStatusCache.get(ba.getId());
            } else {
                status = billingAccountService.getTaxablePersonStatus(ba);
                taxableStatusCache.put(ba.getId(), status);
            }

            // Only NON_TAXABLE_PERSON passes; any other value, including a future enum constant,
            // is excluded.
            if (status == TaxablePersonStatusEnum.NON_TAXABLE_PERSON) {
                reportableLines.add(line);
            } else if (status == null) {
                // Exclude lines with unset (null) taxable person status and collect for logging
                UnsetStatusBA unsetBA = unsetBAs.computeIfAbsent(ba.getId(), id -> {
                    // The codes are read only the first time an account is seen; later lines of
                    // the same account only raise the counter.
                    String baCode = ba.getCode();
                    String customerCode = null;
                    CustomerAccount ca = ba.getCustomerAccount();
                    if (ca != null) {
                        Customer customer = ca.getCustomer();
                        if (customer != null) {
                            customerCode = customer.getCode();
                        }
                    }
                    return new UnsetStatusBA(baCode, customerCode);
                });
                // The count covers lines of this seller and period only. For example, three lines
                // on one unset account give excludedInvoiceLines=3 in a single warning.
                unsetBA.excludedLineCount++;
            } else {
                // Any other status — exclude with trace logging for debugging
                log.trace("InvoiceLine id={} excluded: BA id={} has taxable person status={} (not NON_TAXABLE_PERSON)",
                        line.getId(), ba.getId(), status);
            }
        }

        // Add a warning pointing to the concerned billing account(s) and customer(s)
        // so the user can set the missing taxable person status.
        if (exclusionFlags != null && !unsetBAs.isEmpty()) {
            // One warning per billing account, in first-seen order thanks to the LinkedHashMap,
            // which follows invoice date and then line id.
            String baseMessage = resourceMessages.getString("taxablePersonStatus.unsetStatus");
            for (UnsetStatusBA unsetBA : unsetBAs.values()) {
                String flag = baseMessage
                        + " [billingAccount=" + unsetBA.baCode
                        + ", customer=" + (unsetBA.customerCode != null ? unsetBA.customerCode : "N/A")
                        + ", excludedInvoiceLines=" + unsetBA.excludedLineCount + "]";
                exclusionFlags.add(flag);
                // The flag is logged even though it also goes to the caller, so the warning shows
                // up in the logs when the caller passes no list.
                log.warn(flag);
            }
        }

        log.debug("Selected {} reportable lines for seller={} after taxable-person-status filtering",
                reportableLines.size(), seller.getCode());

        // Holds the lines in query order, invoice date then id, with excluded lines removed.
        return reportableLines;
    }
}
