package gallebex;

/**
 * A class defining a row for a table, and accessor methods for manipulating the row.
 *
 */
public class JCRow
{
    /**
     * Sized to the column limit; only the first numberOfColumns slots are filled.
     */
    private String value[] = new String[JCDataDefinition.maximumNumberOfColumns];

    // Associated table
    public JCTable table;

    /**
     * Constructor.
     *
     * Set the default values for the row.
     */
    public JCRow(JCTable tableToUse)
    {
        // Reference to the table
        table = tableToUse;
        // Fill the values with empty strings at construction time.
        for(int i=0;i<table.definition.numberOfColumns;i++)
            value[i] = "";
    }
    /**
     * Get an integer from a column.
     *
     * @param columnIndex The column index to use (0, 1, 2, ...).
     */
    public final int getInt(int columnIndex)
    {
        // An empty value reads as 0; other text must parse, or NumberFormatException is thrown.
        if(value[columnIndex].equals("")==true)
            return 0;
        else
            return Integer.parseInt(value[columnIndex]);
    }
    /**
     * Get an Integer from a column name.
     *
     * @param columnName The column name to use.
     */
    public final int getInt(String columnName)
    {
        // An unknown name gives -1, and using it as an index throws.
        int index = getColumnNumber(columnName);
        if(value[index].equals("")==true)
            return 0;
        else
            return Integer.parseInt(value[index]);
    }
    /**
     * Get a string from a column by index.
     *
     * @param columnIndex The column index to use (0, 1, 2, ...).
     */
    public final String getString(int columnIndex)
    {
        // Trailing spaces are trimmed and '_' shown as a space.
        String theString = JCTable.stringWithTrailingCharactersTrimmed(value[columnIndex], ' ');
        return characterReplace(theString, '_', ' ');
    }
    /**
     * Get a string from a column name.
     *
     * @param columnName The column name to use.
     */
    public final String getString(String columnName)
    {
        int index= getColumnNumber(columnName);
        String theString = JCTable.stringWithTrailingCharactersTrimmed(value[index], ' ');
        // This overload turns '~' into a space and not '_' as the index overload does.
        return characterReplace(theString, '~', ' ');
    }
    /**
     * Get a float from a column name.
     *
     * @param columnName The column name to use.
     */
    public final float getFloat(String columnName)
    {
        int index = getColumnNumber(columnName);
        if(value[index].equals("")==true)
            return 0;
        else
            return Float.parseFloat(value[index]);
    }
    /**
     * Get a float from a column.
     *
     * @param columnIndex The column index to use (0, 1, 2, ...).
     */
    public final float getFloat(int columnIndex)
    {
        if(value[columnIndex].equals("")==true)
            return 0;
        else
            return Float.parseFloat(value[columnIndex]);
    }
    /**
     * Set an integer value in a column by index.
     *
     * @param columnIndex The column index to use (0, 1, 2, ...).
     * @param newValue The new value.
     */
    public final boolean setInt(int columnIndex, int newValue)
    {
        // Values are kept as text; "" + 42 stores "42".
        return setString(columnIndex, ""+newValue);
    }
    /**
     * Set an integer value in a column.
     *
     * @param columnName The column name to use.
     * @param newValue The new value.
     */
    public final boolean setInt(String columnName, int newValue)
    {
        return setString(columnName, ""+newValue);
    }
    /**
     * Set a string value in a column by name.
     *
     * @param columnName The column name to use.
     * @param newValue The new value.
     */
    public final boolean setString(String columnName, String newValue)
    {
        // Unknown names only print a message and return false; the row is not changed.
        int i= getColumnNumber(columnName);
        if(i==-1)
            return false;
        else
            value[i] = newValue;
        return true;
    }
    /**
     * Set a string value in a column by index.
     *
     * @param columnIndex The column index to use (0, 1, 2, ...).
     * @param newValue The new value.
     */
    public boolean setString(int columnIndex, String newValue)
    {
            // No range check; an index past the limit throws ArrayIndexOutOfBoundsException, and
            // no false is returned.
            value[columnIndex] = newValue;
        return true;
    }
    /**
     * Set float value in a column by name.
     *
     * @param columnName The column name to use.
     * @param newValue The new value.
     */
    public boolean setFloat(String columnName, float newValue)
    {
        return setString(columnName, ""+newValue);
    }
    /**
     * Set a float value in a column by index.
     *
     * @param columnIndex The column index to use (0, 1, 2, ...).
     * @param newValue The new value.
     */
    public boolean setFloat(int columnIndex, float newValue)
    {
        return setString(columnIndex, ""+newValue);
    }
    /**
     * Get the column number from the column name.
     *
     * @param columnName The column name to use.
     */
    private int getColumnNumber(String columnName)
    {
        // Column names are matched ignoring case, first match wins.
        for(int i=0;i<table.definition.numberOfColumns;i++)
        {
            if(table.definition.columnName[i].equalsIgnoreCase(columnName)==true)
                return i;
        }
        System.err.println("Column name not found: " + columnName);
        return -1;
    }
    /**
     * Replace a character in a String, returns a new String
     *
     * @param string             The String to do the substitution.
     * @param characterToReplace Character to find.
     * @param newCharacter       New Character to put in place.
     *
     * @return String with substitution
     */
    static public String characterReplace(String string, char characterToReplace, char newCharacter)
    {
        // Works byte by byte in the default charset, so only single-byte characters are replaced
        // reliably.
        byte theString[] = string.getBytes();
        for(int i=0 ; i<theString.length ; i++)
        {
            if( theString[i]==characterToReplace )
                theString[i] = (byte) newCharacter;
        }
        return new String(theString);
    }
}
