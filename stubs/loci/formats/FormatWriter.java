// Stand-in for Bio-Formats (not served by any registry reached here): what its two writers share. saveBytes
// takes one plane of the size and pixel type in the metadata (image 0) and writes the file when the last
// plane comes; the file is then closed, and a new setId opens the next one.
package loci.formats;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loci.formats.meta.MetadataRetrieve;

public abstract class FormatWriter
{
	protected MetadataRetrieve retrieve;
	private String id;
	private final List<BufferedImage> planes = new ArrayList<BufferedImage>();

	public void setMetadataRetrieve(MetadataRetrieve retrieve)
	{
		this.retrieve = retrieve;
	}

	public void setId(String id)
	{
		close();
		this.id = id;
	}

	public void saveBytes(byte[] bytes, boolean last) throws FormatException, IOException
	{
		if (id == null)
		{
			throw new FormatException("no file is open to save to");
		}
		planes.add(toImage(bytes));
		if (last)
		{
			write(new File(id), planes);
			close();
		}
	}

	public void close()
	{
		id = null;
		planes.clear();
	}

	protected abstract void write(File file, List<BufferedImage> planes) throws IOException;

	// A gray image of one plane: 8-bit samples, or 16-bit ones sent big-endian.
	private BufferedImage toImage(byte[] bytes)
	{
		int width = retrieve.getPixelsSizeX(0, 0);
		int height = retrieve.getPixelsSizeY(0, 0);
		boolean wide = retrieve.getPixelsPixelType(0, 0).endsWith("16");
		BufferedImage image = new BufferedImage(width, height, wide ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = image.getRaster();
		for (int i = 0; i < width * height; i++)
		{
			int sample = wide ? (bytes[2 * i] & 0xff) << 8 | (bytes[2 * i + 1] & 0xff) : bytes[i] & 0xff;
			raster.setSample(i % width, i / width, 0, sample);
		}
		return image;
	}
}
