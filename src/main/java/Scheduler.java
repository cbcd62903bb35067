/*
 * Runs a DownloadAgenzie download into ./doc in an endless loop, sleeping MINUTI minutes between
 * runs; an interrupted sleep ends the program with status 1.
 */
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lo scheduler esegue ciclicamente il download
 */
public class Scheduler {
	
	//ogni quanto tempo esguire il download
	public static final long MINUTI = 10;
	
	static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	
	public static void main(String[] args) {
		// MINUTI in milliseconds: 10 * 60 * 1000 = 600000.
		long delay = MINUTI * 60 * 1000;
		int i=1;
		while (true){
			System.out.println("------ esecuzione nr. " + i + " ore " +
						sdf.format(new Date()) + ". Ctrl-c per terminare");
			// All the work of a run happens in the constructor; the object itself is discarded.
			new DownloadAgenzie("." + File.separator + "doc");
			try{
				System.out.println("Pausa di " + (delay / 60000) + " minuti");
				Thread.sleep(delay);
			} catch(InterruptedException ie){
				System.out.println("interrotto");
				System.exit(1);
			}
			i++;
			
		}

	}

}
