/*
 * Describes one signature through five strings and a boolean, with plain accessors and no checks.
 * The boolean defaults to false, so a model that was never verified reads as invalid rather than
 * unknown.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

/**
 * One signature of a signature file; valid is set only by verification.
 */
public class XadesSignatureModel {

    private String id;
    private String signatureFile;
    private String signedFile;
    private String signer;
    /**
     * Stored as text; no parsing or format check happens here.
     */
    private String signingTime;
    private boolean valid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public String getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(String signingTime) {
        this.signingTime = signingTime;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
