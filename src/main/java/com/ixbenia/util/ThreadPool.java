/*
 * Runs submitted Runnables on a fixed set of worker threads, which the constructor starts and
 * which share one FIFO task queue. submit wraps each Runnable in a Task, appends it under the
 * queue's monitor and wakes one waiting worker. Each Worker loops on take(), runs the task,
 * records any Throwable and marks the task done, which releases callers blocked in Task.await.
 * shutdown sets the stopped flag under the same monitor, so take() returns null once the queue is
 * empty and the worker loops end.
 */
package com.ixbenia.util;

import java.util.ArrayList;
import java.util.LinkedList;

public class ThreadPool {

    int threadCount;

    /**
     * Shared pool of 10 workers, built and started when the class is first initialised and handed
     * out by getDefault.
     */
    private static ThreadPool DEFAULT = new ThreadPool("Default-Thread-Pool",10);
    
    /**
     * Pending tasks in submission order; this list's monitor guards both the list and the stopped
     * flag, and idle workers wait on it.
     */
    private LinkedList taskQueue;
    private ArrayList workers;
    private boolean stopped = false;
    
    
    public ThreadPool (String name, int threadCount) {
        this.threadCount = threadCount;
        taskQueue = new LinkedList();
        workers = new ArrayList();
        ThreadGroup workerGroup = new ThreadGroup(name);
        for (int i=0; i<threadCount; i++) {
            Worker worker = new Worker (workerGroup, Integer.toString(i));
            workers.add (worker);
            worker.start();
        }
    }


    public Task submit (Runnable runnable) {
        Task f = new Task (runnable);
        synchronized (taskQueue) {
            // Appending and notifying inside one synchronized block means a worker waiting in
            // take() cannot miss the new task; notify wakes one worker, which is enough for one
            // task.
            taskQueue.addLast(f);
            taskQueue.notify();
        }
        return f;
    }


    public static void awaitAll (Task[] tasks) {
        for (int i=0; i<tasks.length; i++) {
            tasks[i].await();
        }
    }
    
    
    public static ThreadPool getDefault () {
        return DEFAULT;
    }
    
    private Task take () {
        Task next;
        synchronized (taskQueue) {            
            // Emptiness is re-tested after each wakeup because another worker may have taken the
            // task first, or shutdown may have woken every waiter; an interrupt is printed and
            // waiting resumes.
            while (taskQueue.isEmpty()) {
                // Null comes back only when the queue is empty and the pool is stopped, and
                // workers treat it as the signal to exit.
                if (stopped) {
                    return null;
                }
                try { taskQueue.wait();} 
                catch (InterruptedException e) {
                    e.printStackTrace();
                }                
            }
            next = (Task)taskQueue.removeFirst();
        }
        return next;
    }
    
    
    public int getThreadCount () {
        return threadCount;
    }
    
    public void shutdown () {
        // This marks each worker's current task and every queued task as done; the worker threads
        // end once they return to take().
        for (int i=0; i<workers.size(); i++) {
            ((Worker)workers.get(i)).cancelCurrent();
        }
        synchronized (taskQueue) {
            stopped = true;
            for (int i=0; i<taskQueue.size(); i++) {
                ((Task)taskQueue.get(i)).markDone();
            }
            taskQueue.clear();
            taskQueue.notifyAll();
        }
        workers.clear();
    }
    
    public static void main (String[] args) {
        ThreadPool pool = new ThreadPool ("workers", 5);
        Task[] tasks = new Task[10];
        long time = System.currentTimeMillis();

        Counter c = new Counter();
        
        for (int i=0; i<tasks.length; i++) {
            // Each of the ten tasks adds 1000 under the counter's lock, so five workers sharing
            // them should print a counter value of 10000.
            tasks[i] = pool.submit (countingTask (c,1000));
        }

        awaitAll (tasks);
        
        time = System.currentTimeMillis()-time;
        
        System.out.println ("done in" + (time/1000.0) + " sec");
        System.out.println ("counter value is " + c.value);
        
        System.exit(0);        
        
    }
    private static Runnable countingTask (final Counter counter, final int n) {

        return new Runnable () {            
            public void run () {
                int count=0;
                while (count<n) {
                    synchronized (counter) {
                        counter.value++;
                        count++;
                    }
                }
                
            }            
        };
    }
    
    private static class Counter {
        int value=0;
    }
    
    private class Worker extends Thread {
        
        Task currentTask;
        
        private Worker (ThreadGroup group, String name) {
            super (group, name);
        }

        
        public void run () {
            while (true) {
                currentTask = take();
                if (currentTask == null) {
                    return;
                }
                try {
                    // A Throwable from the task is stored on it and printed rather than rethrown,
                    // so one failing task does not end this worker's loop.
                    currentTask.runnable.run();
                } catch (Throwable failure) {
                    currentTask.failure = failure;
                    failure.printStackTrace();
                }
                currentTask.markDone();
            }
        }
        
        public void cancelCurrent () {
            if (currentTask != null) {
                currentTask.markDone();
            }
            currentTask = null;
        }
        
    }
    
    public static class Task {
        /**
         * Awaiters wait on this separate monitor: markDone sets done under the Task's own monitor
         * before notifying here, and await checks isDone while holding this lock, so a completion
         * between that check and wait() cannot be missed.
         */
        private final Object lock = new Object();
        public Runnable runnable;
        private Throwable failure;

        boolean done=false;
        
        private Task (Runnable runnable) {
            this.runnable = runnable;
        }


        private void markDone () {
            synchronized (this) {
                done = true;
                runnable = null;
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        
        public synchronized boolean isDone () {
            return done;
        }
        
        public void await () {
            synchronized (lock) {
                boolean success=false;
                // An InterruptedException is printed and the loop goes round again, so
                // interruption does not make await return early.
                while (!success) {
                    try { 
                        if (!isDone())  {
                            lock.wait();
                        }
                        success = true;                        
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        public synchronized boolean hasFailed () {
            return failure != null;
        }
        
        public synchronized Throwable getFailure () {
            return failure;
        }
        
    }
    
    
    
}
