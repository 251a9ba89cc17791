package md.cts.moldsign.transferobjects.models;

import java.util.List;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;

/**
 * Each signature of the verified files, with its verdict in valid.
 */
public class VerifySignedFileResponseModel {

    private List<XadesSignatureModel> signatures;

    public List<XadesSignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<XadesSignatureModel> signatures) {
        this.signatures = signatures;
    }
}
