/*
 * Gives every implementing class one shared SLF4J logger named root.
 */
package net.zalsalio.trafficmeter.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface _Loggable {

    static Logger logger = LoggerFactory.getLogger("root");
}
