/*
 * LifecycleManager mock: saveAll does nothing, and exit counts down a latch that tests wait on
 * instead of ending the JVM. The latch starts at one, so the first exit releases it. The field is
 * volatile, so a test can replace the latch.
 */
package com.im.ijc.core.test;

import java.util.concurrent.CountDownLatch;
import org.openide.LifecycleManager;

/** Records the program's exit instead of exiting. */
public class RecordingLifecycleManager extends LifecycleManager {

    public static volatile CountDownLatch exited = new CountDownLatch(1);

    @Override
    public void saveAll() {
    }

    @Override
    public void exit() {
        exited.countDown();
    }
}
