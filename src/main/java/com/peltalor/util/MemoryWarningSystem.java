package com.peltalor.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;

/**
 * Watches the tenured heap pool (the heap pool that supports usage thresholds) through the JVM's
 * memory notifications. When the pool's usage passes the warning percentage of its maximum, the
 * listeners get {@link Listener#memoryUsageLowWarning()}; when the usage that is left after a
 * garbage collection passes the error percentage, they get {@link Listener#memoryUsageLowError()}.
 * <p>
 * The thresholds belong to the JVM's pool, so the last percentage set by any instance is the one
 * in force.
 */
public class MemoryWarningSystem {

    private static final Logger logger = Logger.getLogger(MemoryWarningSystem.class);

    /**
     * Told when memory runs low.
     */
    public interface Listener {

        /**
         * Memory in use has passed the warning percentage.
         */
        void memoryUsageLowWarning();

        /**
         * Memory still in use after a garbage collection has passed the error percentage.
         */
        void memoryUsageLowError();
    }

    /**
     * Copy-on-write, so listeners can be added while a notification is being delivered.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Looked up once per instance. It is null when no heap pool supports usage thresholds, and
     * then the setters do nothing.
     */
    private final MemoryPoolMXBean tenuredPool = findTenuredPool();

    public MemoryWarningSystem() {
        // A listener is added for each instance and never removed, so each instance stays
        // reachable from the platform bean.
        NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
        emitter.addNotificationListener(new NotificationListener() {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                // Listeners are called in the order they were added, on the thread that delivers
                // the notification.
                String type = notification.getType();
                // All other notification types are ignored.
                if (MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(type)) {
                    logger.warn("Memory usage above warning threshold");
                    for (Listener listener : listeners) {
                        listener.memoryUsageLowWarning();
                    }
                } else if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(type)) {
                    logger.error("Memory usage after collection above error threshold");
                    for (Listener listener : listeners) {
                        listener.memoryUsageLowError();
                    }
                }
            }
        }, null, null);
    }

    /**
     * Sets the share (0.0 to 1.0) of the tenured pool's maximum at which a warning is given.
     */
    public void setWarningPercentage(double percentage) {
        // A pool without a defined maximum reports -1, so no threshold is set. With a 1000 MB
        // maximum, 0.8 sets the threshold at 800 MB.
        if (tenuredPool != null && getMax() > 0) {
            // The cast drops any fraction of a byte. A negative percentage makes setUsageThreshold
            // throw IllegalArgumentException.
            tenuredPool.setUsageThreshold((long) (getMax() * percentage));
        }
    }

    /**
     * Sets the share (0.0 to 1.0) of the tenured pool's maximum that, still in use after a
     * collection, is an error.
     */
    public void setErrorPercentage(double percentage) {
        // A pool can support usage thresholds without collection thresholds. In that case no error
        // notification is ever set up.
        if (tenuredPool != null && tenuredPool.isCollectionUsageThresholdSupported() && getMax() > 0) {
            tenuredPool.setCollectionUsageThreshold((long) (getMax() * percentage));
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The pool's maximum size in bytes, or -1 when the JVM does not define one (then no threshold
     * is set).
     */
    private long getMax() {
        return tenuredPool.getUsage().getMax();
    }

    /**
     * Returns the heap pool that supports usage thresholds, or null (then nothing is watched).
     */
    private static MemoryPoolMXBean findTenuredPool() {
        // The first matching heap pool is taken, in the order the JVM lists its pools.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        logger.warn("No heap memory pool supports usage thresholds; memory is not watched");
        return null;
    }
}
