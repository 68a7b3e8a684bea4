/*
 * Reads a count-prefixed list of EntryGroup records and stores, in a static field shared by all
 * instances, the first group whose names include the current language or that lists no names. If
 * none matches, the previous choice is kept.
 */
package mojo;

public final class ResourceIndex extends BaseNode
{

    private EntryGroup entries[];
    private static EntryGroup active;

    public ResourceIndex()
    {
    }

    @Override
    public final void read(ByteReader reader)
    {
        int count = reader.readShort();
        entries = new EntryGroup[count];
        for(int i = 0; i < count; i++) {
            EntryGroup entry = new EntryGroup();
            entry.read(reader);
            entries[i] = entry;
        }

        String language = Resources2.language;
        for(int i = 0; i < entries.length; i++) {
            EntryGroup entry = entries[i];
            if(entry.hasName(language)) {
                active = entry;
                break;
            }
        }

    }

    /**
     * Returns null when no group has been chosen or the chosen group has no entry of that type.
     */
    public static TextLayout2 lookup(int type)
    {
        return active != null ? active.findByType(type) : null;
    }

}
