/*
 * Sends strings through a Transport, holding them in a queue shared by all instances while the
 * link is busy. sendOrQueue sends directly when the link is free and queues otherwise. sendNext
 * drains one queued string per call and zeroes the timestamp once the queue is empty. trySend
 * proceeds only when nothing is queued and the link is idle, and otherwise returns false without
 * queuing.
 */
package se.melravo.aifiswipeapp;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SendQueue {
    interface Transport {
        boolean send(String s);
        boolean isConnected();
        boolean isBusy();
    }

    private final Transport link;
    private static final Queue<String> pending = new ConcurrentLinkedQueue<>();

    private long lastSentMillis = 0;
    SendQueue(Transport link) {
        this.link = link;
    }

    void sendNext() {
        String s = pending.poll();
        if (s == null) {
            lastSentMillis = 0;
            return;
        }
        link.send(s);
        lastSentMillis = System.currentTimeMillis();
    }

    boolean trySend(String s) {
        if (pending.size() <= 0 && !link.isBusy()) {
            return sendOrQueue(s);
        } else {
            //messages are queued or link is busy
            return false;
        }
    }

    boolean sendOrQueue(String s) {
        if (!link.isConnected()) {
            return false;
        }
        if (link.isBusy()) {
            pending.add(s);
            long now = System.currentTimeMillis();
            // If the last send was more than 2000 ms ago while the link is still busy, one queued
            // string is pushed anyway; a last send at 10000 with now at 12500 triggers it.
            if (lastSentMillis != 0 && lastSentMillis + 2000 < now) {
                sendNext();
            }
            lastSentMillis = now;
        } else {
            link.send(s);
        }
        return true;
    }
}
