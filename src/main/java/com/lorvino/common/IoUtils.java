package com.lorvino.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils
{
	/**
	 * Closes the stream, if any, and drops the error a close may throw, so it can be called from
	 * a finally block on a stream that may be null or already closed.
	 */
	public static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
