package net.calvero.modules.jms;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Represents a cluster of JMS routers
 */
public class JMSCluster {
    /**
     * Classpath resource read by init. It may name a further file through its conf.file key.
     */
    public static final String PAE_JMS_PROPERTIES_FILE = "pae_jms.properties";
    /**
     * Cache key used for a null topic name, because the Hashtable behind the cache rejects null
     * keys.
     */
    public static final String CACHE_NN = "_NO NAME_";

    //shared singleton instance
    protected static JMSCluster pool = null;

    /**
     * Holds JMSRouter objects. It is never empty after init, because a configuration with no
     * router keys yields the default router.
     */
    protected Vector routers = null;

    /**
     * Maps a topic name (or CACHE_NN) to its TopicConfig. Each init closes the old entries and
     * starts a new cache.
     */
    protected Map topicConfigCache = null;

    /**
     * Taken from the sitename property. Routers with the same siteName are tried first.
     */
    protected String siteName = null;

    private static final Logger log = Logger.getLogger(JMSCluster.class);


    protected JMSCluster () {
        super();
    }

    /**
     * Get singleton instance of this class. Loads properties from file the first time only.
     * @return
     * @throws Exception
     */
    public static synchronized JMSCluster getInstance() throws Exception {
        if (pool != null) {
            return pool;
        }
        // Stored in pool only after init returns, so an exception here caches nothing.
        JMSCluster cluster = new JMSCluster();
        cluster.init(null);
        pool = cluster;
        return pool;
    }

    /**
     * Get private instance of this class. Creates new instance and loads properties.
     * @return
     * @throws Exception
     */
    public static synchronized JMSCluster getPrivateInstance() throws Exception {
        return getPrivateInstance(null);
    }

    /**
     * Get private instance of this class. Creates new instance and loads properties.
     * @param username
     * @return
     * @throws Exception
     */
    public static synchronized JMSCluster getPrivateInstance(String username) throws Exception {
        // Each call builds its own router list and topic cache, shared with no other instance.
        JMSCluster rval = new JMSCluster();
        rval.init(username);
        return rval;
    }

    /**
     * Initialise this class - load properties from file.
     */
    protected synchronized void init(String username) throws Exception {
        routers = new Vector();

        // Closes connections left by an earlier init on this instance before the cache is
        // replaced. Close errors are ignored so one bad entry does not stop the rest.
        if (topicConfigCache != null && topicConfigCache.size() > 0) {
            TopicConfig[] tca = (TopicConfig[]) topicConfigCache.values().toArray(new TopicConfig[]{});
            for (TopicConfig tc : tca) {
                try {
                    tc.close();
                } catch (Exception e) {}
            }
        }
        topicConfigCache = new Hashtable();

        
        //read properties file
        Properties pp = new Properties();
		// Missing or unreadable settings are logged and init carries on with whatever was loaded.
		// With no router keys loaded, this ends with the default router.
		try (InputStream propFile = this.getClass().getClassLoader()
				.getResourceAsStream(PAE_JMS_PROPERTIES_FILE)) {
			if (propFile == null) {
				log.debug("Could not find: " + PAE_JMS_PROPERTIES_FILE
						+ ", using defaults.");
			} else {
				pp.load(propFile);
				// conf.file values are merged over the classpath ones, so the external file wins
				// on any duplicate key. That file is only read when the classpath resource exists.
				String fn = pp.getProperty("conf.file");
				if (fn != null) {
					File conf = new File(fn);
					if (conf.exists() && !conf.isDirectory()) {
						FileInputStream input = null;
						try {
							input = new FileInputStream(conf);
							Properties pp2 = new Properties();
							pp2.load(new BufferedInputStream(input));
							pp.putAll(pp2);
						} catch (Exception e) {
							log.error("Error reading JMS settings file: " + fn, e);
						} finally {
							if (input != null)
								try {
									input.close();
								} catch (Exception e) {
									// NOP
								}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error initialising JMS", e);
		}

        // Guarded so the property dump is only built when debug is on. The dump can include router
        // passwords.
        if (log.isDebugEnabled()) log.debug("JMS env: " + pp);

        //get routers
        List routerIds = JMSRouter.getRouterIds(pp);
        // With no routerN.* keys, fall back to a single local default router.
        if (routerIds == null || routerIds.size() == 0) {
            JMSRouter router = JMSRouter.getDefaultRouter(username);
            routers.add(router);

        } else {
            JMSRouter router = null;
            for (Iterator it = routerIds.iterator(); it.hasNext();) {
                router = new JMSRouter(pp, (String) it.next());
                // A caller-supplied name replaces any routerN.username from the properties.
                if (username != null) router.setUserName(username);
                routers.add(router);
            }
        }

        //set site name
        siteName = pp.getProperty("sitename");        
    }
    /**
     * Get site name of JMS cluster nodes directly connected to
     * @return
     */
    public String getSiteName() {
        return siteName;
    }

    /**
     * Get list of JMS routers
     * @return
     */
    public List getRouters() {
        // Returns the live list, not a copy.
        return routers;
    }

    /**
     * Get the router with the given ID
     * @param routerId
     * @return the router, or null if there is none with that ID
     */
    public JMSRouter getRouter(String routerId) {
        if (routerId != null && routers != null && routers.size() > 0) {
            for (Iterator it = routers.iterator(); it.hasNext();) {
                JMSRouter r = (JMSRouter) it.next();
                if (routerId.equals(r.getRouterId())) return r;
            }
        }
        return null;
    }

    /**
     * Get list of routers. Order them to local site first.
     * @param routers List of JMSRouters
     * @return List of JMSRouters
     */
    public List getOrderedRouterList(List routers) {
        // Null in, null out. Otherwise it works on a shuffled copy and leaves the caller's list
        // alone.
        if (routers == null) return null;

        //make copy of list
        List rl = new ArrayList();
        rl.addAll(routers);
        //randomize order
        Collections.shuffle(rl);

        //no site name? no site ordering
        if (siteName == null || siteName.length() == 0) return rl;

        //go through list, move things for local site to front
        JMSRouter r;
        // Index 0 needs no move. Moving entry i to the front shifts entries 0..i-1 up by one, so
        // i+1 is still the next unvisited entry. Example: [B, A1, C, A2] with local site A becomes
        // [A2, A1, B, C].
        for (int i = 1; i < rl.size(); i++) {
            r = (JMSRouter) rl.get(i);
            if (r.getSiteName() != null && siteName.equals(r.getSiteName())) {
                rl.remove(i);
                rl.add(0, r);
            }
        }
        return rl;
    }


    //-------------------------------------------------------------------------------------------
    //JNDI
    //-------------------------------------------------------------------------------------------
    /**
     * Get new initial naming context for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     * @return
     * @throws NamingException
     */
    public Context getInitialContext() throws NamingException {
        // Tries routers in site-first, otherwise random, order and returns the first context that
        // can be built. If all fail, the last failure is rethrown.
        if (routers == null || routers.size() == 0) {
            throw new NamingException ("No JMS router defined");
        }

        List rl = getOrderedRouterList(routers);
        NamingException rex = null;
        JMSRouter router = null;
        for (Iterator it = rl.iterator(); it.hasNext();) {
            router = (JMSRouter) it.next();
            try {
                return router.getInitialContext();
            } catch (NamingException ne) {
                rex = ne;
            }
        }
        if (rex != null) throw rex;
        throw new NamingException ("Failed creating new JMS topic config");
    }

    /**
     * Get new initial naming context for connection to a named messaging server in the cluster
     * @return
     * @throws NamingException
     */
    public Context getInitialContext(String routerId) throws NamingException {
        JMSRouter router = getRouter(routerId);
        // Covers both an unknown ID and a null ID.
        if (router == null) throw new NamingException("No such JMS router: " + routerId);
        return router.getInitialContext();
    }
    //-------------------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------------------
    //SWIFTMQ
    //-------------------------------------------------------------------------------------------
    /**
     * Create a topic config for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     *
     * @param topicName
     * @return
     * @throws Exception
     */
    public TopicConfig createTopicConfig(String topicName) throws Exception {
        return createTopicConfig(topicName, null);
    }

    /**
     * Create a topic config for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     *
     * @param topicName
     * @param clientId
     * @return
     * @throws Exception
     */
    public TopicConfig createTopicConfig(String topicName, String clientId) throws Exception {
        return createTopicConfig(topicName, clientId, null);
    }

    /**
     * Create a topic config for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     *
     * @param topicName
     * @param clientId
     * @param keepAliveInterval For SwiftMQ
     * @return
     * @throws Exception
     */
    public TopicConfig createTopicConfig(String topicName, String clientId, Integer keepAliveInterval) throws Exception {
    	return createTopicConfig(topicName, clientId, keepAliveInterval, null, null, false);
    }

    /**
     * Create a topic config for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     *
     * @param topicName
     * @param clientId Client Id for connection
     * @param keepAliveInterval For SwiftMQ
     * @param socketFactory Custom socket factory to use - used by SwiftMQ only
     * @param port Alternative port to use for server - used by SwiftMQ only
     * @param traceErrors Flag to indicate if errors should be logged at trace instead of debug level
     * @return
     * @throws Exception
     */
    public TopicConfig createTopicConfig(String topicName, String clientId, Integer keepAliveInterval, String socketFactory, String port, boolean traceErrors) throws Exception {
        // Stops at the first router that yields a config. Only the last router's exception is kept
        // and rethrown.
        if (routers == null || routers.size() == 0) {
            throw new Exception("No JMS router defined");
        }

        TopicConfig topicConfig = null;
        List rl = getOrderedRouterList(routers);
        Exception rex = null;
        JMSRouter router = null;
        for (Iterator it = rl.iterator(); topicConfig == null && it.hasNext();) {
            router = (JMSRouter) it.next();
            try {
            	topicConfig = router.createTopicConfig(topicName, clientId, keepAliveInterval, socketFactory, port, traceErrors);
            } catch (Exception e) {
                rex = e;
            }
        }

        if (topicConfig != null) return topicConfig;
        if (rex != null) throw rex;
        throw new Exception ("Failed creating new JMS topic config");
    }


    /**
     * Get topic config for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     * Obtain from cache if available, else create new one and put it in cache.
     *
     * @param topicName
     * @return
     * @throws Exception
     */
    public TopicConfig getTopicConfig(String topicName) throws Exception {
        return getTopicConfig(topicName, null, null, false);
    }

    /**
     * Get topic config for connection to one of the cluster of messaging servers.
     * Picks a server at random, with preferential selection of the one in the same site (see
     * 'sitename' property of server).
     * Obtain from cache if available, else create new one and put it in cache.
     *
     * @param topicName
     * @param socketFactory Custom socket factory to use - used by SwiftMQ only
     * @param port Alternative port to use for server - used by SwiftMQ only
     * @param traceErrors Flag to indicate if errors should be logged at trace instead of debug level
     * @return
     * @throws Exception
     */
    public synchronized TopicConfig getTopicConfig(String topicName, String socketFactory, String port, boolean traceErrors) throws Exception {
        // The method is synchronized so two threads asking for the same topic do not both create
        // and cache a connection.
        TopicConfig topicConfig = null;
        String cacheKey = topicName == null ? CACHE_NN : topicName;

        //get from cache
        if (topicConfigCache != null && topicConfigCache.size() > 0) {
           topicConfig =  (TopicConfig) topicConfigCache.get(cacheKey);
        }

        //create new one if not already available in cache
        if (topicConfig == null || topicConfig.connection == null) {
            topicConfig = createTopicConfig(cacheKey, null, null, socketFactory, port, traceErrors);

            //put in cache before returning
            if (topicConfigCache == null) topicConfigCache = new Hashtable();
            topicConfigCache.put(cacheKey, topicConfig);
        }

        return topicConfig;
    }

    /**
     * Invalidate connection details for given topic ID/config
     * @param tc
     */
    public void invalTopicConfig(TopicConfig tc) {
        // The key comes from the config's own topicName. The config is closed whether or not an
        // entry was removed.
        String cacheKey = tc.topicName == null ? CACHE_NN : tc.topicName;
        if (topicConfigCache != null && topicConfigCache.size() > 0) {
           topicConfigCache.remove(cacheKey);
        }
        tc.close();
    }


    /**
     * For testing
     * @param args
     */
    public static void main(String[] args) {
        System.out.println("JMSCluster");
        try {
            JMSCluster c = getInstance();
            System.out.println("site name: " + c.getSiteName());
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

}
