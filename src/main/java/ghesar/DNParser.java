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
        int i = 0;
        final int n = dn.length();
        while (i < n) {
            // The attribute type runs to the '='.
            final int eq = dn.indexOf('=', i);
            if (eq < 0) {
                return null;
            }
            final String type = dn.substring(i, eq).trim();
            // The value runs to the next ',' or '+' that is neither quoted nor escaped.
            final StringBuilder value = new StringBuilder();
            boolean quoted = false;
            i = eq + 1;
            while (i < n) {
                final char c = dn.charAt(i);
                if (c == '\\' && i + 1 < n) {
                    value.append(dn.charAt(i + 1));
                    i += 2;
                    continue;
                }
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == ',' || c == '+')) {
                    break;
                } else {
                    value.append(c);
                }
                i++;
            }
            i++;
            if (type.equalsIgnoreCase(attribute)) {
                return value.toString().trim();
            }
        }
        return null;
    }
}
