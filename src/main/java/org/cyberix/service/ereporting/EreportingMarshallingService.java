package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.jaxb.ereporting.ObjectFactory;
import org.cyberix.model.jaxb.ereporting.ReportDocumentType;
import org.cyberix.model.jaxb.ereporting.ReportType;
import org.cyberix.model.jaxb.ereporting.TransactionsReportType;
import org.cyberix.model.shared.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Service for marshalling EreportingDocument to XML format and validating against DGFiP schema.
 * <p>
 * This is a pure function service with no side effects:
 * - Maps EreportingDocument fields to Jaxb classes
 * - Marshals using JAXB
 * - Validates output against the DGFiP XSD schema
 * - Returns UTF-8 encoded XML bytes
 * - Throws ValidationException with error key on validation failure
 * </p>
 */
@Stateless
public class EreportingMarshallingService {

    private static final Logger log = LoggerFactory.getLogger(EreportingMarshallingService.class);

    /**
     * ISO ICD scheme code for SIREN.
     */
    private static final String SIREN = "0002";

    /**
     * Monetary-amount scale applied to every decimal amount emitted in the document.
     */
    private static final int EREPORTING_AMOUNT_SCALE = 2;

    /** Rounding mode used to normalise monetary amounts to {@link #EREPORTING_AMOUNT_SCALE}. */
    private static final RoundingMode EREPORTING_ROUNDING_MODE = RoundingMode.HALF_UP;

    /** The only element whose content is allowed to differ on regeneration. */
    private static final String TIMESTAMP_ELEMENT_LOCAL_NAME = "DateTimeString";

    /**
     * Marshals EreportingDocument to XML bytes and validates against XSD.
     * <p>
     * The process is a pure function with no side effects:
     * 1. Maps EreportingDocument fields to Jaxb classes
     * 2. Marshals using JAXB
     * 3. Validates the generated document against the DGFiP XSD schema
     * 4. Returns UTF-8 encoded XML bytes
     * 5. Throws ValidationException with error key on validation failure
     * </p>
     *
     * @param document The EreportingDocument to marshal
     * @param pinnedSchemaVersion The DGFiP schema version pinned for this generation run.
     *                            Must not be null or blank.
     * @return UTF-8 encoded XML bytes
     * @throws ValidationException if marshalling fails, schema validation fails, or the schema
     *                             version cannot be determined
     */
    public byte[] marshalAndValidate(EreportingDocument document, String pinnedSchemaVersion) throws ValidationException {
        // Generation cannot proceed without a known schema version
        if (pinnedSchemaVersion == null || pinnedSchemaVersion.trim().isEmpty()) {
            // Checked before any mapping so an unknown version never produces a document. The
            // value is only logged afterwards; the XSD used is always the fixed classpath
            // resource.
            throw new ValidationException(
                "The DGFiP schema version to validate against could not be determined; generation failed.",
                "ereportingPeriod.generation.schemaVersionUnpinned");
        }

        log.debug("Marshalling e-reporting document for seller={}, pinned schema version={}",
            document.getSeller() != null ? document.getSeller().getCode() : null,
            pinnedSchemaVersion);

        // Map EreportingDocument to Jaxb ReportType
        ReportType report = mapToReport(document);

        // Configure JAXB context and marshaller
        // Marshaller is configured with the DGFiP XSD schema for validation
        // Schema validation fails if generated document does not comply with the DGFiP XSD schema
        try {
            // A new context and schema are built on every call; nothing is cached between calls.
            JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
            Marshaller marshaller = jaxbContext.createMarshaller();

            // Enable formatted output
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            // Load usage-flux103 schema from the classpath to configure marshaller
            String schemaPath = "/ereporting/flux103/ereporting.xsd";
            java.net.URL schemaUrl = getClass().getResource(schemaPath);
            if (schemaUrl == null) {
                log.error("ereporting.xsd not found on classpath: {}", schemaPath);
                throw new ValidationException(
                    "XSD schema resource not found; generation failed.",
                    "ereportingPeriod.generation.xsdValidationFailed");
            }

            // Create SchemaFactory with security restrictions to prevent XXE/XEE attacks
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // With an empty value, schema parsing cannot fetch any external DTD, so the bundled
            // XSD must be self-contained for DTD references.
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, ""); // Disable external DTD access to prevent XXE
            javax.xml.transform.Source schemaSource =
                new StreamSource(schemaUrl.toExternalForm());
            javax.xml.validation.Schema schema = schemaFactory.newSchema(schemaSource);
            // With a schema set, marshal validates while writing and throws a JAXBException on the
            // first violation, which is turned into the xsdValidationFailed key below.
            marshaller.setSchema(schema);

            // Marshal to byte array
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Marshal using JAXBElement wrapper (ReportType has no @XmlRootElement)
            ObjectFactory objectFactory = new ObjectFactory();
            jakarta.xml.bind.JAXBElement<ReportType> reportElement =
                objectFactory.createReport(report);
            // JAXB's default encoding is UTF-8, which gives the promised byte encoding.
            marshaller.marshal(reportElement, outputStream);

            byte[] result = outputStream.toByteArray();
            log.debug("Successfully marshalled e-reporting document, size={} bytes", result.length);

            return result;

        } catch (JAXBException e) {
            log.error("XSD validation failed during marshalling: {}", e.getMessage(), e);
            // The original cause is logged but not chained; callers only get the message and key.
            throw new ValidationException(
                "Generated file failed DGFiP schema validation; period set to error.",
                "ereportingPeriod.generation.xsdValidationFailed");
        } catch (SAXException e) {
            log.error("Failed to load XSD schema: {}", e.getMessage(), e);
            throw new ValidationException(
                "XSD schema could not be loaded; generation failed.",
                "ereportingPeriod.generation.xsdValidationFailed");
        }
    }

    /**
     * Compares a freshly generated flux file against the previously published one, accepting
     * EXACTLY ONE variance: the {@code DateTimeString} content (generation timestamp).
     * <p>
     * Both inputs are parsed as DOM, the {@code DateTimeString} elements are neutralised (their
     * text content cleared on both sides), documents are normalised, and the two trees are
     * serialised with whitespace between tags removed before comparison.
     *
     * @param candidate The freshly generated flux file bytes
     * @param published The previously published flux file bytes
     * @return true if the two files are identical except for {@code DateTimeString} content
     */
    public boolean isCanonicallyIdentical(byte[] candidate, byte[] published) {
        if (candidate == null || published == null) {
            return false;
        }
        try {
            // Both sides go through the same canonical form, so differences in pretty-printing,
            // namespace prefixes or timestamp content never count; attribute order follows the
            // serializer.
            return canonicalize(candidate).equals(canonicalize(published));
        } catch (Exception e) {
            // Any parse or transform failure counts as "not identical", so a malformed published
            // file always forces divergence instead of raising an error.
            log.warn("Canonical comparison of e-reporting files failed; treating as divergent: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Produces a canonical (timestamp-neutralised, normalised, deterministically-serialised)
     * form of an XML document for byte-stable comparison.
     */
    private String canonicalize(byte[] xml) throws Exception {
        // DOM config: namespaces ON, whitespace-only text dropped (normalises pretty-printing)
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // This setting only takes effect with a DTD or schema, and DTDs are forbidden below; the
        // regex at the end does the real whitespace removal.
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Rejects any DOCTYPE, so an input that carries one fails here and the comparison returns
        // false.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xml));

        // Neutralise the generation timestamp: the ONLY element allowed to differ
        NodeList timestampNodes = document.getElementsByTagNameNS("*", TIMESTAMP_ELEMENT_LOCAL_NAME);
        for (int i = 0; i < timestampNodes.getLength(); i++) {
            // The element is kept with empty text, so a file missing the element still differs
            // from one that has it.
            timestampNodes.item(i).setTextContent("");
        }

        document.normalizeDocument();

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));

        // Whitespace normalisation so pretty-printing never differs
        return writer.toString()
            .replaceAll(">\\s+<", "><")
            .trim();
    }

    /**
     * Maps EreportingDocument to Jaxb ReportType.
     *
     * @param document The EreportingDocument to map
     * @return ReportType Jaxb object
     */
    private ReportType mapToReport(EreportingDocument document) {
        ObjectFactory factory = new ObjectFactory();

        ReportType report = factory.createReportType();

        // Map ReportDocument
        ReportDocumentType reportDocument = buildReportDocument(document, factory);
        report.setReportDocument(reportDocument);

        // Map TransactionsReport
        TransactionsReportType transactionsReport = buildTransactionsReport(document, factory);
        report.setTransactionsReport(transactionsReport);

        return report;
    }

    /**
     * Builds ReportDocumentType from EreportingDocument.
     *
     * @param document The EreportingDocument
     * @param factory The JAXB ObjectFactory
     * @return ReportDocumentType Jaxb object
     */
    private ReportDocumentType buildReportDocument(
            EreportingDocument document,
            ObjectFactory factory) {

        ReportDocumentType reportDoc = factory.createReportDocumentType();

        // Get seller for SIREN and issuer info
        Seller seller = document.getSeller();
        // Resolved first so a seller without SIREN fails before anything else is built; seller
        // must be non-null here, or this throws a NullPointerException.
        String siren = resolveSiren(seller);

        // Build transmission ID: {SIREN}-{FLUX_CODE}-{PERIOD_BEGIN}-{PERIOD_END}
        String transmissionId = buildTransmissionId(siren, document.getPeriodStart(), document.getPeriodEnd());
        reportDoc.setId(transmissionId);

        // Set issue date-time
        ReportDocumentType.IssueDateTime issueDateTime =
            factory.createReportDocumentTypeIssueDateTime();
        // Wall-clock time at mapping, which is why regenerated files differ in this element and
        // the comparison clears it.
        issueDateTime.setDateTimeString(formatTimestamp(new Date()));
        reportDoc.setIssueDateTime(issueDateTime);

        // Set type code (invoicing data)
        reportDoc.setTypeCode("IN");

        // Set sender: use seller name and 0002 (SIREN scheme)
        ReportDocumentType.Sender sender = buildSender(factory, siren, seller.getDescription(), "SE");
        reportDoc.setSender(sender);

        // Set issuer: same as sender
        ReportDocumentType.Issuer issuer = buildIssuer(factory, siren, seller.getDescription(), "SE");
        reportDoc.setIssuer(issuer);

        return reportDoc;
    }

    /**
     * Builds Sender element.
     *
     * @param factory The JAXB ObjectFactory
     * @param siren The SIREN value
     * @param name The seller name
     * @param roleCode The role code
     * @return Sender Jaxb object
     */
    private ReportDocumentType.Sender buildSender(
            ObjectFactory factory,
            String siren,
            String name,
            String roleCode) {

        ReportDocumentType.Sender sender = factory.createReportDocumentTypeSender();

        ReportDocumentType.Sender.Id id = factory.createReportDocumentTypeSenderId();
        id.setValue(siren);
        id.setSchemeId(SIREN);
        sender.setId(id);

        sender.setName(name);
        sender.setRoleCode(roleCode);

        return sender;
    }

    /**
     * Builds Issuer element.
     *
     * @param factory The JAXB ObjectFactory
     * @param siren The SIREN value
     * @param name The seller name
     * @param roleCode The role code
     * @return Issuer Jaxb object
     */
    private ReportDocumentType.Issuer buildIssuer(
            ObjectFactory factory,
            String siren,
            String name,
            String roleCode) {

        ReportDocumentType.Issuer issuer = factory.createReportDocumentTypeIssuer();

        ReportDocumentType.Issuer.Id id = factory.createReportDocumentTypeIssuerId();
        id.setValue(siren);
        id.setSchemeId(SIREN);
        issuer.setId(id);

        issuer.setName(name);
        issuer.setRoleCode(roleCode);

        return issuer;
    }

    /**
     * Builds TransactionsReport from EreportingDocument.
     *
     * @param document The EreportingDocument
     * @param factory The JAXB ObjectFactory
     * @return TransactionsReportType Jaxb object
     */
    private TransactionsReportType buildTransactionsReport(
            EreportingDocument document,
            ObjectFactory factory) {

        TransactionsReportType transactionsReport = factory.createTransactionsReportType();

        // Build report period
        TransactionsReportType.ReportPeriod reportPeriod =
            factory.createTransactionsReportTypeReportPeriod();
        reportPeriod.setStartDate(DateUtils.formatDateWithPattern(document.getPeriodStart(), "yyyyMMdd"));
        reportPeriod.setEndDate(DateUtils.formatDateWithPattern(document.getPeriodEnd(), "yyyyMMdd"));
        transactionsReport.setReportPeriod(reportPeriod);

        // Build Transactions elements (one per TransactionsBucket)
        for (TransactionsBucket txBucket : document.getBuckets()) {
            // The buckets' iteration order decides the element order, so an unstable order breaks
            // canonical comparison.
            TransactionsReportType.Transactions transactions = buildTransactions(txBucket, factory);
            transactionsReport.getTransactions().add(transactions);
        }

        log.debug("Mapped {} transaction buckets to {} Transactions elements",
            document.getBuckets().size(), transactionsReport.getTransactions().size());

        return transactionsReport;
    }

    /**
     * Builds Transactions element from TransactionsBucket.
     *
     * @param txBucket The TransactionsBucket
     * @param factory The JAXB ObjectFactory
     * @return Transactions Jaxb object
     */
    private TransactionsReportType.Transactions buildTransactions(
            TransactionsBucket txBucket,
            ObjectFactory factory) {

        TransactionsReportType.Transactions transactions =
            factory.createTransactionsReportTypeTransactions();

        // Set business date
        transactions.setDate(DateUtils.formatDateWithPattern(txBucket.getDay(), "yyyyMMdd"));

        // Set transactions currency: hardcode EUR
        transactions.setTransactionsCurrency("EUR");

        // Set tax due date type code
        // Logic: if at least one RateBucket has debitOption = true, set to 3
        // Otherwise, omit the field (optional)
        boolean hasDebitOption = txBucket.getRateBuckets().stream()
            .anyMatch(RateBucket::isDebitOption);
        if (hasDebitOption) {
            // One debit-option rate is enough to mark the whole day's bucket.
            transactions.setTaxDueDateTypeCode("3");
        }

        // Set category code
        transactions.setCategoryCode(txBucket.getCategoryCode().name());

        // Compute totals (amounts scaled to 2 decimals)
        BigDecimal totalHT = BigDecimal.ZERO;
        BigDecimal totalVAT = BigDecimal.ZERO;
        BigInteger totalCount = BigInteger.ZERO;

        for (RateBucket rateBucket : txBucket.getRateBuckets()) {
            // Each rate is rounded before it is summed, so the totals always equal the sum of the
            // emitted subtotals. For example 0.005 + 0.005 gives 0.01 + 0.01 = 0.02, whereas
            // rounding the raw sum would give 0.01.
            totalHT = totalHT.add(scaleForEreporting(rateBucket.getAmountHT()));
            totalVAT = totalVAT.add(scaleForEreporting(rateBucket.getAmountVAT()));
            totalCount = totalCount.add(BigInteger.valueOf(rateBucket.getTransactionCount()));
        }

        // Scaling again is a no-op on an already-two-decimal sum; it only fixes the scale when
        // there are no rate buckets, making ZERO print as 0.00.
        transactions.setTaxExclusiveAmount(scaleForEreporting(totalHT));
        transactions.setTaxTotal(scaleForEreporting(totalVAT));
        transactions.setTransactionsCount(totalCount);

        // Build TaxSubtotal for each RateBucket
        for (RateBucket rateBucket : txBucket.getRateBuckets()) {
            TransactionsReportType.Transactions.TaxSubtotal taxSubtotal =
                factory.createTransactionsReportTypeTransactionsTaxSubtotal();
            // The rate goes through the amount scale too, so a rate with more than two decimals is
            // rounded in the output.
            taxSubtotal.setTaxPercent(scaleForEreporting(rateBucket.getVatRate()));
            taxSubtotal.setTaxableAmount(scaleForEreporting(rateBucket.getAmountHT()));
            taxSubtotal.setTaxTotal(scaleForEreporting(rateBucket.getAmountVAT()));
            transactions.getTaxSubtotal().add(taxSubtotal);
        }

        return transactions;
    }

    /**
     * Normalises a monetary amount to the e-reporting decimal scale (2) so the emitted
     * document never contains more than 2 decimals.
     */
    private BigDecimal scaleForEreporting(BigDecimal value) {
        // A null amount throws a NullPointerException here; HALF_UP rounds 2.345 to 2.35 and
        // -2.345 to -2.35.
        return value.setScale(EREPORTING_AMOUNT_SCALE, EREPORTING_ROUNDING_MODE);
    }

    /**
     * Resolves SIREN (registration number with ISO ICD 0002) from seller entity.
     *
     * @param seller The seller entity
     * @return SIREN value
     * @throws ValidationException if SIREN not found on seller
     */
    private String resolveSiren(Seller seller) throws ValidationException {
        // The first matching registration wins if the seller has several SIRENs; the ICD code
        // match ignores case.
        Optional<String> siren = seller.getRegistrationNumbers().stream()
            .filter(rn -> rn.getIsoIcd() != null && SIREN.equalsIgnoreCase(rn.getIsoIcd().getCode()))
            .map(rn -> rn.getRegistrationNo())
            .findFirst();

        if (!siren.isPresent()) {
            log.error("SIREN (ISO ICD 0002) registration number not found for seller={}", seller.getCode());
            throw new ValidationException(
                "SIREN registration number not found for seller; generation failed.",
                "ereportingPeriod.generation.sirenNotFound");
        }

        return siren.get();
    }

    /**
     * Builds the transmission ID: {SIREN}-{FLUX_CODE}-{PERIOD_BEGIN}-{PERIOD_END}.
     * <p>
     * Hard-code usage-flux103 constant.
     *
     * @param siren The SIREN value
     * @param periodStart The period start date
     * @param periodEnd The period end date (exclusive) — rendered as-is, no
     *                  off-by-one shift applied.
     * @return The transmission ID
     */
    private String buildTransmissionId(String siren, Date periodStart, Date periodEnd) {
        // For example, SIREN 123456789 with a period from 1 to 11 March gives
        // 123456789-10.3-20250301-20250311.
        String fluxCode = "10.3"; // hard-code usage-flux103 only
        String startStr = DateUtils.formatDateWithPattern(periodStart, "yyyyMMdd");
        // The periodEnd is exclusive — render it as-is (no '- 1 day' shift)
        String endStr = DateUtils.formatDateWithPattern(periodEnd, "yyyyMMdd");
        return siren + "-" + fluxCode + "-" + startStr + "-" + endStr;
    }

    /**
     * Formats a Date to YYYYMMDDHHMMSS format.
     *
     * @param date The date to format
     * @return Formatted string
     */
    private String formatTimestamp(Date date) {
        // The default JVM time zone is used, and a new formatter is built per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }
}
