/*
 * Waits until an LDAP server accepts an SSL simple bind, then starts a configured command. main
 * applies positional arguments first, then reads the first JNDIRealm found in a Tomcat server.xml
 * to override the connection URL, bind name, password and roleBase. waitForLDAP turns those fields
 * into a JNDI environment, and tryConnection binds repeatedly until one bind works or the retries
 * run out. On success the command is launched through Runtime.exec; otherwise guidance is printed.
 */
package com.novell.application.tomcat.util.tccheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 
 * Utility to test for the existence of LDAP.
 */

public class LDAPVerifier
{

	/**
	 * Filled from the realm's roleBase attribute and only read back through getRoleBase; the
	 * connection attempt does not use it.
	 */
	private String roleBase = null;
	// defaults
	String connectionURL = "ldap://localhost:636";
	/**
	 * Each CommunicationException retry sleeps one second, so the default of 10 waits about ten
	 * seconds before giving up.
	 */
	int retryCount = 10;
	String serverXML = "sys:/tomcat/4/conf/server.xml";
	String command = "sys:/tomcat/4/bin/tomcat4.ncf";

	/**
	 * Set only by a fourth argument of "-debug" or by setDebug; it adds stack traces and progress
	 * lines.
	 */
	private boolean debug = false;

	/**
	 * Null means no principal or credentials go into the JNDI environment.
	 */
	private String connectionName = null;
	private String connectionPassword = null;

	// parsing of server.xml
	public void parseServerXML()
	{
		try
		{

			// A missing file is reported, and every connection field keeps its default.
			FileReader reader = new FileReader(new File(serverXML));

			parseServerXML(reader);
			// Reached only after the parse returns, because the overload handles its own parse
			// errors.
			reader.close();

		}
		catch (FileNotFoundException e)
		{
			System.out.println("LDAPVerifier: file " + serverXML
					+ " not found, using default values");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	// parsing of server.xml
	public void parseServerXML( Reader reader)
	{
		SAXBuilder builder = new SAXBuilder();
		try
		{
			Document serverXMLDoc = builder.build(reader);
			Element serverXMLRoot = serverXMLDoc.getRootElement();
			// Only direct children are walked, in the order Service, Engine, Host, Context, and
			// the first JNDIRealm found ends the whole search.
			List allServices = serverXMLRoot.getChildren("Service");
			Iterator servicesIter = allServices.iterator();
			while (servicesIter.hasNext())
			{
				Element curService = (Element) servicesIter.next();
				List allEngines = curService.getChildren("Engine");
				Iterator enginesIter = allEngines.iterator();
				while (enginesIter.hasNext())
				{
					Element curEngine = (Element) enginesIter.next();
					// check for realm at this level

					if (checkRealmElement(curEngine))
						return;

					// The Engine's own realms are checked before its Hosts, so an Engine-level
					// JNDIRealm wins over any Host or Context one.
					List allHosts = curEngine.getChildren("Host");
					Iterator hostsIter = allHosts.iterator();
					while (hostsIter.hasNext())
					{
						Element curHost = (Element) hostsIter.next();
						// check for realm at this level

						if (checkRealmElement(curHost))
							return;

						List allContexts = curHost.getChildren("Context");
						Iterator contextsIter = allContexts.iterator();
						while (contextsIter.hasNext())
						{
							Element curContext = (Element) contextsIter.next();
							// check for realm at this level
							if (checkRealmElement(curContext))
								return;
						}

					}
				}

			}

		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}

	}

	// check for realm element within an element

	public boolean checkRealmElement(Element curElem)
	{
		List allRealms = curElem.getChildren("Realm");
		Iterator realmsIter = allRealms.iterator();
		while (realmsIter.hasNext())
		{
			Element curRealm = (Element) realmsIter.next();
			String className = curRealm.getAttributeValue("className");

			if (className != null
					&& className.equals("org.apache.catalina.realm.JNDIRealm"))
			{
				// success! (we found JNDIRealm)
				String conURL = curRealm.getAttributeValue("connectionURL");
				if (conURL != null)
					setConnectionURL(conURL);

				
				String conName = curRealm.getAttributeValue("connectionName");
				if (conName != null)
					setConnectionName(conName);

				

				
				String conPassword = curRealm.getAttributeValue("connectionPassword");
				if (conPassword != null)
					setConnectionPassword(conPassword);
												

				
				// roleBase
				
				String roleBase = curRealm.getAttributeValue("roleBase");
				// The local roleBase shadows the field, so the setter is what stores it.
				if (roleBase != null)
					setRoleBase(roleBase);

				
				
				// no need to keep iterating, we want the first one
				return true;
			}

		}

		return false;
	}

	private void setConnectionPassword(String conPassword)
	{
		this.connectionPassword = conPassword;		
	}

	private void setConnectionName(String conName)
	{
		this.connectionName = conName;
		
	}

	private void setRoleBase(String roleBase)
	{
	   this.roleBase = roleBase;   	
	}

	/**
	 * @return Returns the connectionURL.
	 */
	public String getConnectionURL()
	{
		return connectionURL;
	}

	/**
	 * @param connectionURL
	 *            The connectionURL to set.
	 */
	public void setConnectionURL(String connectionURL)
	{
		this.connectionURL = connectionURL;
	}

	/**
	 * @return Returns the retryCount.
	 */
	public int getRetryCount()
	{
		return retryCount;
	}

	/**
	 * @param retryCount
	 *            The retryCount to set.
	 */
	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	/**
	 * @return Returns the serverXML.
	 */
	public String getServerXML()
	{
		return serverXML;
	}

	/**
	 * @param serverXML
	 *            The serverXML to set.
	 */
	public void setServerXML(String serverXML)
	{
		this.serverXML = serverXML;
	}

	/**
	 * @return Returns the command.
	 */
	public String getCommand()
	{
		return command;
	}

	/**
	 * @param command
	 *            The command to set.
	 */
	public void setCommand(String command)
	{
		this.command = command;
	}

	/**
	 * For args {"a.xml","go.ncf","x"}, the serverXML and command are set, "x" fails to parse,
	 * retryCount keeps its earlier value and usage is printed, but execution goes on.
	 */
	public void processCommandLineArgs(String args[])
	{
		// be very primitive for now.
		// just do positional arguments
		if (args.length > 0)
			setServerXML(args[0]);
		if (args.length > 1)
			setCommand(args[1]);
		if (args.length > 2)
		{
			try
			{
				setRetryCount(Integer.parseInt(args[2]));
			}
			catch (NumberFormatException nfe)
			{
				System.out
						.println("LDAPVerifier:invalid retry value; using retry count of 10");
				usage();
			}
		}
		// "-debug" is recognised only in fourth position, so a debug run must also give the three
		// values before it.
		if (args.length > 3 && args[3].equals("-debug"))
			this.debug = true;

	}

	/**
	 * Arguments must come before parseServerXML because they can change which server.xml is read.
	 * server.xml values then override the connection defaults.
	 */
	public static void main(String args[])
	{
		LDAPVerifier me = new LDAPVerifier();
		// process args
		// do that first, since we may override
		// things like server.xml
		me.processCommandLineArgs(args);

		// process server.xml
		me.parseServerXML();

		// Blocks through all retries; a false result skips the command entirely.
		boolean success = me.waitForLDAP();

		if (success)
		{
			me.executeCommand();
		}
		// didn't work for some reason
		else
		{
			System.out.println("LDAP connectivity not found on "
					+ me.getConnectionURL());
			System.out.println("Please load NLDAP and then manually execute command: "
					+ me.getCommand());
			System.out.println("If your server host certificates have change recently, executing");
			System.out.println("sys:/system/tckeygen.ncf may be needed to restore secure LDAP");
			System.out.println("connectivity");
		}
	}

	/**
	 * exec starts the process and returns at once without waiting for it or reading its output.
	 */
	private void executeCommand()
	{
		Runtime rt = Runtime.getRuntime();
		try
		{
			rt.exec(command);
		}
		catch (IOException e)
		{
			System.out.println("Error executing command:" + getCommand());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the environment from the current fields, so parseServerXML has to run first for the
	 * realm settings to take effect.
	 */
	public boolean waitForLDAP()
	{
		Hashtable env = new Hashtable();

		// check for key store
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// An existing trustStore property is left alone; the default is applied only when none is
		// set.
		if (trustStore == null)
		{
			// set default value
			System.setProperty("javax.net.ssl.trustStore",
					"sys:/adminsrv/conf/.keystore");
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		
		if (debug)
		{
		  System.out.println("putting connection url: "+connectionURL);
		}
		// connection name
		if (connectionName != null)
			env.put(Context.SECURITY_PRINCIPAL, connectionName);
		
		// password
		if (connectionPassword != null)
			env.put(Context.SECURITY_CREDENTIALS, connectionPassword);
		
		
		
		// The URL is passed as given, while SECURITY_PROTOCOL "ssl" asks for an SSL connection.
		env.put(Context.PROVIDER_URL, connectionURL);

		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PROTOCOL, "ssl");

		return tryConnection(env, retryCount);

	}

	/**
	 * Returns true on the first bind that succeeds. With numRetries of zero, no attempt is made
	 * and it returns false.
	 */
	public boolean tryConnection(Hashtable env, int numRetries)
	{
		boolean success = false;

		int count = 0;
		while (!success && count < numRetries)
		{
			try
			{

				// The context is built only to prove that the bind succeeds and is closed at once.
				new InitialDirContext(env).close();

				// success
				// we can fall through
				if (debug)
					System.out.println("Successful contact to: "+connectionURL);
					
					

				success = true;

			}
			catch (CommunicationException e)
			{
				
				if (debug)
					e.printStackTrace();
				
				
				
				
				// check specifically for certificates

				String msg = e.toString();

				// A certificate failure is not retried, because waiting does not fix it.
				if (msg.indexOf("Couldn't find trusted certificate") > -1 
				 || msg.indexOf("No trusted certificate found") > -1)
				{
					System.out
							.println("tccheck: Tomcat found problems with your security certificate.");
					System.out
							.println("Please re-export sys:/Public/RootCert.der and then");
					System.out
							.println("execute sys:/system/tckeygen.ncf");
					// Returns without consuming the remaining retries.
					return false;		
				}
				
				
				// some other problem  - keep trying

                count++;
				
				// help out user a bit
				if (count == 1 || debug)
					System.out.println("tccheck: LDAP is not up yet; waiting");
				

				// need to wait
				try
				{
					// wait 1 second
					// so that NLDAP can catch up
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
					// ignore
				}

			}
			// bind does not support non-TLS
			catch (AuthenticationNotSupportedException e)
			{
				System.out.println("Server does not support non-TLS binds");
				System.out.println("Consult NetWare documentation for details and workarounds");
				System.out.println("Tomcat will not start.");
				if (debug)
					e.printStackTrace();
				return false;
			}
			catch (NamingException e)
			{
				// Other naming errors count as a retry but do not sleep, so they use up the
				// retries quickly. This catch must stay last because the two exceptions above are
				// subclasses of NamingException.
				e.printStackTrace();
				count++;
			}

		}

		// Still false when every attempt failed.
		return success;

	}

	/**
	 * Printed after a bad retry argument; it documents the same defaults the fields hold.
	 */
	private void usage()
	{
		System.out.println("Usage:");
		System.out
				.println("tccheck  [serverXML] [Command] [Retries] [-debug]\n");

		System.out.println("  serverXML = full location to server.xml");
		System.out
				.println("              (default: sys:/tomcat/4/conf/server.xml)");
		System.out.println("  Command = command to execute once LDAP is available");
		System.out.println("            (default: sys:/tomcat/4/bin/tomcat4.ncf)");
		System.out
				.println("  Retries = number of retries before aborting command");
		System.out.println("            (default: 10)");
		System.out
				.println("  -debug = increase the debugging output, useful for troubleshooting");

	}

    public boolean isDebug()
    {
        return debug;
    }
    
    public void setDebug(boolean b)
    {
        this.debug = b;
    }

	public String getRoleBase() {
		return roleBase;
	}

}
