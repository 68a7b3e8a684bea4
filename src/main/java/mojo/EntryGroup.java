/*
 * Reads a list of names and then a count-prefixed list of paired ids and type bytes from a
 * ByteReader. It answers two queries: whether a name is in the list, and which TextLayout2
 * registry instance the first entry with a given type refers to.
 */
package mojo;

public final class EntryGroup extends BaseNode
{

    /**
     * Filled by read; names, ids and types must not be used before read runs, because all three
     * stay null until then.
     */
    private String names[];
    private short ids[];
    private byte types[];

    public EntryGroup()
    {
    }

    @Override
    public final void read(ByteReader reader)
    {
        names = reader.readAsciiArray();
        int count = reader.readShort();
        // ids and types are parallel arrays: position i of each describes the same entry.
        ids = new short[count];
        types = new byte[count];
        for(int i = 0; i < count; i++) {
            ids[i] = (short)reader.readShort();
            types[i] = (byte)reader.readByte();
        }

    }

    /**
     * Scans in read order, so when several entries share a type the earliest one wins; returns
     * null when no entry has that type.
     */
    public final TextLayout2 findByType(int type)
    {
        int len = ids.length;
        int p;
        for(p = 0; p < len; p++)
            if(types[p] == type)
                return TextLayout2.getInstance(ids[p]);

        return null;
    }

    public final boolean hasName(String name)
    {
        // An empty name list acts as a wildcard, so such a group matches any name.
        if(names.length == 0)
            return true;
        for(int i = 0; i < names.length; i++)
            if(name.equals(names[i]))
                return true;

        return false;
    }
}
