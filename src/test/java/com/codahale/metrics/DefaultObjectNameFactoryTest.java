/*
 * Checks that a JmxReporter built with DefaultObjectNameFactory registers each counter as an MBean
 * keyed name=<metric> in the paprika domain.
 */
package com.codahale.metrics;

import static org.junit.Assert.assertTrue;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class DefaultObjectNameFactoryTest {

    @Test
    public void jmxReporterRegistersOddNamesQuotedAndPlainNamesAsTheyAre() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        registry.counter("requests");
        registry.counter("files*");
        registry.counter("a,b");
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        JmxReporter reporter = JmxReporter.forRegistry(registry).registerWith(server).inDomain("paprika")
                .createsObjectNamesWith(new DefaultObjectNameFactory()).build();
        reporter.start();
        try {
            assertTrue(server.isRegistered(new ObjectName("paprika:name=requests")));
            // The characters * and , may not appear unquoted in an ObjectName value, so these two
            // counters are looked up under their quoted forms, while requests is found as it is.
            assertTrue(server.isRegistered(new ObjectName("paprika", "name", ObjectName.quote("files*"))));
            assertTrue(server.isRegistered(new ObjectName("paprika", "name", ObjectName.quote("a,b"))));
        } finally {
            // In finally, so the reporter stops even when an assertion fails.
            reporter.stop();
        }
    }
}
