/*
 * Carries the two inputs for removing a signature, which signature file and which signature id,
 * set and read through plain accessors with no checks.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The signature to remove from a signature file.
 */
public class DeleteSignatureInputModel {

    private String signatureFile;
    private String signatureId;

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }
}
