package md.cts.moldsign.msccm.models;

/**
 * The result of a panel's worker: its message, and status 1 for success or 0 for failure.
 */
public class ProgressBarModel {

    private final String message;
    private final int status;

    public ProgressBarModel(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
