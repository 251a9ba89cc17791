/*
 * Part of the stand-in for the signing service (see SigningService): /sign/pdf signs a PDF with the
 * card key through OpenPDF, and /sign/file writes XML signature files.
 */
package signingservice;

import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class SigningJobs {

    /** Room for the PKCS#7 signature in the PDF. */
    private static final int SIGNATURE_SIZE = 8192;

    private SigningJobs() {
    }

    static void register(SigningService service) {
        final Card card = service.getCard();
        service.register("/sign/pdf", SignPdfInputModel.class, input -> signPdf(card, input), true);
        service.register("/sign/file", SignFileInputModel.class, input -> signFiles(card, input), true);
    }

    private static Path existing(String file) throws ServiceError {
        if (file == null || !Files.isRegularFile(Path.of(file))) {
            throw existingError();
        }
        return Path.of(file);
    }

    private static ServiceError existingError() {
        return new ServiceError("exception.sign.file_not_found", "The file to sign does not exist");
    }

    /** Signs in append mode beside the original, as name_signed.pdf (or name_signed(2).pdf, ...). */
    private static SignPdfResponseModel signPdf(Card card, SignPdfInputModel input) throws Exception {
        final Path original = existing(input.getOriginalFile());
        final PdfReader reader;
        try {
            reader = new PdfReader(original.toString());
        } catch (IOException | RuntimeException ex) {
            throw new ServiceError("exception.sign.not_pdf", "The file is not a PDF document");
        }
        final String name = original.getFileName().toString();
        final String base = name.toLowerCase().endsWith(".pdf") ? name.substring(0, name.length() - 4) : name;
        Path target = original.resolveSibling(base + "_signed.pdf");
        for (int i = 2; Files.exists(target); i++) {
            target = original.resolveSibling(base + "_signed(" + i + ").pdf");
        }
        try (OutputStream out = Files.newOutputStream(target)) {
            final PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
            final PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            final Calendar now = Calendar.getInstance();
            final Certificate[] chain = {card.getCertificate()};
            appearance.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
            appearance.setSignDate(now);
            final PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
            dictionary.setDate(new PdfDate(now));
            dictionary.setName(PdfPKCS7.getSubjectFields(card.getCertificate()).getField("CN"));
            appearance.setCryptoDictionary(dictionary);
            appearance.preClose(Map.of(PdfName.CONTENTS, SIGNATURE_SIZE * 2 + 2));

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream range = appearance.getRangeStream()) {
                digest.update(range.readAllBytes());
            }
            final byte[] hash = digest.digest();
            final PdfPKCS7 pkcs7 = new PdfPKCS7(card.getKey(), chain, null, "SHA256", null, false);
            final byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, now, null);
            pkcs7.update(attributes, 0, attributes.length);
            final byte[] encoded = pkcs7.getEncodedPKCS7(hash, now);
            final byte[] contents = new byte[SIGNATURE_SIZE];
            System.arraycopy(encoded, 0, contents, 0, encoded.length);
            final PdfDictionary update = new PdfDictionary();
            update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
            appearance.close(update);
        } catch (Exception ex) {
            Files.deleteIfExists(target);
            throw ex;
        } finally {
            reader.close();
        }
        final SignPdfResponseModel response = new SignPdfResponseModel();
        response.setSignedFile(target.toString());
        return response;
    }

    /** Signs each file into file.xml, adding a further signature when it already holds some. */
    private static XadesSignatureModelContainer signFiles(Card card, SignFileInputModel input) throws Exception {
        final List<Path> files = new ArrayList<>();
        for (String file : input.getFilesToSign() != null ? input.getFilesToSign() : List.<String>of()) {
            files.add(existing(file));
        }
        if (files.isEmpty()) {
            throw existingError();
        }
        final List<XadesSignatureModel> signatures = new ArrayList<>();
        for (Path file : files) {
            signatures.add(signFile(card, file));
        }
        final XadesSignatureModelContainer container = new XadesSignatureModelContainer();
        container.setSignatures(signatures);
        return container;
    }

    private static XadesSignatureModel signFile(Card card, Path file) throws Exception {
        final Path signatureFile = file.resolveSibling(file.getFileName() + ".xml");
        final Document document;
        if (Files.exists(signatureFile)) {
            document = SignatureFileJobs.read(signatureFile);
        } else {
            final DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
            builder.setNamespaceAware(true);
            document = builder.newDocumentBuilder().newDocument();
            document.appendChild(document.createElementNS(null, SignatureFileJobs.ROOT));
        }
        final String id = "signature-" + UUID.randomUUID();
        final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        final DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);

        // The signing time, inside the signed content: a SignatureProperties object that the
        // signature references.
        final Element time = document.createElementNS(null, SignatureFileJobs.SIGNING_TIME);
        time.setTextContent(Instant.now().toString());
        final SignatureProperty property = factory.newSignatureProperty(List.of(new DOMStructure(time)), "#" + id, null);
        final SignatureProperties properties = factory.newSignatureProperties(List.of(property), id + "-properties");

        final List<Reference> references = List.of(
                factory.newReference(file.toUri().toString(), sha256),
                factory.newReference("#" + id + "-properties", sha256, null,
                        "http://www.w3.org/2000/09/xmldsig#SignatureProperties", null));
        final SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references);
        final KeyInfoFactory keys = factory.getKeyInfoFactory();
        final KeyInfo keyInfo = keys.newKeyInfo(List.of(keys.newX509Data(List.of(card.getCertificate()))));
        final XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo,
                List.of(factory.newXMLObject(List.of(properties), null, null, null)), id, null);

        final DOMSignContext context = new DOMSignContext(card.getKey(), document.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        context.setURIDereferencer(SignatureFileJobs.DEREFERENCER);
        signature.sign(context);
        SignatureFileJobs.write(document, signatureFile);
        return SignatureFileJobs.describe(signatureFile, (Element) document.getDocumentElement().getLastChild());
    }
}
