/*
 * Tests LDAPVerifier against an in-memory LDAPS directory server that is started once per class on
 * a free loopback port, using a freshly generated self-signed key. Each test builds a small
 * server.xml naming a JNDIRealm, runs the verifier through main or its individual methods, and
 * captures standard output. It then checks the printed messages and side effects, such as a file
 * created by the command the verifier launches. The static fields are shared across tests, and
 * tlsOnly and binds are also read by the server's bind interceptor, so any test that changes
 * tlsOnly must restore it.
 */
package com.novell.application.tomcat.util.tccheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

public class LDAPVerifierTest
{
	static InMemoryDirectoryServer server;
	static String url;
	/**
	 * Set by a test to make every simple bind fail with CONFIDENTIALITY_REQUIRED; it is volatile
	 * because the interceptor reads it on the server's own threads.
	 */
	static volatile boolean tlsOnly = false;
	/**
	 * Counts the simple bind requests the server receives; a test resets it to zero before
	 * counting.
	 */
	static volatile int binds = 0;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// createTempFile leaves an empty file, which is deleted so that keytool writes a new
		// keystore at that path instead of trying to read an empty one.
		File key = File.createTempFile("tccheck", ".jks");
		key.delete();
		key.deleteOnExit();
		// The JDK checks the host name on LDAPS, so the key is made for localhost.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", key.getPath(),
				"-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		// The JVM reads the trust store once, at its first SSL connection.
		System.setProperty("javax.net.ssl.trustStore", key.getPath());
		// The only accepted bind credentials are the admin DN with password "secret", which
		// serverXML always writes as connectionName.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		// The server side needs only a key manager, so the trust manager argument is null.
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(key, "changeit".toCharArray(), "JKS", null), null);
		// Port 0 lets the system choose a free port, which getListenPort reads back afterwards.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
				InetAddress.getLoopbackAddress(), 0, ssl.createSSLServerSocketFactory(), null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
		{
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
			{
				// Each bind attempt is counted before tlsOnly decides whether to reject it.
				binds++;
				if (tlsOnly)
					throw new LDAPException(ResultCode.CONFIDENTIALITY_REQUIRED);
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.startListening();
		url = "ldap://localhost:" + server.getListenPort();
	}

	@AfterClass
	public static void stopServer()
	{
		server.shutDown(true);
	}

	/**
	 * Swaps System.out for an autoflushing buffer, runs the job and returns what it printed; the
	 * finally block restores the real stream even if the job throws an assertion error.
	 */
	static String output(Runnable job)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			job.run();
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Writes a minimal server.xml with one JNDIRealm under Server/Service/Engine/Host into the
	 * per-test temporary folder, inserting both values unescaped, and returns the file's path.
	 */
	String serverXML(String connectionURL, String password) throws Exception
	{
		File file = tmp.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write("<Server><Service><Engine><Host><Realm className=\"org.apache.catalina.realm.JNDIRealm\""
				+ " connectionURL=\"" + connectionURL + "\" connectionName=\"cn=admin,dc=example,dc=com\""
				+ " connectionPassword=\"" + password + "\"/></Host></Engine></Service></Server>");
		writer.close();
		return file.getPath();
	}

	static String main(final String... args)
	{
		return output(new Runnable()
		{
			public void run()
			{
				LDAPVerifier.main(args);
			}
		});
	}

	/**
	 * Polls every 100 ms up to 50 times, so it waits about 5 seconds and waits that long in full
	 * when the file never appears.
	 */
	static boolean appears(File file) throws InterruptedException
	{
		// Runtime.exec does not wait for the command.
		for (int i = 0; i < 50 && !file.exists(); i++)
			Thread.sleep(100);
		return file.exists();
	}

	@Test
	public void commandLineIsPositional()
	{
		LDAPVerifier me = new LDAPVerifier();
		// A lone "-debug" is taken as the server.xml path, showing that arguments are read by
		// position and not by flag.
		me.processCommandLineArgs(new String[] { "-debug" });
		assertEquals("-debug", me.getServerXML());
		assertFalse(me.isDebug());

		final LDAPVerifier bad = new LDAPVerifier();
		// The retry count is preset to 3 so the test can see that the invalid value "many" leaves
		// it unchanged while the later arguments are still read.
		bad.setRetryCount(3);
		String out = output(new Runnable()
		{
			public void run()
			{
				bad.processCommandLineArgs(new String[] { "a.xml", "cmd", "many", "-debug" });
			}
		});
		assertTrue(out.contains("invalid retry value") && out.contains("Usage:"));
		assertEquals(3, bad.getRetryCount());
		assertEquals("a.xml", bad.getServerXML());
		assertEquals("cmd", bad.getCommand());
		assertTrue(bad.isDebug());
	}

	@Test
	public void firstJNDIRealmInEngineHostContextOrderIsRead()
	{
		LDAPVerifier me = new LDAPVerifier();
		String jndi = "<Realm className=\"org.apache.catalina.realm.JNDIRealm\" ";
		// Realms under Server and Service and a non-JNDI realm are skipped; the first JNDIRealm
		// found is in the second Context of the first Host, and it has no connectionURL, so the
		// default URL stays.
		me.parseServerXML(new StringReader("<Server>" + jndi + "connectionURL=\"ldap://server\"/><Service>"
				+ jndi + "connectionURL=\"ldap://service\"/><Engine><Realm className=\"other\" connectionURL=\"ldap://other\"/>"
				+ "<Host><Context/><Context>" + jndi + "roleBase=\"ou=first\"/></Context></Host>"
				+ "<Host>" + jndi + "connectionURL=\"ldap://second\" roleBase=\"ou=second\"/></Host>"
				+ "</Engine></Service></Server>"));
		assertEquals("ou=first", me.getRoleBase());
		assertEquals("ldap://localhost:636", me.getConnectionURL());
	}

	@Test
	public void missingOrMalformedServerXMLKeepsDefaults()
	{
		final LDAPVerifier me = new LDAPVerifier();
		me.setServerXML(new File(tmp.getRoot(), "none.xml").getPath());
		assertTrue(output(new Runnable()
		{
			public void run()
			{
				me.parseServerXML();
			}
		}).contains("not found, using default values"));
		// This XML is never closed, so the realm's connectionURL must not be applied.
		me.parseServerXML(new StringReader("<Server><Service><Engine><Realm "
				+ "className=\"org.apache.catalina.realm.JNDIRealm\" connectionURL=\"ldap://x\"/>"));
		assertEquals("ldap://localhost:636", me.getConnectionURL());
	}

	@Test
	public void bindsThenStartsCommand() throws Exception
	{
		File started = new File(tmp.getRoot(), "started");
		// The arguments are, in order: the server.xml path, the command, the retry count and the
		// debug flag.
		String out = main(serverXML(url, "secret"), "touch " + started.getPath(), "2", "-debug");
		assertTrue(out, out.contains("putting connection url: " + url) && out.contains("Successful contact to: " + url));
		assertTrue(appears(started));
		assertTrue(main(serverXML(url, "secret"), "/no/such/command").contains("Error executing command:/no/such/command"));
	}

	@Test(timeout = 20000)
	public void noServerOrWrongPasswordGivesUpAndStartsNothing() throws Exception
	{
		// Opening and closing a socket yields a port with nothing listening, so each connection
		// attempt is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		File started = new File(tmp.getRoot(), "started");
		String out = main(serverXML("ldap://localhost:" + socket.getLocalPort(), "secret"), "touch " + started, "1");
		assertTrue(out, out.contains("LDAP is not up yet; waiting") && out.contains("LDAP connectivity not found"));
		// A wrong password makes every bind fail, so the verifier gives up after its two retries.
		out = main(serverXML(url, "wrong"), "touch " + started, "2");
		assertTrue(out, out.contains("LDAP connectivity not found"));
		// appears waits its full 5 seconds here to show that neither run launched the command.
		assertFalse(appears(started));
	}

	@Test
	public void serverRequiringTLSEndsAtOnce() throws Exception
	{
		final LDAPVerifier me = new LDAPVerifier();
		me.setConnectionURL(url);
		tlsOnly = true;
		binds = 0;
		try
		{
			assertTrue(output(new Runnable()
			{
				public void run()
				{
					assertFalse(me.waitForLDAP());
				}
			}).contains("Server does not support non-TLS binds"));
		}
		finally
		{
			tlsOnly = false;
		}
		// Exactly one bind shows that the verifier stops after a CONFIDENTIALITY_REQUIRED result
		// instead of retrying.
		assertEquals(1, binds);
	}

	/**
	 * JNDI instantiates this class by name through INITIAL_CONTEXT_FACTORY, which is why it is
	 * public and static; every call throws a certificate-trust CommunicationException and counts
	 * itself.
	 */
	public static class UntrustedFactory implements InitialContextFactory
	{
		static int calls = 0;

		public Context getInitialContext(Hashtable env) throws CommunicationException
		{
			calls++;
			throw new CommunicationException("No trusted certificate found");
		}
	}

	@Test
	public void untrustedCertificateEndsAtOnceAndZeroRetriesTriesNothing()
	{
		final Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, UntrustedFactory.class.getName());
		UntrustedFactory.calls = 0;
		String out = output(new Runnable()
		{
			public void run()
			{
				// A retry count of 0 must make no attempt at all, so only the call with 5 retries
				// reaches the factory, and it stops after its first failure, which leaves calls at
				// 1.
				assertFalse(new LDAPVerifier().tryConnection(env, 0));
				assertFalse(new LDAPVerifier().tryConnection(env, 5));
			}
		});
		assertTrue(out.contains("problems with your security certificate"));
		assertEquals(1, UntrustedFactory.calls);
	}
}
