/*
 * Part of the stand-in for the signing service (see SigningService): a software key and
 * certificate that stand for the signer's card. No PIN is asked.
 */
package signingservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class Card {

    static final String SUBJECT = "CN=Test Signer, SERIALNUMBER=2000000000001, O=Test Organization, C=MD";
    private static final char[] STORE_PASSWORD = "card".toCharArray();

    private final PrivateKey key;
    private final X509Certificate certificate;

    private Card(PrivateKey key, X509Certificate certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    public PrivateKey getKey() {
        return key;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The folder of the card: the setting signing.card.dir, else a folder in the temp folder. */
    public static Path folder() {
        return Path.of(System.getProperty("signing.card.dir",
                Path.of(System.getProperty("java.io.tmpdir"), "signing-service-card").toString()));
    }

    /**
     * The card in folder/card.p12, made at the first start together with card.cer, the
     * certificate that users encrypt for.
     */
    public static Card load(Path folder) throws IOException, GeneralSecurityException {
        final Path store = folder.resolve("card.p12");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (Files.exists(store)) {
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            return new Card((PrivateKey) keyStore.getKey("card", STORE_PASSWORD),
                    (X509Certificate) keyStore.getCertificate("card"));
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair pair = generator.generateKeyPair();
        final X509Certificate certificate = selfSigned(pair, SUBJECT);
        Files.createDirectories(folder);
        keyStore.load(null, null);
        keyStore.setKeyEntry("card", pair.getPrivate(), STORE_PASSWORD, new X509Certificate[] {certificate});
        try (OutputStream out = Files.newOutputStream(store)) {
            keyStore.store(out, STORE_PASSWORD);
        }
        Files.write(folder.resolve("card.cer"), certificate.getEncoded());
        return new Card(pair.getPrivate(), certificate);
    }

    /** A self-signed certificate for the key pair, valid for ten years. */
    static X509Certificate selfSigned(KeyPair pair, String subject) throws GeneralSecurityException {
        try {
            final X500Name name = new X500Name(subject);
            final long now = System.currentTimeMillis();
            final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 86_400_000L),
                    new Date(now + 10L * 365 * 86_400_000L), name, pair.getPublic());
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        } catch (org.bouncycastle.operator.OperatorCreationException ex) {
            throw new GeneralSecurityException(ex);
        }
    }
}
