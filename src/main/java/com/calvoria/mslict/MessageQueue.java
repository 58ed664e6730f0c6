/*
 * Keeps a FIFO of byte messages for each device and lets at most one message per device be in
 * progress at a time. addQueue must create the queue before putMessage accepts anything.
 * getRecentMessage moves the head into the in-progress map and keeps returning that same message
 * until setDone or a timeout sweep clears it. One lock guards both maps.
 */
package com.calvoria.mslict;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue {

    public static class Message {
        public final byte[] content;
        public final long createTS;
        public volatile long doingTS;

        public Message(byte[] content) {
            super();
            this.content = content;
            createTS = System.currentTimeMillis();
        }
    }

    private Object mLock = new Object();
    private HashMap<String, ConcurrentLinkedQueue<Message>> mMap = new HashMap<String, ConcurrentLinkedQueue<Message>>();
    /**
     * A message here has already been polled from its queue, so removing the entry discards it for
     * good.
     */
    private HashMap<String, Message> mDoingMap = new HashMap<String, Message>();
    private long mTimeoutTS = 5000; // 毫秒

    public int addQueue(String deviceIdentifier) {
        if (deviceIdentifier == null) {
            return -1;
        }
        synchronized (mLock) {
            if (!mMap.containsKey(deviceIdentifier)) {
                mMap.put(deviceIdentifier, new ConcurrentLinkedQueue<Message>());
            }
        }
        return 0;
    }

    /**
     * Returns -1 for a null argument or a device without a queue, and 0 once the message is
     * appended.
     */
    public int putMessage(String deviceIdentifier, byte[] messageContent) {
        if (deviceIdentifier == null || messageContent == null) {
            return -1;
        }

        synchronized (mLock) {
            ConcurrentLinkedQueue<Message> queue = mMap.get(deviceIdentifier);
            if (queue != null) {
                Message message = new Message(messageContent);
                queue.offer(message);
                return 0;
            }
        }
        return -1;
    }

    /**
     *
     * @param deviceIdentifier
     * @param retMap
     * @return return -1 if an error happens,else return 0
     */
    public int getRecentMessage(String deviceIdentifier, HashMap<String, Object> retMap) {
        // retMap must be non-null when the queue exists. An empty queue still returns 0 and leaves
        // retMap untouched, so callers must check for "Message". "IsDoing" TRUE means the message
        // was already handed out before.
        if (deviceIdentifier == null)
            return -1;
        synchronized (mLock) {
            ConcurrentLinkedQueue<Message> queue = mMap.get(deviceIdentifier);
            if (queue != null) {
                Message doingMessage = mDoingMap.get(deviceIdentifier);
                if (doingMessage != null) {
                    retMap.put("Message", doingMessage);
                    retMap.put("IsDoing", Boolean.TRUE);
                    return 0;
                }
                Message message = queue.poll();
                if (message != null) {
                    mDoingMap.put(deviceIdentifier, message);
                    message.doingTS = System.currentTimeMillis();
                    retMap.put("Message", message);
                    retMap.put("IsDoing", Boolean.FALSE);
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Clears in-progress entries handed out 5000 ms or more ago, or stamped later than now because
     * the clock moved back. The timed-out message is dropped, not requeued.
     */
    public void timeoutCheck() {
        synchronized (mLock) {
            long currTS = System.currentTimeMillis();
            for (String identifier : mMap.keySet()) {
                Message doingMessage = mDoingMap.get(identifier);
                if (doingMessage != null) {
                    if (currTS - doingMessage.doingTS >= mTimeoutTS) {
                        setDone(identifier);
                        continue;
                    }

                    if (doingMessage.doingTS > currTS) {
                        setDone(identifier);
                    }
                }
            }
        }
    }

    /**
     * Gives the milliseconds until the nearest timeout, or -1 when nothing is in progress. For
     * example, doingTS 10000 and now 12000 give 10000 + 5000 - 12000 = 3000. Entries already
     * overdue are cleared and not counted.
     */
    public long getMinTimeoutTS() {
        long ts = Long.MAX_VALUE;
        synchronized (mLock) {
            long currTS = System.currentTimeMillis();
            for (String identifier : mMap.keySet()) {
                Message doingMessage = mDoingMap.get(identifier);
                if (doingMessage != null) {
                    long remainTS = doingMessage.doingTS + mTimeoutTS - currTS;
                    if (remainTS < 0) {
                        setDone(identifier);
                        continue;
                    }
                    ts = Math.min(remainTS, ts);
                }
            }
        }

        if (ts == Long.MAX_VALUE) {
            return -1;
        }
        return ts;
    }

    /**
     *
     * @param deviceIdentifier
     * @return return -1 if an error happens,else return 0
     */
    public int setDone(String deviceIdentifier) {
        // Only ends the in-progress state, and returns 0 even if nothing was in progress.
        if (deviceIdentifier == null)
            return -1;
        synchronized (mLock) {
            mDoingMap.remove(deviceIdentifier);
        }
        return 0;
    }

    /**
     * Drops waiting messages but keeps the queue and any in-progress message.
     */
    public void clearQueue(String deviceIdentifier) {
        if (deviceIdentifier == null)
            return;
        synchronized (mLock) {
            ConcurrentLinkedQueue<Message> queue = mMap.get(deviceIdentifier);
            if (queue != null) {
                queue.clear();
            }
        }
    }

    /**
     * Unlike clearQueue, this also forgets the device, so putMessage fails for it until addQueue
     * runs again.
     */
    public void removeQueue(String deviceIdentifier) {
        if (deviceIdentifier == null)
            return;
        synchronized (mLock) {
            ConcurrentLinkedQueue<Message> queue = mMap.get(deviceIdentifier);
            if (queue != null) {
                queue.clear();
                mMap.remove(deviceIdentifier);
            }
        }
    }

}
