/*
 * Decodes a compressed price message into plain bytes. A static block first builds six pairs of
 * lookup tables, one pair per code byte in CODEARRAY. pats_decompress reads the message's first
 * byte to pick a decode table and copies four leading bytes. It then walks 16-bit control words,
 * where each bit marks the next token as either a literal byte passed through the table or a
 * two-byte copy or run token. The tables are built once and shared read-only by every call.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.util.types.Pair;

/**
 * Decompression of pats compressed price messages.
 */

public class Compress
{
	enum CodingType { Encode, Decode }

	
	/**
	 * Per-code parameters in CODEARRAY order: shiftParams[i] is the offset simple_shift adds and
	 * swapParams[i] holds the two masks bit_swap exchanges. The last entry has shift 0, so it gets
	 * no shift and no swap and its tables are the identity.
	 */
	static final int[] shiftParams = {3, 5, 7, 11, 13, 0};
	static final int[][] swapParams = {{1,64}, {1,8}, {2,4}, {2,16}, {4,32}, {0,0}};
	static final int BUFFSIZE = 256;
	static final int MAXCODES = 6;
	/**
	 * Scratch forward table for the decode build; simple_shift rewrites every entry, so nothing
	 * carries over from one code to the next.
	 */
	static final int mv_dummy[] = new int[BUFFSIZE];
	static final int mv_decode[] = new int[BUFFSIZE];
	static final int vm_decode[][] = new int[MAXCODES][BUFFSIZE];
	static final int vm_encode[][] = new int[MAXCODES][BUFFSIZE];
	static final byte CODEARRAY[] = {65,66,67,68,69,90};
	static final byte mv_preset_1[] = { 32,32,32,32,32,32,32,32,32,32,32,32,32,32,32,32,32 };
	static final byte mv_preset_2[] = { 61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61 };
	
	/*
	** Create decoding arrays */
	static
	{
		// Each decode table is the inverse of shift-then-swap. For code 0, 61 shifts to 64, and
		// swapping masks 1 and 64 turns that into 1, so vm_encode[0][61] is 1 and vm_decode[0][1]
		// is 61. Where several j map to one value, the highest j wins because it is written last.
		for( int i = 0; i < MAXCODES; i++ )
		{
			simple_shift( mv_dummy, shiftParams[i] );
			if( shiftParams[i] > 0 )
				bit_swap( mv_dummy, swapParams[i][0], swapParams[i][1] );
			for( int j = 0; j < 256; j++ )
			{
				int indx = mv_dummy[j];
				vm_decode[i][indx] = (byte)j;
			}
		}
		/* Create encoding array: */
		for( int i = 0; i < MAXCODES; i++ )
		{
			simple_shift( vm_encode[i], shiftParams[i] );
			if( shiftParams[i] > 0 )
				bit_swap( vm_encode[i], swapParams[i][0], swapParams[i][1] );
		}
	}
	
	/**
	 * Index 0 stays 0, indices 1..255-shift map to index+shift, and the top shift entries all map
	 * to shift itself; shift 3 gives arr[1]=4, arr[252]=255 and arr[253..255]=3.
	 */
	private static void simple_shift( int arr[], int shift )
	{
		
		int i, last = BUFFSIZE - shift;
		arr[0] = 0;
		for( i=1; i < last; i++ )
			arr[i] = i + shift;
		for( i=last; i < BUFFSIZE; i++ )
			arr[i] = BUFFSIZE - last; /* Make sure array is well defined */
	}
	
	/**
	 * Exchanges the two masked bits in every entry except index 0 by clearing both and setting
	 * each in the other's place, so 64 with masks 1 and 64 becomes 1.
	 */
	private static void bit_swap( int[] arr, int mask1, int mask2 )
	{
		
		for( int i = 1; i < BUFFSIZE; i++ )
		{
			int curr = arr[i];
			boolean bit1Set = (curr & mask1) != 0;
			boolean bit2Set = (curr & mask2) != 0;
			if( bit1Set )
				curr -= mask1;
			if( bit2Set )
				curr -= mask2;
			if( bit1Set )
				curr += mask2;
			if( bit2Set )
				curr += mask1;
			arr[i] = curr;
		}
	}
	
	/**
	 * Returns the number of bytes written to p_out. Returns -1 when the first byte is outside both
	 * letter ranges, or when a copy token's offset is at or beyond the current output position.
	 */
	public static int pats_decompress( byte[] p_in, byte[] p_out, int src_len )
	{
		long controlbits = 0;
		long control = 0;
		int srcIndex = 0; //p_in points to the first/next byte in the src array
		int destIndex = 0; //p_out points to the first/next byte in the p_out array
		
		int len;//number of characters that need to be repeated
		int offset;//distance in the current array from where characters need to be copied
		byte s = 0;
		int[] mv_decode = null;
		
		/* Set variable bytes */
		if( p_in[0] >= 97 && p_in[0] <= 122 )
		{
			/* Small character set letter: */
			srcIndex++;
			// A first byte in 97..122 is skipped, and the next four input bytes are copied
			// unchanged to the start of p_out.
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[destIndex++]=p_in[srcIndex++];
		}
		else if( p_in[0] >= 65 && p_in[0] <= 90 )
		{
			// A first byte in 65..90 is itself the first of the four copied bytes, after which
			// output position 0 is overwritten with a space.
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[destIndex++]=p_in[srcIndex++];
			p_out[0] = ' ';
		}
		else return -1;
		
		// The first byte picks the decode table; a byte not in CODEARRAY falls back to the last,
		// identity table.
		Pair<Byte, int[]> codingStuff = getEncodeDecodeArray(CodingType.Decode, p_in[0]);
		mv_decode = codingStuff.getSecond();
		
		/* Start loop */
		while( srcIndex < src_len-1 && destIndex < p_out.length )
		{
			// Two input bytes, low byte first, form a control word whose bits are used lowest
			// first, one per token; reading it uses a loop pass of its own.
			if( controlbits == 0 )
			{
				control = source(srcIndex++, p_in);/*get control bytes */
				control |= (source(srcIndex++,p_in)<<8);
				controlbits = 16;
			}
			else
			{
				// A set bit means a copy token. The first byte's high nibble gives offset bits
				// 8-11, the second byte gives bits 0-7, and the low nibble plus 1 gives the length
				// (1-16); 0x35 0x10 gives offset 784 and length 6.
				if( ( control & 1 ) != 0 )
				{
					offset = ( source(srcIndex,p_in) & 0xf0 ) << 4;
					len = 1 + ( source(srcIndex++,p_in) & 0x0f );
					offset += source(srcIndex++,p_in) & 0xff;
					if (offset < 0)
						offset = offset+256;
					// Offsets above 2 are absolute positions in p_out, not distances back; a copy
					// reaching its own start repeats bytes already written in this copy.
					if( offset > 2 )
					{
						if( offset >= destIndex )
							return -1;
						while( len-- > 0 && destIndex < p_out.length )
							p_out[destIndex++]=p_out[offset++];
					}
					else
					{
						// Offsets 0-2 mean a run instead: 1 repeats a space and 0 or 2 repeats '='
						// len times, so 0x02 0x01 writes three spaces.
						if( offset == 1 )
							s = ' ';
						else
							s = '=';
						while( len-- > 0 && destIndex < p_out.length )
							p_out[destIndex++]=s;
					}
				}
				else
				{
					if( srcIndex > p_in.length-1 )
						return destIndex;
					
					// A clear bit means one literal byte, mapped back through the chosen decode
					// table.
					p_out[destIndex++] = (byte)mv_decode[ source(srcIndex++,p_in) ];
				}
				control >>= 1;
				controlbits--;
			}
		}
		/* End of buffer reached */
		
		return destIndex;
	}
	/**
	 * Returns the byte as an unsigned value in 0..255.
	 */
	private static int source(int index, byte[] array)
	{
		int result = (int)array[index];
		if (result < 0)
			result = result+256;
		return result;
	}

	/**
	 * Returns the matched code byte with its table, or the last code byte and its table when u
	 * matches none.
	 */
	private static Pair<Byte, int[]> getEncodeDecodeArray(CodingType cType, byte u)
	{
		int[] codedArray = null;
		byte retVal = u;

		for (int i = 0; i < MAXCODES; i++)
		{
			if (CODEARRAY[i] == u)
			{
				codedArray = (cType == CodingType.Encode) ? Compress.vm_encode[i] : Compress.vm_decode[i];
				break;
			}
		}

		// unknown code: fall back to the last (default) coding
		if (codedArray == null)
		{
			codedArray = (cType == CodingType.Encode) ? Compress.vm_encode[MAXCODES - 1] : Compress.vm_decode[MAXCODES - 1];
			retVal = CODEARRAY[MAXCODES - 1];
		}

		return new Pair<Byte, int[]>(retVal, codedArray);
	}  
}
