// Stand-in for Bio-Formats (not served by any registry reached here): opens a file with the first reader of
// a ClassList that can open it, and then passes every call to that reader.
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

public class ImageReader extends ReaderWrapper
{
	private final ClassList classes;
	private boolean collect = true;
	private boolean populate;
	private boolean filter;
	private MetadataStore store;

	public ImageReader(ClassList classes)
	{
		super(null);
		this.classes = classes;
	}

	public void setMetadataCollected(boolean collect) { this.collect = collect; }
	public void setOriginalMetadataPopulated(boolean populate) { this.populate = populate; }
	public void setMetadataFiltered(boolean filter) { this.filter = filter; }
	public void setMetadataStore(MetadataStore store) { this.store = store; }
	public MetadataStore getMetadataStore() { return store; }

	// No series until setId has opened a file.
	public int getSeriesCount()
	{
		return reader == null ? 0 : reader.getSeriesCount();
	}

	public void setId(String id) throws FormatException, IOException
	{
		reader = null;
		for (Class<?> type : classes.getClasses())
		{
			IFormatReader candidate;
			try
			{
				candidate = (IFormatReader) type.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException exc)
			{
				throw new FormatException("cannot create " + type.getName() + ": " + exc);
			}
			candidate.setMetadataCollected(collect);
			candidate.setOriginalMetadataPopulated(populate);
			candidate.setMetadataFiltered(filter);
			candidate.setMetadataStore(store);
			try
			{
				candidate.setId(id);
				reader = candidate;
				return;
			}
			catch (FormatException exc)
			{
				// try the next reader
			}
		}
		throw new FormatException("no reader can open " + id);
	}
}
