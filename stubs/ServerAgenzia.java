/*
 * Sostituto del server dell'agenzia (stand-in, non e' il server reale):
 * risponde a GET /head_text.asp?N con il messaggio N letto dalla cartella
 * indicata (N.txt: prima riga il titolo, poi la data e il testo;
 * N.html: la pagina intera, inviata com'e').
 * Un numero senza messaggio riceve 404.
 * uso: java stubs/ServerAgenzia.java cartella_messaggi porta
 */
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ServerAgenzia {

	public static void main(String[] args) throws Exception {
		File cartella = new File(args[0]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/head_text.asp", scambio -> {
			String indice = scambio.getRequestURI().getQuery();
			File file = new File(cartella, indice + ".txt");
			File pagina = new File(cartella, indice + ".html");
			if (indice == null || !indice.matches("\\d+") || !(file.isFile() || pagina.isFile())){
				scambio.sendResponseHeaders(404, -1);
				scambio.close();
				return;
			}
			byte[] corpo;
			if (pagina.isFile()){
				//una pagina gia' in html si invia com'e'
				corpo = Files.readAllBytes(pagina.toPath());
			} else {
				List<String> righe = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
				StringBuffer sb = new StringBuffer();
				sb.append("<html>\r\n<head><title>Agenzia " + indice + "</title></head>\r\n<body>\r\n");
				sb.append("<title>" + righe.get(0) + "</title>\r\n");
				for (String riga : righe.subList(1, righe.size())){
					sb.append(riga + "\r\n");
				}
				sb.append("</body>\r\n</html>\r\n");
				corpo = sb.toString().getBytes(StandardCharsets.UTF_8);
			}
			scambio.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			scambio.sendResponseHeaders(200, corpo.length);
			try (OutputStream out = scambio.getResponseBody()){
				out.write(corpo);
			}
		});
		server.start();
		System.out.println("ServerAgenzia su localhost:" + server.getAddress().getPort() + " (cartella " + cartella + ")");
	}
}
