/*
 * Runtime exception that wraps another exception and reports both. Its message ends with the inner
 * message, and each printStackTrace form prints the inner trace after its own.
 */
package com.valnono.CYSync;

import java.io.PrintStream;
import java.io.PrintWriter;

public class CYSyncException extends RuntimeException
{
	private static final long serialVersionUID = -261477292041883227L;

	private final Exception innerException;
	
	public CYSyncException(String message, Exception innerException)
	{
		super(message);
		this.innerException = innerException;
	}

	@Override
	public void printStackTrace()
	{
		super.printStackTrace();
		System.err.println("InnerException trace:");
		innerException.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s)
	{
		super.printStackTrace(s);
		s.println("InnerException trace:");
		innerException.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s)
	{
		super.printStackTrace(s);
		s.println("InnerException trace:");
		innerException.printStackTrace(s);
	}

	@Override
	public String getMessage()
	{
		// The two messages are joined without a separator, so a message ending in a newline puts
		// the inner message on its own line.
		return super.getMessage() + innerException.getMessage();
	}
}
