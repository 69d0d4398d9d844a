/*
 * Names the baseline and patch upload modes by lowercase strings; canGetValue accepts only an
 * exact, case-sensitive match, so "Patch" is rejected.
 */
package pl.welrelix.dlibra.updating.common;

public enum UploadMode {
    BASELINE("baseline"), PATCH("patch");

    private String mode;

    UploadMode(String mode) {
        this.mode = mode;
    }

    public String getValue() {
        return mode;
    }

    public boolean isEqual(String mode) {
        return this.mode.equals(mode);
    }

    public static boolean canGetValue(String mode) {
        return PATCH.isEqual(mode) || BASELINE.isEqual(mode);
    }
}
