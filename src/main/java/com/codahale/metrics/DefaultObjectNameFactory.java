/*
 * Builds a JMX object name of the form domain:name=<name> from the given name. The name is quoted
 * when the raw form is malformed or would be read as a wildcard pattern. If even the quoted form
 * fails, the error is logged and rethrown unchecked.
 */
package com.codahale.metrics;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default {@link ObjectNameFactory} implementation
 */
public class DefaultObjectNameFactory implements ObjectNameFactory {
    /**
     * Logs under JmxReporter's category, not this class's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JmxReporter.class);
    
    @Override
    public ObjectName createName(String type, String domain, String name) {
        try {
            ObjectName objectName = new ObjectName(domain, "name", name);
            // A value with wildcard characters such as * or ? makes a pattern, which cannot name a
            // single MBean, so quoting turns them into literals.
            if (objectName.isPattern()) {
                objectName = new ObjectName(domain, "name", ObjectName.quote(name));
            }
            return objectName;
        } catch (MalformedObjectNameException e) {
            try {
                // Quoting escapes characters such as commas, colons or equals signs that made the
                // unquoted value malformed.
                return new ObjectName(domain, "name", ObjectName.quote(name));
            } catch (MalformedObjectNameException e1) {
                LOGGER.warn("Unable to register {} {}", type, name, e1);
                throw new RuntimeException(e1);
            }
        }
    }
    
}
