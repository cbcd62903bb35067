import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DownloadAgenzie {
	
	public static final String HOST = System.getProperty("agenzie.host", "203.0.113.10");
	public static final String PATH = "/head_text.asp";
	
	String dirName = null;
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");


	public DownloadAgenzie(String dirName) {
		this.dirName = dirName + File.separator + sdf.format(new Date());
		
		//1. Crea le directory e scarica i messaggi dall'host
		scaricaMessaggi();
		
		if (getUltimoIndice() > 0){
			//2. Crea alcuni indici dei messaggi scaricati: l'index.hml verrà
			// utilizzato come sito per vedere i messaggi.
			creaCronologia();
			creaIndice();
			
		} else {
			System.out.println("Nessun messaggio presente");
		}
		
	}
	
	public void scaricaMessaggi(){
		//2. Crea le directory
		File nuovaDir = new File(dirName);
		if (nuovaDir.mkdirs()){
			System.out.println("creata directory: " + dirName);
		}
		
		URL url;
		
		System.out.println("Messaggi gia' scaricati: " + getUltimoIndice());
		
		//3. Scarica i messaggi
		System.out.print("Scaricamento nuovi messaggi");
		int numScaricati = 0;
		int mancantiDiFila = 0;
		int i = getUltimoIndice() + 1;
		//leggi fino a 5 messaggi di fila non esistenti
		while (mancantiDiFila < 5){
			try{
				//richiamo gli url del tipo http://HOST/PATH?indice
				url = new URL("http://" + HOST + PATH + "?" + i );
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				//creo il file in cui salvare il messaggio
				//es.: 2133.html
				String nomeFile = dirName + File.separator + i + ".html";
				
				PrintWriter writer = new PrintWriter(
										new FileOutputStream(nomeFile));
				writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">");
				writer.println("<html>");
				writer.println("\t<head>");
				writer.println("\t\t<title>Agenzia del " + sdf.format(new Date()) + "</title>");
				writer.println("\t</head>");
				writer.println("<body>");
				writer.println(getTestoMessaggio(reader));
				writer.println("</body>");
				writer.println("</html>");
				reader.close();
				writer.flush();
				writer.close();
				numScaricati++;
				System.out.print(".");
				mancantiDiFila = 0; //azzero il contatore
			}catch (NoRouteToHostException nex){
				System.err.println("Host " + HOST + " non raggiungibile. Verificare la connessione e la configurazione della rete");
				break;
			}catch (IOException ex){
				System.out.print("-");
				mancantiDiFila++;
			}
			
			i++;
		}
		System.out.println();
		System.out.println("Messaggi scaricati: " + numScaricati);
		System.out.println("Totale messaggi: " + getUltimoIndice());
		
	}

	private int getUltimoIndice(){
		File dir = new File(dirName);
		File[] f = dir.listFiles();
		
		if (f == null){
			return 0;
		}
		
		int ultimoIndice = 0;
		for (int i=0; i<f.length; i++){
			if (f[i].isFile() && 
				Character.isDigit(f[i].getName().charAt(0)) ) {
				//è un file.. inizia con un numero (vedi esempio: 2465.html)
				String nome = f[i].getName();
				String num = nome.substring(0, nome.indexOf("."));
				int n = Integer.valueOf(num).intValue();
				if (n > ultimoIndice){
					ultimoIndice = n;
				}
			}
		}
		return ultimoIndice;
		
	}
	
	//restituisce il messaggio in formato html
	private String getTestoMessaggio(BufferedReader reader) throws IOException{
		StringBuffer sb = new StringBuffer();
		String riga = "";
		
		//salta fino al secondo titolo
		for (int j=0; j<2; j++){
			while ( ((riga = reader.readLine()) != null) &&
					(riga.indexOf("<title>")==-1) ){
			}
		}
		//non dovrebbe succedere
		if (riga == null){
			System.out.println("RIGA NULLA");
		}else{
			sb.append(riga.substring(riga.indexOf("<title>")) + "\r\n");
		}
		
		//ora e' arrivato alla riga della data e prosegue fino alla fine
		//del testo
		while ( ((riga = reader.readLine()) != null) &&
				(riga.indexOf("</body>")==-1)){
				sb.append(riga + "\r\n");
		}
		//se e' uscito perche' ha trovato </body>, ma si era fermato prima
		//dovrebbe scrivere parte della riga
		int numRimanente = (riga == null) ? -1 : riga.indexOf("</body>");
		if (numRimanente>0){
			sb.append( riga.substring(0,numRimanente) + "\r\n");
		}
		
		reader.close();
		return sb.toString();
	}
	
	
	public void creaCronologia(){
		System.out.println("Creazione cronologia...");
		try{
			String nomeFile = dirName + File.separator + "cronologia.html";
			PrintWriter writer = new PrintWriter(
									new FileOutputStream(nomeFile));
			writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">");
			writer.println("<html>");
			writer.println("\t<head>");
			writer.println("\t\t<title>Agenzie del " + sdf.format(new Date()) + "</title>");
			writer.println("\t</head>");
			writer.println("<body>");										
			
			File dir = new File(dirName);
			File[] f = dir.listFiles();
		 	
			//ordina l'array in base alla data di modifica
			Comparator c = new Comparator(){
				public int compare(Object o1, Object o2){
					File f1 = (File) o1;
					File f2 = (File) o2;
					int r = new Date(f1.lastModified()).compareTo( new Date(f2.lastModified() ) );
					//a parita' di data si ordina per nome, per non perdere file
					return r != 0 ? r : f1.getName().compareTo(f2.getName());
				}
			};
			TreeSet set = new TreeSet(c);
			
			for (int i=0; i<f.length; i++){
				if (f[i].isFile() && 
					Character.isDigit(f[i].getName().charAt(0)) ) {
					//è un file.. inizia con un numero (vedi esempio: 2465.html )
					set.add(f[i]);
				}
			}
		 	
			//copia il corpo di ogni messaggio
			Iterator iter = set.iterator();
			while (iter.hasNext()){
				File file = (File) iter.next();
				String nome = file.getAbsolutePath();
				BufferedReader reader = new BufferedReader(
										new FileReader(nome));
				String riga = "";
				//salta fino al testo
				while ( ((riga = reader.readLine()) != null) &&
						(riga.indexOf("<body>")==-1) ){
				}
				
				//copia
				while ( ((riga = reader.readLine()) != null) &&
						(riga.indexOf("</body>")==-1)){
						writer.println(riga);
				}
				reader.readLine();
				while ( ((riga = reader.readLine()) != null) &&
						(riga.indexOf("<body>")==-1) ){
				}
				reader.close();
				writer.println("<BR>");
				writer.println("<BR>");
				writer.println("<BR>");
			}
						
			writer.println("</body>");
			writer.println("</html>");
			writer.close();
			
		}catch(IOException ex){
			ex.printStackTrace();
		}
		
	}
	
	public void creaIndice(){
		System.out.println("Creazione indice...");
		//creo una semplice pagina html di indice, dando un titolo per link
		//ai vari messaggi.. vengono 'ordinati' per data di modifica
		//creo l'index.html
		//frame version
		try{
			//creaIndexHtml
			String nomeFile = dirName + File.separator + "index.html";
			PrintWriter writer = new PrintWriter(
										new FileOutputStream(nomeFile));
					
			writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">");
			writer.println("<html>");
			writer.println("\t<head>");
			writer.println("\t\t<title>Agenzie del " + sdf.format(new Date()) + "</title>");
			writer.println("\t</head>");
			writer.println();
			writer.println("\t<frameset cols=\"60%,40%\">");
			writer.println("\t\t<frame src=\"titoli.html\" name=\"titoliFrame\">");
			writer.println("\t\t<frame name=\"messaggiFrame\">");
			writer.println("\t</frameset>");
			writer.println();
			writer.println("\t<noframes>");
			writer.println("\t\t<H2> Frames non supportati</h2>");
			writer.println("\t\t<P> Questo documento necessita di un browser che supporti i frames");
			writer.println("\t</noframes>");
			writer.println("</html>");
			writer.flush();
			writer.close();
			
			//creo la pagina html con titoli
			nomeFile = dirName + File.separator + "titoli.html";
			writer = new PrintWriter(
							new FileOutputStream(nomeFile));
			
			writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">");
			writer.println("<html>");
			writer.println("\t<head>");
			writer.println("\t\t<title>Titoli Agenzie del " + sdf.format(new Date()) + "</title>");
			writer.println("\t</head>");
			writer.println("<body>");
						
			writer.println("<font size=\"+1\"><a HREF=\"cronologia.html\" TARGET=\"messaggiFrame\">Cronologia</a></font>");
			writer.println("<BR>");
			writer.println("<BR>");
			
			File dir = new File(dirName);
			File[] f = dir.listFiles();
		 	//TreeMap: titoli in ordine alfabetico, orari in ordine inverso
			Map mapTitoli = new TreeMap();
			Map mapOrario = new TreeMap(new TempoComparator());
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			for (int i=0; i<f.length; i++){
				
			 	if (f[i].isFile() && 
			 		Character.isDigit(f[i].getName().charAt(0)) ) {
			 		//è un file.. inizia con un numero (vedi esempio: 2465.html )
			 		String nome = f[i].getAbsolutePath();
			 		BufferedReader reader = new BufferedReader(
			 								new FileReader(nome));
			 		String riga = "";				 		
			 		String titolo;
			 		//salta fino al titolo
			 		for (int j=0; j<2; j++){
			 			while ( ((riga = reader.readLine()) != null) &&
			 					(riga.indexOf("<title>")==-1) ){
			 			}
			 		}
			 		reader.close();
			 		
			 		if (riga == null){
			 			System.out.println("RIGA NULLA " + nome);
			 		}else{
			 		
			 		titolo = riga.substring(riga.indexOf("<title>")); 			 		  				 		
			 		//togliere le parentesi <...>
			 		if (titolo.indexOf("</title>") != -1){
			 			titolo = titolo.substring(7, titolo.indexOf("</title>")) ;			 			
			 		} else {			 			
			 			System.err.println("titolo su piu' righe, non e' gestito!!!");
			 		}		 			 		
			 		
			 		titolo = titolo.trim();
			 		//titoli uguali: si aggiunge il nome del file, per non perdere messaggi
			 		if (mapTitoli.containsKey(titolo)){
			 			titolo = titolo + " (" + f[i].getName() + ")";
			 		}
			 			
			 		mapTitoli.put(titolo, f[i].getName());		 		
			 		mapOrario.put("<font color=\"red\">" + df.format(new Date(f[i].lastModified())) +
			 				"</font>&nbsp;" + titolo, f[i].getName());
			 		}
			 		
			 		}
			}
			
			//scrivo il titolo con l'orario di modifica
			
			writer.println("<BR>");
			writer.println("<b>Ora</b>");
			writer.println("<BR>");
			Iterator iter = mapOrario.keySet().iterator();
			
			String chiave;
			while (iter.hasNext()){
				chiave = (String) iter.next();
				writer.println("<a HREF=\"" + mapOrario.get(chiave) + 
						"\" TARGET=\"messaggiFrame\">" + chiave +
						"</a>");
				writer.println("<BR>");
				
			}
			
			writer.println("<BR>");
			writer.println("<b>Titoli</b>");
			writer.println("<BR>");
			
			iter = mapTitoli.keySet().iterator();
						
			while (iter.hasNext()){
				chiave = (String) iter.next();
				writer.println("<a HREF=\"" + mapTitoli.get(chiave) + 
						"\" TARGET=\"messaggiFrame\">" + chiave +
						"</a>");
				writer.println("<BR>");
				
			}
			
			
			writer.flush();
			writer.close();
			
			
		} catch (IOException ex){
			ex.printStackTrace();
		}		
	}
	
	
	public static void main(String[] args) {
		
		if (args.length == 0){
			System.err.println("uso: java [opzioni_java] DownloadAgenzie directory_di_download");
			System.exit(1);
		}
		System.out.println("DownloadAgenzie [1.0.4]");
		System.out.println();
		String dirName = args[0];
		
		new DownloadAgenzie(dirName);
		
		System.out.println("Esecuzione terminata");
		
	}
}
