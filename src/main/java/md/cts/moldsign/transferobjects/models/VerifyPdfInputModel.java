/*
 * Pairs a path with a flag in a mutable bean that can be built empty and filled by setters, or
 * filled in one step.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * A PDF to verify; signatureReport asks for the report of each signature.
 */
public class VerifyPdfInputModel {

    private String file;
    private boolean signatureReport;

    /**
     * Leaves file null and signatureReport false, so a bean made this way and then filled by
     * setters equals one from the two-argument constructor.
     */
    public VerifyPdfInputModel() {
    }

    public VerifyPdfInputModel(String file, boolean signatureReport) {
        this.file = file;
        this.signatureReport = signatureReport;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isSignatureReport() {
        return signatureReport;
    }

    public void setSignatureReport(boolean signatureReport) {
        this.signatureReport = signatureReport;
    }
}
