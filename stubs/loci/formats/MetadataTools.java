// Stand-in for Bio-Formats (not served by any registry reached here): creates metadata stores.
package loci.formats;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.ome.OMEXMLMetadata;

public final class MetadataTools
{
	private MetadataTools() {}

	public static OMEXMLMetadata createOMEXMLMetadata()
	{
		return new OMEXMLMetadata();
	}

	// The same store, to read from; null for a store that cannot be read back.
	public static MetadataRetrieve asRetrieve(MetadataStore store)
	{
		return store instanceof MetadataRetrieve ? (MetadataRetrieve) store : null;
	}
}
