/*
 * Gives a registered heartbeat its interval, message map and topic prefix.
 */
package com.syratec.messaging.publisher;

import java.util.Map;

public interface IPublisherHeartbeatProvider {

    long getInterval();
    Map<String,Object> getHeartbeatMessage();
    String getTopicPrefix();
}
