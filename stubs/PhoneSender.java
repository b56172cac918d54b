/*
 * Stand-in for the phone that pushes pictures to the box (a device), run as
 * java stubs/PhoneSender.java HOST PORT FILE [currentItem]
 * It sends the header "position::length::currentItem" (the position is the file's name without
 * its extension, currentItem 1 unless given), prints the answer and sends the bytes after "OK".
 * A FILE that does not exist is sent as it stands, as a bad header.
 */
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

public class PhoneSender {

	public static void main(String[] args) throws Exception {
		File file = new File(args[2]);
		byte[] data = new byte[0];
		String header = args[2];
		if (file.isFile()) {
			data = Files.readAllBytes(file.toPath());
			String name = file.getName();
			String position = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			header = position + "::" + data.length + "::" + (args.length > 3 ? args[3] : "1");
		}
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		OutputStream out = socket.getOutputStream();
		out.write(header.getBytes("UTF-8"));
		out.flush();
		byte[] buffer = new byte[64];
		int n = socket.getInputStream().read(buffer);
		String answer = n > 0 ? new String(buffer, 0, n, "UTF-8") : "(closed)";
		System.out.println(header + " -> " + answer);
		if ("OK".equals(answer)) {
			out.write(data);
			out.flush();
			System.out.println("sent " + data.length + " bytes");
		}
		socket.close();
	}
}
