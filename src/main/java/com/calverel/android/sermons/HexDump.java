package com.calverel.android.sermons;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Text hex dump of part of a file, one line per bytesPerLine bytes: the offset, the bytes in hex
 * and the bytes as text ('.' for anything not printable ASCII), e.g. for 8 bytes per line
 * "00000000  49 44 33 03 00 00 00 00  ID3....."
 */
public class HexDump
{
	public static String stringDumpHex(String path, long offset, int length, int bytesPerLine) throws IOException
	{
		byte[] data = new byte[length];
		int got = 0;
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try
		{
			file.seek(offset);
			int read;
			while (got < length && (read = file.read(data, got, length - got)) != -1)
				got += read;
		}
		finally
		{
			file.close();
		}

		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < got; line += bytesPerLine)
		{
			sb.append(String.format("%08X ", offset + line));
			StringBuilder text = new StringBuilder();
			for (int i = line; i < line + bytesPerLine; i++)
			{
				if (i < got)
				{
					int b = data[i] & 0xFF;
					sb.append(String.format(" %02X", b));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				}
				else
					sb.append("   ");
			}
			sb.append("  ").append(text).append('\n');
		}
		return sb.toString();
	}
}
