/*
 * Checks in the embedded container which invoice lines the selection service keeps for one seller
 * and period, and which unset taxable statuses it flags. The test binds itself for injection,
 * persists a fixed set of lines in one user transaction and commits them. It then calls the bean
 * looked up by name and compares results by identifier. The shared invoice type, tax and article
 * fields are filled before any line is built, because the line helper reads them.
 */
package org.cyberix.service.ereporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.annotation.Resource;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.UserTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.TaxablePersonStatusEnum;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.AccountingArticle;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.OCCTemplate;
import org.junit.jupiter.api.Test;

class EreportingLineSelectionServiceTest extends EjbContainerTest {

    @PersistenceContext
    private EntityManager entityManager;

    @Resource
    private UserTransaction transaction;

    private InvoiceType invoiceType;
    private Tax tax;
    private AccountingArticle article;

    /**
     * Returns the same instance, so helpers can persist and link in one expression; it needs the
     * transaction to be open.
     */
    private <T> T persist(T entity) {
        entityManager.persist(entity);
        return entity;
    }

    private Seller seller(String code) {
        Seller seller = new Seller();
        seller.setCode(code);
        return persist(seller);
    }

    /**
     * Persists the customer before the account that refers to it; a null status gives a customer
     * that cannot resolve a fallback.
     */
    private CustomerAccount customerAccount(String customerCode, TaxablePersonStatusEnum status) {
        Customer customer = new Customer();
        customer.setCode(customerCode);
        customer.setTaxablePersonStatus(status);
        CustomerAccount customerAccount = new CustomerAccount();
        customerAccount.setCustomer(persist(customer));
        return persist(customerAccount);
    }

    private BillingAccount billingAccount(String code, TaxablePersonStatusEnum status, CustomerAccount customerAccount) {
        BillingAccount billingAccount = new BillingAccount();
        billingAccount.setCode(code);
        billingAccount.setTaxablePersonStatus(status);
        billingAccount.setCustomerAccount(customerAccount);
        return persist(billingAccount);
    }

    /**
     * Only seller, status, date and billing account vary between lines; the invoice type, tax and
     * article come from the fields, which must already be set.
     */
    private InvoiceLine line(Seller seller, InvoiceStatusEnum status, String invoiceDate, BillingAccount billingAccount) {
        Invoice invoice = new Invoice();
        invoice.setStatus(status);
        invoice.setInvoiceDate(date(invoiceDate));
        invoice.setInvoiceType(invoiceType);
        InvoiceLine line = new InvoiceLine();
        line.setSeller(seller);
        line.setInvoice(persist(invoice));
        line.setTax(tax);
        line.setAccountingArticle(article);
        line.setBillingAccount(billingAccount);
        return persist(line);
    }

    /**
     * Compares identifiers because the service returns other instances than those persisted here,
     * and BaseEntity does not override equals.
     */
    private static List<Long> ids(List<InvoiceLine> lines) {
        return lines.stream().map(InvoiceLine::getId).toList();
    }

    @Test
    void selectsTheValidatedLinesOfNonTaxablePersonsAndFlagsUnsetStatuses() throws Exception {
        // Binding injects the entity manager and transaction fields, so this must happen before
        // either is used.
        container.getContext().bind("inject", this);
        transaction.begin();
        OCCTemplate occTemplate = persist(new OCCTemplate());
        invoiceType = new InvoiceType();
        invoiceType.setOccTemplate(occTemplate);
        persist(invoiceType);
        tax = persist(new Tax());
        article = persist(new AccountingArticle());
        Seller seller = seller("SELLER-A");
        Seller otherSeller = seller("SELLER-B");
        CustomerAccount nonTaxableCustomer = customerAccount("C-NT", TaxablePersonStatusEnum.NON_TAXABLE_PERSON);
        CustomerAccount unsetCustomer = customerAccount("C-UNSET", null);
        BillingAccount nonTaxable = billingAccount("BA-NT", TaxablePersonStatusEnum.NON_TAXABLE_PERSON, unsetCustomer);
        BillingAccount taxable = billingAccount("BA-T", TaxablePersonStatusEnum.TAXABLE_PERSON, nonTaxableCustomer);
        BillingAccount fromCustomer = billingAccount("BA-CUST", null, nonTaxableCustomer);
        BillingAccount unset = billingAccount("BA-UNSET", null, unsetCustomer);
        BillingAccount orphan = billingAccount("BA-ORPHAN", null, null);

        InvoiceLine fifthOfMarch = line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-05T10:00", nonTaxable);
        InvoiceLine periodStart = line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-01T00:00", nonTaxable);
        InvoiceLine fifthOfMarchAgain = line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-05T10:00", nonTaxable);
        InvoiceLine customerNonTaxable = line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-08T09:00", fromCustomer);
        // Excluded by design: one minute before the inclusive start, exactly at the exclusive end,
        // a draft, another seller, and an account whose own taxable status overrides its
        // non-taxable customer.
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-02-28T23:59", nonTaxable);
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-11T00:00", nonTaxable);
        line(seller, InvoiceStatusEnum.DRAFT, "2026-03-03T00:00", nonTaxable);
        line(otherSeller, InvoiceStatusEnum.VALIDATED, "2026-03-04T00:00", nonTaxable);
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-04T00:00", taxable);
        // No status on either the account or its customer: both lines are excluded and counted
        // under one flag.
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-06T00:00", unset);
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-07T00:00", unset);
        // An account with no customer account is flagged with customer N/A; a line with no billing
        // account is dropped without a flag.
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-02T00:00", orphan);
        line(seller, InvoiceStatusEnum.VALIDATED, "2026-03-04T00:00", null);
        // Committed before the service is called, so the rows are visible outside this
        // transaction.
        transaction.commit();

        EreportingLineSelectionService service = lookup(EreportingLineSelectionService.class);
        Date start = date("2026-03-01T00:00");
        Date end = date("2026-03-11T00:00");
        List<String> flags = new ArrayList<>();
        List<InvoiceLine> lines = service.selectReportableLines(seller, start, end, flags);

        // Ordered by invoice date: first the line at the 00:00 start, then the two lines at the
        // same instant in the order they were persisted, then the line that is non-taxable through
        // its customer.
        assertEquals(ids(List.of(periodStart, fifthOfMarch, fifthOfMarchAgain, customerNonTaxable)), ids(lines));
        String message = java.util.ResourceBundle.getBundle("messages").getString("taxablePersonStatus.unsetStatus");
        // One flag per billing account, giving its customer code or N/A and its number of excluded
        // lines, with BA-ORPHAN before BA-UNSET.
        assertEquals(List.of(message + " [billingAccount=BA-ORPHAN, customer=N/A, excludedInvoiceLines=1]",
            message + " [billingAccount=BA-UNSET, customer=C-UNSET, excludedInvoiceLines=2]"), flags);
        // The overload without a flag list returns the same lines.
        assertEquals(ids(lines), ids(service.selectReportableLines(seller, start, end)));
        // A null seller or a null end gives an empty list rather than an exception.
        assertTrue(service.selectReportableLines(null, start, end, flags).isEmpty());
        assertTrue(service.selectReportableLines(seller, start, null).isEmpty());
    }
}
