package com.belrato.newlaguthomasaryaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that no other notification or pending intent of this process uses.
 */
public final class NotificationIds {
	private static final AtomicInteger next = new AtomicInteger(1);

	private NotificationIds() {
	}

	public static int nextId() {
		return next.getAndIncrement();
	}
}
