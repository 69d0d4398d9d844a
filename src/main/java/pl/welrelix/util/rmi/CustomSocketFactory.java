package pl.welrelix.util.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.apache.log4j.Logger;

/**
 * Socket factory for RMI that takes a global port number instead of a random
 * one. It can be used in environments where firewall settings have to set in
 * advance to allow communication.
 * 
 */
public class CustomSocketFactory extends RMISocketFactory implements
		Serializable {

	private static final Logger logger = Logger
			.getLogger(CustomSocketFactory.class);

	/** default port to use if 0 (random) is given */
	private final int defaultPort;

	/** factory to which socket creation is delegated */
	private RMISocketFactory origFactory;

	/**
	 * Only the first call has any effect; later calls with a different port are ignored apart from
	 * a warning.
	 */
	public static void install(int port) throws IOException {
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new CustomSocketFactory(port));
		} else {
			// RMISocketFactory can be set only once
			logger.warn("Socket factory already defined!");
		}
	}

	/**
	 * Private constructor.
	 * 
	 * @param defaultPort
	 */
	private CustomSocketFactory(int defaultPort) {
		this.defaultPort = defaultPort;
		// Since install() only constructs this when no factory is set, this falls back to the JVM
		// default factory.
		origFactory = RMISocketFactory.getSocketFactory();
		if (origFactory == null) {
			origFactory = RMISocketFactory.getDefaultSocketFactory();
		}
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// Port 0 normally means any free port; it is replaced by the fixed port so firewall rules
		// can name it. Example: 0 becomes 1099 when installed with 1099.
		return origFactory.createServerSocket(port == 0 ? defaultPort : port);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return origFactory.createSocket(host, port == 0 ? defaultPort : port);
	}

	/**
	 * RMI compares socket factories when reusing exported endpoints, so all instances must compare
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// all instances of this factory are considered equal
		return obj instanceof CustomSocketFactory;
	}

	@Override
	public int hashCode() {
		// to make it work with equals()
		return this.getClass().toString().hashCode();
	}

}
