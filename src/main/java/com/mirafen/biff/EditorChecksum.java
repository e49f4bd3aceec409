package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;

public class EditorChecksum extends AbstractArray {

	private static short[] initialValues = {
		 -0x1e10, 0x1d0f, -0x3364, -0x7b40, 0x110c, 0x0e10, -0x0e32, 0x313e, 0x1872,
		 -0x1ec7, -0x2bf1, -0x7b07, 0x280c, -0x5696, 0x4ec3
	};

	private static int[] bitMasks = {
		18352264, 431524224, 968130978, 902865804, 1378651394, 759169548, 1136397722, 1054382622,
		1509433130, 2051025742, 1117277864, 464037914, 727194122, 1534331876, 2000741668
	};

	private static byte[] padding = {
		-0x45, -0x01, -0x01, -0x46, -0x01, -0x01, -0x47, -0x80,
		0x00, -0x42, 0x0F, 0x00, -0x41, 0x0F, 0x00
	};

	/**
	 * Returns 0 for a null buffer or len <= 0. len is capped at 15 only when fixLen is true, and
	 * buf must hold len bytes.
	 */
	public static short computeChecksum(byte[] buf, int len, boolean fixLen) {

		if (fixLen && len > 15)
			len = 15;

		if ( buf == null || len <=0 )
			return 0;

		short key = (short)0xCE4B;

		for( int i = 0; i < len; ++i )
			key ^= ( ( rotateBits(buf[i] & 0x00FF, i + 1, 15) ) ^ ( i + 1 ) ^ i );
		return key;
	}

	/**
	 * len must be at least 1, because initialValues is indexed by len - 1; values above 15 are
	 * capped. The bytes are read last to first, keeping 7 bits of each.
	 */
	public static short computeSeededChecksum(byte[] ab, int len)
	{
        if ( len > 15) // Excessive length
            len = 15;

		short hash = initialValues[len - 1];

		for( int i = 0; i < len; i++ )
		{
			int oddbits_mask = bitMasks[ i ];
			int     val = 0;

			short extracted_val;

			for( int j = 0; j < 31; j++ )
				if( (oddbits_mask & (1 << j )) != 0 )
					val ^= ((ab[(len - i - 1)] & 0x007F) << j);

			extracted_val = (short) (
				(
					(( val & 0x7F000000 ) >>> 19)
					| (( val & 0x0000F800 ) >>> 11)
					| ((val & 0x00000780 ) << 5)
				)
			);
			hash ^= extracted_val;
		}
		return hash;
	}

	/**
	 * Returns 16 bytes: up to 15 bytes of data followed by bytes from padding. The key's low byte
	 * is XORed into even positions and its high byte into odd ones, then each byte is rotated.
	 */
	public static byte[] mixKey(short sKey, byte[] ubCheckData, int nLength) {
		int iCounter;
		if ( nLength > 0xF )
			nLength = 0xF;
        final byte ubPW[] = new byte[2];
		ubPW[1] = (byte)(sKey >>> 8);
		ubPW[0] = (byte)(sKey & 0xFF);

        final byte memBlock[] = new byte[0x10];

		for( iCounter = 0; iCounter < nLength; iCounter++ )
		{
			memBlock[iCounter] = ubCheckData[iCounter];
		}
		for( iCounter = nLength; iCounter<0x10; iCounter++ )
		{
			memBlock[iCounter] = padding[iCounter-nLength];
		}

		for( iCounter=0; iCounter<0x10; iCounter++ )
		{
			short cubTemp1 = (short)(memBlock[iCounter]  & 0x00FF);
			short cubTemp2 = (short)(ubPW[iCounter&1] & 0x00FF);
			cubTemp1=(short)(cubTemp1^cubTemp2);
			memBlock[iCounter]=(byte)rotateBits(cubTemp1,7,8);
		}
		return memBlock;
	}


	/**
	 * Rotates val left by cts within msb bits. Example: 0x81 rotated by 7 in 8 bits gives 0x80 |
	 * 0x40 = 0xC0.
	 */
	private static int rotateBits( int val, int cts, int msb ) {
		return ( (val << cts) & -1 >>> ( 32 - msb ) ) | ( val >>> ( msb - cts ) );
	}
}
