/*
 * Collects a document verdict, a list of per-signature results and five strings about integrity,
 * as independent fields with plain accessors. Nothing here links them: valid defaults to false and
 * every other field to null until set, so a reader must handle a null signatures list as well as
 * an empty one.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * The service's report on a PDF: its verdict, each signature's, and what broke the document's integrity.
 */
public class VerifyPdfResponseModel {

    /**
     * Defaults to false, so a response whose verdict was never set reads as not valid.
     */
    private boolean valid;
    /**
     * The setter keeps the list object it is given rather than a copy, so later changes to that
     * list show through getSignatures.
     */
    private List<PdfSignatureResultModel> signatures;
    private String integrityCode;
    private String integrityMessage;
    private String integritySignature;
    private String integrityDetail;
    /**
     * Kept as text; the class neither parses nor checks its form.
     */
    private String modifiedAfter;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<PdfSignatureResultModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<PdfSignatureResultModel> signatures) {
        this.signatures = signatures;
    }

    public String getIntegrityCode() {
        return integrityCode;
    }

    public void setIntegrityCode(String integrityCode) {
        this.integrityCode = integrityCode;
    }

    public String getIntegrityMessage() {
        return integrityMessage;
    }

    public void setIntegrityMessage(String integrityMessage) {
        this.integrityMessage = integrityMessage;
    }

    public String getIntegritySignature() {
        return integritySignature;
    }

    public void setIntegritySignature(String integritySignature) {
        this.integritySignature = integritySignature;
    }

    public String getIntegrityDetail() {
        return integrityDetail;
    }

    public void setIntegrityDetail(String integrityDetail) {
        this.integrityDetail = integrityDetail;
    }

    public String getModifiedAfter() {
        return modifiedAfter;
    }

    public void setModifiedAfter(String modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }
}
