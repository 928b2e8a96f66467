package net.calvero.modules.jms;

import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * Class to provide configuration for a JMS Topic
 */
public class TopicConfig {
    public String routerId = null;
    public String topicName = null;
    public TopicConnection connection = null;
    public Topic topic = null;
    
    /**
     * @return Returns the routerId.
     */
    public String getRouterId() {
        return this.routerId;
    }
    
    /**
     * @return Returns the connection.
     */
    public TopicConnection getConnection() {
        return this.connection;
    }
    
    /**
     * @return Returns the topicName.
     */
    public String getTopicName() {
        return this.topicName;
    }
    
    /**
     * @return Returns the topic.
     */
    public Topic getTopic() {
        return this.topic;
    }
    
    /**
     * Can be called repeatedly, and close errors are ignored. The null connection left afterwards
     * is what JMSCluster.getTopicConfig treats as a stale cache entry.
     */
    public void close() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
            }
        }
        this.connection = null;
        this.topic = null;
    }
}
