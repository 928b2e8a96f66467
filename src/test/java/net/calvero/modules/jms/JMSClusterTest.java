package net.calvero.modules.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.messagesecurity.Identity;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import net.calvero.pae.security.crypto.Manager;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.agent.Agent;
import testsupport.ChildJvm;

class JMSClusterTest {
   private BrokerService broker;

   /** Writes the conf.file overlay of the test settings and reads the cluster. */
   private static JMSCluster cluster(String... settings) throws Exception {
      Properties overlay = new Properties();
      for (int i = 0; i < settings.length; i += 2) {
         overlay.setProperty(settings[i], settings[i + 1]);
      }
      // The overlay goes to one fixed path, so each call replaces the previous settings. The
      // cluster is read only after the file is closed, so it sees the new values.
      try (FileWriter out = new FileWriter("target/jms-overlay.properties")) {
         overlay.store(out, null);
      }
      return JMSCluster.getPrivateInstance();
   }

   /**
    * Binds port 0 to get a free port from the OS, then releases it. The port is free at that
    * moment only.
    */
   private static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   private String startBroker() throws Exception {
      broker = new BrokerService();
      // No persistent store and no JMX, so the broker leaves nothing on disk and registers no
      // MBeans.
      broker.setPersistent(false);
      broker.setUseJmx(false);
      String url = "tcp://127.0.0.1:" + freePort();
      broker.addConnector(url);
      // Only the broker user with its password may connect, so a wrong password fails at connect
      // time.
      broker.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(
            List.of(new AuthenticationUser("broker", "s3cret", "users"))) });
      broker.start();
      return url;
   }

   @AfterEach
   void stopBroker() throws Exception {
      // Only some tests start a broker.
      if (broker != null) {
         broker.stop();
      }
   }

   @Test
   void mainPrintsTheSiteNameOfTheSettings() throws Exception {
      assertTrue(ChildJvm.run(JMSCluster.class.getName()).out.contains("site name: local"));
   }

   @Test
   void routersAreReadFromEachPrefixAndTheOverlayWins() throws Exception {
      // Every router1 key is set, plus one router2 key, so two routers come from two prefixes. The
      // overlay's sitename replaces the site name of the settings.
      JMSCluster cluster = cluster("sitename", "overlay-site",
            "router1.initial_context_factory", "factory", "router1.use_jndi", "true", "router1.provider_url", "url",
            "router1.url_pkg_prefixes", "pkgs", "router1.username", "user", "router1.password", "pw",
            "router1.topic_connection_factory", "tcf", "router1.security_authentication", "simple",
            "router1.security_principal", "principal", "router1.security_credentials", "creds",
            "router1.sitename", "site1", "router1.jboss_partition_name", "partition",
            "router1.jboss_disable_discovery", "true", "router1.swiftmq_host", "host1",
            "router1.swiftmq_port", "4100", "router1.swiftmq_socket_factory", "com.swiftmq.net.PlainSocketFactory",
            "router1.swiftmq_jndi_names", "false", "router2.swiftmq_host", "host2");
      assertEquals("overlay-site", cluster.getSiteName());
      assertEquals(2, cluster.getRouters().size());
      JMSRouter router = cluster.getRouter("router1");
      assertTrue(router.useJNDI && router.noAutoDiscovery && !router.usingJNDINames && !router.usingLdapJndi);
      assertEquals(List.of("factory", "url", "pkgs", "user", "pw", "tcf", "simple", "principal", "creds", "site1",
            "partition", "host1", "4100"), List.of(router.initialContextFactory, router.providerUrl,
            router.urlPkgPrefixes, router.username, router.password, router.topicConnectionFactory,
            router.securityAuthentication, router.securityPrincipal, router.securityCredentialsEnc,
            router.getSiteName(), router.jbossPartitionName, router.getHost(), router.getPort()));
      // toString masks the password as **** and never prints the raw value.
      assertTrue(router.toString().contains("password=****") && !router.toString().contains("pw,"));
      assertEquals("host2", cluster.getRouter("router2").getHost());
      // Unknown and null ids give null, and an unknown id makes getInitialContext throw
      // NamingException.
      assertNull(cluster.getRouter("router3"));
      assertNull(cluster.getRouter(null));
      assertThrows(NamingException.class, () -> cluster.getInitialContext("router3"));
   }

   @Test
   void routersOfTheLocalSiteComeFirst() throws Exception {
      JMSCluster cluster = cluster("sitename", "east", "router1.sitename", "east", "router2.sitename", "west",
            "router3.sitename", "east", "router4.sitename", "west");
      // The order within a site can vary between calls, so it is checked 20 times; the two east
      // routers must always lead.
      for (int i = 0; i < 20; i++) {
         List<?> ordered = cluster.getOrderedRouterList(cluster.getRouters());
         assertEquals("east", ((JMSRouter) ordered.get(0)).getSiteName());
         assertEquals("east", ((JMSRouter) ordered.get(1)).getSiteName());
      }
      // An empty site name prefers no site. Over 60 orderings, each of the 3 routers must come
      // first at least once. For a uniform order, missing one has odds of about 3 × (2/3)^60 ≈
      // 8e-11.
      JMSCluster noSite = cluster("sitename", "", "router1.sitename", "east", "router2.sitename", "west",
            "router3.sitename", "east");
      Set<Object> firsts = new HashSet<Object>();
      for (int i = 0; i < 60; i++) {
         List<?> ordered = noSite.getOrderedRouterList(noSite.getRouters());
         assertEquals(new HashSet<Object>(noSite.getRouters()), new HashSet<Object>(ordered));
         firsts.add(ordered.get(0));
      }
      assertEquals(3, firsts.size());
      // A null list gives null back.
      assertNull(noSite.getOrderedRouterList(null));
   }

   @Test
   void theDefaultRouterIsThisBrokersSwiftMqRouter() throws Exception {
      // Without a name, the username is this server's broker identity; a given name replaces it.
      JMSRouter router = JMSRouter.getDefaultRouter(null);
      assertEquals(new Identity(Identity.IdentityType.BROKER, Util.determineServerName()).toString(), router.username);
      assertEquals("localhost", router.getHost());
      assertEquals("4002", router.getPort());
      assertTrue(router.toString().contains("BrokerSSLSocketFactory"), router.toString());
      assertEquals("given", JMSRouter.getDefaultRouter("given").username);
   }

   @Test
   void jndiRoutersCreateCacheAndDropTopicConfigs() throws Exception {
      String url = startBroker();
      JMSCluster cluster = cluster("router1.use_jndi", "true",
            "router1.initial_context_factory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory",
            "router1.provider_url", url, "router1.topic_connection_factory", "TopicConnectionFactory",
            "router1.username", "broker", "router1.password", "s3cret");
      // The ActiveMQ JNDI context creates a topic for any "dynamicTopics/" name, and the topic is
      // named by the part after the prefix.
      TopicConfig config = cluster.getTopicConfig("dynamicTopics/news");
      assertNotNull(config.getConnection());
      assertEquals("news", config.getTopic().getTopicName());
      assertEquals("router1", config.getRouterId());
      // Configs are cached per name until invalTopicConfig closes the connection and drops the
      // entry, after which a new one is made.
      assertSame(config, cluster.getTopicConfig("dynamicTopics/news"));
      cluster.invalTopicConfig(config);
      assertNull(config.getConnection());
      assertNotSame(config, cluster.getTopicConfig("dynamicTopics/news"));

      // A config made with a client id sets it on its own connection, and the caller closes it.
      TopicConfig withClient = cluster.createTopicConfig("dynamicTopics/news", "client-7");
      assertEquals("client-7", withClient.getConnection().getClientID());
      withClient.close();

      JMSCluster wrongPassword = cluster("router1.use_jndi", "true",
            "router1.initial_context_factory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory",
            "router1.provider_url", url, "router1.topic_connection_factory", "TopicConnectionFactory",
            "router1.username", "broker", "router1.password", "wrong");
      // This overlay replaced the good settings, so the only router fails authentication.
      assertThrows(JMSException.class, () -> wrongPassword.createTopicConfig("dynamicTopics/news", "client-8"));
   }

   @Test
   void ldapJndiNamesTopicsAsCnAndDecryptsTheCredentials() throws Exception {
      String url = startBroker();
      // security_credentials holds an SSO credential. getInitialContext puts the decrypted text,
      // not the tagged value, into the JNDI environment.
      String credentials = new Manager().encrypt("ldap-secret", "SSO");
      JMSCluster cluster = cluster("router1.use_jndi", "true",
            "router1.initial_context_factory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory",
            "router1.provider_url", url, "router1.topic_connection_factory", "cn=TopicConnectionFactory",
            "router1.security_principal", "cn=broker", "router1.security_credentials", credentials,
            "router1.username", "broker", "router1.password", "s3cret");
      // With cn= names, the lookup name is cn=news while the JMS topic itself is still named news.
      TopicConfig config = cluster.getTopicConfig("topic/news");
      assertEquals("cn=news", config.getTopicName());
      assertEquals("news", config.getTopic().getTopicName());
      config.close();
      Context context = cluster.getInitialContext("router1");
      assertEquals("ldap-secret", context.getEnvironment().get(Context.SECURITY_CREDENTIALS));
      assertEquals("cn=broker", context.getEnvironment().get(Context.SECURITY_PRINCIPAL));
   }

   @Test
   void directRoutersFailAtConnectAndTheClusterTriesEachOne() throws Exception {
      File log = File.createTempFile("agent", ".log");
      log.deleteOnExit();
      String port = "" + freePort();
      // Nothing listens on either port, so every connect fails and the cluster throws only after
      // trying both routers.
      JMSCluster cluster = cluster("router1.swiftmq_host", "127.0.0.1", "router1.swiftmq_port", port,
            "router2.swiftmq_host", "127.0.0.1", "router2.swiftmq_port", "" + freePort());
      // The connect lines are logged at DEBUG only. The level and log property are reset in
      // finally so other tests log as before.
      Logger.getLogger(JMSRouter.class).setLevel(Level.DEBUG);
      System.setProperty(Agent.LOG_PROPERTY, log.getPath());
      try {
         assertThrows(JMSException.class, () -> cluster.createTopicConfig("topic/news"));
      } finally {
         System.clearProperty(Agent.LOG_PROPERTY);
         Logger.getLogger(JMSRouter.class).setLevel(null);
      }
      String written = Files.readString(log.toPath());
      assertTrue(written.contains("Direct JMS connect: [ name=router1,"), written);
      assertTrue(written.contains("Direct JMS connect: [ name=router2,"), written);
      JMSRouter router = cluster.getRouter("router1");
      // An explicit socket factory and port apply to this attempt only; the router keeps its
      // configured port and factory.
      assertThrows(JMSException.class, () -> router.createTopicConfig("topic/news", null, null,
            "com.swiftmq.net.PlainSocketFactory", "" + freePort(), false));
      assertEquals(port, router.getPort());
      assertTrue(router.toString().contains("BrokerSSLSocketFactory"), router.toString());
   }
}
