/*
 * Converts bytes to and from Base64 text with the alphabet A–Z, a–z, 0–9, '+' and '/', and '='
 * padding. encode walks the input three bytes at a time, and encodeChunk packs each group into a
 * 24-bit int that it splits into four 6-bit indexes for sixBitToChar. decode strips and rebuilds
 * the trailing '=' padding to size its output, then reverses the packing four characters at a time
 * through charToSixBit.
 */
package crypto;

public class Base64
{
	public static String encode( byte[] binaryData )
	{
		StringBuffer encoded = new StringBuffer();
		// Each group of up to three bytes yields four characters, so a 5-byte input gives 8
		// characters.
		for(int x=0;x<binaryData.length;x = x + 3)
		{
			char[] base64 = encodeChunk(binaryData,x);
			encoded.append(base64);
		}
		return encoded.toString();
	}

	protected static char[] encodeChunk( byte[] binaryData, int start )
	{
		int bits24 = 0;
		// Build a 24 bit int containing all 3 bytes.
		int end = binaryData.length - start - 1;
		// end is the index of the last byte in this group, capped at 2, so 0, 1 or 2 means one,
		// two or three bytes remain. For "Ma", bits24 is 0x4D6100, giving indexes 19, 22, 4, 0, so
		// the result is "TWE" plus one '='.
		end = end >= 2 ? 2 : end;
		for(int j=0;j<=end;j++)
		{
			byte thebyte = binaryData[start + j];
			// Java bytes are signed, so negative values are lifted into 0..255 before shifting.
			int bits = thebyte<0?thebyte + 256:thebyte;
			bits24 += bits<<(8 * (2-j) );
		}
		// Chop up the bits and convert chunks to base64 characters
		char[] chars = new char[4];
		for(int k=0;k<4;k++)
		{
			int index = bits24>>>(6 * ( 3 - k )) & 0x3F;
			chars[k] = sixBitToChar(index);
		}
		// Absent bytes left zero bits, and their characters become '=' so the output stays a
		// multiple of four.
		if(end<1) {
			chars[2] = '=';
		}
		if(end<2) {
			chars[3] = '=';
		}
		return chars;
	}
	protected static char sixBitToChar(int index)
	{
		if(index>=0&&index<=25) {
			return (char)(65 + index);
		} else if (index>=26&&index<=51) {
			return (char)(97+(index-26));
		} else if (index>=52&&index<=61) {
			return (char)(48+(index-52));
		} else if (index==62) {
			return '+';
		} else if (index==63) {
			return '/';
		} else {
			return '?';
		}
	}
	
	public static byte[] decode( String base64encoded )
	{
		int index = base64encoded.length()-1;
		while(index>=0&&base64encoded.charAt(index)=='=') {
			index--;
		}
		String data = base64encoded.substring(0,index+1);

		// Restores padding so the length is a multiple of four; when it already is, pad is 4 and
		// the loop adds nothing. "TWE=" is stripped to "TWE", gets one '=' back, and the output is
		// 4*3/4-1 = 2 bytes.
		int pad = 4-(data.length()-((data.length()/4)*4));
		for(int x=0;x<pad&&pad!=4;x++)
		{
			data = data + "=";
		}
		int paddingIndex = data.length()-1;
		pad = 0;
		while(paddingIndex>=0&&data.charAt(paddingIndex)=='=') {
			pad++;
			paddingIndex--;
		}
		byte[] result = new byte[(int)((data.length()*3)/4)-pad];
		int buildingIndex = 0;
		for(int i=0;i<data.length();i=i+4)
		{
			int inc = (charToSixBit(data.charAt(i))<<18)+
						(charToSixBit(data.charAt(i+1))<<12)+
						(charToSixBit(data.charAt(i+2))<<6)+
						charToSixBit(data.charAt(i+3));
			for(int x=0;x<3;x++)
			{
				// Drops the bytes that come only from padding in the last group.
				if(buildingIndex+x<result.length) {
					result[buildingIndex + x] = (byte) ((inc >> (8 * (2 - x))) & 0xFF);
				}
			}
			buildingIndex += 3;
		}
		return result;
	}
	protected static int charToSixBit(char c)
	{
		if(c>='A'&&c<='Z') {
			return c - 65;
		} else if (c>='a'&&c<='z') {
			return c-97+26;
		} else if (c>='0'&&c<='9') {
			return c-48+52;
		} else if(c=='+') {
			return 62;
		} else if (c=='/') {
			return 63;
		} else if(c=='='){
			return 0;
		}  else {
			return -1;
		}
	}
}
