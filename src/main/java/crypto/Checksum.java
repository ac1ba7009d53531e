/*
 * Computes a running CRC-32 over byte ranges with a 256-entry lookup table built once from the
 * reflected polynomial 0xedb88320.
 */
package crypto;

/**
 * CRC-32 checksum.
 */
public class Checksum {

	private int crc = 0;

	private static int[] table = buildTable();

	private static int[] buildTable()
	{
		int[] table = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int entry = i;
			for (int j = 8; --j >= 0; )
				if ((entry & 1) != 0)
					entry = (entry >>> 1) ^ 0xedb88320;
				else
					entry = entry >>> 1;
			table[i] = entry;
		}
		return table;
	}

	public long getValue()
	{
		return (long) crc & 0xffffffffL;
	}

	public void reset()
	{
		crc = 0;
	}

	public void update(byte[] buf, int off, int len)
	{
		// crc is stored inverted, so inverting it here and again after the loop lets successive
		// updates chain as one stream.
		int c = ~crc;
		while (--len >= 0)
			c = table[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
		crc = ~c;
	}
}
