package win.any.lotusnotes;

import any.common.CollectorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import win.utils.regadapter.NativeLibProxy;

/**
 * Runs the native helper on one data directory and parses its output into NSFBean records.
 */
public class NSFReader {

  private File dataPath = null;

  private DatabaseEncryptionV1 collector = null;

  private ArrayList nsfs = null;
  
  private static String executable = "NotesCollectorHelper.exe";  

  /**
   * @return Returns the nsfs.
   */
  public ArrayList getNSFS() {
    return nsfs;
  }

  public NSFReader(DatabaseEncryptionV1 collector, File dataPath) {
    this.dataPath = dataPath;
    this.collector = collector;
  }  

  /**
   * Each call replaces the previous list. Fails when nNotes.dll is missing, when the helper cannot
   * start, or when the helper writes anything to stderr.
   */
  public void runReader(String notesPath) throws IOException, CollectorException, InterruptedException {
    // make a new list to hold databases and their respective encryption state.
    nsfs = new ArrayList();
    
    // The helper is resolved relative to the process working directory.
    String scriptDir = new StringBuffer().append("." + File.separator + "scripts" + File.separator).append(this.collector.CollectorName).append(File.separator).toString();
    
    String pathName = this.dataPath.getCanonicalPath();
    String javaPath = System.getProperty("java.library.path");
    // The child gets an environment holding only PATH, covering the Java library path and the
    // Notes directory, so the helper can load nNotes.dll.
    String envPath = new StringBuffer().append("PATH=").append(javaPath).append(";").append(notesPath).toString();
    String[] env = new String[]{envPath};
    
    // check that the Notes library is available on the system or in the Notes directory.
    NativeLibProxy libProxy = new NativeLibProxy();
    if (!libProxy.hasSystemDLL("nNotes.dll") && !new File(notesPath, "nNotes.dll").exists()) {
        throw new CollectorException( "HCVC0004E", "The command {0} returned the following error message: {1}",
                new String[]{executable, "Lotus Notes dynamic library (nNotes.dll) cannot be found"});     
    }
    
    Process run = null; 
    try {
      // run the process using scripts directory - this is the default.
      run = Runtime.getRuntime().exec(new StringBuffer().append(scriptDir).append(executable).append(" \"").append(pathName).append("\"").toString(), env);
    } catch (Exception e) {
        throw new CollectorException("HCVHC0012E", "An error occured attempting to run the {0} command", new String[]{executable}, e);
    } 

    // stderr is drained on a thread of its own while stdout is read, so a full stderr pipe
    // cannot block the helper while this reader waits on stdout.
    final StringBuffer errorMessage = new StringBuffer(200);
    final InputStream errStm = run.getErrorStream();
    Thread errReader = new Thread() {
      public void run() {
        try {
          int ch = -1;
          while ((ch = errStm.read()) != -1) {
            errorMessage.append((char) ch);
          }
        } catch (IOException e) {
          // The stream was closed below; what was read so far is kept.
        }
      }
    };
    errReader.start();
    BufferedReader br = null;
    try {
      // quite a lot of local variables to hold the values.
      br = new BufferedReader(new InputStreamReader(run.getInputStream()));
      String line = null;

      // the name isn't set yet
      String databaseName = null;

      // the following items aren't set yet
      String directory = null;
      String title = null;
      String replicaID = null;
      Integer cutoff = null;
      Integer encryption = null;
      String additionalData = null;

      // Output is key=value lines, and each "Database" line starts a new record. Keys seen before
      // the first Database line are discarded. Lines with no '=' or a leading '=' are ignored. Keys
      // match case-insensitively, except ERROR.
      while ((line = br.readLine()) != null) {

        if (line.indexOf("=") > 0) {
          String name = line.substring(0, line.indexOf('=')).trim();
          String value = line.substring(line.indexOf('=') + 1).trim();

          if (name.equalsIgnoreCase("Database")) {
            // if we are about to replace the databaseName, need to save off
            // the last values.
            if (databaseName != null) {

              // put those values into the list (this one is ready);
              this.nsfs.add(new NSFBean(databaseName, directory, title, encryption,
                                                         replicaID, cutoff, additionalData));
            }
            // set the name and clear all the other pointers.
            // we need to reset all the variables to build
            // another record - if we don't clean them up -
            // we will not be able to see if some property is 
            // unassigned.
            databaseName = value;
            directory = null;
            title = null;
            replicaID = null;
            cutoff = null;
            encryption = null;
            additionalData = null;
          } else if (name.equalsIgnoreCase("Directory")) {
            directory = value;
          } else if (name.equalsIgnoreCase("Encryption")) {
            // A non-numeric value throws NumberFormatException out of runReader.
            encryption = new Integer(value);
          } else if (name.equalsIgnoreCase("Title")) {
            title = value;
          } else if (name.equalsIgnoreCase("ReplicaID")) {
            replicaID = value;
          } else if (name.equalsIgnoreCase("DBCutoffInterval")) {
            cutoff = new Integer(value);
          // error occured while running this command for this database.
          } else if (name.equals("ERROR")) {
              additionalData = value;
          }
        }
      }

      // The last record has no following Database line, so it is flushed here.
      if (databaseName != null) {
        // if there was anything left to add to the list - let's add it.
        this.nsfs.add(new NSFBean(databaseName, directory, title, encryption,
                                         replicaID, cutoff, additionalData));
      }
     
      // stderr is complete once stdout ends and its thread has read to the end. Any stderr text
      // fails the whole run even if records were parsed.
      errReader.join();
      if (errorMessage.length() > 0) {
          // Exit code 5 becomes a RuntimeException. Any other code becomes a CollectorException.
          // waitFor gives the exit code once the helper has ended.
          if (run.waitFor() == 5) {
              throw new RuntimeException("Couldn't read the contents of data directory");
          } else {
              throw new CollectorException( "HCVHC0059E", "Unexpected output was returned by the {0} executable. The unexpected data was: {1}.",
                                        new Object[]{executable, errorMessage.toString()});
          }
      }
    } finally {
      // The streams and the process are released on every path, also when parsing fails midway.
      if (br != null) {
        br.close();
      }
      errStm.close();
      run.destroy();
    }
  }
 
}
