/*
 * Checks in the embedded container that the marshalling service turns an e-reporting document into
 * a UTF-8 XML report, refuses bad input with message keys, and compares a regenerated file with a
 * published one. The helpers build unpersisted model objects: one seller with two registration
 * numbers, and two day buckets over the period from 1 March to 11 March 2026. Expected values are
 * read back with XPath.
 */
package org.cyberix.service.ereporting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.admin.IsoIcd;
import org.cyberix.model.admin.RegistrationNumber;
import org.cyberix.model.admin.Seller;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class EreportingMarshallingServiceTest extends EjbContainerTest {

    private EreportingMarshallingService service;

    @BeforeEach
    void lookupService() throws Exception {
        // Looked up again before each test, while the container itself starts once per class.
        service = lookup(EreportingMarshallingService.class);
    }

    private static RegistrationNumber registrationNumber(String isoIcdCode, String registrationNo) {
        IsoIcd isoIcd = new IsoIcd();
        isoIcd.setCode(isoIcdCode);
        RegistrationNumber registrationNumber = new RegistrationNumber();
        registrationNumber.setIsoIcd(isoIcd);
        registrationNumber.setRegistrationNo(registrationNo);
        return registrationNumber;
    }

    /**
     * Takes amounts as strings so that BigDecimal keeps their exact scale, such as 100.005, which
     * the rounding assertions depend on.
     */
    private static RateBucket rate(String vatRate, String amountHT, String amountVAT, long count, boolean debitOption) {
        RateBucket rateBucket = new RateBucket();
        rateBucket.setVatRate(new BigDecimal(vatRate));
        rateBucket.setAmountHT(new BigDecimal(amountHT));
        rateBucket.setAmountVAT(new BigDecimal(amountVAT));
        rateBucket.setTransactionCount(count);
        rateBucket.setDebitOption(debitOption);
        return rateBucket;
    }

    private static TransactionsBucket bucket(String day, EreportingTransactionCategoryEnum category, RateBucket... rates) {
        TransactionsBucket bucket = new TransactionsBucket();
        bucket.setDay(date(day));
        bucket.setCategoryCode(category);
        bucket.setRateBuckets(List.of(rates));
        return bucket;
    }

    private static EreportingDocument document(String description, RegistrationNumber... registrationNumbers) {
        Seller seller = new Seller();
        seller.setCode("SELLER-A");
        seller.setDescription(description);
        seller.setRegistrationNumbers(List.of(registrationNumbers));
        EreportingDocument document = new EreportingDocument();
        document.setSeller(seller);
        document.setPeriodStart(date("2026-03-01T00:00"));
        document.setPeriodEnd(date("2026-03-11T00:00"));
        document.setBuckets(List.of(
            bucket("2026-03-02T00:00", EreportingTransactionCategoryEnum.TLB1,
                rate("20", "100.005", "20.001", 3, false), rate("5.5", "10.005", "0.555", 1, true)),
            bucket("2026-03-05T00:00", EreportingTransactionCategoryEnum.TPS1, rate("20", "50", "10", 2, false))));
        return document;
    }

    private static EreportingDocument completeDocument() {
        // The 0002 number is listed second, so the report identifier has to come from that scheme
        // and not from list order.
        return document("Cyberix SAS", registrationNumber("0009", "12345678900011"), registrationNumber("0002", "123456789"));
    }

    @Test
    void marshalsTheDocumentIntoAValidReport() throws Exception {
        byte[] xml = service.marshalAndValidate(completeDocument(), "3.1");

        assertTrue(new String(xml, UTF_8).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
        Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Built from the 0002 registration number, a fixed middle part, and the period start and
        // exclusive end as yyyyMMdd.
        assertEquals("123456789-10.3-20260301-20260311", xpath.evaluate("/Report/ReportDocument/Id", report));
        assertEquals("123456789 Cyberix SAS SE", xpath.evaluate("normalize-space(/Report/ReportDocument/Sender)", report));
        assertEquals("123456789 Cyberix SAS SE", xpath.evaluate("normalize-space(/Report/ReportDocument/Issuer)", report));
        assertEquals("0002 0002", xpath.evaluate("concat(//Sender/Id/@schemeId, ' ', //Issuer/Id/@schemeId)", report));
        assertEquals("20260301 20260311", xpath.evaluate("normalize-space(//ReportPeriod)", report));
        // Each rate is rounded half up to two decimals, so 100.005 gives 100.01 and 10.005 gives
        // 10.01. The totals sum the rounded values: 110.02, not the 110.01 of the raw sum; VAT is
        // 20.00 plus 0.56, giving 20.56; and counts 3 plus 1 give 4.
        assertEquals("20260302 EUR 3 TLB1 110.02 20.56 4 20.00 100.01 20.00 5.50 10.01 0.56",
            xpath.evaluate("normalize-space(//Transactions[1])", report));
        // With a single rate, the totals equal that rate's own amounts, written with two decimals.
        assertEquals("20260305 EUR TPS1 50.00 10.00 2 20.00 50.00 10.00",
            xpath.evaluate("normalize-space(//Transactions[2])", report));
        assertEquals("2", xpath.evaluate("count(//Transactions)", report));
    }

    @Test
    void refusesAnUnpinnedSchemaVersionASellerWithoutSirenAndAnInvalidFile() {
        // A blank version string counts as unpinned.
        assertEquals("ereportingPeriod.generation.schemaVersionUnpinned", assertThrows(ValidationException.class,
            () -> service.marshalAndValidate(completeDocument(), " ")).getMessageKey());
        // With only a 0009 number, no 0002 registration number exists, so no SIREN is found.
        assertEquals("ereportingPeriod.generation.sirenNotFound", assertThrows(ValidationException.class,
            () -> service.marshalAndValidate(document("Cyberix SAS", registrationNumber("0009", "12345678900011")), "3.1"))
            .getMessageKey());
        // A null description fails schema validation, and the failure surfaces as a
        // ValidationException with its own key.
        assertEquals("ereportingPeriod.generation.xsdValidationFailed", assertThrows(ValidationException.class,
            () -> service.marshalAndValidate(document(null, registrationNumber("0002", "123456789")), "3.1"))
            .getMessageKey());
    }

    @Test
    void comparesARegeneratedFileWithThePublishedOne() {
        String generated = new String(service.marshalAndValidate(completeDocument(), "3.1"), UTF_8);
        // Simulates the published file with a fixed generation timestamp and tabs in place of
        // four-space indentation.
        byte[] published = generated.replaceFirst("<DateTimeString>\\d+</DateTimeString>", "<DateTimeString>20260311000000</DateTimeString>")
            .replace("    ", "\t").getBytes(UTF_8);

        // A fresh regeneration, carrying its own timestamp, still matches, so the comparison
        // disregards that timestamp and the indentation.
        assertTrue(service.isCanonicallyIdentical(service.marshalAndValidate(completeDocument(), "3.1"), published));
        // A changed amount makes the files differ; null or non-XML input gives false rather than
        // an exception.
        assertFalse(service.isCanonicallyIdentical(generated.replace("110.02", "110.03").getBytes(UTF_8), published));
        assertFalse(service.isCanonicallyIdentical(null, published));
        assertFalse(service.isCanonicallyIdentical("not xml".getBytes(UTF_8), published));
    }
}
