package com.ixvavex.filetrans.client;

import com.ixvavex.filetrans.client.util.FileTransUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 客户端操作类。
 * 该类实现文件发送和接收操作。
 */
public class FileTransClient {

	/**
	 * 发送文件操作标识字
	 */
	private static final byte OPTION_SEND = 16;
	/**
	 * 接收文件操作标识字
	 */
	private static final byte OPTION_RECEIVE = 17;

	/**
	 * 是否要输出日志
	 */
	public static boolean log = false;

	/**
	 * 服务器IP
	 */
	private String ip;
	/**
	 * 服务器端口
	 */
	private int port;
	/**
	 * 客户端的操作系统标识
	 */
	private String sendMessage;

	/**
	 * 网络数据读写工具
	 */
	private FileTransUtil cs = null;

	/**
	 * 构造函数
	 */
	public FileTransClient() {
		this("localhost", 8821, "Windows");
	}

	/**
	 * 构造函数，创建一个向指定IP、端口发送文件|消息的传输器
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 操作系统标识
	 */
	public FileTransClient(String ip, int port, String platform) {
		// The constructor connects and sends the platform string at once, so every instance is a
		// new connection. Any failure is only printed, and the object is still returned.
		this.ip = ip;
		this.port = port;
		this.sendMessage = platform;
		try {
			if (this.createConnection()) {
				this.sendMessage();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 发送操作标识字
	 * @param option 操作标识字，取值为OPTION_SEND或OPTION_RECEIVE
	 */
	private void sendOptionFlag(byte option) {
		try {
			if (this.cs == null)
				return;

			// Only OPTION_SEND and OPTION_RECEIVE are written. Any other byte sends nothing and
			// reports no error.
			switch (option) {
			case FileTransClient.OPTION_SEND:
				this.cs.sendMessage(FileTransClient.OPTION_SEND);
				break;
			case FileTransClient.OPTION_RECEIVE:
				this.cs.sendMessage(FileTransClient.OPTION_RECEIVE);
			}
		} catch (Exception e) {
			if (log)
				System.out.print("发送操作标识名失败!\n");
		}
	}

	/**
	 * 发送请求接收的文件名
	 * @param fileName 请求接收的文件名
	 */
	private void requestFile(String fileName) {
		try {
			if (this.cs == null)
				return;
			this.cs.sendFileName(fileName);
		} catch (Exception e) {
			if (log)
				System.out.print("发送文件名失败!\n");
		}
	}

	/**
	 * 发送指定的文件
	 * @param localAbsoluteFileName 本地要发送的文件名
	 * @param hostSavePath 对方机器存放文件的路径
	 * @return 是否发送成功
	 */
	private boolean sendFile(String localAbsoluteFileName, String hostSavePath,
			String hostSaveName) {
		DataInputStream fis = null;
		try {
			File fi = new File(localAbsoluteFileName);

			if (fi.exists() && fi.isFile()) {
				if (log) {
					System.out.println("文件长度:" + fi.length());
				}

				fis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								localAbsoluteFileName)));

				String hostAbsoluteFileName = "";
				// A null or blank hostSaveName falls back to the local file's name, under
				// hostSavePath.
				if ((hostSaveName == null) || (hostSaveName.trim().equals(""))) {
					hostAbsoluteFileName = hostSavePath + File.separator
							+ fi.getName();
				} else {
					hostAbsoluteFileName = hostSavePath + File.separator
							+ hostSaveName;
				}

				int bufferSize = 8192;
				byte[] buf = new byte[bufferSize];
				int read = 0;

				// 发送对方机器存放文件的路径
				cs.sendFileName(hostAbsoluteFileName);
				// The order on the wire is option flag, then remote name, then length, then the
				// raw bytes.
				cs.sendFileLen(fi.length());

				// Reads run to end of file, not to the length sent above. If the file changes size
				// while being read, the receiver gets a different count than announced.
				while (true) {
					read = 0;
					if (fis != null) {
						read = fis.read(buf);
					}

					if (read == -1) {
						break;
					}
					this.cs.sendBuffer(buf, 0, read);
				}
				fis.close();

				// 关闭连接
				cs.shutDownConnection();

				if (log) {
					System.out.println("文件传输完成");
				}
				return true;
			} else {
				if (log)
					System.out.println("文件[" + localAbsoluteFileName + "]不存在");
				// 发送文件长度(0)
				cs.sendFileLen(0L);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (log)
				System.out.println("发送文件错误\n");
			// 出错时关闭文件和连接
			try {
				if (fis != null)
					fis.close();
				cs.shutDownConnection();
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * 接收指定的文件
	 * @param savePath 文件保存地址
	 * @return 是否完整接收并保存了文件
	 */
	private boolean getFile(String savePath, String localSaveName) {
		if (this.cs == null)
			return false;

		DataInputStream inputStream = null;
		try {
			// 获得接收到的缓存
			inputStream = this.cs.getMessageStream();
		} catch (Exception e) {
			if (log)
				System.out.print("接收消息缓存错误\n");
			return false;
		}

		// 实际接收文件
		DataOutputStream fileOut = null;
		try {
			int bufferSize = 8192;
			byte[] buf = new byte[bufferSize];

			int read = 0;
			int passedlen = 0;
			long len = 0;

			// 获取文件名和长度
			String hostFileName = inputStream.readUTF();
			len = inputStream.readLong();

			if (log) {
				System.out.println("文件的长度为:" + len + "\n");
				System.out.println("开始接收文件!" + "\n");
			}

			// A length of 0 means no file follows. The connection is closed and nothing is created
			// locally.
			if (len == 0) {
				if (log)
					System.out.println("文件的长度为0，停止接收。");
				// 关闭连接
				cs.shutDownConnection();
				return false;
			}

			// 如果指定了本地文件名，则用指定的文件名，否则使用服务器机器上的名字
			String absoluteFileName = "";
			if ((localSaveName == null) || (localSaveName.trim().equals(""))) {
				// Only the last path segment of the server's name is kept, so it cannot point
				// outside savePath. For example, "a/b\\c.txt" becomes "c.txt". Empty, "." and ".."
				// are rejected.
				String hostBaseName = baseName(hostFileName);
				if (hostBaseName.length() == 0 || hostBaseName.equals(".")
						|| hostBaseName.equals("..")) {
					throw new java.io.IOException("无效的文件名: " + hostFileName);
				}
				absoluteFileName = savePath + File.separator + hostBaseName;
			} else {
				absoluteFileName = savePath + File.separator + localSaveName;
			}

			// 创建相应的目录
			File folder = new File(savePath);
			if (!folder.exists() || !folder.isDirectory()) {
				folder.mkdirs();
			}

			fileOut = new DataOutputStream(
					new BufferedOutputStream(new BufferedOutputStream(
							new FileOutputStream(absoluteFileName))));
			// This loop stops at end of stream, not after len bytes, so it ends only when the
			// server closes the connection.
			while (true) {
				read = 0;
				if (inputStream != null) {
					read = inputStream.read(buf);
				}
				passedlen += read;
				if (read == -1) {
					break;
				}
				if (log)
					System.out.println("文件接收了" + (passedlen * 100L / len) + "%\n");
				fileOut.write(buf, 0, read);
			}
			if (log)
				System.out.println("接收完成，文件存为" + savePath + "\n");

			fileOut.close();
			// 关闭连接
			cs.shutDownConnection();
			return true;
		} catch (Exception e) {
			if (log)
				System.out.println("接收消息错误" + "\n");
			// 出错时关闭文件和连接
			try {
				if (fileOut != null)
					fileOut.close();
				cs.shutDownConnection();
			} catch (Exception ex) {
			}
			return false;
		}
	}

	/**
	 * 取路径中最后一段文件名
	 * @param name 路径名
	 * @return 文件名部分
	 */
	private static String baseName(String name) {
		// Both '/' and '\\' count as separators, whichever is later. With neither present, i is -1
		// and the whole name is returned.
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(i + 1);
	}

	/**
	 * 接收xml文件，返回XML字串
	 * @param encoding 收到的文件的字符集
	 * @return 收到的字串，接收出错时为null
	 */
	private String getXMLString(String encoding) {
		if (this.cs == null)
			return "";

		DataInputStream inputStream = null;
		try {
			// 获得接收到的缓存
			inputStream = this.cs.getMessageStream();
		} catch (Exception e) {
			if (log)
				System.out.print("接收消息缓存错误\n");
			return null;
		}

		// 实际接收文件
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try {
			int bufferSize = 8192;
			byte[] buf = new byte[bufferSize];

			int read = 0;
			int passedlen = 0;
			long len = 0;

			// 获取文件名（不使用）和长度
			inputStream.readUTF();
			len = inputStream.readLong();

			if (log) {
				System.out.println("文件的长度为:" + len + "\n");
				System.out.println("开始接收文件!" + "\n");
			}

			if (len == 0) {
				if (log)
					System.out.println("文件的长度为0，停止接收。");
				// 关闭连接
				cs.shutDownConnection();
				return "";
			}

			while (true) {
				read = 0;
				if (inputStream != null) {
					read = inputStream.read(buf);
				}
				passedlen += read;
				if (read == -1) {
					if (log)
						System.out.println("接收完成。");
					break;
				}
				// 先缓存收到的字节，接收结束后再整体解码，多字节字符不会被读取边界截断
				received.write(buf, 0, read);
			}
			// 关闭连接
			cs.shutDownConnection();
		} catch (Exception e) {
			e.printStackTrace();
			if (log)
				System.out.println("接收消息错误" + "\n");
			// 出错时关闭连接并返回null，已收到的部分不当作完整的字串返回
			try {
				cs.shutDownConnection();
			} catch (Exception ex) {
			}
			return null;
		}

		try {
			return received.toString(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 创建对指定服务器的连接
	 * @return 是否创建成功
	 */
	private boolean createConnection() {
		// cs is assigned before connecting. If CreateConnection throws, cs stays non-null, so the
		// later null checks do not catch a failed connection.
		this.cs = new FileTransUtil(this.ip, this.port);
		try {
			this.cs.CreateConnection();
			if (log) {
				System.out.print("连接服务器成功!\n");
			}
			return true;
		} catch (Exception e) {
			if (log) {
				System.out.print("连接服务器失败!\n");
			}
		}
		return false;
	}

	/**
	 * 发送消息
	 */
	private void sendMessage() {
		if (this.cs == null)
			return;
		try {
			this.cs.sendMessage(this.sendMessage);
		} catch (Exception e) {
			if (log)
				System.out.print("发送消息失败!\n");
		}
	}

	/**
	 * 以字串的方式获取指定的远程文件
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 本地操作系统标识
	 * @param hostAbsoluteFileName 远程文件的绝对路径名
	 * @param charset 收到的文件的字符集
	 * @return 收到的文件字串；服务器没有该文件时为空串，接收出错时为null
	 */
	public static String receiveFileString(String ip, int port,
			String platform, String hostAbsoluteFileName, String charset) {

		FileTransClient client = new FileTransClient(ip, port, platform);
		// These calls must follow the order the server reads: option flag, then file name, then
		// the reply.
		client.sendOptionFlag(FileTransClient.OPTION_RECEIVE); // 发送操作标识
		client.requestFile(hostAbsoluteFileName); // 发送要接收的文件名

		// 循环接收文件
		String xmlstr = client.getXMLString(charset);
		if (log) {
			System.out.println("begin:");
			System.out.println("[" + xmlstr + "]");
		}
		return xmlstr;
	}

	/**
	 * 接收指定的文件，并以服务器上提供的文件名保存文件
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 本地操作系统标识
	 * @param hostAbsoluteFileName 远程文件的绝对路径名
	 * @param localSavePath 文件在接收机上的本地保存路径名
	 * @return 是否完整接收并保存了文件
	 */
	public static boolean receiveFile(String ip, int port, String platform,
			String hostAbsoluteFileName, String localSavePath) {
		return receiveFile(ip, port, platform, hostAbsoluteFileName, localSavePath,
				null);
	}

	/**
	 * 接收指定的文件
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 本地操作系统标识
	 * @param hostAbsoluteFileName 远程文件的绝对路径名
	 * @param localSavePath 文件在接收机上的本地保存路径名
	 * @param localSaveName 接收后文件的保存名。如果为null，则保存为服务器上提供的文件名
	 * @return 是否完整接收并保存了文件
	 */
	public static boolean receiveFile(String ip, int port, String platform,
			String hostAbsoluteFileName, String localSavePath,
			String localSaveName) {

		FileTransClient client = new FileTransClient(ip, port, platform);

		client.sendOptionFlag(FileTransClient.OPTION_RECEIVE); // 发送操作标识
		client.requestFile(hostAbsoluteFileName); // 发送要接收的文件名

		// 循环接收文件
		return client.getFile(localSavePath, localSaveName);
	}

	/**
	 * 发送指定的文件，在保存时以原文件名存盘
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 本地操作系统标识
	 * @param localAbsoluteFileName 本地文件的绝对路径名
	 * @param hostSavePath 指定接收机存放文件的路径
	 * @return 是否发送成功
	 */
	public static boolean sendFile(String ip, int port, String platform,
			String localAbsoluteFileName, String hostSavePath) {
		return sendFile(ip, port, platform, localAbsoluteFileName, hostSavePath, null);
	}

	/**
	 * 发送指定的文件
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 本地操作系统标识
	 * @param localAbsoluteFileName 本地文件的绝对路径名
	 * @param hostSavePath 远程接收机存放该文件的路径名
	 * @param hostSaveName 远程接收机存放该文件的文件名。如果为null，则用本地文件名
	 * @return 是否发送成功
	 */
	public static boolean sendFile(String ip, int port, String platform,
			String localAbsoluteFileName, String hostSavePath,
			String hostSaveName) {

		FileTransClient client = new FileTransClient(ip, port, platform);

		client.sendOptionFlag(FileTransClient.OPTION_SEND); // 发送操作标识
		return client.sendFile(localAbsoluteFileName, hostSavePath, hostSaveName);
	}

	/**
	 * 发送指定的目录下的所有文件
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param platform 本地操作系统标识
	 * @param localAbsoluteDirName 本地目录的绝对路径名
	 * @param hostSavePath 远程接收机存放这些文件的路径名
	 * @return 如果发送失败，则返回false，否则返回true
	 */
	public static boolean sendDirectory(String ip, int port, String platform,
			String localAbsoluteDirName, String hostSavePath) {
		File localDir = new File(localAbsoluteDirName); // 建立File对象
		if ((localDir.exists()) && (localDir.isDirectory())) { // 如果目录存在并且是目录
			// Each directory keeps its own name on the remote side. For example, "e:/myFile" with
			// "d:/savePath" is stored under "d:/savePath" + separator + "myFile".
			String currHostSavePath = hostSavePath + File.separator
					+ localDir.getName();
			boolean sent = true;
			// Entries that are neither a file nor a directory are skipped.
			for (File fileInDir : localDir.listFiles()) { // 列出该目录下的所有文件
				if (fileInDir.isFile()) { // 如果是文件
					// Each file uses a new connection. A failed file makes the return value false,
					// and the remaining files are still sent.
					sent &= FileTransClient
							.sendFile(ip, port, platform, fileInDir
									.getAbsolutePath(), currHostSavePath);
				} else if (fileInDir.isDirectory()) {
					// 递归循环
					boolean flag = FileTransClient.sendDirectory(ip, port,
							platform, fileInDir.getAbsolutePath(),
							currHostSavePath);
					// A failed subdirectory makes the return value false, and the remaining
					// entries are still sent.
					if (!flag) {
						sent = false;
					}
				}
			}
			return sent;
		} else {
			if (log)
				System.out.println("localAbsoluteDirName不是有效地目录名");
			return false;
		}
	}

	public static void main(String[] arg) {

		log = true;
		// 服务器IP可用系统属性filetrans.ip指定，默认为203.0.113.1
		FileTransClient.sendDirectory(System.getProperty("filetrans.ip", "203.0.113.1"), 8521, "Windows", "e:/myFile", "d:/savePath");
	}
}
