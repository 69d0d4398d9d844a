/*
 * Plain holder for a service's type code, description, version, connected value, host and port,
 * read and written through getters and setters, plus a static check on type and host.
 */
package pl.welrelix.dlibra.updating.common;

public class ServiceDesc {

    /** Types of service */
    public static String[] servicesTypes = { "ss", "ui", "us", "em", "cs", "ms", "se", "oh", "mx", "ps", "pp", "me" };

    private String serType;

    private String serDescription;

    private String serVersion;

    private Integer serConnected;

    /**
     * Kept as text; isLocalhostSystemService compares it literally.
     */
    private String serHost;

    private Integer serPort;

    public static boolean isLocalhostSystemService(ServiceDesc service) {
        if ((service.getSerType().compareTo("ss") == 0) && (service.getSerHost().compareTo("127.0.0.1") == 0))
            return true;
        return false;
    }

    public final String getSerDescription() {
        return serDescription;
    }

    public final String getSerHost() {
        return serHost;
    }

    public final Integer getSerPort() {
        return serPort;
    }

    public final String getSerType() {
        return serType;
    }

    public final String getSerVersion() {
        return serVersion;
    }

    public final Integer getSerConnected() {
        return serConnected;
    }

    public final void setSerDescription(String serDescription) {
        this.serDescription = serDescription;
    }

    public final void setSerHost(String serHost) {
        this.serHost = serHost;
    }

    public final void setSerPort(Integer serPort) {
        this.serPort = serPort;
    }

    public final void setSerType(String serType) {
        this.serType = serType;
    }

    public final void setSerVersion(String serVersion) {
        this.serVersion = serVersion;
    }

    public final void setSerConnected(Integer serConnected) {
        this.serConnected = serConnected;
    }

}
