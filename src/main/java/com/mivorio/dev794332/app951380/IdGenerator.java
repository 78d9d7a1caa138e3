/*
 * Hands out increasing ints from one shared atomic counter starting at 1, so concurrent callers
 * never receive the same value.
 */
package com.mivorio.dev794332.app951380;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so no two PendingIntents share one.
 */
public final class IdGenerator
{
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return NEXT.getAndIncrement();
	}
}
