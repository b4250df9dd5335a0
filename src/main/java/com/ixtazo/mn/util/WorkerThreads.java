package com.ixtazo.mn.util;

/**
 * Starts the threads of the capture services, and stops them at destroy. Each service's capture toggle starts its
 * capture loop and its workers through here, so that a turn to portrait and straight back, before a running thread
 * has seen the change, never runs one task on two threads.
 */
public final class WorkerThreads {

    private WorkerThreads() {
    }

    /** Returns thread while it is alive; else starts a new thread that runs task and returns it. */
    public static Thread startUnlessAlive(Thread thread, Runnable task) {
        return thread != null && thread.isAlive() ? thread : start(new Thread(task));
    }

    /** As {@link #startUnlessAlive(Thread, Runnable)}, the new thread named name. */
    public static Thread startUnlessAlive(Thread thread, Runnable task, String name) {
        return thread != null && thread.isAlive() ? thread : start(new Thread(task, name));
    }

    /** Interrupts thread, if there is one, and waits for it to end; an interrupt of the caller is kept. */
    public static void interruptAndJoin(Thread thread) {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread start(Thread thread) {
        thread.start();
        return thread;
    }
}
