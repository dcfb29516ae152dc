/*
 * Holds one database record that NSFReader parses from the helper's output, and that
 * DatabaseEncryptionV1 turns into one table row. Fields are set only by the constructor.
 */
package win.any.lotusnotes;

public class NSFBean {

  private String dataPath = null;

  private String fileName = null;

  private String title = null;

  private String replicaID = null;

  /**
   * Both Integer fields stay null when the helper printed no DBCutoffInterval or Encryption line
   * for this database, and that null goes into the row unchanged.
   */
  private Integer cutoffInterval = null;

  private Integer encryption = null;

  /**
   * Text from an ERROR line; when non-blank the collector logs a warning but still adds the row.
   */
  private String errorMessage = null; 
  
  /**
   * Parameter order differs from field order; NSFReader passes values in exactly this order.
   */
  public NSFBean(String fileName, String dataPath, String title, Integer encryption,
                 String replicaID, Integer cutoffInterval, String errorMessage) {
    super();
    
    this.fileName = fileName;
    this.dataPath = dataPath;
    this.title = title;
    this.replicaID = replicaID;
    this.cutoffInterval = cutoffInterval;
    this.encryption = encryption;
    this.errorMessage = errorMessage;
  }
  /**
   * @return Returns the cutoffInterval.
   */
  public Integer getCutoffInterval() {
    return cutoffInterval;
  }
  /**
   * @return Returns the path.
   */
  public String getDataPath() {
    return dataPath;
  }
  /**
   * @return Returns the encryption.
   */
  public Integer getEncryption() {
    return encryption;
  }
  /**
   * @return Returns the fileName.
   */
  public String getFileName() {
    return fileName;
  }
  /**
   * @return Returns the replicaID.
   */
  public String getReplicaID() {
    return replicaID;
  }
  /**
   * @return Returns the title.
   */
  public String getTitle() {
    return title;
  }
  public String getErrorMessage() {
      return errorMessage;
  }
}
