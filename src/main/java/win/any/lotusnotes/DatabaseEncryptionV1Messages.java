/*
 * Provides a ListResourceBundle with one entry, which maps the key "description" to the
 * collector's description text.
 */
package win.any.lotusnotes;

import java.util.ListResourceBundle;

public class DatabaseEncryptionV1Messages extends ListResourceBundle
{

    private static final String COPYRIGHT = "Example Confidential OCO Source Materials 5724-F82 (C) Copyright Example Corp. 2005 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * The fully qualified name of this bundle, usable as the base name for ResourceBundle lookups.
     */
    public static final String    CLASS_NAME                   = "win.any.lotusnotes.DatabaseEncryptionV1Messages";
    public static final String description = "description";
      
    private static final Object[][] contents_ = {
    {
        description, "Description: Lists the Lotus Notes databases found in the Lotus Notes data directory of the client."
    },
    };

    public Object[][] getContents()
    {
        return DatabaseEncryptionV1Messages.contents_;
    }

 }
