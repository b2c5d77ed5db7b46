// Stand-in for Bio-Formats (not served by any registry reached here): passes every call to the reader it wraps.
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

/**
 * Forwards each call to whatever the reader field holds at call time, so subclasses may replace
 * it.
 */
public abstract class ReaderWrapper implements IFormatReader
{
	protected IFormatReader reader;

	/**
	 * Accepts null here, unlike Bio-Formats, which throws IllegalArgumentException.
	 */
	protected ReaderWrapper(IFormatReader reader)
	{
		this.reader = reader;
	}

	public void setMetadataCollected(boolean collect) { reader.setMetadataCollected(collect); }
	public void setOriginalMetadataPopulated(boolean populate) { reader.setOriginalMetadataPopulated(populate); }
	public void setMetadataFiltered(boolean filter) { reader.setMetadataFiltered(filter); }
	public void setMetadataStore(MetadataStore store) { reader.setMetadataStore(store); }
	public MetadataStore getMetadataStore() { return reader.getMetadataStore(); }

	public void setId(String id) throws FormatException, IOException { reader.setId(id); }
	public int getSeriesCount() { return reader.getSeriesCount(); }
	public void setSeries(int series) { reader.setSeries(series); }

	public int getImageCount() { return reader.getImageCount(); }
	public String getDimensionOrder() { return reader.getDimensionOrder(); }
	public int getIndex(int z, int c, int t) { return reader.getIndex(z, c, t); }
	public byte[] openBytes(int no) throws FormatException, IOException { return reader.openBytes(no); }

	public int getSizeX() { return reader.getSizeX(); }
	public int getSizeY() { return reader.getSizeY(); }
	public int getSizeZ() { return reader.getSizeZ(); }
	public int getSizeC() { return reader.getSizeC(); }
	public int getSizeT() { return reader.getSizeT(); }
}
