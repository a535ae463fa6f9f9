/*
 * Runs a WebSocket echo server on the port given as the first argument. Each session keeps a byte
 * buffer under "msg". Data chunks are appended to it, and a null array is taken as the end of a
 * message: the buffer is then sent back as one UTF-8 string and emptied.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.elvilio.WS;
import com.elvilio.WSEvent;
import com.elvilio.WSSession;

/**
 * 回声示例：把客户端发来的每条消息原样推回
 * 运行：java -cp target/classes example/EchoServer.java 8080
 */
public class EchoServer
{
	public static void main(String[] args) throws Exception
	{
		WS.init(Integer.parseInt(args[0]), null, new WSEvent()
		{
			@Override
			public boolean onOpen(String path, String query, WSSession session)
			{
				// The query string becomes the session ID, so a second client with the same query
				// is refused, as WSTest checks.
				session.setID(query);
				session.put("msg", new ByteArrayOutputStream());
				return true;
			}
			@Override
			public void onMessage(byte[] bs, int size, WSSession session)
			{
				// The buffer is always present here because onOpen stores it before any message
				// can arrive.
				ByteArrayOutputStream msg = (ByteArrayOutputStream) session.get("msg");
				if (bs != null)
					msg.write(bs, 0, size);
				else
				{
					session.push(new String(msg.toByteArray(), StandardCharsets.UTF_8), false);
					// Resetting keeps the next message from starting with this one's bytes.
					msg.reset();
				}
			}
			@Override
			public void onClose(WSSession session)
			{
				System.out.println("closed: " + session.getID());
			}
			@Override
			public void onException(Throwable e, WSSession session)
			{
				System.out.println("exception: " + e);
			}
		});
	}
}
