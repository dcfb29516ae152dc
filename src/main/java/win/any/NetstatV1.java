/*
 * Collects the active TCP and UDP connections of a Windows host into the single WIN_NETSTAT_V1
 * table by running the NetstatData.exe helper. executeV2 turns the RESOLVE_ADDRESSES, PROTOCOL and
 * STATE parameters into command-line flags and expands the two port parameters into sets of port
 * strings. It then builds the message with a header row, runs the helper and passes the process to
 * parseNetstatOutput. parseNetstatOutput keeps stdout lines that start with TCP or UDP and pass
 * the port filters, waits for the exit code, and only then turns the kept lines into six-column
 * rows or throws an error chosen from the code and stderr. Once started, the process is destroyed
 * in executeV2's finally block whether parsing succeeds or fails.
 */
package win.any;

import any.common.RuntimeHelper;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each successful run returns one Message per entry of TABLENAME, and the first element of its
 * data vector is the header row of column names.
 */
public class NetstatV1 extends CollectorV2 {
  private static final int RELEASE = 4;
  private static final String TABLENAME[] = { "WIN_NETSTAT_V1" };
  /**
   * The defaults match executeV2 when a parameter is absent: no address resolution, and no -p or
   * -s flag passed to the helper.
   */
  private static final String DESCRIPTION = "Description: Collects a list of currently active TCP and UDP ports.\n" + "Command: NetstatData.exe\n" + "Default Parameters:\n" + "RESOLVE_ADDRESSES: 0\n"
      + "PROTOCOL: All\n" + "STATE: All";
  /**
   * executeV2 reads these by index (0 resolve flag, 1 protocol, 2 state, 3 local ports, 4 foreign
   * ports), so reordering changes which value feeds which check.
   */
  private static final String PARAMETERS[] = { "RESOLVE_ADDRESSES", "PROTOCOL", "STATE", "LOCAL PORT", "FOREIGN_PORT" };
  private static final String COMPATIBLEOS[] = { "Windows" };
  /**
   * The six columns line up with the indices of each Object[6] row built in parseNetstatOutput:
   * protocol, local address, local port, foreign address, foreign port, state.
   */
  private static final CollectorTable.Column TABLEDEF[][] = { { new CollectorTable.Column("PROTOCOL", Types.VARCHAR, 10),
      new CollectorTable.Column("LOCAL_ADDRESS", Types.VARCHAR, 128), new CollectorTable.Column("LOCAL_PORT", Types.VARCHAR, 32),
      new CollectorTable.Column("FOREIGN_ADDRESS", Types.VARCHAR, 128), new CollectorTable.Column("FOREIGN_PORT", Types.VARCHAR, 32), new CollectorTable.Column("STATE", Types.VARCHAR, 16) } };

  /**
   * Runtime class name, so a subclass reports its own name in the unhandled-exception message.
   */
  private final String COLLECTOR_NAME = this.getClass().getName();
  private static final String COMMON_MSG_CATALOG = "com.ibm.jac.msg.CollectorMessages";
  private static final String EXECUTEV2_METHOD = "executeV2()";
  /**
   * Only element 0 is used, both as the command given to RuntimeHelper.exec and as the file name
   * in every error message.
   */
  private static final String NETSTATEXEANDPARMS[] = { "NetstatData.exe" };
  private static final String TRUE = "TRUE";
  private static final String FALSE = "FALSE";
  private static final String TCP_CONSTANT = "TCP";
  private static final String UDP_CONSTANT = "UDP";
  /**
   * Helper flags: -p precedes the accepted protocol values, -r requests address resolution, and -s
   * precedes the accepted state values.
   */
  private static final String PROTOCOL_PARAMETER = "-p";
  private static final String RESOLVE_ADDRESS = "-r";
  private static final String STATE_PARAMETER = "-s";
  /**
   * Separates address from port in output records, and separates the label from its value in the
   * helper's stderr error lines.
   */
  private static final String COMMAND_TOKEN_SEPARATOR = ":";
  /**
   * Prefix that marks a stderr line as a parseable error report for exit code -4 and for positive
   * exit codes.
   */
  private static final String ERROR_DATA = "ERROR";

  public String[] getCompatibleOS() {
    return COMPATIBLEOS;
  }

  public int getReleaseNumber() {
    return RELEASE;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  /**
   * Returns a new Vector on each call, so callers can modify it without touching PARAMETERS.
   */
  public Vector getParameters() {
    Vector parameterVector = new Vector();
    parameterVector.addAll(Arrays.asList(PARAMETERS));
    return parameterVector;
  }

  /**
   * Builds fresh table objects on each call; executeV2 calls it again to read back the column
   * names for the header row.
   */
  public CollectorV2.CollectorTable[] getTables() {
    CollectorV2.CollectorTable tables[] = new CollectorV2.CollectorTable[TABLENAME.length];
    for (int i = 0; i < TABLENAME.length; i++) {
      tables[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
      for (int j = 0; j < TABLEDEF[i].length; j++)
        tables[i].addColumn(TABLEDEF[i][j]);
    }
    return tables;
  }

  /**
   * Returns either the table message with header and data rows, or a one-element array holding an
   * error message. Every early return still passes through the finally block, which destroys the
   * process and records the exit.
   */
  public Message[] executeV2() {
    Process netstatProcess = null;
    Message msg[] = null;
    String resolveAddresses = FALSE;
    // Accepted STATE values. Matching below is exact and case-sensitive after trimming, so listen
    // in lower case is rejected.
    final String VALID_STATES[] = { "LISTEN", "TIME_WAIT", "CLOSE_WAIT", "ESTABLISHED", "SYN_SENT", "SYN_RECV", "FIN_WAIT1", "FIN_WAIT2", "CLOSED", "LAST_ACK",
        "CLOSING", "DELETE_TCB" };
    // Ports are held as decimal strings so they can be compared directly with text cut from output
    // records. A value such as 080 stays 080 and will not equal a record port of 80.
    HashSet localPortFilter = new HashSet();
    HashSet foreignPortFilter = new HashSet();

    // All parameters are optional. RESOLVE_ADDRESSES can be 0 or 1,
    // PROTOCOL can be TCP and/or UDP, STATE can be any of VALID_STATES.

    Vector netstatParms = new Vector();

    try {
      entry(this, EXECUTEV2_METHOD);

      // Null and blank entries are stripped from each parameter first, so a parameter given only
      // as spaces counts as absent.
      Vector resolveValues = getParameterValues(PARAMETERS[0]);
      removeNullEmptyValues(resolveValues);
      Vector protocolValues = getParameterValues(PARAMETERS[1]);
      removeNullEmptyValues(protocolValues);
      String protocol = "";
      Vector stateValues = getParameterValues(PARAMETERS[2]);
      removeNullEmptyValues(stateValues);
      String state = "";
      Vector localPortValues = getParameterValues(PARAMETERS[3]); // local port number(s) filter
      removeNullEmptyValues(localPortValues);
      Vector foreignPortValues = getParameterValues(PARAMETERS[4]); // foreign port number(s) filter
      removeNullEmptyValues(foreignPortValues);

      if (!resolveValues.isEmpty()) {
        // Two values are rejected together, even 0 and 1, before either one is inspected.
        if (resolveValues.size() > 1) {
          msg = new Message[] { errorMessage("HCVHC0010E", COMMON_MSG_CATALOG, "Parameter {0} cannot have more than one value.", new Object[] { PARAMETERS[0] }) };
          return msg;
         } else {
          String value = (String) resolveValues.elementAt(0);
          // Only the exact strings 1 and 0 are accepted; 1 adds -r to the helper arguments.
          if (value.equals("1")) {
            resolveAddresses = TRUE;
            netstatParms.add(RESOLVE_ADDRESS);
          } else if (value.equals("0")) {
            resolveAddresses = FALSE;
            // do nothing
          } else {
            msg = new Message[] { errorMessage("HCVHC0030E", COMMON_MSG_CATALOG, "An incorrect value {0} for parameter {1} was specified.",
                new Object[] { value, PARAMETERS[0] }) };
            return msg;
          }
        }
      }

      if (!protocolValues.isEmpty()) {
        boolean firstParmFound = false;
        for (int i = 0; i < protocolValues.size(); i++) {
          String value = ((String) protocolValues.elementAt(i));
          // The match ignores case, but the value is passed on as typed, so tcp reaches the helper
          // as tcp.
          if (value.equalsIgnoreCase(TCP_CONSTANT) || value.equalsIgnoreCase(UDP_CONSTANT)) {

            // -p is added only once, before the first valid value, giving for example -p TCP UDP.
            if (!firstParmFound) {
              netstatParms.add(PROTOCOL_PARAMETER);
              firstParmFound = true;
            }
            netstatParms.add(value);
            protocol += " " + value;
          } else {
            // Removing an element shifts the next one into index i, so i is stepped back to avoid
            // skipping it. An invalid value only produces a warning unless no valid values remain.
            protocolValues.remove(i);
            i--;
            logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { value,
                PARAMETERS[1] });
          }
        }
        // Reached only when every supplied value was invalid; the warnings then become an error
        // and collection stops.
        if (protocolValues.isEmpty()) {
          msg = new Message[] { errorMessage("HCVHC0061E", COMMON_MSG_CATALOG, "The {0} parameter does not contain any valid values.", new Object[] { PARAMETERS[1] }) };
          return msg;
        }
      }

      if (!stateValues.isEmpty()) {
        boolean stateParmFound = false;
        boolean validState = false;
        for (int i = 0; i < stateValues.size(); i++) {
          String value = ((String) stateValues.elementAt(i)).trim();
          validState = false;
          for (int j = 0; j < VALID_STATES.length; j++)
            if (value.equals(VALID_STATES[j])) {
              validState = true;
              break;
            }
          if (!validState) {
            stateValues.remove(i);
            i--;
            logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { value,
                PARAMETERS[2] });
          } else {
            // Same pattern as PROTOCOL: -s is added once, then each valid state follows, for
            // example -s LISTEN ESTABLISHED.
            if (!stateParmFound) {
              netstatParms.add(STATE_PARAMETER);
              stateParmFound = true;
            }
            netstatParms.add(value);
            state += " " + value;
          }
        }
        // As with PROTOCOL, this is an error only when all values were rejected.
        if (stateValues.isEmpty()) {
          msg = new Message[] { errorMessage("HCVHC0061E", COMMON_MSG_CATALOG, "The {0} parameter does not contain any valid values.", new Object[] { PARAMETERS[2] }) };
          return msg;
        }
      }

      String localPortNum;
      if (!localPortValues.isEmpty()) {
        for (int i = 0; i < localPortValues.size(); i++) {
          localPortNum = (String) localPortValues.elementAt(i);
          // A dash after the first character marks a range. A leading dash gives index 0, so -5
          // goes to the single-port branch, parses as an integer and is added as -5.
          int delimiterPosition = localPortNum.indexOf("-");
          int start;
          int end;
          if (delimiterPosition > 0) {
            try {
              start = Integer.parseInt(localPortNum.substring(0, delimiterPosition));
              end = Integer.parseInt(localPortNum.substring(delimiterPosition + 1));
              // A reversed range such as 2000-1000 is logged, and the loop below then adds nothing
              // for it.
              if (end < start)
                logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { localPortNum,
                    PARAMETERS[3] });
              // Expands the range inclusively; for example, 1000-1002 adds 1000, 1001 and 1002,
              // each stored as a string.
              for (int j = start; j <= end; j++)
                localPortFilter.add(String.valueOf(j)); // put the port numbers separate by "-" into the HashSet
            } catch (NumberFormatException e) {
              // A bad value is only logged; the remaining port values are still processed.
              logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { localPortNum,
                  PARAMETERS[3] });
            }
          } else {
            try {
              // Parsing only validates the value; the original text is stored, so leading zeros
              // are kept as given.
              Integer.parseInt(localPortNum); // validate the port number (integer)
              localPortFilter.add(localPortNum); // put the port number into the HashSet
            } catch (NumberFormatException e) {
              logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { localPortNum,
                  PARAMETERS[3] });
            }
          }
        }
      }

      // Foreign ports follow the same range and single-port rules as local ports, but fill the
      // separate foreign set.
      String foreignPortNum;
      if (!foreignPortValues.isEmpty()) {
        for (int i = 0; i < foreignPortValues.size(); i++) {
          foreignPortNum = (String) foreignPortValues.elementAt(i);
          int delimiterPosition = foreignPortNum.indexOf("-");
          int start;
          int end;
          if (delimiterPosition > 0) {
            try {
              start = Integer.parseInt(foreignPortNum.substring(0, delimiterPosition));
              end = Integer.parseInt(foreignPortNum.substring(delimiterPosition + 1));
              if (end < start)
                logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { foreignPortNum,
                    PARAMETERS[4] });
              for (int j = start; j <= end; j++)
                foreignPortFilter.add(String.valueOf(j)); // put the port numbers separate by "-" into the HashSet
            } catch (NumberFormatException e) {
              logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { foreignPortNum,
                  PARAMETERS[4] });
            }
          } else {
            try {
              Integer.parseInt(foreignPortNum); // validate the port number (integer)
              foreignPortFilter.add(foreignPortNum); // put the port number into the HashSet
            } catch (NumberFormatException e) {
              logMessage("HCVHC0036W", COMMON_MSG_CATALOG, "An incorrect value of {0} was specified for the {1} parameter.", new Object[] { foreignPortNum,
                  PARAMETERS[4] });
            }
          }
        }
      }

      // Each message starts with a header row of column names taken from getTables, so the data
      // rows appended later follow it.
      CollectorV2.CollectorTable[] tables = getTables();
      Vector columns[] = new Vector[TABLENAME.length];
      msg = new Message[TABLENAME.length];
      for (int i = 0; i < TABLENAME.length; i++) {
        msg[i] = new Message(TABLENAME[i]);
        columns[i] = tables[i].getColumns(); // retrieve the column information for the table
        String header[] = new String[columns[i].size()];
        for (int j = 0; j < columns[i].size(); j++)
          header[j] = ((CollectorTable.Column) columns[i].elementAt(j)).getName();
        msg[i].getDataVector().addElement(header);
      }

      try {
        // The flags are copied into a String[] in the order they were added: -r, then -p and its
        // values, then -s and its values.
        String[] netstatParmsArray = new String[netstatParms.size()];
        System.arraycopy(netstatParms.toArray(), 0, netstatParmsArray, 0, netstatParms.size());
        netstatProcess = RuntimeHelper.exec(NETSTATEXEANDPARMS[0], netstatParmsArray, this);
      } catch (IOException e) {
        stackTrace(e, this, EXECUTEV2_METHOD);
        msg = new Message[] { errorMessage("HCVHC0012E", COMMON_MSG_CATALOG, "An error occurred attempting to run the following executable file: {0}.",
            new Object[] { NETSTATEXEANDPARMS[0] }) };
        return msg;
      }

      // Parse the netstat output into rows of the table.
      try {
        // Rows are appended only to msg[0]; parsing waits for the helper to finish before any row
        // is produced.
        ArrayList data = parseNetstatOutput(netstatProcess, localPortFilter, foreignPortFilter);

        msg[0].getDataVector().addAll(data);

      } catch (IOException e) {
        stackTrace(e, this, EXECUTEV2_METHOD);
        msg = new Message[] { errorMessage("HCVHC0013E", COMMON_MSG_CATALOG, "An error occurred when attempting to read the output from the following executable file: {0}.",
            new Object[] { NETSTATEXEANDPARMS[0] }) };
        return msg;
      } catch (LocalizedException e) {
        stackTrace(e, this, EXECUTEV2_METHOD);
        msg = new Message[] { errorMessage(e) };
        return msg;
      }
    }

    catch (Exception e) // catch any unexpected exception
    {
      // Any other exception, including runtime ones from parsing, becomes the generic HCVHC0000E
      // message naming the exception class.
      stackTrace(e, this, EXECUTEV2_METHOD);
      msg = new Message[] { errorMessage("HCVHC0000E", COMMON_MSG_CATALOG,
          "The {0} collector encountered an exception in the {1} method." + "  The following exception was not handled: {2}",
          new Object[] { COLLECTOR_NAME, EXECUTEV2_METHOD, e.getClass().getName() }) };
      return msg;
    }

    finally {
      // Once the process has been started, it is destroyed on every path, including after
      // successful parsing.
      if (netstatProcess != null) {
        netstatProcess.destroy();
      }
      exit(this, EXECUTEV2_METHOD);
    }
    return msg;
  }

  /*
   * Removes null and blank entries from the parameter values.
   */
  private void removeNullEmptyValues(Vector parameterValues) {
    entry(this, "removeNullEmptyValues(Vector)");
    for (int i = 0; i < parameterValues.size(); i++) {
      // Null is tested first so trim is never called on it; for example, entries TCP, a lone space
      // and null reduce to just TCP.
      if (parameterValues.elementAt(i) == null || ((String) parameterValues.elementAt(i)).trim().length() == 0) {
        parameterValues.remove(i);
        // Stepping back after a removal makes sure the element shifted into index i is also
        // checked.
        i--;
      }
    }
    exit(this, "removeNullEmptyValues(Vector)");
  }

  /*
   * Reads the netstat executable output, applies the port filters and returns one Object[6] row per connection.
   */
  private ArrayList parseNetstatOutput(Process process, HashSet localPortNumSet, HashSet foreignPortNumSet) throws IOException, LocalizedException {
    StringTokenizer tokenizedRecord = null;
    String record = null;
    ArrayList data = new ArrayList();
    Vector dataRecords = new Vector();
    Object[] data_record = null;
    // Filtering applies when either set is non-empty; a record is kept if its local port is in the
    // local set or its foreign port is in the foreign set.
    boolean filterRequired = !(localPortNumSet.isEmpty() && foreignPortNumSet.isEmpty());
    boolean foundPortFilter = false;
    BufferedReader outputData = null;
    BufferedReader errorData = null;
    String portNumber;

    try {
      entry(this, "parseNetstatOutput(Process)");
      // Read the output of the command into a Buffered Reader and skip the first character
      // which contains the byte order mark.
      outputData = new BufferedReader(new InputStreamReader(process.getInputStream(), "UNICODE"));
      outputData.read();

      // Read all the data from the netstat process.
      while ((record = outputData.readLine()) != null) {
        record = record.trim();
        if (record.length() == 0)
          continue;
        // Lines that do not begin with TCP or UDP are logged and skipped before any filtering.
        if (!record.startsWith(TCP_CONSTANT) && !record.startsWith(UDP_CONSTANT)) {
          logMessage("HCVHC0062W", COMMON_MSG_CATALOG, "Unexpected output was returned by the {0} executable. The unexpected data was: {1}.", new Object[] {
              NETSTATEXEANDPARMS[0], record });
          continue;
        }

        if (!filterRequired) {
          dataRecords.add(record); // when no filter required, then all records are included.
          continue;
        }

        foundPortFilter = false; // Scan each record to see if it contains the port required local or foreign
        int portNumStart = record.indexOf(COMMAND_TOKEN_SEPARATOR);
        int portNumEnd = record.indexOf(" ", portNumStart);
        portNumber = record.substring(portNumStart + 1, portNumEnd);
        if (localPortNumSet.contains(portNumber))
          foundPortFilter = true;

        portNumStart = record.indexOf(COMMAND_TOKEN_SEPARATOR, portNumStart + 1);
        portNumEnd = record.indexOf(" ", portNumStart);

        // When nothing follows the foreign port there is no later space, so indexOf returns -1 and
        // the port runs to the end of the line.
        if (portNumEnd < 0) {
          portNumber = record.substring(portNumStart + 1);
          if (foreignPortNumSet.contains(portNumber))
            foundPortFilter = true;
        } else {
          portNumber = record.substring(portNumStart + 1, portNumEnd);
          if (foreignPortNumSet.contains(portNumber))
            foundPortFilter = true;
        }

        // Kept records are stored unsplit and are broken into columns only after a zero exit code.
        if (foundPortFilter) {
          dataRecords.add(record);
          foundPortFilter = false;
        }
      }

      // stderr is opened only after stdout has been read to the end, and its first character is
      // discarded in the same way as stdout's.
      errorData = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UNICODE"));
      errorData.read();
      int returnCode;
      try {
        // Any failure while waiting, including interruption, is reported as a failure to run the
        // executable.
        returnCode = process.waitFor();
      } catch (Exception e) {
        throw new LocalizedException("HCVHC0012E", COMMON_MSG_CATALOG, "An error occurred attempting to run the following executable file: {0}.",
            new Object[] { NETSTATEXEANDPARMS[0] });
      }

      // Now if the return code is 0, parse the dataRecords. If errors occurred, locate and handle them.
      switch (returnCode) {
      // Only exit code 0 produces rows; every other code either throws or returns the still-empty
      // data list.
      case 0:

        Object[] dataArray = dataRecords.toArray();

        for (int i = 0; i < dataArray.length; i++) {
          record = (String) dataArray[i];

          // Records with 3 tokens have no state and records with 4 tokens carry one; any other
          // count is logged and skipped.
          tokenizedRecord = new StringTokenizer(record);
          // protocol may have an additional column (ie "State"), so the number of tokens is 3 or 4.
          if (tokenizedRecord.countTokens() != 3 && tokenizedRecord.countTokens() != 4) {
            logMessage("HCVHC0062W", COMMON_MSG_CATALOG, "Unexpected output was returned by the {0} executable. The unexpected data was: {1}.", new Object[] {
                NETSTATEXEANDPARMS[0], record });
            continue;
          }

          // Handle the protocol
          data_record = new Object[6];
          data_record[0] = tokenizedRecord.nextToken();

          // Handle the local address and port
          String addressAndPort = tokenizedRecord.nextToken();
          int separator;
          // The local token must contain a colon after its first character, otherwise the row is
          // skipped; the split is made at the first colon.
          if ((separator = addressAndPort.indexOf(COMMAND_TOKEN_SEPARATOR)) <= 0) {
            logMessage("HCVHC0062W", COMMON_MSG_CATALOG, "Unexpected output was returned by the {0} executable. The unexpected data was: {1}.", new Object[] {
                NETSTATEXEANDPARMS[0], record });
            continue;
          } else {
            data_record[1] = addressAndPort.substring(0, separator);
            data_record[2] = addressAndPort.substring(separator + 1);
          }

          // Handle the foreign address and port
          addressAndPort = tokenizedRecord.nextToken();
          // If the foreign token has no colon, separator is -1, so the whole token becomes the
          // port and the foreign address stays null.
          if ((separator = addressAndPort.indexOf(COMMAND_TOKEN_SEPARATOR)) > 0)
            data_record[3] = addressAndPort.substring(0, separator);

          data_record[4] = addressAndPort.substring(separator + 1);

          // Handle the protocol state
          if (tokenizedRecord.hasMoreTokens())
            data_record[5] = tokenizedRecord.nextToken();
          // The state stays null for 3-token records.
          data.add(data_record);
        }
        break;
      // Exit codes -1 to -3 map to fixed messages without reading stderr.
      case -3:
        throw new LocalizedException("HCVHC0025E", COMMON_MSG_CATALOG, "A memory allocation error occurred in the {0} executable file.", new Object[] { NETSTATEXEANDPARMS[0] });
      case -2:
        throw new LocalizedException("HCVHC0016E", COMMON_MSG_CATALOG, "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
            new Object[] { "stderr", NETSTATEXEANDPARMS[0] });
      case -1:
        throw new LocalizedException("HCVHC0016E", COMMON_MSG_CATALOG, "An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
            new Object[] { "stdout", NETSTATEXEANDPARMS[0] });
      // Exit code -4 reads one stderr line. If it starts with ERROR, the trimmed text after its
      // first colon is reported as the invalid parameter; otherwise the empty list is returned.
      case -4:

        /*
         * Throw away the output data from the command and parse the error data.
         */
        String exeError;
        exeError = errorData.readLine();
        if (exeError.startsWith(ERROR_DATA)) {
          int exeParmsSeparator = exeError.indexOf(COMMAND_TOKEN_SEPARATOR);
          String exeParmsValue = exeError.substring(exeParmsSeparator + 1);
          exeParmsValue = exeParmsValue.trim();
          throw new LocalizedException("HCVHC0055E", COMMON_MSG_CATALOG, "The {0} parameter on the {1} executable file is not valid.", new Object[] { exeParmsValue,
              NETSTATEXEANDPARMS[0] });
        } else
          return data;
      // For a positive code, the text after the colon in the first stderr token is the system
      // error number and the second token is the failing API name. Without the ERROR prefix, or
      // for any other negative code, control leaves the switch and returns the empty list.
      default:

        /*
         * A positive number has been returned by the executable, which represents a system return code from WinSock.
         */
        if (returnCode > 0) {
          exeError = errorData.readLine();
          if (exeError.startsWith(ERROR_DATA)) {
            StringTokenizer errTokens = new StringTokenizer(exeError);
            String winsockvar = errTokens.nextToken();
            int exeVarSeparator = winsockvar.indexOf(COMMAND_TOKEN_SEPARATOR);
            String winsockVarNum = winsockvar.substring(exeVarSeparator + 1);
            String failingWinsockAPI = errTokens.nextToken();
            throw new LocalizedException(
                "HCVHC0017E",
                COMMON_MSG_CATALOG,
                "An error occurred while running the {0} API in the {1} executable file. The following system error code was returned: {2}.",
                new Object[] { failingWinsockAPI, NETSTATEXEANDPARMS[0], winsockVarNum });
          }
        }
      }
    } finally {
      // stderr is drained to its end before closing. Failures while draining or closing are
      // ignored, so they cannot replace an exception that is already propagating.
      try {
        while ((record = errorData.readLine()) != null)
          ;
      } catch (Exception e) {
      }
      try {
        if (errorData != null)
          errorData.close();
      } catch (Exception e) {
      }
      try {
        if (outputData != null)
          outputData.close();
      } catch (Exception e) {
      }
      exit(this, "parseNetstatOutput(Process)");
    }

    return data;
  }
}
