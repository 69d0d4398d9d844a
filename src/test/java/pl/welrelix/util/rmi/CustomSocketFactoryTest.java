/*
 * Installs CustomSocketFactory with a free port, then exports an echo object asking for port 0.
 * The test calls the object through its stub and opens a plain socket to the chosen port, which
 * only connects if the exported object is listening there.
 */
package pl.welrelix.util.rmi;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

public class CustomSocketFactoryTest {

	public interface Echo extends Remote {
		String echo(String text) throws RemoteException;
	}

	static class EchoImpl implements Echo {
		public String echo(String text) {
			return text;
		}
	}

	@Test
	public void objectExportedOnPortZeroListensOnFixedPort() throws Exception {
		int port;
		// The probe socket finds a free port and is closed at once, so the port can be used again.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Makes the stub point at the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		CustomSocketFactory.install(port);
		// The connection below goes to the first port, so this second install with port + 1 is
		// expected to leave that port in effect.
		CustomSocketFactory.install(port + 1);
		EchoImpl impl = new EchoImpl();
		Echo stub = (Echo) UnicastRemoteObject.exportObject(impl, 0);
		try {
			assertEquals("hi", stub.echo("hi"));
			try (Socket socket = new Socket("127.0.0.1", port)) {
				assertEquals(port, socket.getPort());
			}
		} finally {
			// Unexports with force true, even if calls are still in progress, and frees the port.
			UnicastRemoteObject.unexportObject(impl, true);
		}
	}
}
