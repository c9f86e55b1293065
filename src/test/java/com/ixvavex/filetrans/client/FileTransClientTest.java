/*
 * Exercises FileTransClient's static send and receive operations end to end against a separate
 * server process. The process is launched once for the class from stubs/FileTransServer.java on a
 * free loopback port and destroyed after all tests. Each test writes its inputs into its own
 * temporary directory and passes absolute paths, so client and server use the same disk. Uploads
 * are written by the server only once it has read the connection to its end, so upload tests poll
 * with awaitFile; downloads are checked at once.
 */
package com.ixvavex.filetrans.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 以stubs/中的替身服务器测试客户端的各项操作。
 */
class FileTransClientTest {

	private static final String HOST = "127.0.0.1";

	/**
	 * Static so that one directory lives for the whole class; it serves only as the server
	 * process's working directory.
	 */
	@TempDir
	static Path serverDir;
	private static Process server;
	private static int port;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// Asks the OS for an unused port, which freePort releases before returning so that the
		// server can bind it.
		port = freePort();
		// Starts the server with the same JDK's java launcher, running the source file directly.
		// Its stderr is inherited so connection errors show in the test output, while its stdout
		// stays piped for the readLine below.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				Path.of("stubs", "FileTransServer.java").toAbsolutePath().toString(), String.valueOf(port))
				.directory(serverDir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// 服务器打印监听地址后才可连接
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterAll
	static void stopServer() {
		// The server's main loops forever, so the process ends only here.
		server.destroy();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose a port, bound to the same loopback address the server listens
		// on; try-with-resources closes the socket so the port is free again.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * 超过8192字节的文件内容，使读写循环多于一轮
	 */
	private static byte[] content(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes each size give the same bytes every run; for example, the
		// two content(9000) calls in one test yield equal arrays.
		new Random(size).nextBytes(data);
		return data;
	}

	/**
	 * 服务器在连接关闭后才写完文件，最多等待10秒
	 */
	private static void awaitFile(Path file, byte[] expected) throws Exception {
		// 100 rounds of 100 ms give the 10 s limit. Timing out is not itself a failure: the
		// assertion below then fails on mismatched bytes, or readAllBytes throws if the file never
		// appeared.
		for (int i = 0; i < 100; i++) {
			if (Files.isRegularFile(file) && Files.size(file) == expected.length)
				break;
			Thread.sleep(100);
		}
		assertArrayEquals(expected, Files.readAllBytes(file));
	}

	@Test
	void sendFileStoresUnderLocalName() throws Exception {
		byte[] data = content(20000);
		Path local = Files.write(dir.resolve("a.bin"), data);
		// The saved folder does not exist beforehand, so this also checks that the missing parent
		// folders get created.
		assertTrue(FileTransClient.sendFile(HOST, port, "Linux", local.toString(), dir.resolve("saved").toString()));
		awaitFile(dir.resolve("saved/a.bin"), data);
	}

	@Test
	void sendFileStoresUnderChosenName() throws Exception {
		byte[] data = content(9000);
		Path local = Files.write(dir.resolve("a.bin"), data);
		FileTransClient.sendFile(HOST, port, "Linux", local.toString(), dir.resolve("saved").toString(), "b.bin");
		awaitFile(dir.resolve("saved/b.bin"), data);
	}

	@Test
	void sendDirectoryStoresWholeTree() throws Exception {
		byte[] top = content(9000);
		byte[] inner = content(12000);
		// Creates both myFile and myFile/sub; resolveSibling then puts top.bin directly in myFile.
		Path tree = Files.createDirectories(dir.resolve("myFile/sub"));
		Files.write(tree.resolveSibling("top.bin"), top);
		Files.write(tree.resolve("inner.bin"), inner);
		assertTrue(FileTransClient.sendDirectory(HOST, port, "Linux", dir.resolve("myFile").toString(),
				dir.resolve("saved").toString()));
		awaitFile(dir.resolve("saved/myFile/top.bin"), top);
		awaitFile(dir.resolve("saved/myFile/sub/inner.bin"), inner);
	}

	@Test
	void receiveFileSavesUnderServerBaseName() throws Exception {
		byte[] data = content(20000);
		Path remote = Files.write(dir.resolve("remote.bin"), data);
		// Neither down nor down/here exists yet, and no name is given, so the file should appear
		// as down/here/remote.bin.
		Path save = dir.resolve("down/here");
		assertTrue(FileTransClient.receiveFile(HOST, port, "Linux", remote.toString(), save.toString()));
		assertArrayEquals(data, Files.readAllBytes(save.resolve("remote.bin")));
	}

	@Test
	void receiveFileSavesUnderChosenName() throws Exception {
		byte[] data = content(9000);
		Path remote = Files.write(dir.resolve("remote.bin"), data);
		assertTrue(FileTransClient.receiveFile(HOST, port, "Linux", remote.toString(), dir.toString(), "mine.bin"));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("mine.bin")));
		// 保存名是已有的目录时无法写盘，报告失败
		Files.createDirectory(dir.resolve("taken"));
		assertFalse(FileTransClient.receiveFile(HOST, port, "Linux", remote.toString(), dir.toString(), "taken"));
	}

	@Test
	void receiveFileStringDecodesMultiByteTextWhole() throws Exception {
		// Each of the 4000 CJK characters takes 3 bytes in UTF-8, which Files.writeString uses by
		// default. With the 13 tag bytes this makes 12013 bytes, more than one 8192-byte read, so
		// characters may straddle read boundaries.
		String text = "<text>" + "文件传输".repeat(1000) + "</text>";
		Path remote = Files.writeString(dir.resolve("remote.xml"), text);
		assertEquals(text, FileTransClient.receiveFileString(HOST, port, "Linux", remote.toString(), "UTF-8"));
		// An unknown charset name gives null rather than throwing.
		assertNull(FileTransClient.receiveFileString(HOST, port, "Linux", remote.toString(), "NO-SUCH-CHARSET"));
	}

	@Test
	void logPrintsProgress() throws Exception {
		Path local = Files.write(dir.resolve("a.bin"), content(100));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush plus UTF-8 on both sides lets the captured bytes be decoded as written.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		// log is static and shared, so it and System.out are restored in finally even if the send
		// throws.
		FileTransClient.log = true;
		try {
			FileTransClient.sendFile(HOST, port, "Linux", local.toString(), dir.toString(), "b.bin");
		} finally {
			FileTransClient.log = false;
			System.setOut(out);
		}
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains("文件传输完成"));
	}

	@Test
	void nameRules() throws Exception {
		// 空白的保存名退回本地文件名
		byte[] data = content(9000);
		Path local = Files.write(dir.resolve("a.bin"), data);
		FileTransClient.sendFile(HOST, port, "Linux", local.toString(), dir.resolve("saved").toString(), " ");
		awaitFile(dir.resolve("saved/a.bin"), data);

		// 服务器文件名的最后一段为".."（以'\\'分隔）时拒绝保存
		Path remote = Files.write(dir.resolve("x\\.."), data);
		Path save = dir.resolve("down");
		FileTransClient.receiveFile(HOST, port, "Linux", remote.toString(), save.toString());
		assertFalse(Files.exists(save));
	}

	@Test
	void missingSourcesCreateNothing() throws Exception {
		Path missing = dir.resolve("none.bin");
		assertFalse(FileTransClient.sendFile(HOST, port, "Linux", missing.toString(), dir.resolve("saved").toString()));
		assertFalse(FileTransClient.sendDirectory(HOST, port, "Linux", missing.toString(), dir.toString()));

		Path save = dir.resolve("down");
		// A missing remote file must neither succeed nor create the save folder.
		assertFalse(FileTransClient.receiveFile(HOST, port, "Linux", missing.toString(), save.toString()));
		assertFalse(Files.exists(save));
		// A missing remote file gives an empty string, unlike a failed connection, which gives
		// null.
		assertEquals("", FileTransClient.receiveFileString(HOST, port, "Linux", missing.toString(), "UTF-8"));

		// 发送操作在连接关闭后才由服务器写盘，上面的接收已给了它时间
		assertFalse(Files.exists(dir.resolve("saved")));
	}

	@Test
	void noServerReturnsQuietly() throws Exception {
		// The port was released by freePort and nothing listens on it, so every connection attempt
		// below is refused.
		int closed = freePort();
		Path local = Files.write(dir.resolve("a.bin"), content(100));
		Path save = dir.resolve("down");
		assertDoesNotThrow(() -> new FileTransClient());
		assertDoesNotThrow(() -> {
			// 连接失败时各操作报告失败
			assertFalse(FileTransClient.sendFile(HOST, closed, "Linux", local.toString(), save.toString()));
			assertFalse(FileTransClient.sendDirectory(HOST, closed, "Linux", dir.toString(), save.toString()));
			assertFalse(FileTransClient.receiveFile(HOST, closed, "Linux", local.toString(), save.toString()));
			assertNull(FileTransClient.receiveFileString(HOST, closed, "Linux", local.toString(), "UTF-8"));
		});
		assertFalse(Files.exists(save));
	}
}
