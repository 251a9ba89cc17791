package md.cts.moldsign.transferobjects.models.XAdES;

/**
 * A signature file whose signatures are listed.
 */
public class GetSignatureFileInputModel {

    private String signatureFile;

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }
}
