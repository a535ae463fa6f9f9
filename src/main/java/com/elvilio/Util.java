/*
 * Gives static helpers for bit extraction, big-endian byte conversions, XOR unmasking, hex parsing
 * and SHA-1 hex digests.
 */
package com.elvilio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util
{
	private Util()
	{}
	/**  将byte实体转换二进制*/
	public final static boolean byteToBite(final byte b, final int index)
	{
		// Bits are numbered 1 to 8 from the most significant bit; for 0x81, index 1 shifts right
		// by 7 to give 1 (true), and index 2 gives 2 (false).
		int code = ((b&0xff) >> (8 - index));
		if (code % 2 == 1)
			return true;
		else
			return false;
	}
	/**将byte转换为int*/
	public final static int byteToInt(final byte b,final int start,final int end)
	{
		int value=0;
		// Builds the value of bits start through end, with bit end as the lowest; for example,
		// 0x81 with start 2 and end 8 reads 0000001, which is 1.
		for (int i=end,j=0; i>=start;i--,j++)
		{
			 if (byteToBite(b, i))
				 value+=1 << j;
		}
		return value;
	}
	/**将两个字节的字节转换为int*/
	final static int bytesToDuoLen(final byte[] buffer)
	{
		// Big-endian: {0x01,0x02} gives 256+2=258.
		int frist=((buffer[0]&0xff)<<8);
		return frist+(buffer[1]&0xff);
	}
	/**将8个字节的字节转换为long*/
	final static long bytesToEigLen(final byte[] buffer)
	{
		long value=0;
		// Big-endian over the whole array, so its length must be at most 8 to avoid shifting out
		// bits.
		for (int i=0,j=buffer.length-1; i<buffer.length;i++,j--)
		{
			value+=(((long)(buffer[i]&0xff)<<(8*j)));
		}
		return value;
	}
	/**将short转换为2字节的字节*/
	final static byte[] shortToBytes(short len)
	{
		byte [] value=new byte[2];
		value[0]=(byte) (len>>8);
		value[1]=(byte) len;
		return value;
	}
	/**将long转换为8字节的字节*/
	static final byte[] eightToBytes(final long len)
	{
		final byte [] value=new byte[8];
		for (int i=0; i<8; i++)
			value[i]=(byte) (len>>(8*(8-(i+1))));
		return value;
	}
	/**将数据按照每4个字节变换运算*/
	static final void unmaskData(final byte[] maskingKey,final byte[] data,final long start)
	{
		for (int i = 0, j = data.length; i < j; i++)
		{
			// The key index continues from start, so a payload unmasked in several chunks stays
			// aligned; for example, start 5 makes the first byte use key[1].
			data[i] = (byte) (maskingKey[(int) ((start + i) % 4)] ^ data[i]);
		}
	}
	/** 将16进制双字符(hex)字符串转换为等长度的字节数据（byte数组）*/
	static final byte[] strDuoCharToByte(final String hexStr)
	{
		final int length= hexStr.length();
		final char[]charArray=hexStr.toCharArray();
		// Reads characters in pairs; with an odd length, the last character is ignored.
		final byte[]bs=new byte[length>>1];
		for (int i=0; i<length>>1;i++)
		{
			int j=(i<<1)+1;
			bs[i]=hexToByte(new char[]{charArray[(i<<1)],charArray[j]});
		}
		return bs;
	}
	/**将16进制的字符的实体转换为字节实体*/
	static final byte hexToByte(final char[] hexs)
	{
		int val=0;
		int length=hexs.length;
		for (int i=length-1,j=0; i>=0; i--,j++)
			val+=(int) (DataCenter.HEX.indexOf(hexs[i]+DataCenter.NULLSTR)*Math.pow(16,j));
		return (byte)val;
	}
	/**
	 * 将字节数据（byte数组）转换为sha数据（sha1被转换为byte转换为hex字符串）
	 */
    static String sh1Hex(final byte[] bs)
    {
    	MessageDigest instance = null;
        try {
            // The Java algorithm name "SHA" selects SHA-1; if it is unavailable, an empty string
            // is returned.
            instance = MessageDigest.getInstance(DataCenter.SHA);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return DataCenter.NULLSTR;
        }
        byte[] shaBytes = instance.digest(bs);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < shaBytes.length; i++) {
            int val = shaBytes[i] & 0xff;
            // Pads values below 16 with a zero, so each byte gives two characters and a 20-byte
            // digest gives 40.
            if (val < 16) {
                hexValue.append(DataCenter.ZERO);
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
