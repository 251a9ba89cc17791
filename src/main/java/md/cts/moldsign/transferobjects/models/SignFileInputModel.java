package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * The files that get an XML signature file each.
 */
public class SignFileInputModel {

    private List<String> filesToSign;

    public List<String> getFilesToSign() {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign) {
        this.filesToSign = filesToSign;
    }
}
