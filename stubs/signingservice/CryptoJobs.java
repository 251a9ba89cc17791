/*
 * Part of the stand-in for the signing service (see SigningService): encryption of a file with a
 * password (AES-GCM, key by PBKDF2) or for a certificate (CMS enveloped data), and decryption with
 * the password or with the card's key.
 */
package signingservice;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

final class CryptoJobs {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 210_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoJobs() {
    }

    static void register(SigningService service) {
        service.register("/encrypt/symmetric", EncryptDecryptFileSymmetricInputModel.class,
                CryptoJobs::encryptSymmetric, false);
        service.register("/decrypt/symmetric", EncryptDecryptFileSymmetricInputModel.class,
                CryptoJobs::decryptSymmetric, false);
        service.register("/encrypt/asymmetric", EncryptFileAsymmetricInputModel.class,
                CryptoJobs::encryptAsymmetric, false);
        service.register("/decrypt/asymmetric", DecryptFileAsymmetricInputModel.class,
                input -> decryptAsymmetric(service.getCard(), input), false);
    }

    /** Writes file.enc: the salt, the IV, then the AES-GCM cipher text. */
    private static Object encryptSymmetric(EncryptDecryptFileSymmetricInputModel input) throws Exception {
        final Path file = existing(input.getFilePath());
        final Path target = target(Path.of(file + ".enc"));
        final byte[] salt = new byte[SALT_LENGTH];
        final byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(input.getPassword(), salt), new GCMParameterSpec(128, iv));
        final byte[] sealed = cipher.doFinal(Files.readAllBytes(file));
        Files.write(target, ByteBuffer.allocate(salt.length + iv.length + sealed.length)
                .put(salt).put(iv).put(sealed).array());
        return written(target);
    }

    private static Object decryptSymmetric(EncryptDecryptFileSymmetricInputModel input) throws Exception {
        final Path file = existing(input.getFilePath());
        final Path target = target(withoutSuffix(file, ".enc"));
        final byte[] data = Files.readAllBytes(file);
        if (data.length < SALT_LENGTH + IV_LENGTH + 16) {
            throw wrongPassword();
        }
        final byte[] plain;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(input.getPassword(), Arrays.copyOf(data, SALT_LENGTH)),
                    new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
            plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        } catch (AEADBadTagException ex) {
            throw wrongPassword();
        }
        Files.write(target, plain);
        return written(target);
    }

    /** Writes file.p7m: CMS enveloped data for the certificate in the certificate file. */
    private static Object encryptAsymmetric(EncryptFileAsymmetricInputModel input) throws Exception {
        final Path file = existing(input.getFilePath());
        final Path certificateFile = existing(input.getCertificateFile());
        final Path target = target(Path.of(file + ".p7m"));
        final X509Certificate certificate;
        try (InputStream in = Files.newInputStream(certificateFile)) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (GeneralSecurityException ex) {
            throw new ServiceError("exception.crypto.certificate_unreadable",
                    "The certificate file could not be read: " + ex.getMessage());
        }
        final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
        final CMSEnvelopedData enveloped = generator.generate(
                new CMSProcessableByteArray(Files.readAllBytes(file)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
        Files.write(target, enveloped.getEncoded());
        return written(target);
    }

    private static Object decryptAsymmetric(Card card, DecryptFileAsymmetricInputModel input) throws Exception {
        final Path file = existing(input.getFilePath());
        final Path target = target(withoutSuffix(file, ".p7m"));
        final RecipientInformation recipient;
        try {
            recipient = new CMSEnvelopedData(Files.readAllBytes(file)).getRecipientInfos()
                    .get(new JceKeyTransRecipientId(card.getCertificate()));
        } catch (CMSException | IllegalArgumentException ex) {
            throw notForCard();
        }
        if (recipient == null) {
            throw notForCard();
        }
        Files.write(target, recipient.getContent(new JceKeyTransEnvelopedRecipient(card.getKey())));
        return written(target);
    }

    private static SecretKeySpec key(String password, byte[] salt) throws GeneralSecurityException {
        final PBEKeySpec spec = new PBEKeySpec(String.valueOf(password).toCharArray(), salt, ITERATIONS, 256);
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded(), "AES");
        } finally {
            spec.clearPassword();
        }
    }

    private static Path existing(String path) throws ServiceError {
        if (path == null || path.isEmpty() || !Files.isRegularFile(Path.of(path))) {
            throw new ServiceError("exception.crypto.file_not_found", "The file does not exist: " + path);
        }
        return Path.of(path);
    }

    /** The file to write, which must not exist yet. */
    private static Path target(Path path) throws ServiceError {
        if (Files.exists(path)) {
            throw new ServiceError("exception.crypto.file_exists", "The file to write already exists: " + path);
        }
        return path;
    }

    private static Path withoutSuffix(Path file, String suffix) throws ServiceError {
        final String name = file.toString();
        if (!name.toLowerCase().endsWith(suffix) || file.getFileName().toString().length() == suffix.length()) {
            throw new ServiceError("exception.crypto.not_encrypted_name",
                    "The file name does not end with " + suffix + ": " + file);
        }
        return Path.of(name.substring(0, name.length() - suffix.length()));
    }

    private static ServiceError wrongPassword() {
        return new ServiceError("exception.crypto.wrong_password",
                "The password is wrong or the file is not encrypted with a password");
    }

    private static ServiceError notForCard() {
        return new ServiceError("exception.crypto.not_for_card", "The file is not encrypted for the card");
    }

    private static EncryptDecryptFileResponseModel written(Path target) {
        final EncryptDecryptFileResponseModel result = new EncryptDecryptFileResponseModel();
        result.setFilePath(target.toString());
        return result;
    }
}
