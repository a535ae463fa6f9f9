/*
 * Runs a server on each port: init registers a WS in DataCenter.WSDATA and starts its Listen
 * thread. Listen accepts connections and starts an InitSession thread for each socket, which
 * builds a WSSession. Static methods look servers up by port to close sessions, list them, stop a
 * server or restart it with the same Config and WSEvent.
 */
package com.elvilio;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class WS
{
	private final Listen listen;
	
	private WS(final int port) throws IOException
	{
		// Listen opens the ServerSocket in its constructor, so if binding fails, nothing is
		// registered in WSDATA.
		listen=new Listen(port,this);
		listen.setName("Listen("+port+")");
		DataCenter.WSDATA.put(port,this);
	}
	final Map<String,WSSession> WSDATA=new HashMap<>(16);//SessionID/Session
	final List<WSSession>ALL_WSSESSION=new LinkedList<>();
	WSEvent wsEvent;
	Config config=new Config();

	/**初始化*/
	public synchronized static void init(final int port,final Config config,final WSEvent wsEvent) throws IOException
	{
		// Throws if the port already has a server or if wsEvent is null; a null config keeps the
		// default Config.
		if(DataCenter.WSDATA.get(port)==null&&wsEvent!=null)
		{
			final WS ws=new WS(port);
			ws.wsEvent=wsEvent;
			ws.config=(config==null?ws.config:config);
			ws.listen.start();
		}else
			throw new RuntimeException("已经有该WS对象或触发事件为NULL！");
	}
	/**关闭会话*/
	public static synchronized void close(final int port,final String sessionID)
	{
		final WS ws=DataCenter.WSDATA.get(port);
		if(ws!=null)
		{
			final WSSession wsSession= ws.WSDATA.get(sessionID);
			if(wsSession!=null)
				wsSession.close(false);
		}
	}
	/** 获取所有会话*/
	public static List<WSSession> getAllSession()
	{
		return DataCenter.ALL_SESSION;
	}
	/**获取WS对象的所有会话*/
	public static List<WSSession> getWSAllSession(final int port)
	{
		final WS ws=DataCenter.WSDATA.get(port);
		if(ws!=null)
			return ws.ALL_WSSESSION;
		return new ArrayList<>();
	}
	/**获取指定会话*/
	public static WSSession getSession(final int port,final String sessionID)
	{
		final WS ws=DataCenter.WSDATA.get(port);
		if(ws!=null)
			return ws.WSDATA.get(sessionID);
		return null;
	}
	/**停止某个程序*/
	public static synchronized void stopWS(final int port)
	{
		final WS ws= DataCenter.WSDATA.get(port);
		if(ws!=null)
		{
			ws.listen.close();
			DataCenter.WSDATA.remove(port);
			// Goes over a copy of the values, so the map can change while sessions close.
			for(WSSession wsSession:new ArrayList<>(ws.WSDATA.values()))
				wsSession.close(false);
			System.gc();
		}
	}
	/**重新开启某个WS对象*/
	public static synchronized void reStart(final int port) throws IOException
	{
		final WS ws= DataCenter.WSDATA.get(port);
		if(ws!=null)
		{
			// Saves config and event first, because stopWS removes this WS from the registry.
			Config config= ws.config;
			WSEvent event= ws.wsEvent;
			stopWS(port);
			WS.init(port,config,event);
		}
	}
	/**配置参数*/
	public static class Config
	{
		short IO_SIZE=1024;
		short SESSION_SUM=1000;
		int READ_TIMEOUT=10000;
		
		public Config(short IO_SIZE, int READ_TIMEOUT,short SESSION_SUM)
		{
			// Values below 1 (below 1000 ms for READ_TIMEOUT) keep the field defaults: 1024, 1000
			// and 10000.
			this.IO_SIZE=IO_SIZE<1?this.IO_SIZE:IO_SIZE;
			this.READ_TIMEOUT=READ_TIMEOUT<1000?this.READ_TIMEOUT:READ_TIMEOUT;
			this.SESSION_SUM=SESSION_SUM<1?this.SESSION_SUM:SESSION_SUM;
		}
		public Config()
		{}
	}
	class Listen extends Thread
	{
		private final ServerSocket serverSocket;
		private final WS ws;
		private final long TIMEOUT=10L*60*1000;
		private final int port;
		private volatile boolean isLink;

		public Listen(final int port,final WS ws) throws IOException
		{
			isLink=true;
			serverSocket=new ServerSocket(port);
			this.ws=ws;
			this.port=port;
			this.setPriority(Thread.MAX_PRIORITY);
		}
		void close()
		{
			try
			{
				// Clearing the flag and closing the socket makes a blocked accept throw, so run
				// leaves its loop.
				isLink=false;
				this.interrupt();
				serverSocket.close();
			} catch (IOException e)
			{}
		}
		@Override
		public void run()
		{
			while (isLink)
				try
				{
					// While the session count is above SESSION_SUM, the thread waits; it wakes
					// when notified or after TIMEOUT (10 minutes) and checks the count again.
					while (ws.ALL_WSSESSION.size()>ws.config.SESSION_SUM)
						synchronized (this)
						{
							this.wait(TIMEOUT);
						}
					new InitSession(ws,serverSocket.accept(),this).start();
				} catch (Throwable e)
				{
					try
					{
						if(e instanceof OutOfMemoryError)
							WS.reStart(port);
					}catch (Throwable e1)
					{}
				}
		}
	}
	private class InitSession extends Thread
	{
		private WS ws=null;
		private Socket socket=null;
		private Listen listen=null;

		public InitSession(final WS ws,final Socket socket,final Listen listen)
		{
			this.ws=ws;
			this.socket=socket;
			this.listen=listen;
		}
		@Override
		public void run()
		{
			WSSession wsSession=null;
			try
			{
				socket.setKeepAlive(true);
				wsSession=new WSSession(socket,ws,listen);
			} catch (Throwable e)
			{
				// If the WSSession constructor threw, the handler gets a null session.
				ws.wsEvent.onException(e,wsSession);
				if(wsSession!=null)
					wsSession.close(false);
			}
		}
	}
}
