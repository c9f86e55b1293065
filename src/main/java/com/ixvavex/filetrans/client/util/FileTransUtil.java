package com.ixvavex.filetrans.client.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 网络数据读写工具。
 * 该类维护与服务器的TCP连接，并按传输协议读写数据。
 */
public class FileTransUtil {

	/**
	 * 服务器IP
	 */
	private String ip;
	/**
	 * 服务器端口
	 */
	private int port;

	/**
	 * 与服务器的连接
	 */
	private Socket socket = null;
	/**
	 * 向服务器写数据的流
	 */
	private DataOutputStream out = null;

	/**
	 * 构造函数，只记录服务器地址，不建立连接
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 */
	public FileTransUtil(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * 建立到服务器的连接
	 * @throws IOException 无法连接服务器
	 */
	public void CreateConnection() throws IOException {
		this.socket = new Socket(this.ip, this.port);
		this.out = new DataOutputStream(this.socket.getOutputStream());
	}

	/**
	 * 发送字串消息（客户端的操作系统标识）
	 * @param message 消息
	 */
	public void sendMessage(String message) throws IOException {
		this.out.writeUTF(message);
	}

	/**
	 * 发送操作标识字
	 * @param option 操作标识字
	 */
	public void sendMessage(byte option) throws IOException {
		this.out.writeByte(option);
	}

	/**
	 * 发送文件名
	 * @param fileName 文件名
	 */
	public void sendFileName(String fileName) throws IOException {
		this.out.writeUTF(fileName);
	}

	/**
	 * 发送文件长度
	 * @param len 文件长度
	 */
	public void sendFileLen(long len) throws IOException {
		this.out.writeLong(len);
	}

	/**
	 * 发送文件数据
	 * @param buf 数据缓存
	 * @param off 起始位置
	 * @param len 字节数
	 */
	public void sendBuffer(byte[] buf, int off, int len) throws IOException {
		this.out.write(buf, off, len);
	}

	/**
	 * 获得读取服务器应答的流
	 * @return 服务器应答的数据流
	 */
	public DataInputStream getMessageStream() throws IOException {
		return new DataInputStream(this.socket.getInputStream());
	}

	/**
	 * 关闭连接
	 */
	public void shutDownConnection() throws IOException {
		this.socket.close();
	}
}
