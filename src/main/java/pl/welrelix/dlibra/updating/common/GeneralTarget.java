/*
 * Names the server and webapp targets by lowercase strings.
 */
package pl.welrelix.dlibra.updating.common;

public enum GeneralTarget {
    SERVER("server"), WEBAPP("webapp");

    private String target;

    GeneralTarget(String target) {
        this.target = target;
    }

    public String getValue() {
        return target;
    }

    public boolean isEqual(String target) {
        return this.target.equals(target);
    }

    public static boolean canGetValueOf(String target) {
        return SERVER.isEqual(target) || WEBAPP.isEqual(target);
    }

    /**
     * create upper-cases first, so "Server" works here although canGetValueOf rejects it; unknown
     * names throw IllegalArgumentException.
     */
    public static GeneralTarget create(String target) {
        return GeneralTarget.valueOf(target.toUpperCase());
    }
}
