/*
 * Stand-in for the telephone directory server that the native library pon talks to. It answers
 * from a small data file (stubs/directory.tsv), one tab-separated row each: version, name, phone,
 * pref, city, address1, address2. Run it by hand with
 * java -cp target/classes directory.DirectoryServer [data file] [port]
 */
package directory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DirectoryServer {
	public static final int PORT = 10721;

	/** The most rows one answer carries; more matches end it with ABORT. */
	static final int CAP = 15;

	private static final int VERSION = 0, NAME = 1, PHONE = 2, PREF = 3, CITY = 4, ADDRESS1 = 5, ADDRESS2 = 6;

	private final List<String[]> rows = new ArrayList<String[]>();
	private final ServerSocket serverSocket;

	public DirectoryServer(final String dataFile, final int port) throws IOException {
		for (final String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				this.rows.add(line.split("\t", -1));
			}
		}
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(this::serve, "directory-server");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		this.serverSocket.close();
	}

	public static void main(final String[] args) throws Exception {
		new DirectoryServer(args.length > 0 ? args[0] : "stubs/directory.tsv",
				args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		Thread.currentThread().join();
	}

	private void serve() {
		while (!this.serverSocket.isClosed()) {
			try (Socket socket = this.serverSocket.accept()) {
				final BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				final String request = in.readLine();
				final List<String[]> answer = request == null ? null : this.answer(request.split("\t", -1));
				if (answer == null) {
					out.write("ERROR\n");
				} else {
					for (int i = 0; i < answer.size() && i < CAP; i++) {
						out.write(String.join("\t", answer.get(i)) + "\n");
					}
					out.write(answer.size() > CAP ? "ABORT\n" : "END\n");
				}
				out.flush();
			} catch (final IOException e) {
				// A closed server socket ends the loop; a broken connection ends only itself.
			}
		}
	}

	/** The rows answering a request [search type, version, params...], or null for an error. */
	List<String[]> answer(final String[] request) {
		if (request.length < 3 || request[0].equals("Myoji_G4") && request.length < 5) {
			return null;
		}
		final String type = request[0];
		final String version = request[1];
		final String query = request[2];
		final List<String[]> answer = new ArrayList<String[]>();
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		final String[] words = query.trim().split(" +");
		for (final String[] row : this.rows) {
			if (!row[VERSION].equals(version)) {
				continue;
			}
			final String address = strip(row[PREF] + row[CITY] + row[ADDRESS1] + row[ADDRESS2]);
			switch (type) {
			case "Entries_G3": {
				final String text = strip(row[NAME]) + "\t" + row[PHONE] + "\t" + row[PHONE].replace("-", "")
						+ "\t" + address;
				boolean all = true;
				for (final String word : words) {
					all &= text.contains(word);
				}
				if (all) {
					answer.add(entry(row));
				}
				break;
			}
			case "ByAddress": {
				final String address2 = words.length > 1 ? words[1] : "";
				final boolean second = address2.endsWith("%")
						? strip(row[ADDRESS2]).startsWith(address2.substring(0, address2.length() - 1))
						: address2.isEmpty() || strip(row[ADDRESS2]).equals(address2);
				if (strip(row[PREF] + row[CITY] + row[ADDRESS1]).contains(words[0]) && second) {
					answer.add(entry(row));
				}
				break;
			}
			case "Jusho_G3":
				if (address.contains(strip(query))) {
					counts.merge(row[NAME].split(" ")[0], 1, Integer::sum);
				}
				break;
			case "Myoji_G4": {
				final String scope = request[3];
				final int by = "pref".equals(request[4]) ? PREF : "city".equals(request[4]) ? CITY : ADDRESS1;
				if (strip(row[NAME]).startsWith(query)
						&& (scope.isEmpty() || row[PREF].equals(scope) || row[CITY].equals(scope))) {
					counts.merge(row[by], 1, Integer::sum);
				}
				break;
			}
			default:
				return null;
			}
		}
		for (final Map.Entry<String, Integer> count : counts.entrySet()) {
			final String phone = type.equals("Myoji_G4") ? String.valueOf(count.getValue()) : "";
			answer.add(new String[] { count.getKey(), phone, "", "", "", "", version });
		}
		return answer;
	}

	/** An answer row from a data row: its fields after the version, then the version. */
	private static String[] entry(final String[] row) {
		final String[] entry = Arrays.copyOfRange(row, NAME, ADDRESS2 + 2);
		entry[ADDRESS2] = row[VERSION];
		return entry;
	}

	private static String strip(final String value) {
		return value.replaceAll("[\\s\u3000]", "");
	}
}
