// Stand-in for Bio-Formats (not served by any registry reached here): the reader calls that Main makes.
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

public interface IFormatReader
{
	void setMetadataCollected(boolean collect);
	void setOriginalMetadataPopulated(boolean populate);
	void setMetadataFiltered(boolean filter);
	void setMetadataStore(MetadataStore store);
	MetadataStore getMetadataStore();

	void setId(String id) throws FormatException, IOException;
	int getSeriesCount();
	void setSeries(int series);

	int getImageCount();
	String getDimensionOrder();
	int getIndex(int z, int c, int t);
	byte[] openBytes(int no) throws FormatException, IOException;

	int getSizeX();
	int getSizeY();
	int getSizeZ();
	int getSizeC();
	int getSizeT();
}
