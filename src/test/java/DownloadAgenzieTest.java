/*
 * Runs the download class against a local HTTP server process that serves message files from a
 * shared temporary folder, then checks the pages, history and title index it writes. The
 * @BeforeAll step writes messages 1, 2, 4 and 11, starts the server, reads its first output line
 * to learn host and port, and publishes them as agenzie.host. Each test then builds a
 * DownloadAgenzie in its own temporary folder. The server is stopped once, after all tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * I test scaricano dal server dell'agenzia in stubs/, avviato su loopback
 * con i messaggi 1, 2, 4 e 11 (il 5, senza titolo, lo aggiunge il test del download).
 */
class DownloadAgenzieTest {

	/**
	 * Static, so it exists before avviaServer writes into it, and one folder is shared by every
	 * test; the server reads N.txt and N.html from here.
	 */
	@TempDir
	static Path cartellaHost;
	static Process server;

	/**
	 * A fresh folder for each test, so no download sees pages from an earlier test.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void avviaServer() throws Exception {
		messaggio(1, "Borsa");
		messaggio(2, "Meteo");
		messaggio(4, "Calcio");
		messaggio(11, "Oltre");
		// Port 0 lets the system pick a free port; the real one is read back from the server's
		// first output line.
		server = java(new File("."), "stubs/ServerAgenzia.java", cartellaHost.toString(), "0");
		// Blocks until the server prints its startup line; since stderr is merged, a launch error
		// becomes the assertion message.
		String riga = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The line is 'ServerAgenzia su localhost:PORT (cartella ...)', so word 2 of it, split on
		// spaces, is the host:port.
		assertTrue(riga != null && riga.contains("localhost:"), riga);
		//HOST va impostato prima che DownloadAgenzie sia caricata
		System.setProperty("agenzie.host", riga.split(" ")[2]);
	}

	@AfterAll
	static void fermaServer() {
		server.destroy();
	}

	static void messaggio(int n, String titolo) throws Exception {
		// The last minute digit is n % 10, so message 4 gets 10:04 and message 11 gets 10:01, not
		// 10:011.
		Files.writeString(cartellaHost.resolve(n + ".txt"),
				titolo + "\n17/12 ore 10:0" + n % 10 + "\nTesto del messaggio " + n + "\n");
	}

	static Process java(File dir, String... argomenti) throws Exception {
		String[] comando = new String[argomenti.length + 1];
		// Uses the java launcher of the JVM running the tests; a .java first argument runs that
		// source file directly.
		comando[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		System.arraycopy(argomenti, 0, comando, 1, argomenti.length);
		return new ProcessBuilder(comando).directory(dir).redirectErrorStream(true).start();
	}

	//file della cartella ancora aperti da questo processo
	int fileAperti(String dir) throws Exception {
		String cartella = new File(dir).getCanonicalPath();
		int aperti = 0;
		// Linux only: each /proc/self/fd entry links to a file this JVM holds open, and the
		// canonical path follows the link.
		for (File fd : new File("/proc/self/fd").listFiles()){
			if (fd.getCanonicalPath().startsWith(cartella)){
				aperti++;
			}
		}
		return aperti;
	}

	String leggi(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	void scaricaRiprendeEFermaDopoCinqueMancanti() throws Exception {
		Path dir = tmp.resolve("nuova").resolve("cartella");
		// The constructor does the whole download; the nested folder does not exist yet, so it
		// must be created.
		File giorno = new File(new DownloadAgenzie(dir.toString()).dirName);
		for (int n : new int[] {1, 2, 4}){
			String testo = leggi(new File(giorno, n + ".html"));
			assertTrue(testo.contains("<title>Agenzia del ") && testo.contains("Testo del messaggio " + n), testo);
		}
		assertTrue(leggi(new File(giorno, "1.html")).contains("<title>Borsa</title>"));
		//il 3 manca e viene saltato; 5..9 mancano: l'11 non viene chiesto
		assertFalse(new File(giorno, "3.html").exists());
		assertFalse(new File(giorno, "11.html").exists());

		//seconda esecuzione: riprende dopo il 4, quindi il 2 cancellato non torna;
		//una pagina senza titolo non interrompe il download
		new File(giorno, "2.html").delete();
		// An N.html file is served as it is, ahead of N.txt, so message 5 arrives with no title.
		Files.writeString(cartellaHost.resolve("5.html"), "<html>\r\n<body>\r\nSenza titolo\r\n</body>\r\n</html>\r\n");
		new DownloadAgenzie(dir.toString());
		assertTrue(new File(giorno, "5.html").exists());
		assertFalse(new File(giorno, "2.html").exists());
		assertFalse(new File(giorno, "11.html").exists());
	}

	@Test
	void cronologiaContieneOgniMessaggio() throws Exception {
		DownloadAgenzie download = new DownloadAgenzie(tmp.toString());
		assertEquals(0, fileAperti(download.dirName), "file dei messaggi lasciati aperti");
		String cronologia = leggi(new File(download.dirName, "cronologia.html"));
		int uno = cronologia.indexOf("Testo del messaggio 1");
		int due = cronologia.indexOf("Testo del messaggio 2");
		int quattro = cronologia.indexOf("Testo del messaggio 4");
		assertTrue(uno >= 0 && uno < due && due < quattro, cronologia);
		assertTrue(cronologia.contains("<title>Calcio</title>"), cronologia);
	}

	@Test
	void indiceTitoliPerOraEPerTitolo() throws Exception {
		DownloadAgenzie download = new DownloadAgenzie(tmp.toString());
		File giorno = new File(download.dirName);
		assertTrue(leggi(new File(giorno, "index.html")).contains("<frame src=\"titoli.html\""));

		// The times put 2 at 10:00, 4 at 09:00 and 1 at 08:00; creaIndice then rebuilds the index
		// from them.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		new File(giorno, "1.html").setLastModified(sdf.parse("17-12-2020 08:00").getTime());
		new File(giorno, "2.html").setLastModified(sdf.parse("17-12-2020 10:00").getTime());
		new File(giorno, "4.html").setLastModified(sdf.parse("17-12-2020 09:00").getTime());
		download.creaIndice();
		// Text before the Titoli heading is the list by time, and text after it is the list by
		// title.
		String[] parti = leggi(new File(giorno, "titoli.html")).split("<b>Titoli</b>");
		//per ora: il piu' recente prima
		assertTrue(parti[0].contains("<a HREF=\"2.html\" TARGET=\"messaggiFrame\"><font color=\"red\">10:00:00</font>&nbsp;Meteo</a>"), parti[0]);
		assertTrue(parti[0].indexOf("2.html") < parti[0].indexOf("4.html"), parti[0]);
		assertTrue(parti[0].indexOf("4.html") < parti[0].indexOf("1.html"), parti[0]);
		//per titolo: in ordine alfabetico
		assertTrue(parti[1].contains("<a HREF=\"1.html\" TARGET=\"messaggiFrame\">Borsa</a>"), parti[1]);
		assertTrue(parti[1].indexOf("Borsa") < parti[1].indexOf("Calcio"), parti[1]);
		assertTrue(parti[1].indexOf("Calcio") < parti[1].indexOf("Meteo"), parti[1]);
	}

	@Test
	void schedulerScaricaInDoc() throws Exception {
		// A separate JVM does not see this JVM's properties, so the host is passed with -D;
		// running in tmp puts doc there.
		Process scheduler = java(tmp.toFile(), "-Dagenzie.host=" + System.getProperty("agenzie.host"),
				"-cp", new File("target/classes").getAbsolutePath(), "Scheduler");
		BufferedReader uscita = new BufferedReader(new InputStreamReader(scheduler.getInputStream()));
		StringBuffer sb = new StringBuffer();
		String riga;
		//la prima esecuzione finisce con la pausa di dieci minuti
		while ((riga = uscita.readLine()) != null && !riga.startsWith("Pausa di")){
			sb.append(riga + "\n");
		}
		// The first pass is complete once the pause line appears, so the process can be stopped
		// here.
		scheduler.destroy();
		File giorno = new File(tmp.resolve("doc").toFile(), new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
		assertTrue(new File(giorno, "1.html").exists(), sb.toString());
		assertTrue(new File(giorno, "titoli.html").exists(), sb.toString());
	}
}
