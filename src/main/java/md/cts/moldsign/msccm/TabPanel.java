package md.cts.moldsign.msccm;

/**
 * A tab of MainScreen that can be opened on a file given at start.
 */
public interface TabPanel {

    /**
     * @param action   the start operation, lowered, such as -sign or -encr_pass
     * @param fileName the file that the operation works on
     */
    void setSelectedFile(String action, String fileName);
}
