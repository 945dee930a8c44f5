package com.event.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared {@link Logger} for implementing classes.
 */
public interface _Loggable {
    /**
     * An interface field is implicitly static, so all implementers share this one logger.
     */
    Logger logger = LoggerFactory.getLogger(_Loggable.class);
}
