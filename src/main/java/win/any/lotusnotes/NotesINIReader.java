package win.any.lotusnotes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads "Directory", "SharedDataDirectory" and "MailFile" values from notes.ini file.
 * 
 */

public class NotesINIReader {

    private File notesIniFile;

    private String directory;
    private String sharedDataDirectory;
    private String mailfile;

    /**
     * @return Returns the directory.
     */
    public String getDirectory() {
        return directory;
    }  
    
    /**
     * @return Returns the mailfile.
     */
    public String getMailfile() {
        return mailfile;
    }  
    
    /**
     * @return Returns the sharedDataDirectory.
     */
    public String getSharedDataDirectory() {
        return sharedDataDirectory;
    }
    
    /**
     * Constructor takes absolute path to notes.ini file. Then the file is parsed and what is needed is loaded.
     * "SharedDataDirectory" and "MailFile" are only read when "Directory" has a value.
     * Use instance methods getDirectory(), getSharedDataDirectory() and getMailfile() to get
     * the properties. 
     * @param filePath - absolute path to the notes.ini file
     * @throws FileNotFoundException - if the file wasn't found
     * @throws IOException - if file cannot be read from
     */
    public NotesINIReader(String filePath) throws FileNotFoundException, IOException {
        
        // Existence and readability are checked first, so the caller gets an exception instead of
        // empty values.
        notesIniFile = new File(filePath);
        if (!notesIniFile.exists()) {
            throw new FileNotFoundException(new StringBuffer().append("File ").append(notesIniFile.getCanonicalPath()).append(" doesn't exists").toString());
        }
        
        if (!notesIniFile.canRead()) {
            throw new IOException(new StringBuffer().append("File ").append(notesIniFile.getCanonicalPath()).append(" cannot be read").toString());
        }
        
        directory = getProperty("Directory", notesIniFile);
        if (directory == null || directory.length() == 0) {
            return;
        }
        sharedDataDirectory = getProperty("SharedDataDirectory", notesIniFile);
        mailfile = getProperty("MailFile", notesIniFile);
    }
    
    /**
     * Reopens the file for each property. The first line whose trimmed key equals the name
     * exactly, case-sensitive, wins, and its value is trimmed. Returns null when the key is absent
     * and "" when reading fails.
     */
    private String getProperty(String propertyName, File file) {
        String res = null;
        
        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Stops reading as soon as a match is found, so later duplicates are ignored.
            while ((line = reader.readLine()) != null && res == null) {
                line = line.trim();
                if (line.length() > 0) {
                    // if line is valid - just skip it if not
                    int index;
                    if ((index = line.indexOf("=")) > 0) {
                        // cut until the first equal sign 
                        String prop = line.substring(0, index).trim();
                        if (prop.equals(propertyName)) {
                            // cut everything after the comparing sign and trim it.
                            res = line.substring(index+1).trim();
                        }
                    }
                }
            }
            reader.close();
            
        } catch (Exception e) {
            res = "";
        }
        
        return res;
    }    
}
