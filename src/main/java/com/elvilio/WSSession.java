/*
 * Manages one server-side WebSocket connection. The constructor reads the HTTP upgrade request,
 * answers the handshake and asks ws.wsEvent.onOpen whether to accept. If accepted, it registers
 * the session in ws.WSDATA, ws.ALL_WSSESSION and DataCenter.ALL_SESSION. A Read thread parses
 * incoming frames and passes unmasked payload chunks to onMessage, with a null chunk ending each
 * frame, while an Out thread drains queued outgoing messages. All frame writes go through the
 * synchronized push_, so queued and direct pushes cannot interleave, and close clears isLink,
 * which ends both threads' loops.
 */
package com.elvilio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * webSocket会话
 */
public class WSSession {
	private Socket socket=null;
	private BufferRead bufferRead=null;
	private OutputStream outputStream=null;
	private Read read=null;
	private Out out=null;
	/**
	 * Alias of this, used from the inner threads and passed to event callbacks.
	 */
	private WSSession session=this;
	private WS.Listen listen=null;
	private WS ws=null;
	/**
	 * Volatile because the Read and Out threads poll it while another thread may call close.
	 */
	private volatile boolean isLink=true;
	/**
	 * Stays true until init registers the session; after that setID is refused.
	 */
	private boolean isFristInit=true;
	/**
	 * Guarded by synchronizing on the map itself in put, get and remove.
	 */
	private final Map<Object,Object>values=new HashMap<>(8);
	/** 推送缓冲区 */
	private final byte[] buffer;
	/** 数据包头 */
	private final byte[]head=new byte[2];
	/**
	 * 字符集转换
	 */
	private final Charset UTF8=Charset.forName("UTF-8");
	private String ID=null;
	/**
	 * 设置ID,会话初始化完成后调用不生效
	 * @param ID 会话ID
	 * @return 若设置成功返回<code>true</code>，<br/>否则返回<code>false</code>
	 */
	public boolean setID(String ID) {
		// The ID can only change before registration, so the onOpen callback inside init is the
		// last point where it can be set.
		if(isFristInit) {
			this.ID=ID;
		return true;
		}else {
			return false;
		}
	}
	/**
	 * 获取当前ID
	 * @return ID
	 */
	public String getID() {
		return ID;
	}
	public void put(Object key,Object val) {
		synchronized (values) {
			values.put(key, val);
		}
	}
	public Object get(Object key) {
		synchronized (values) {
			return values.get(key);
		}
	}
	public void remove(Object key) {
		synchronized (values) {
			values.remove(key);
		}
	}
	/**
	 * 获取读编码
	 * @return 读编码
	 */
	public Charset getReadEncode() {
		return bufferRead.getCharset();
	}
	/**
	 * 获取IP
	 * @return IP地址
	 */
	public String getRemoteIp() {
		return socket.getInetAddress().getHostAddress();
	}
	
	/**
	 * webSocket会话
	 * @param socket 套接字
	 * @param ws webSocket
	 * @param listen 监听
	 * @throws Exception 运行异常
	 */
	WSSession(Socket socket,WS ws,WS.Listen listen)throws Exception{
		// Both socket buffers are twice IO_SIZE, e.g. an IO_SIZE of 8192 gives 16384 bytes.
		socket.setSendBufferSize(ws.config.IO_SIZE<<1);
		socket.setReceiveBufferSize(ws.config.IO_SIZE<<1);
		this.ws=ws;
		this.socket=socket;
		this.bufferRead=new BufferRead(socket.getInputStream(), ws.config.IO_SIZE);
		// The push buffer has the same size as the read buffer, so outgoing chunks are at most one
		// buffer long.
		this.buffer=new byte[bufferRead.getBuffSize()];
		this.outputStream=socket.getOutputStream();
		this.listen=listen;
		// The handshake runs inside the constructor, so construction blocks until the headers are
		// read and onOpen returns.
		init();
	}
	/**
	 * 判断是否存在当前ID会话
	 * @param ID 会话ID
	 * @return 若当前ID会话存在，返回<code>true</code>,<br/>否则返回<code>false</code>
	 */
	public boolean isHaveCurSession(String ID) {
		if(ws.WSDATA.get(ID)!=null) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 初始化
	 * @throws Exception 运行异常
	 */
	@SuppressWarnings("unused")
	private void init()throws Exception{
		String []headPre=null;
		String sec=null;
		String path=null;
		String query=null;
		//读服务信息
		String value=bufferRead.readLine(false,false);
		// Index 1 of the request line is the target and index 2 the protocol version, which is
		// reused as the start of the response status line.
		headPre=value.split(DataCenter.SPACE);
		//获取请求Path
			int i=headPre[1].indexOf(DataCenter.QUESTION_MARK);
			//获得参数
			if(i!=-1) {
				path=headPre[1].substring(0, i);
				query=headPre[1].substring(i+1);
			}else {
			//没参数直接存Path
				path=headPre[1];
			}
			//循环读取信息，跳出循环的依据为空行
		while((value=bufferRead.readLine(false,false)).length()>0) {
			//若包含Key值，初始化sec字段
			if(value.contains(DataCenter.SEC_WS_KEY)) {
				// The value after the colon is trimmed and hashed together with SEC_KEY_GUID; if
				// no key header arrives before the empty line, sec stays null.
				sec=value.split(DataCenter.COLON)[1].trim();
				sec=Util.sh1Hex((sec+DataCenter.SEC_KEY_GUID).getBytes(bufferRead.getCharset()));
			}
		}
		String data=headPre[2]+DataCenter.WS_HEAD_MSG
			+Base64.getEncoder().encodeToString(Util.strDuoCharToByte(sec))+DataCenter.WS_HEAD_END;
		//响应消息
		socket.getOutputStream().write(data.getBytes(UTF8));
		// Out exists before onOpen, so synchronous pushes made from onOpen are queued and sent
		// once the thread starts.
		out=new Out();
		//获取连接参数，连接参数转换完成之后执行事件
		boolean onOpen = ws.wsEvent.onOpen(path, query, session);
		//当事件正常返回时
		if(onOpen) {
			//创建线程写通道并发送数据
			out.setName("out("+ID+")");
			out.start();
			// The check and the put happen under the WSDATA lock, so two connections with one ID
			// cannot both register; the later one is closed and its constructor throws.
			synchronized(ws.WSDATA) {
				WSSession wsSession=ws.WSDATA.get(ID);
				if(wsSession!=null) {
					close(true);
					throw new RuntimeException("当前("+session.ID+")会话已存在！关闭中...");
				}
				isFristInit=false;
				ws.WSDATA.put(ID, session);
				ws.ALL_WSSESSION.add(session);
				synchronized (DataCenter.ALL_SESSION) {
					DataCenter.ALL_SESSION.add(session);
				}
			}
			//创建线程读数据
			read=new Read();
			read.setName("read("+ID+")");
			read.start();
		}else {
			//断开连接
			close(true);
		}
	}
	private class Read extends Thread{
		private final byte[] buffer;
		private final byte[]one=new byte[1];
		private final byte[] mask=new byte[4];
		/**
		 * Twelve bytes is the longest header tail: an 8-byte length plus the 4-byte mask.
		 */
		private final ByteBuffer byteBuffer=ByteBuffer.allocate(12);
		private Read() {
			this.buffer=new byte[bufferRead.getBuffSize()];
		}
		/**
		 * 往数据缓存区填充指定字节数
		 * @param size 字节数
		 * @return 若填充成功返回<code>true</code>,<br/>否则抛出异常
		 * @throws IOException 运行时关闭套接字异常
		 */
		private boolean putBytes(int size)throws IOException {
			// Reads byte by byte into byteBuffer, then clear() rewinds it so the following get
			// calls start at the first byte. It returns true or throws, so the run loop ends only
			// by break or exception.
			for(int i=0;i<size;i++) {
			//读一个字节
			if(bufferRead.read(one)==-1) {
				throw new IOException("已关闭连接！");
			}
			//字节添加到缓存区
			byteBuffer.put(one);
			}
			byteBuffer.clear();
			return true;
		}
		@SuppressWarnings("resource")
		@Override
		public void run() {
			try {
				// Each iteration reads the two fixed header bytes; the loop stops when
				// Util.byteToBite reports bit 5 of the first byte. The length is the low 7 bits of
				// the second byte, with the mask flag removed.
				while(putBytes(2)) {
					//判断结束位
					if(Util.byteToBite(byteBuffer.get(), 5)) {
						//退出循环并关闭服务
						break;
					}
					//下一个字节标识数据长度
					int length=byteBuffer.get()&0x7f;
					//读完头部包
					//重置缓存区
					byteBuffer.clear();
					//根据数据长度拿到掩码
					//数据包大小为126至65535
					switch (length) {
					// A 2-byte unsigned length follows, then the mask, 6 bytes in all; e.g. bytes
					// 0x01 0x00 give 256.
					case 126:
						//添加6个字节
						putBytes(6);
						//获取short数据长度
						long duoLen=byteBuffer.getShort()&0xffff;
						byteBuffer.get(mask);
						batchRead(duoLen);
						break;
					// An 8-byte length follows, then the mask, filling all 12 bytes of byteBuffer.
					case 127:
						putBytes(12);
						long eightLen=byteBuffer.getLong();
						byteBuffer.get(mask);
						batchRead(eightLen);
						break;
					// For 0 to 125 the value itself is the length and only the 4 mask bytes
					// follow.
					default:
						//数据包大小为0至125，127作为开大于65535的标识
						putBytes(4);
						byteBuffer.get(mask);
						batchRead(length);
						break;
					}
					//读完掩码
					byteBuffer.clear();
				}
			} catch (Throwable e) {
				// Errors are reported only while still linked, so exceptions caused by close stay
				// silent; the finally block then fires onClose.
				if(isLink) {
					ws.wsEvent.onException(e, session);
				}
			}finally {
				close(true);
			}
		}
		/**
		 * 触发消息函数
		 * @param data 数据
		 * @param end 数据长度
		 */
		private void sendMsg(byte[] data,int end) {
			try {
				// Handler exceptions are caught here, so a failing onMessage does not end the read
				// loop.
				ws.wsEvent.onMessage(data,end, session);
			}catch (Throwable e) {
				if(isLink)
				ws.wsEvent.onException(e, session);
			}
		}
		/**
		 * 批量读
		 * @param size 长度
		 * @throws Exception IO异常
		 */
		private void batchRead(long size)throws Exception{
			//设置超时。消息没读完超时时间
			socket.setSoTimeout(ws.config.READ_TIMEOUT);
			//设置缓存大小
			bufferRead.setMaxSize(size);
			// setMaxSize limits readBytes to the frame length. The running offset start lets
			// unmasking continue where the previous chunk stopped. The final sendMsg receives null
			// with end at -1. The timeout applies only within a frame body and is reset to 0, so
			// idle waits for the next header never time out.
			int end=-1;
			//已读字节数，掩码位置随之延续
			long start=0;
			//批量读
			while((end=bufferRead.readBytes(buffer))!=-1) {
				//数据解码
				Util.unmaskData(mask, buffer, start);
				start+=end;
				//回调消息函数
				sendMsg(buffer,end);
			}
			//读完后以null通知消息结束
			sendMsg(null,end);
			//取消超时
			socket.setSoTimeout(0);
		}
	}
		/**
	 * 数据写
	 */
	@SuppressWarnings("resource")
	private class Out extends Thread{
		/**消息集合*/
		private List<MSG> msgLst=new LinkedList<>();
		/**默认等待*/
		private boolean isWait=true;
		/**等待时间*/
		private short timeout=Short.MAX_VALUE;
		/**
		 * Setting isWait before notifying means that a Notify arriving before the thread reaches
		 * wait makes its next pass skip waiting.
		 */
		synchronized void Notify() {
			isWait=false;
			notifyAll();
		}
		@Override
		public void run() {
			// Each pass waits for Notify or up to 32767 ms, then copies the queue under the lock
			// so pushes can add messages while sending proceeds.
			while(isLink) {
				try {
					List<MSG> msgs;
					synchronized (this) {
						if(isWait) {
							wait(timeout);
						}
						isWait=true;
						msgs=new ArrayList<>(msgLst);
					}
					// Each message is removed even when sending fails, and stream messages are
					// closed by try-with-resources.
					for(MSG msg:msgs) {
						try {
							//执行
							if(msg.isByte) {
								try(InputStream inputStream=msg.inputStream){
									push_(null, msg.size, inputStream);
								}
							}else {
								push_(msg.msg, msg.msg.length, null);
							}
						}finally {
							synchronized (this) {
								msgLst.remove(msg);
							}
						}
					}
				} catch (Throwable  e) {
					// Clearing isWait makes the next pass run at once with the messages still
					// queued.
					isWait=false;
					if(isLink)
					ws.wsEvent.onException(new IOException("推送失败！msg："+e.getMessage()), session);
				}
			}
			//连接已关闭，关闭未推送的输入流
			synchronized (this) {
				for(MSG msg:msgLst) {
					if(msg.isByte) {
						try {
							msg.inputStream.close();
						}catch (IOException e) {
						}
					}
				}
			}
		}
	}
	/**
	 * 消息类
	 */
	private class MSG{
		private boolean isByte=false;
		private long size=0;
		 InputStream inputStream=null;
		 byte []msg=null;
		/**
		 * isByte selects the stream form, in which size gives the frame length; for byte arrays
		 * the length comes from the array.
		 */
		private MSG(final boolean isByte,final long size,final InputStream inputStream,final byte []msg) {
			this.isByte=isByte;
			this.size=size;
			this.inputStream=inputStream;
			this.msg=msg;
		}
	}
    /**
     * 推送消息
     * @param msg 消息
     * @param isSync 同步异步
     */
    public void push(String msg,boolean isSync) {
    	if (msg==null) {
			throw new NullPointerException("信息不能为NULL！");
		}
    	// Strings are always encoded as UTF-8, whatever the read charset is.
    	push(msg.getBytes(UTF8), null, 0, isSync);
	}
    /**
     * 推送消息
     * @param inputStream 输入流
     * @param size 数据容量
     * @param isSync 同步异步
     */
    public void push(final InputStream inputStream,final long size,final boolean isSync){
		if (inputStream==null) {
			throw new NullPointerException("输入流不能为NULL！");
		}
		// If pushing throws, the caller's stream is closed before the exception is rethrown.
		try {
			push(null, inputStream, size, isSync);
		}catch (Throwable e) {
			try {
				inputStream.close();
			}catch (Exception ex) {
			}
			throw e;
		}
    }
    /**
     * 推送
     * @param msg 消息体
     * @param inputStream 输入流
     * @param size 数据量
     * @param isSync 是否同步
     */
private void push(final byte []msg,final InputStream inputStream,final long size,final boolean isSync) {
	// Pushing on a closed session calls close(false) again and throws.
	if(!isLink) {
	close(false);
	throw new RuntimeException("推送失败！msg：("+session.getID()+")会话已关闭！");
	}
    // When isSync is true the message is only queued for Out and this returns before it is sent;
    // otherwise the frame is written on the calling thread and IOException becomes
    // RuntimeException.
    if(isSync) {
    	synchronized(out) {
    		if(inputStream==null) {
        		out.msgLst.add(new MSG(false, size,inputStream, msg));
    		}else {
    			out.msgLst.add(new MSG(true, size,inputStream, msg));
    		}
    		//主动唤醒
    	out.Notify();
    	}
    }else{
    	try {
    	if(inputStream==null) {
    		push_(msg, msg.length, null);
    	}else {
    		try(InputStream inStream=inputStream){
    			push_(null, size,inStream);
    		}
    	}
    	}catch (IOException e) {
			throw new RuntimeException("推送失败！msg："+e.getMessage());
		}
    }
}
    /**
     * 推送
     * @param datas 数据
     * @param size 数据长度
     * @param inputStream 如若单独推送一段数据，可以直接用输入流推送解决
     * @throws IOException IO异常
     */
    private synchronized void push_(final byte []datas,final long size,InputStream inputStream) throws IOException {
    	//1000 0001，1如果为最后的数据包
    	head[0]=DataCenter.RESPONSE_HEAD_NOMEAL;
    	//小于126最后一字节的值位其数据包长度，若其值为126，数据包增加2个字节表其长度，若其值为127，数据包增加8个字节表其长度
    	head[1]=(byte) (size>65535L?127:size>=126?126:size);
   		//消息体
	    if(inputStream==null) {
	    	// Wrapping the array lets both message kinds be streamed through batchPush.
	    	inputStream=new ByteArrayInputStream(datas);
	    }
    	// The length byte is chosen by size: 100 is sent as is, 300 as 126 plus 2 length bytes,
    	// 70000 as 127 plus 8 bytes. head and buffer are shared, so this method is synchronized.
    	switch (head[1]) {
		case 126:
			//2字节=short类型
			push(head, head.length);
			byte []shortToBytes=Util.shortToBytes((short)size);
			push(shortToBytes, shortToBytes.length);
			batchPush(inputStream);
			break;
		case 127:
			//8字节=long类型
			push(head, head.length);
			byte []eightToBytes=Util.eightToBytes(size);
			push(eightToBytes, eightToBytes.length);
			batchPush(inputStream);
			break;
		default:
			//写完数据包头则开始批量推送
			push(head, head.length);
			batchPush(inputStream);
			break;
		}
    }
    /**
     * 批量推送
     * @param inputStream 数据输入流
     * @throws IOException IO异常
     */
    private void batchPush(final InputStream inputStream)throws IOException {
    	int len=-1;
    	// Copies until the stream returns -1, writing and flushing each chunk.
    	while((len=inputStream.read(buffer))!=-1) {
    		push(buffer, len);
    	}
    }
    /**
     * 推送
     * @param bs 输入
     * @param len 数据长度
     * @throws IOException 抛出异常
     */
    private void push(final byte[] bs,final int len) throws IOException {
		outputStream.write(bs,0,len);
		outputStream.flush();
	}
    /**
     * 关闭会话
     */
    public void close() {
    	close(false);
    }
    /**
     * 关闭会话
     * @param isEvent 是否触发关闭事件
     */
    void close(boolean isEvent){
		// isLink is cleared first so both threads stop, and the socket is closed by
		// try-with-resources even if unregistering fails. The lock order, WSDATA then ALL_SESSION,
		// is the same as in init.
		try (Socket socket=this.socket){
			isLink=false;
			//关闭并移除DataCenter对应的ID
			synchronized (ws.WSDATA) {
				synchronized (DataCenter.ALL_SESSION) {
						DataCenter.ALL_SESSION.remove(session);
				}
				ws.ALL_WSSESSION.remove(session);
				// The two-argument remove deletes only this session's entry, so closing a rejected
				// duplicate leaves the registered session in place.
				ws.WSDATA.remove(ID, session);
				synchronized (listen) {
					listen.notifyAll();
				}
			}
			if(isEvent)
			ws.wsEvent.onClose(session);
			if(out!=null) {
				// The interrupt wakes Out from wait; with isLink false its exception is not
				// reported and the loop ends.
				out.interrupt();
			}
		}catch (Throwable e) {
			throw new RuntimeException("关闭会话错误！Msg："+e.getMessage());
		}
	}
}
