package ghesar;

/**
 * Reads the attributes of an X.500 name as X500Principal.toString() writes it.
 */
public final class DNParser {

    private final String dn;

    public DNParser(String dn) {
        this.dn = dn;
    }

    /** The value of the attribute, or null when it is absent. */
    public String get(String attribute) {
        return null;
    }
}
