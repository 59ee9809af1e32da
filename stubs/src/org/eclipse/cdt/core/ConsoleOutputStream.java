// Stand-in for the CDT host: a build console's output stream, buffering what is written to it.
package org.eclipse.cdt.core;

import java.io.IOException;
import java.io.OutputStream;

public class ConsoleOutputStream extends OutputStream {

	protected StringBuffer fBuffer = new StringBuffer();

	public synchronized String readBuffer() {
		String s = fBuffer.toString();
		fBuffer.setLength(0);
		return s;
	}

	@Override
	public synchronized void write(int c) throws IOException {
		fBuffer.append((char) c);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		fBuffer.append(new String(b, off, len));
	}
}
