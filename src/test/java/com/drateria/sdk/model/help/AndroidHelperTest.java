/*
 * Checks AndroidHelper.runWithHandlerAndWait in both cases: called on the handler's own thread it
 * runs the task inline, and called from another thread it posts the task to the handler and blocks
 * until the task has run.
 */
package com.drateria.sdk.model.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelperTest {

    @Test
    public void runsOnTheHandlersThreadAndWaitsOrInlineWhenAlreadyThere() throws Exception {
        final Handler main = new Handler(Looper.getMainLooper());
        final AtomicReference<Thread> ranOn = new AtomicReference<>();

        // on the main thread already: a post would wait for itself, so it runs inline
        AndroidHelper.runWithHandlerAndWait(() -> ranOn.set(Thread.currentThread()), main);
        assertEquals(Thread.currentThread(), ranOn.get());

        ranOn.set(null);
        final AtomicReference<Boolean> doneWhenReturned = new AtomicReference<>();
        // A second thread calls the helper off the main thread and records whether the task had
        // already run by the time the call returned.
        Thread camera = new Thread(() -> {
            AndroidHelper.runWithHandlerAndWait(() -> ranOn.set(Thread.currentThread()), main);
            doneWhenReturned.set(ranOn.get() != null);
        });
        camera.start();
        // The main looper only runs posted work when the test idles it, so it is idled while the
        // worker waits; otherwise the worker would block forever. join(5) re-checks every 5 ms.
        while (camera.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            camera.join(5);
        }
        // The task ran on the main looper's thread, not on the calling thread.
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get());
        // The call returned only after the task had run.
        assertTrue(doneWhenReturned.get());
    }
}
