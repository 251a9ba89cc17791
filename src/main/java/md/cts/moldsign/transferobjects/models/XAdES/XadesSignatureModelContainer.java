package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;

/**
 * The signatures that a signing job wrote, or that a signature file holds.
 */
public class XadesSignatureModelContainer {

    private List<XadesSignatureModel> signatures;

    public List<XadesSignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<XadesSignatureModel> signatures) {
        this.signatures = signatures;
    }
}
