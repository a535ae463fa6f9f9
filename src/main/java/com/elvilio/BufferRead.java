/*
 * Wraps an InputStream to add a byte budget, line reading and an optional read-speed cap.
 * setMaxSize caps how many bytes readBytes(byte[]), readLine(..., true) and readFull consume, with
 * curMax counting up toward max. readLine(..., true) scans the shared cache in chunks and refills
 * it from the stream. readLine(..., false) reads one byte at a time and uses the same cache as a
 * line buffer. Every read path calls readLimt when setLimit has been called, and the InputStream
 * overrides pass calls through to the wrapped stream.
 */
package com.elvilio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class BufferRead extends InputStream
{
	private final static byte CARRIAGE_RETURN=13;//回车
	private final static byte LINE_FEED=10;//换行
	/**
	 * ISO-8859-1 maps each byte to exactly one char, so a string built from the cache has as many
	 * chars as the bytes it came from; readLine relies on this when it compares tempStr.length()
	 * with buffSize.
	 */
	private final Charset charset=Charset.forName("ISO-8859-1");
	private final InputStream inputStream;
	private final byte[] cache;
	private final short buffSize;
	/**
	 * In readLine(..., true), cur is the next unscanned index and curSum is the number of valid
	 * bytes in cache, or -1 after end of stream; readLine(..., false) uses cur instead as the
	 * count of bytes stored in cache.
	 */
	private short cur=0,curSum=0;
	/**
	 * max is the byte budget set by setMaxSize; curMax is how much of it has been consumed.
	 */
	private long max=0,curMax=0;
	/**
	 * Holds the text of a line that spans more than one cache fill, until the line is returned.
	 */
	private String tempStr="";
	private Limit limit;
	private final class Limit
	{
		private final int limit;
		private int sum=1;//已经使用的总和
		private final Object syncObj;
		private long cur=System.currentTimeMillis();//当前时间
		/**实例化读取限速类*/
		private Limit(final int kbps,final Object syncObj)
		{
			// Shifting by 7 multiplies by 128, which gives the bytes allowed per 125 ms window
			// (kbps*1024/8); for example, 64 kbps gives 8192.
			limit=kbps<<7;
			this.syncObj=syncObj;
		}
	}
	
	/**设置下载速度 单位kb即千字节，如果速度低于64kb/s则会以64kb为速度*/
	public void setLimit(int kbps,Object syncObj)
	{
		// Any value below 64, including zero or a negative value, becomes 64, so the window limit
		// is never zero.
		limit=new Limit(kbps<64?64:kbps,syncObj);
	}
	/**设置读取限速*/
	private void readLimt(int len) throws Exception
	{
		limit.sum+=len;
		// tp is how far the bytes counted since the last reset are over the per-window allowance;
		// nothing happens until it becomes positive.
		double tp=limit.sum-limit.limit;
		if(tp>0)
		{
			long temp=System.currentTimeMillis()-limit.cur;
			// The excess is turned into extra milliseconds in proportion to the window; for
			// example, with a limit of 8192 and a sum of 10000, tp is 1808 and curTemp is 27, so
			// if fewer than 152 ms have passed the thread sleeps for the rest.
			long curTemp=(long) ((tp/limit.limit)*125);
			if(temp<(125+curTemp))
			{
				if(limit.syncObj==null)
					Thread.sleep(curTemp+125-temp);
				else
					synchronized (limit.syncObj)
					{
						Thread.sleep(curTemp+125-temp);
					}
			}
			// The sum restarts at 1, not 0, which matches its initial value.
			limit.sum=1;
			limit.cur=System.currentTimeMillis();
		}
	}
	/**
	 * 创建一个全新的BufferRead对象
	 * @param inputStream 输入流
	 * @param buffSize 输入输出对象读写缓存
	 */
	public BufferRead(final InputStream inputStream,final short buffSize)
	{
		if(inputStream==null)
			throw new NullPointerException("输入流不能为NULL！");
		// Sizes below 256 are raised to 256; because buffSize is a short, the cache can hold at
		// most 32767 bytes.
		this.buffSize=buffSize<256?256:buffSize;
		this.cache=new byte[this.buffSize];
		this.inputStream=inputStream;
	}
	/**
	 * 设置最大读取字节数量
	 */
	public void setMaxSize(long max)
	{
		this.max=max;
		this.curMax=0;
	}
	/**获取最大读取字节数量*/
	public long getMaxSize()
	{
		return max;
	}
	/**
	 * 读取输入流中的字节数据
	 * @throws Exception
	 */
	public int readBytes(final byte[] bs) throws Exception
	{
		// Returns -1 when the budget is used up, including when setMaxSize was never called and
		// max is still 0.
		if(curMax>=max)return -1;
		int end=-1;
		if((max-curMax)>bs.length)
			curMax+=Math.abs(end=inputStream.read(bs));
		else
			curMax+=Math.abs(end=inputStream.read(bs,0,(int) (max-curMax)));
		if(limit!=null)
			readLimt(end);
		return end;
	}
	/**
	 * 将读取到的最大字节缓存读取到BufferRead的缓存中
	 * @return 返回读取的实际长度
	 */
	public int readBytes() throws Exception
	{
		int read= inputStream.read(cache);
		if(limit!=null)
			readLimt(read);
		return read;
	}
	/**获取缓存空间的原始缓存字节*/
	public byte[] getBytes()
	{
		return cache;
	}
	/**获取缓存空间的有效缓存*/
	public byte[] getCacheBytes()
	{
		// Returns the bytes that readLine(..., true) has loaded but not yet scanned, then marks
		// them consumed by moving cur to curSum.
		if(curSum-cur>0)
			try
			{
				return Arrays.copyOfRange(cache,cur, curSum);
			} finally
			{
				cur=curSum;
			}
		else
			return new byte[0];
	}
	/**
	 * 获取输出缓存字节编码
	 */
	public Charset getCharset()
	{
		return charset;
	}
	/**获取缓存空间大小*/
	public short getBuffSize()
	{
		return buffSize;
	}
	/**
	 * 只读取一行
	 * @param isContainLine 是否包含\n符号
	 * @throws Exception 
	 */
	public String readLine(final boolean isContainLine,final boolean isMax) throws Exception
	{
		if(isMax)
		{
			// Scans the current chunk for a line feed; if it is found, the line is tempStr plus
			// the bytes from startIndex, with the carriage return dropped unless isContainLine is
			// set.
			final short startIndex=cur;
			while(cur<curSum)
				try
				{
					if(cache[cur]==LINE_FEED)//如果是一行
					{
						int endSize=cur-startIndex;
						if(isContainLine)
							endSize++;
						else if(endSize>0&&cache[startIndex+endSize-1]==CARRIAGE_RETURN)
							endSize--;
						try
						{
							return tempStr+new String(cache,startIndex,endSize,charset);
						} finally
						{
							tempStr="";
						}
					}
				}finally
				{
					// This runs even when the line is returned, so the next call starts just after
					// the line feed.
					cur++;//当前下标+1
				}
			tempStr+=new String(cache,startIndex,cur-startIndex,charset);//暂存遍历过的数据
			// When no line feed was found, the cache is refilled only if the stream has not ended
			// and some budget remains; otherwise the partial text is returned as the final line.
			if(curSum!=-1&&(max-curMax)>0)//如果还能读取下一个缓存，则重新填充缓存后递归读取
			{
				cur= 0;
				if((max-curMax)>buffSize)
					curMax+=Math.abs(curSum=((short) inputStream.read(cache)));//重新从输入流中读取数据
				else
					curMax+=Math.abs(curSum=((short) inputStream.read(cache,0,(int) (max-curMax))));
				if(limit!=null)
					readLimt(curSum);
				// A line longer than one buffer is returned as it stands, without waiting for its
				// line feed.
				if(tempStr.length()>buffSize)//如果字符串太长就默认出问题了
					try
					{
						return tempStr;
					} finally
					{
						tempStr="";
					}
				// Scans the new chunk by calling itself; each refill adds one level of recursion.
				return this.readLine(isContainLine,isMax);
			}
			else
				try
				{
					return tempStr;
				} finally
				{
					tempStr="";
				}
		}
		else
		{
			// Reads single bytes, checking the rate limit before each one, so the stream is never
			// read past the line feed.
			final byte[] data=new byte[1];
			do
			{
				if(limit!=null)
					readLimt(1);
				if(inputStream.read(data)==-1)//如果无法继续读取字节
				{
					// Returns null only when the stream ends before any byte of the line has been
					// read.
					if(cur==0)
						return null;
					break;//除非无法读取任何东西，否者都认为读取到一行
				}
				if(cur==cache.length)//缓存已满则暂存，保留末字节以判断回车
				{
					// When the cache is full, everything except the last byte moves to tempStr;
					// that byte stays at index 0 so a carriage return just before the line feed
					// can still be trimmed.
					tempStr+=new String(cache,0,cur-1,charset);
					cache[0]=cache[cur-1];
					cur=1;
				}
				if(data[0]==LINE_FEED)
				{
					if(isContainLine)
						cache[cur++]= data[0];
					else if(cur>0&&cache[cur-1]==CARRIAGE_RETURN)
						cur--;
					break;
				}
				else
					cache[cur++]= data[0];
			}while(true);
			try
			{
				return tempStr+new String(cache,0,cur,charset);
			} finally
			{
				cur=0;
				tempStr="";
			}
		}
	}
	/** 读取所有字节数据*/
	public byte[] readFull() throws Exception
	{
		// Allocates the whole budget at once and loops until it is filled or the stream ends; if
		// the stream ends early, the tail of the array stays zero. This method does not update
		// curMax.
		final byte[]bs=new byte[(int) max];
		int index=0,len=bs.length,read=-1;
		do
		{
			if((read= inputStream.read(bs,index,len))!=-1)
			{
				index+=read;
				len-=read;
				if(limit!=null)
					readLimt(read);
			}
		}while(read!=-1&&(index<bs.length&&len>0));
		return bs;
	}
	/*----------------------------------以下是重构的输入流的读写方法--------------------------------*/
	public int read() throws IOException
	{
		if(limit!=null)
			try
			{
				// This method checks the rate limit before reading, while the array versions check
				// it after the read, using the count actually read.
				readLimt(1);
			} catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}
		return inputStream.read();
	}
	public int read(byte[] b) throws IOException
	{
		int read= inputStream.read(b);
		if(limit!=null)
			try
			{
				readLimt(read);
			} catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}
		return read;
	}
	public int read(byte[] b, int off, int len) throws IOException
	{
		int read= inputStream.read(b,off,len);
		if(limit!=null)
			try
			{
				readLimt(read);
			} catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}
		return read;
	}
	public int available() throws IOException
	{
		return inputStream.available();
	}
	public synchronized void reset() throws IOException
	{
		inputStream.reset();
	}
	public synchronized void mark(int readLimit)
	{
		inputStream.mark(readLimit);
	}
	public boolean markSupported()
	{
		return inputStream.markSupported();
	}
	public long skip(long count) throws IOException
	{
		return inputStream.skip(count);
	}
	public void close() throws IOException
	{
		inputStream.close();
	}
}
