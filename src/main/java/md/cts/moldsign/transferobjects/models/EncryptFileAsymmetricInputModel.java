/*
 * Carries two paths, the file and the certificate file, as a mutable bean; both start null and the
 * setters store any value, null included, without validation.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * A file to encrypt for the certificate in certificateFile.
 */
public class EncryptFileAsymmetricInputModel {

    private String filePath;
    private String certificateFile;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCertificateFile() {
        return certificateFile;
    }

    public void setCertificateFile(String certificateFile) {
        this.certificateFile = certificateFile;
    }
}
