/*
 * Builds a Processing window with ControlP5 controls that lets the user pick up to 15 WAV
 * wavetables for slots 16 to 30, one by one or by scanning a folder, and then flash them to the
 * synth. Each slot's file path lives in wtPath and its shown name in the matching wtArea, both
 * indexed 0 to 14. Sending runs on a worker thread. Each leading filled slot is turned by sox into
 * band-limited copies, these are joined and normalized into one 8-bit bank in the tmp folder, and
 * dfu-util writes that bank to the device. The int flags processing, updating and failed are
 * shared between that thread and the GUI handlers, which do nothing while processing is set.
 */
import controlP5.Button;
import controlP5.ControlP5;
import controlP5.Textarea;
import controlP5.Textlabel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class micromonsta_wavetable_helper_tool extends PApplet {

	String appVersion = "0.1.3";
	//====================================================================
		private static final boolean isMac = true;
	//====================================================================
		private static final boolean debug = false;
	//====================================================================

	int refreshInterval = 200;
	/**
	 * Start of the current dot interval for the progress trace in draw; it is reset each time a
	 * dot is printed.
	 */
	int time = millis(); 
	/**
	 * Set to 1 from the send click until sendAll ends; every handler checks it, so paths and slots
	 * cannot change while a send runs.
	 */
	int processing = 0;
	/**
	 * Set only around dfuSend, so draw appends progress dots while the transfer blocks the worker
	 * thread.
	 */
	int updating = 0;
	/**
	 * Set to 1 by runExternalCommand on any error; sendAll checks it after each stage and stops
	 * there.
	 */
	int failed = 0;

	/**
	 * Both are resolved from the sketch folder in setup, so the sox and dfu-util binaries must sit
	 * in bin-mac next to the sketch.
	 */
	String binDir;
	String tmpDir;

	ControlP5 cp5;


	PFont titleFont;
	PFont textFont;

	Textlabel appTitle;
	Textarea folder;
	Textarea explanation;
	Textarea console;

	/**
	 * Full path for each slot, index 0 being slot 16; an empty slot holds a single space, which
	 * fails the wav check in sendAll.
	 */
	String[] wtPath;
	Textarea[] wtArea;
	Textlabel[] wtLabel;

	public void setup(){

		PImage titlebaricon = loadImage("icon-256.png");
		surface.setIcon(titlebaricon);

		surface.setTitle("Audiothingies Micromonsta Wavetable Helper Tool v" + appVersion);
		background(0);

		binDir = sketchPath("") + "bin-mac";
		tmpDir = sketchPath("") + "tmp";
	
		loadGUI();
	} 

	/**
	 * Runs on the animation thread each frame; with the 200 ms interval, about five dots a second
	 * are added during the transfer.
	 */
	public void draw(){
		if (updating != 0) {
			int duration = millis() - time;
			  if (duration > refreshInterval) {
			    time = millis();
			    console.append(". ");
			  }
		}
		background(0);
	}

	public void loadGUI(){
	
		wtPath = new String[15];
	    
		//add memory initialization
		for (int i=0; i<15; i++) wtPath[i] = " ";
	 
	    wtArea = new Textarea[15];
	    wtLabel = new Textlabel[15];

		titleFont = createFont("Arial", 20.0f);    
		textFont = createFont("Arial", 11.0f);    
		cp5 = new ControlP5(this);
		cp5.setFont(textFont);

 		appTitle = cp5.addTextlabel("appTitle")
                    .setText("Audiothingies Micromonsta Wavetable Helper Tool ")
                    .setPosition(10,10)
                    .setFont(titleFont) 
                    ;

		// Only the default folder is shown here; the slots stay blank until a scan or a load.
		path = sketchPath() + "/wavetables";
		folder = cp5.addTextarea("folder")
				.setText(path.replaceAll("/", " > "))
                .setColorBackground(0xff222222)
				.setSize(width-20-100, 40)
				.setPosition(10,50)                 
	            ;

		// ControlP5 calls the sketch method named like the clicked button, so these names must
		// match setFolder, scanFolder, loadWt16 to loadWt30 and sendWavetables.
		cp5.addButton("setFolder") 
	        .setLabel("Select Folder")
	    	.setSize(100, 40)
	        .setPosition(width-10-100,50)
	        ;

		cp5.addButton("scanFolder") 
	        .setLabel("Scan folder for wavetables")
	    	.setSize(width-20, 20)
	        .setPosition(10,100)
	        ;
		
		// #####################################
		// Wavetables you loaded are listed here				
		// #####################################

		// 5 rows of 3 columns; slots 16..20 fill the first column, 21..25 the second, 26..30 the third
		int vPos = 130;

		for (int j=0; j<5; j++){
			int hPos = 10;

			for (int i=0; i< 3; i++){

				// Example: row j=2, column i=1 gives index 7 and slot 23, drawn at x 320 and y
				// 190.
				int index = j+i*5;
				int uIndex = 16 + index;
				wtLabel[index] = cp5.addTextlabel("slot" + uIndex)
	            				.setText("SLOT " + uIndex +":")
	               				.setPosition(hPos, vPos+2)
	            				; 
				
				wtArea[index] = cp5.addTextarea("wt"+uIndex)
					    		.setSize(180, 20)
					    		.setPosition(hPos+60, vPos)                
                                .setColorBackground(0xff222222)
					    		.hideScrollbar()
			                   ;
				
				cp5.addButton("loadWt"+uIndex) 
			        .setLabel("LOAD")
			    	.setSize(60, 20)
			        .setPosition(hPos+60+180,vPos)
	    	    	;
				hPos += 310;
			}
			vPos += 30;
		}

		// vPos is now 280, below the fifth row, so the three bottom panels sit side by side at x
		// 10, 320 and 630.
		int hPos = 10;
		explanation = cp5.addTextarea("exp")			
	            		 .setSize(300, 130)
	               		 .setPosition(hPos,vPos)
	                   	 .hideScrollbar()
	            		 .setText("Once your wavetable selection is made, put your Micromonsta in update mode:\n\n1- Connect your Micromonsta USB port to your computer and power it on\n\n2- Press shift + system 2 times\n\n3- Press and hold encoder button 6 for 2 seconds\n\nWhen done, click the big button >>")
	                     ;
		hPos += 310;
	    cp5.addButton("sendWavetables")
       	   .setLabel("Send wavetables to Micromonsta")
       	   .setSize(300, 130)
           .setPosition(hPos,vPos)
           ;
		hPos += 310;
		
	    console = cp5.addTextarea("console")	
					 .setSize(300, 130)
					 .setPosition(hPos,vPos)  
					 .setColorBackground(0xff222222)                 
	                 .scroll(1)
                	 ;
	}
    				
	String path;
	/**
	 * Slot index chosen by the last LOAD click, read later by loadWtCallback because the file
	 * dialog answers asynchronously.
	 */
	int wtId = 16;
	String[] filenames;

	public void setFolder(){	    
		if (processing == 0 ) {
			selectFolder("Select your wavetable folder", "setFolderCallback");		
		}
	}
	/**
	 * A cancelled dialog passes null and leaves the folder unchanged; a chosen folder is scanned
	 * at once, replacing all slots.
	 */
	public void setFolderCallback(File selection) {
		if (processing == 0 && selection != null) {		
			path = selection.getAbsolutePath();
			folder.setText(path.replaceAll(System.getProperty("file.separator"), " > "));
			scanFolder();	
		}
	}

	/**
	 * Each loadWt method sets wtId to its slot number minus 16 before opening the dialog.
	 */
	public void loadWt16() {
		if (processing == 0 ) {
			wtId = 0;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}

	public void loadWt17() {
		if (processing == 0 ) {
			wtId = 1;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt18() {
		if (processing == 0 ) {
			wtId = 2;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt19() {
		if (processing == 0 ) {
			wtId = 3;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt20() {
		if (processing == 0 ) {
			wtId = 4;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt21() {
		if (processing == 0 ) {
			wtId = 5;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt22() {
		if (processing == 0 ) {
			wtId = 6;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt23() {
		if (processing == 0 ) {
			wtId = 7;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt24() {
		if (processing == 0 ) {
			wtId = 8;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt25() {
		if (processing == 0 ) {
			wtId = 9;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt26() {
		if (processing == 0 ) {
			wtId = 10;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt27() {
		if (processing == 0 ) {
			wtId = 11;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt28() {
		if (processing == 0 ) {
			wtId = 12;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt29() {
		if (processing == 0 ) {
			wtId = 13;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}
	public void loadWt30() {
		if (processing == 0 ) {
			wtId = 14;		
			selectInput("Select wavetable", "loadWtCallback");
		}	
	}

	/**
	 * A file that fails the check is ignored without a message, and the slot keeps what it had.
	 */
	public void loadWtCallback(File selection) {
		if (processing == 0 ) {
			if (selection != null) {		
				if (checkValidWavetable(selection.getAbsolutePath())){
					wtPath[wtId] = selection.getAbsolutePath();
					wtArea[wtId].setText(selection.getName());
				}
			}
		}
	}

	public void scanFolder(){
		if (processing == 0 ) {
			// valid wavetables fill the slots in order, without blanks
			File dir = new File(path);
			// list gives null when path is not a readable directory, and the slots are then left
			// as they were; the names are not sorted here.
			filenames = dir.list();
			if (filenames == null) return;
			int index = 0;
			for (int i=0; i<filenames.length; i++) {
				if (checkValidWavetable(path+"/"+filenames[i])){
					wtPath[index] = path+System.getProperty("file.separator")+filenames[i];
					wtArea[index].setText(filenames[i]);
					if (++index >= 15) break;
				}
			}
			// the slots after the last wavetable found are emptied, so none is left from an earlier scan
			for (; index<15; index++) {
				wtPath[index] = " ";
				wtArea[index].setText("");
			}
		}
	}

	/**
	 * processing is set before the thread starts, so a second click cannot start another send.
	 */
	public void sendWavetables(){
		if (processing == 0 ) {
			processing = 1;
			// Processing's thread runs sendAll by name on a new thread, keeping the window
			// responsive.
			thread("sendAll");
		}
	}

	public void sendAll(){
		processing = 1;
		int numberOfWt = 0;
		// create the tmp directory
		createTmpFolder();		
		// mkdir also fails on a tmp folder left by a run that was stopped, which sox can still use
		failed = 0;

		console.clear();
		for (int i=0; i< 15; i++){ 
			// Only the leading run of filled slots is sent, so wt_0 to wt_(n-1) always exist for
			// assemble. Slots 1 and 3 filled with 2 empty sends one wavetable. A failed command
			// ends the run.
			if (failed != 0 || wtPath[i].equals(null) || !checkFileExtension(wtPath[i],"wav")) break;
			else {
				numberOfWt++;
				console.append("Processing wavetable "+ (i+1)+"\n");
				convert(wtPath[i],i);
			}
		}

		if (numberOfWt >0 && failed == 0){
			console.append("Assembling wavetables\n");
			assemble(numberOfWt);
			if (failed == 0) {
				console.append("Sending to Micromonsta\n");
				// dfuSend blocks until dfu-util exits; clearing updating afterwards stops the
				// dots.
				updating = 1;
				dfuSend();
				updating = 0;
				if (failed == 0) console.append("\n\nEND OF PROCESS");
			}
		}
		
		// The tmp folder is removed and processing cleared on every path, failures included, so
		// the GUI works again.
		deleteTmpFolder();
		processing = 0;
	}

	/**
	 * Each call overwrites tmp0 to tmp3, so wavetables are converted one at a time; wt_index.wav
	 * holds the full-band copy followed by the copies limited via 22.05k, 11.025k and 5.5125k, in
	 * that order.
	 */
	public void convert(String file, int index){
		// scale the wavetable and build three band-limited copies by resampling down and back to 44.1kHz,
		// then concatenate the four versions into one file
		String[] command = { binDir+"/sox",  
							"-V3", "-v0.5", file, tmpDir+"/tmp0.wav" };
		runExternalCommand(command, null);

		command = new String[] { binDir+"/sox", 
							"-V3", "-v0.5", file,  tmpDir+"/tmp1.wav", "rate", "22.05k", "rate", "44.1k" };
		runExternalCommand(command, null);
		
		command = new String[] { binDir+"/sox", 
							"-V3", "-v0.5", file,  tmpDir+"/tmp2.wav", "rate", "11.025k", "rate", "44.1k" };
		runExternalCommand(command, null);

		command = new String[] { binDir+"/sox", 
							"-V3", "-v0.5", file,  tmpDir+"/tmp3.wav", "rate", "5.5125k", "rate", "44.1k" };
		runExternalCommand(command, null);
		
		command = new String[] { binDir+"/sox", 
							"-V3",  tmpDir+"/tmp0.wav",  tmpDir+"/tmp1.wav",  tmpDir+"/tmp2.wav",
								    tmpDir+"/tmp3.wav",  tmpDir+"/wt_"+index+".wav" };
		runExternalCommand(command, null);

	}

	public void assemble(int number){ 
		// concatenate all converted wavetables, then normalize into a signed 8-bit bank
		ArrayList<String> command = new ArrayList<String>();
		command.add(binDir+"/sox");
		command.add("-V3");
		// Files are added as wt_0, wt_1 and on, so the bank keeps slot order.
		for (int i=0; i < number; i++) 	command.add(tmpDir+"/wt_"+i+".wav");
		command.add(tmpDir+"/bank.wav");
		String[] con = new String[command.size()];
		command.toArray(con);
		runExternalCommand(con, null);

		command = new ArrayList<String>();
		command.add(binDir+"/sox");
		command.add("-V3");
		command.add("--norm");
		command.add(tmpDir+"/bank.wav");
		command.add(tmpDir+"/bank.s8");
		con = new String[command.size()];
		command.toArray(con);
		runExternalCommand(con, null);
	}

	/**
	 * The device is matched by the -d ID and the bank written at the given DfuSe address; the
	 * leave modifier makes dfu-util ask the device to leave DFU mode once the write completes.
	 */
	public void dfuSend(){
		String[] command = { binDir+"/dfu-util", "-v", "-a", "0",
		 					"--dfuse-address", "0x080C0000:leave", 
		 					"-d", "0x0483:0xdf11", "-D", tmpDir+"/bank.s8"};
		// dfu-util loads its libraries from lib-mac on macOS
		String libDir = sketchPath("") + "lib-mac";
		// Read by runExternalCommand as a name followed by its value.
		String[] environmentAddon = { "DYLD_LIBRARY_PATH", libDir };
		runExternalCommand(command, environmentAddon);
	}

	

	/**
	 * Runs the command and waits for it; addToEnv, when given, is a name and value pair added to
	 * the child's copy of this process's environment.
	 */
	public void runExternalCommand(String[] command, String[] addToEnv){
		try {
			Process p;
			if (addToEnv == null) p = new ProcessBuilder(command).start();
			else {
				ProcessBuilder pb = new ProcessBuilder(command);
				Map<String, String> env = pb.environment();
				env.put(addToEnv[0], addToEnv[1]);
				p = pb.start();
			}

			// Only standard output is read, and its lines are discarded.
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// drain the output until the process ends
			while ((line = br.readLine()) != null) {
			} 
			// a command that ends with an error fails like one that cannot start
			if (p.waitFor() != 0) throw new Exception(command[0] + " exited with code " + p.exitValue());
		}
		catch (Exception e) {
			// Any failure replaces the whole console text instead of appending, and sets failed.
			failed = 1;
			console.setText("Exception error, contact support");
			println("Error running command!");
			println(e);
		}
	}

	/**
	 * The extension counts only if the last dot comes after the last slash or backslash:
	 * "/w/saw.WAV" gives "WAV" and matches "wav", while "/w.d/saw" gives an empty extension and
	 * fails.
	 */
	public boolean checkFileExtension(String fileName, String extension){
		String ext = "";
	 	int i = fileName.lastIndexOf('.');
		int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (i > p) ext = fileName.substring(i + 1);

		return (extension.equalsIgnoreCase(ext));
	}

	/**
	 * A wav passes only if its byte size is exactly 12800 or 21248; File.length gives 0 for a
	 * missing file, so that fails too.
	 */
	public boolean checkValidWavetable(String fileName){
		if (checkFileExtension(fileName,"wav")){
			 File file = new File(fileName);
    		 long size = file.length();
			 if (size == 12800 ||  size == 21248) return true;
		}
		return false;
	}

	/**
	 * Uses the system mkdir; its failure on an existing folder is cleared by sendAll.
	 */
	public void createTmpFolder(){
		// create the tmp directory
		String[] command = { "mkdir", tmpDir};
		runExternalCommand(command, null);		
	}

	/**
	 * Runs at the end of every sendAll, so everything in tmp, bank.s8 included, is gone
	 * afterwards.
	 */
	public void deleteTmpFolder(){
		// delete the tmp directory with recursive force
		String[] command = { "rm","-rf", tmpDir};
		runExternalCommand(command, null);		
	}

  /**
   * This size sets the width and height used by the layout in loadGUI.
   */
  public void settings() {  size(940, 420); }

  /**
   * Launches the sketch by class name, appending any command-line arguments for PApplet.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "micromonsta_wavetable_helper_tool" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
