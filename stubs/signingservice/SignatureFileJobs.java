/*
 * Part of the stand-in for the signing service (see SigningService): the signature files that
 * /sign/file writes (a Signatures element holding XML signatures, each with a detached reference
 * to the signed file and its signing time in a signed SignatureProperties object), and the jobs
 * that verify, list and delete their signatures.
 */
package signingservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class SignatureFileJobs {

    static final String ROOT = "Signatures";
    static final String SIGNING_TIME = "SigningTime";

    /**
     * Reads file: references itself, since the JDK's secure validation refuses them; any other
     * reference goes to the JDK's own dereferencer.
     */
    static final URIDereferencer DEREFERENCER = (reference, context) -> {
        final String uri = reference.getURI();
        if (uri != null && uri.startsWith("file:")) {
            try {
                return new OctetStreamData(new ByteArrayInputStream(Files.readAllBytes(Path.of(URI.create(uri)))), uri, null);
            } catch (IOException | RuntimeException ex) {
                throw new URIReferenceException(ex);
            }
        }
        return XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(reference, context);
    };

    private SignatureFileJobs() {
    }

    static void register(SigningService service) {
        service.register("/sign/file/verify", VerifySignedFileInputModel.class, SignatureFileJobs::verify, false);
        service.register("/sign/file/info", GetSignatureFileInputModel.class,
                input -> list(Path.of(String.valueOf(input.getSignatureFile()))), false);
        service.register("/sign/file/delete", DeleteSignatureInputModel.class, SignatureFileJobs::delete, false);
    }

    /** Checks each signature of each file against the current bytes of the file it references. */
    private static VerifySignedFileResponseModel verify(VerifySignedFileInputModel input) throws Exception {
        final List<XadesSignatureModel> signatures = new ArrayList<>();
        for (String file : input.getSignedFiles() != null ? input.getSignedFiles() : List.<String>of()) {
            final Path signatureFile = Path.of(file);
            final Document document = read(signatureFile);
            for (Element element : signatures(document)) {
                final XadesSignatureModel model = describe(signatureFile, element);
                try {
                    final DOMValidateContext context = new DOMValidateContext(
                            KeySelector.singletonKeySelector(certificate(element).getPublicKey()), element);
                    context.setURIDereferencer(DEREFERENCER);
                    final XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                    model.setValid(signature.validate(context));
                } catch (Exception ex) {
                    // A signed file that can't be read, or a damaged signature: not valid.
                    model.setValid(false);
                }
                signatures.add(model);
            }
        }
        final VerifySignedFileResponseModel response = new VerifySignedFileResponseModel();
        response.setSignatures(signatures);
        return response;
    }

    private static XadesSignatureModelContainer list(Path signatureFile) throws Exception {
        final List<XadesSignatureModel> signatures = new ArrayList<>();
        for (Element element : signatures(read(signatureFile))) {
            signatures.add(describe(signatureFile, element));
        }
        final XadesSignatureModelContainer container = new XadesSignatureModelContainer();
        container.setSignatures(signatures);
        return container;
    }

    private static XadesSignatureModelContainer delete(DeleteSignatureInputModel input) throws Exception {
        final Path signatureFile = Path.of(String.valueOf(input.getSignatureFile()));
        final Document document = read(signatureFile);
        final Element signature = signatures(document).stream()
                .filter(element -> element.getAttribute("Id").equals(input.getSignatureId()))
                .findFirst()
                .orElseThrow(() -> new ServiceError("exception.signature_file.unknown_signature",
                        "The signature file holds no signature with that id"));
        signature.getParentNode().removeChild(signature);
        write(document, signatureFile);
        return list(signatureFile);
    }

    /** The signature file, parsed with its Id attributes known as ids. */
    static Document read(Path signatureFile) throws ServiceError {
        if (!Files.isRegularFile(signatureFile)) {
            throw new ServiceError("exception.signature_file.not_found", "The signature file does not exist");
        }
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(signatureFile.toFile());
        } catch (Exception ex) {
            throw new ServiceError("exception.signature_file.invalid", "The file is not a signature file");
        }
        if (!ROOT.equals(document.getDocumentElement().getLocalName())) {
            throw new ServiceError("exception.signature_file.invalid", "The file is not a signature file");
        }
        final NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            final Element element = (Element) all.item(i);
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
        return document;
    }

    static void write(Document document, Path signatureFile) throws Exception {
        try (OutputStream out = Files.newOutputStream(signatureFile)) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        }
    }

    static List<Element> signatures(Document document) {
        final NodeList nodes = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        final List<Element> signatures = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            signatures.add((Element) nodes.item(i));
        }
        return signatures;
    }

    /** The signature's id, files, signer (the CN of its certificate, else the subject) and signing time. */
    static XadesSignatureModel describe(Path signatureFile, Element signature) throws Exception {
        final XadesSignatureModel model = new XadesSignatureModel();
        model.setId(signature.getAttribute("Id"));
        model.setSignatureFile(signatureFile.toString());
        final NodeList references = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
        for (int i = 0; i < references.getLength(); i++) {
            final String uri = ((Element) references.item(i)).getAttribute("URI");
            if (uri.startsWith("file:")) {
                model.setSignedFile(Path.of(URI.create(uri)).toString());
            }
        }
        final String subject = certificate(signature).getSubjectX500Principal().getName();
        model.setSigner(subject);
        for (Rdn rdn : new LdapName(subject).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                model.setSigner(String.valueOf(rdn.getValue()));
            }
        }
        final NodeList times = signature.getElementsByTagName(SIGNING_TIME);
        if (times.getLength() > 0) {
            model.setSigningTime(times.item(0).getTextContent());
        }
        return model;
    }

    private static X509Certificate certificate(Element signature) throws Exception {
        final NodeList certificates = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        if (certificates.getLength() == 0) {
            throw new ServiceError("exception.signature_file.invalid", "The file is not a signature file");
        }
        final byte[] encoded = Base64.getMimeDecoder().decode(certificates.item(0).getTextContent());
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }
}
