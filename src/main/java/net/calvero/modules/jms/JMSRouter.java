/*
 * Holds the settings for one messaging server, read from properties whose keys start with the
 * router's name, and turns them into JMS topic connections. createTopicConfig takes one of two
 * paths, chosen by useJNDI: either it looks up the connection factory and topic through a naming
 * context from getInitialContext, or it builds a SwiftMQ connection factory directly from the
 * host, port, socket factory and keep-alive settings and then creates the topic through a session.
 * Either way it opens a topic connection with the configured username and password and returns it
 * inside a TopicConfig. On any failure it closes the partial config and rethrows the exception.
 * getRouterIds finds the router names in a property set, and getDefaultRouter builds a single
 * local router when there are none.
 */
package net.calvero.modules.jms;

import com.swiftmq.jms.SwiftMQConnectionFactory;
import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import net.calvero.pae.security.crypto.Manager;

import org.apache.log4j.Logger;

/**
 * This class represents a JMS messaging server -
 * used to encapsulated methods for messaging server connection.
 */
public class JMSRouter {
	/**
	 * Serves two purposes: readEnv checks for it (case-insensitively) to detect LDAP JNDI, and
	 * ldapTopicName uses it as the replacement prefix.
	 */
	private static final String LDAP_CN_PREFIX = "cn=";
	/**
	 * Matched case-insensitively; jndiTopicName strips it, and ldapTopicName replaces it with the
	 * LDAP prefix.
	 */
	private static final String TOPIC_PREFIX = "topic/";

	private static final Logger log = Logger.getLogger(JMSRouter.class);

	/**
	 * Selects the JNDI or the direct SwiftMQ path in createTopicConfig and also decides which
	 * fields toString prints. Set from "<name>.use_jndi".
	 */
	protected boolean useJNDI = false;

	/**
	 * Router ID and property key prefix, so a router named "router1" reads keys such as
	 * "router1.swiftmq_host".
	 */
	protected String name = null;

	protected String initialContextFactory = null;
	protected String providerUrl = null; //ex. 'jnp://127.0.0.1:1099'
	protected String urlPkgPrefixes = null; //'org.jboss.naming.client:org.jnp.interfaces'
	
	protected String username = null;
	/**
	 * Plain text, passed straight to createTopicConnection; toString masks it.
	 */
	protected String password = null;
	
	protected String topicConnectionFactory = null;
	protected String securityAuthentication = null;
	protected String securityPrincipal = null;
	/**
	 * Holds the encrypted form; getInitialContext decrypts it, and only when usingLdapJndi is
	 * true.
	 */
	protected String securityCredentialsEnc = null;

	/**
	 * Not read from a property of its own; readEnv derives it from the topic connection factory
	 * name after reading all keys.
	 */
	protected boolean usingLdapJndi = false;
	protected boolean usingJNDINames = true; //When using SwiftMQ config, whether topic/ names will be mapped to JNDI names

	protected String siteName = null;
	protected String jbossPartitionName = null;
	/**
	 * When true, getInitialContext turns off discovery and uses providerUrl, ignoring
	 * jbossPartitionName.
	 */
	protected boolean noAutoDiscovery = false;

	// used when not connecting through JNDI
	protected String swiftMQHost = "localhost";
	/**
	 * Defaults for the direct path. readEnv can override host, port and socket factory, but it has
	 * no key for keep-alive or time-to-live, so those two always keep these values.
	 */
	private String swiftMQPort = "4002";
	private String swiftMQSocketFactory = "com.vmware.vdi.messagesecurity.swiftmq.BrokerSSLSocketFactory";
	protected String swiftMQKeepAlive = "60000";
	protected String swiftMQTimeToLive = "1800000";

	/**
	 * name must be assigned before readEnv runs, because readEnv builds the key prefix from it. A
	 * null props leaves every default in place.
	 */
	public JMSRouter(Properties props, String name) {
		this.name = name;
		this.readEnv(props);
	}

	public String getHost() {
		return this.swiftMQHost;
	}

	public String getPort() {
		return this.swiftMQPort;
	}

	/**
	 * createTopicConfig writes this string to the debug log. A null password stays null, so the
	 * log still shows whether a password is set without revealing it.
	 */
	@Override
	public String toString() {
		// password is masked, this string is written to the log
		String maskedPassword = password == null ? null : "****";
		if (this.useJNDI) {
			return "[ name=" + name + ", initialContextFactory="
					+ initialContextFactory + ", providerUrl=" + providerUrl
					+ ", username=" + username + ", urlPkgPrefixes="
					+ urlPkgPrefixes + ", password=" + maskedPassword
					+ ", topicConnectionFactory=" + topicConnectionFactory
					+ ", securityAuthentication=" + securityAuthentication
					+ ", securityPrincipal=" + securityPrincipal
					+ ", usingLdapJndi=" + usingLdapJndi + ", siteName="
					+ siteName + ", jbossPartitionName=" + jbossPartitionName
					+ ", noAutoDiscovery=" + noAutoDiscovery + " ]";
		} else
			return "[ name=" + name + ", username=" + username + ", password="
					+ maskedPassword + ", siteName=" + siteName
					+ ", swiftMQHost = " + swiftMQHost + ", swiftMQPort = "
					+ swiftMQPort + ", swiftMQSocketFactory = "
					+ swiftMQSocketFactory + ", swiftMQKeepAlive = "
					+ swiftMQKeepAlive + ", usingJNDINames = " + usingJNDINames
					+ " ]";
	}

	public String getRouterId() {
		return this.name;
	}

	public String getSiteName() {
		return this.siteName;
	}

	/**
	 * Builds a router named "router1" on localhost port 4002. use_jndi is never set, so the router
	 * takes the direct SwiftMQ path. The username is the given one, or else a BROKER identity
	 * string built from the server name.
	 */
	public static JMSRouter getDefaultRouter(String username)
			throws Exception {

		Properties pp = new Properties();
		pp.setProperty("router1.swiftmq_host", "localhost");
		pp.setProperty("router1.swiftmq_port", "4002");
		String userNameValue = null;
		if (username != null) {
			userNameValue = username;
		} else {
			// A null server name aborts with an exception, because no username can be built
			// without it.
			String name = Util.determineServerName();
			if (name == null) {
				throw new Exception("Cannot determine local computer name");
			}
			try {
				userNameValue = new Identity(Identity.IdentityType.BROKER, name).toString();
			} catch (MessageSecurityException mse) {
				throw new Exception("Failed to create username for default router", mse);
			}
		}
		pp.setProperty("router1.username", userNameValue);

		return new JMSRouter(pp, "router1");
	}

	/**
	 * Package-private; JMSCluster calls it after construction, so a username passed there
	 * overrides any "<name>.username" property.
	 */
	void setUserName(String username) {
		this.username = username;
	}

	/**
	 * Read property values from env for this router
	 * 
	 * @param env
	 */
	public void readEnv(Properties env) {
		// With no properties, every field keeps its initial value.
		if (env == null)
			return;

		// The trailing dot keeps "router1" from matching keys of "router10": for
		// "router1.swiftmq_port", pl is 8 and the suffix is "swiftmq_port".
		String pt = this.name + ".";
		int pl = pt.length();
		String val = null;
		String pn = null;
		Enumeration e = env.propertyNames();
		while (e.hasMoreElements()) {
			pn = (String) e.nextElement();
			// Keys of other routers are skipped, suffixes are compared case-insensitively, and
			// unknown suffixes are ignored.
			if (pn.startsWith(pt)) {
				val = env.getProperty(pn);
				pn = pn.substring(pl);
				if (pn.equalsIgnoreCase("initial_context_factory")) {
					this.initialContextFactory = val;
				} else if (pn.equalsIgnoreCase("use_jndi")) {
					// Boolean.valueOf is true only for "true" in any case; any other text gives
					// false.
					this.useJNDI = Boolean.valueOf(val);
				} else if (pn.equalsIgnoreCase("provider_url")) {
					this.providerUrl = val;
				} else if (pn.equalsIgnoreCase("url_pkg_prefixes")) {
					this.urlPkgPrefixes = val;
				} else if (pn.equalsIgnoreCase("username")) {
					this.username = val;
				} else if (pn.equalsIgnoreCase("password")) {
					this.password = val;
				} else if (pn.equalsIgnoreCase("topic_connection_factory")) {
					this.topicConnectionFactory = val;
				} else if (pn.equalsIgnoreCase("security_authentication")) {
					this.securityAuthentication = val;
				} else if (pn.equalsIgnoreCase("security_principal")) {
					this.securityPrincipal = val;
				} else if (pn.equalsIgnoreCase("security_credentials")) {
					this.securityCredentialsEnc = val;
				} else if (pn.equalsIgnoreCase("sitename")) {
					this.siteName = val;
				} else if (pn.equalsIgnoreCase("jboss_partition_name")) {
					this.jbossPartitionName = val;
				} else if (pn.equalsIgnoreCase("jboss_disable_discovery")) {
					this.noAutoDiscovery = Boolean.valueOf(val);
				} else if (pn.equalsIgnoreCase("swiftmq_host")) {
					this.swiftMQHost = val;
				} else if (pn.equalsIgnoreCase("swiftmq_port")) {
					this.swiftMQPort = val;
				} else if (pn.equalsIgnoreCase("swiftmq_socket_factory")) {
					this.swiftMQSocketFactory = val;
				} else if (pn.equalsIgnoreCase("swiftmq_jndi_names")) {
					this.usingJNDINames = Boolean.valueOf(val);
				}

			}
		}

		// check if using LDAP JNDI
		if (this.topicConnectionFactory != null
				&& this.topicConnectionFactory.toLowerCase().startsWith(
						LDAP_CN_PREFIX)) {
			// Done after the loop, so the order of the keys does not matter. A factory name such
			// as "CN=X" also matches because it is lowercased first.
			this.usingLdapJndi = true;
		}
	}

	/**
	 * Get list of defined router IDs
	 * 
	 * @param env
	 * @return
	 */
	public static List getRouterIds(Properties env) {
		// A set removes duplicates, so "router1.host" and "router1.port" produce one ID. The order
		// of the returned IDs is undefined. Keys that start with "router" but have no dot are
		// skipped.
		Set rs = new HashSet();
		String pn = null;

		if (env != null) {
			Enumeration e = env.propertyNames();
			while (e.hasMoreElements()) {
				pn = (String) e.nextElement();
				if (pn.startsWith("router")) {
					int p = pn.indexOf(".");
					if (p != -1) {
						rs.add(pn.substring(0, p));
					}
				}
			}
		}

		// Empty for a null env or when no key matches; JMSCluster.init then falls back to
		// getDefaultRouter.
		return new ArrayList(rs);
	}

	// -------------------------------------------------------------------------------------------
	// JNDI
	// -------------------------------------------------------------------------------------------
	/**
	 * Get new initial naming context for this router
	 * 
	 * @return
	 * @throws NamingException
	 */
	public Context getInitialContext() throws NamingException {
		// Built fresh on each call, and only settings that are non-null go in, so the context uses
		// its own defaults for the rest.
		Hashtable env = new Hashtable();
		if (this.initialContextFactory != null) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, this.initialContextFactory);
		}
		// Precedence: disabled discovery first, then a non-empty partition name (which leaves out
		// the provider URL), then the provider URL alone.
		if (this.noAutoDiscovery) {
			// disable searching cluster discovery ports
			env.put("jnp.disableDiscovery", "true");
			if (this.providerUrl != null)
				env.put(Context.PROVIDER_URL, this.providerUrl);
		} else if (this.jbossPartitionName != null && this.jbossPartitionName.length() != 0) {
			env.put("jnp.partitionName", this.jbossPartitionName);
		} else if (this.providerUrl != null) {
			env.put(Context.PROVIDER_URL, this.providerUrl);
		}

		if (this.urlPkgPrefixes != null) {
			// This key is the standard value of Context.URL_PKG_PREFIXES.
			env.put("java.naming.factory.url.pkgs", this.urlPkgPrefixes);
		}

		// Authentication entries are added only for LDAP JNDI; for any other naming setup they are
		// ignored even if configured.
		if (this.usingLdapJndi) {
			if (this.securityAuthentication != null) {
				env.put(Context.SECURITY_AUTHENTICATION, this.securityAuthentication);
			}

			if (this.securityPrincipal != null) {
				env.put(Context.SECURITY_PRINCIPAL, this.securityPrincipal);
			}

			if (this.securityCredentialsEnc != null) {
				// The stored credential is encrypted, so it is decrypted here just before the
				// context is created.
				env.put(Context.SECURITY_CREDENTIALS, this.decrypt(this.securityCredentialsEnc));
			}
		}

		return new InitialContext(env);
	}

	// -------------------------------------------------------------------------------------------
	// SWIFTMQ
	// -------------------------------------------------------------------------------------------
	/**
	 * Create topic config for this router
	 * 
	 * @param topicName
	 * @return
	 * @throws Exception
	 */
	public TopicConfig createTopicConfig(String topicName) throws Exception {
		return this.createTopicConfig(topicName, null);
	}

	/**
	 * Create topic config for this router
	 * 
	 * @param topicName
	 * @param clientId  Client Id for connection
	 * @return
	 * @throws Exception
	 */
	public TopicConfig createTopicConfig(String topicName, String clientId) throws Exception {
		return this.createTopicConfig(topicName, clientId, null);
    }


    /**
	 * Create topic config for this router
     *
     * @param topicName
     * @param clientId Client Id for connection
     * @param keepAliveInterval For SwiftMQ
     * @return
     * @throws Exception
     */
    public TopicConfig createTopicConfig(String topicName, String clientId, Integer keepAliveInterval) throws Exception {
		return this.createTopicConfig(topicName, clientId, keepAliveInterval, null, null, false);
	}

	/**
	 * Create topic config for this router
	 *
	 * @param topicName
	 * @param clientId          Client Id for connection
	 * @param keepAliveInterval For SwiftMQ
	 * @param socketFactory     Custom socket factory to use - used by SwiftMQ only
	 * @param port              Alternative port to use for server - used by SwiftMQ only
	 * @param traceErrors       Flag to indicate if errors should be logged at trace instead of debug level
	 * @return
	 * @throws Exception
	 */
	public TopicConfig createTopicConfig(String topicName, String clientId, Integer keepAliveInterval,
			String socketFactory, String port, boolean traceErrors) throws Exception {
		// Created outside the try so that both catch blocks can log its topic name and close it.
		TopicConfig topicConfig = new TopicConfig();
        topicConfig.routerId = this.name;
		TopicConnectionFactory topicConnectionFactory;

		try
		{
			Context context = null;
			if (this.useJNDI) {
				if (log.isDebugEnabled())
					log.debug("JNDI JMS connect: " + this);

				// Mapped before the lookup. If the name is null, no topic is looked up and topic
				// stays null.
				topicConfig.topicName = ldapTopicName(topicName);
				try {
					context = getInitialContext();
					// The configured value is a JNDI name. If the bound object is not a
					// TopicConnectionFactory, the ClassCastException reaches the generic catch.
					topicConnectionFactory = ((TopicConnectionFactory) context.lookup(this.topicConnectionFactory));
					if (topicConfig.topicName != null) {
						topicConfig.topic = ((Topic)context.lookup(topicConfig.topicName));
					}
				} finally {
					// The context is closed once both lookups are done; the factory and topic
					// already retrieved are still used afterwards.
					if (context != null) {
						try {
							context.close();
						} catch (Exception localException) {
						}
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Direct JMS connect: " + this);
				}
				// With usingJNDINames, "topic/alerts" becomes "alerts"; otherwise the name is used
				// unchanged.
				topicConfig.topicName = jndiTopicName(topicName);

                //get connection factory
                Map h = new HashMap();
                // Per-call socket factory and port override the router's own values; null falls
                // back to them.
                h.put("socketfactory", socketFactory != null ? socketFactory : swiftMQSocketFactory);
                h.put("port", port != null ? port : swiftMQPort);
                h.put("hostname", this.swiftMQHost);
                h.put("jms_ttl", this.swiftMQTimeToLive);
				// A null or non-positive interval uses the default; for example, 0 gives
				// swiftMQKeepAlive.
				if (keepAliveInterval != null && keepAliveInterval > 0) {
					h.put("keepaliveinterval", keepAliveInterval.toString());
				} else {
					// Use default.
					h.put("keepaliveinterval", swiftMQKeepAlive);
				}
				topicConnectionFactory = (TopicConnectionFactory) SwiftMQConnectionFactory.create(h);
            }
            //create connection
            if(username != null && password != null)
                topicConfig.connection = topicConnectionFactory.createTopicConnection(username, password);
            else if(username != null)
                topicConfig.connection = topicConnectionFactory.createTopicConnection(username, null);
            else
                topicConfig.connection = topicConnectionFactory.createTopicConnection(null, null);
            // JMS requires the client ID to be set right after the connection is created, before
            // any session exists, so this must stay ahead of createTopicSession.
            if(clientId != null)
                topicConfig.connection.setClientID(clientId);

            //create topic through a session when not using JNDI
            if (!useJNDI) {
                // The session is non-transacted with auto-acknowledge. Only the topic is kept, and
                // the session stays open until the connection is closed.
                TopicSession sess = topicConfig.connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                topicConfig.topic = sess.createTopic(topicConfig.topicName);
                if (log.isTraceEnabled()) log.trace("Created topic: " + topicConfig.topic.getTopicName());
            }

		} catch (JMSException jmse) {
			// When the JMSException wraps a linked cause, that cause is logged instead.
			// traceErrors picks the trace or debug level, and nothing is logged if that level is
			// off.
			if (jmse.getLinkedException() == null) {
				if (traceErrors && log.isTraceEnabled()) {
					log.trace("Error creating topic config for topic: " + topicConfig.topicName, jmse);
				} else if (!traceErrors && log.isDebugEnabled()) {
					log.debug("Error creating topic config for topic: " + topicConfig.topicName, jmse);
				}
			} else if (traceErrors && log.isTraceEnabled()) {
				log.trace("Error creating topic config for topic: " + topicConfig.topicName, jmse.getLinkedException());
			} else if (!traceErrors && log.isDebugEnabled()) {
				log.debug("Error creating topic config for topic: " + topicConfig.topicName, jmse.getLinkedException());
			}
			// The half-open connection is closed before rethrowing. JMSCluster then moves on to
			// the next router in its list.
			topicConfig.close();
			throw jmse;
		} catch (Exception e) {
			if (traceErrors && log.isTraceEnabled()) {
				log.trace("Error creating topic config for topic: " + topicConfig.topicName, e);
			} else if (!traceErrors && log.isDebugEnabled()) {
				log.debug("Error creating topic config for topic: " + topicConfig.topicName, e);
			}
			topicConfig.close();
			throw e;
		}


        return topicConfig;
    }

	/**
	 * Map a topic/ name to an LDAP cn= name when using LDAP JNDI
	 * @param nm
	 * @return
     */
	private String ldapTopicName(String nm) {
		// With LDAP JNDI, "topic/alerts" (or "Topic/alerts") becomes "cn=alerts"; otherwise, or
		// for a null name, the value is returned unchanged.
		return (this.usingLdapJndi) && (nm != null) && (nm.toLowerCase().startsWith(TOPIC_PREFIX)) ? LDAP_CN_PREFIX
				+ nm.substring(TOPIC_PREFIX.length()) : nm;
    }


    /**
	 * Get topic name for JNDI, specific to SwiftMQ
	 * @param nm
	 * @return
     */
	private String jndiTopicName(String nm) {
		 // Mirrors ldapTopicName but simply drops the prefix: "topic/alerts" becomes "alerts"
		 // while usingJNDINames is true.
		 return this.usingJNDINames && nm != null && nm.toLowerCase().startsWith(TOPIC_PREFIX)
		 ? nm.substring(TOPIC_PREFIX.length())
				: nm;
    }


	//-------------------------------------------------------------------------------------------
    //UTIL
    //-------------------------------------------------------------------------------------------
	/**
	 * Decrypt string value
	 * @param val
	 * @return
	 */
	private String decrypt(String val) {
		// A null input is returned as null, without creating a Manager.
		String rval = val;
		if (val != null) {
			Manager crypto = new Manager();
			rval = crypto.decrypt(val);
		}
		return rval;
	}

}
