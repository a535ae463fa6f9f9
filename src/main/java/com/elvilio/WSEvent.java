package com.elvilio;

public interface WSEvent
{
	/**
	 * 通知有客户端请求升级协议，返回是否接受
	 */
	public boolean onOpen(final String path, final String query, final WSSession session);

	/**
	 * 接受到客户端消息
	 *
	 * @param bs    客户端消息
	 * @param size  数据长度
	 * @throws Throwable
	 */
	public void onMessage(byte[] bs,int size,WSSession session) throws Throwable;
	/**与客户端的连接关闭*/
	public void onClose(WSSession session);
	/**出现异常后通知*/
	public void onException(Throwable e,WSSession session);
}
