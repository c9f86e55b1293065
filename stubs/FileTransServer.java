/**
 * 文件传输服务器的替身（stand-in）。
 * 真正的文件传输服务器不在本项目中，本文件按FileTransClient的调用方式实现一个可运行的小服务器，
 * 仅供在本机运行和测试客户端。用法: java stubs/FileTransServer.java 端口
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Serves each local connection on its own thread: reads an OS string, option byte and file name,
 * then saves the remaining bytes (16) or returns name, length and contents (17).
 */
public class FileTransServer {

	/**
	 * 在127.0.0.1的指定端口上监听，每个连接由一个线程处理，直到进程被停止
	 * @param args 第一个参数为端口
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("文件传输服务器(替身)监听于 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/**
	 * 处理一个连接：读取操作系统标识和操作标识字，然后保存(16)或发送(17)文件
	 * @param socket 客户端连接
	 */
	private static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			in.readUTF(); // 客户端的操作系统标识
			byte option = in.readByte();
			String fileName = in.readUTF();
			File file = new File(fileName);
			if (option == 16) {
				in.readLong(); // 文件长度，数据读到流结束为止
				File folder = file.getAbsoluteFile().getParentFile();
				folder.mkdirs();
				try (OutputStream fileOut = new FileOutputStream(file)) {
					in.transferTo(fileOut);
				}
			} else if (option == 17) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(fileName);
				if (file.isFile()) {
					out.writeLong(file.length());
					Files.copy(file.toPath(), out);
				} else {
					out.writeLong(0L);
				}
			}
		} catch (IOException e) {
			System.err.println("连接中断: " + e);
		}
	}
}
