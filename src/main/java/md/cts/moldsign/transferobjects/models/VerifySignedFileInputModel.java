/*
 * Wraps a list of path strings; the setter keeps the given list itself, so the caller's later
 * edits to it show through the getter, and the list starts null.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

/**
 * Signature files to verify.
 */
public class VerifySignedFileInputModel {

    private List<String> signedFiles;

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public void setSignedFiles(List<String> signedFiles) {
        this.signedFiles = signedFiles;
    }
}
