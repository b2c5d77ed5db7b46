// Stand-in for Bio-Formats (not served by any registry reached here): reads what javax.imageio decodes.
// Each page is one Z plane and its bands are the channels (T = 1, order XYZCT); a TIFF whose first page
// holds an OME-XML document as its ImageDescription takes sizes, order, pixel type, physical sizes (none
// where it gives none), time step and date from that document, its pages being the planes in its dimension
// order.
package loci.formats.in;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.IFormatReader;
import loci.formats.meta.MetadataStore;

public class ImageIOReader implements IFormatReader
{
	private static final String TIFF_METADATA = "javax_imageio_tiff_image_1.0";

	private boolean collect = true;
	// This stand-in keeps no original metadata, so these two only keep their setting.
	private boolean populate;
	private boolean filter;
	private MetadataStore store;

	private final List<Raster> pages = new ArrayList<Raster>();
	private int sizeX, sizeY, sizeZ, sizeC, sizeT;
	private String order;

	public void setMetadataCollected(boolean collect) { this.collect = collect; }
	public void setOriginalMetadataPopulated(boolean populate) { this.populate = populate; }
	public void setMetadataFiltered(boolean filter) { this.filter = filter; }
	public void setMetadataStore(MetadataStore store) { this.store = store; }
	public MetadataStore getMetadataStore() { return store; }

	public void setId(String id) throws FormatException, IOException
	{
		pages.clear();
		String description = null;
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(id)))
		{
			Iterator<ImageReader> decoders = ImageIO.getImageReaders(in);
			if (!decoders.hasNext())
			{
				throw new FormatException("javax.imageio cannot decode " + id);
			}
			ImageReader decoder = decoders.next();
			decoder.setInput(in);
			int count = decoder.getNumImages(true);
			for (int i = 0; i < count; i++)
			{
				pages.add(decoder.read(i).getRaster());
			}
			IIOMetadata metadata = decoder.getImageMetadata(0);
			if (metadata != null && TIFF_METADATA.equals(metadata.getNativeMetadataFormatName()))
			{
				TIFFField field = TIFFDirectory.createFromMetadata(metadata).getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
				description = field == null ? null : field.getAsString(0);
			}
			decoder.dispose();
		}
		Raster first = pages.get(0);
		int dataType = first.getDataBuffer().getDataType();
		if (dataType != DataBuffer.TYPE_BYTE && dataType != DataBuffer.TYPE_USHORT)
		{
			throw new FormatException(id + " holds neither 8-bit nor 16-bit samples");
		}
		String type = dataType == DataBuffer.TYPE_BYTE ? "uint8" : "uint16";
		sizeX = first.getWidth();
		sizeY = first.getHeight();
		sizeZ = pages.size();
		sizeC = first.getNumBands();
		sizeT = 1;
		order = "XYZCT";
		Double physicalX = 0.0, physicalY = 0.0, physicalZ = 0.0, increment = null;
		String date = null;
		if (description != null && description.contains("<OME"))
		{
			Document xml = parse(description);
			Element pixels = (Element) xml.getElementsByTagNameNS("*", "Pixels").item(0);
			sizeX = Integer.parseInt(pixels.getAttribute("SizeX"));
			sizeY = Integer.parseInt(pixels.getAttribute("SizeY"));
			sizeZ = Integer.parseInt(pixels.getAttribute("SizeZ"));
			sizeC = Integer.parseInt(pixels.getAttribute("SizeC"));
			sizeT = Integer.parseInt(pixels.getAttribute("SizeT"));
			order = pixels.getAttribute("DimensionOrder");
			type = pixels.getAttribute("Type");
			physicalX = number(pixels, "PhysicalSizeX", null);
			physicalY = number(pixels, "PhysicalSizeY", null);
			physicalZ = number(pixels, "PhysicalSizeZ", null);
			increment = number(pixels, "TimeIncrement", increment);
			NodeList dates = xml.getElementsByTagNameNS("*", "AcquisitionDate");
			date = dates.getLength() > 0 ? dates.item(0).getTextContent() : null;
		}
		if (collect)
		{
			store.setImageCreationDate(date, 0);
			store.setPixelsSizeX(sizeX, 0, 0);
			store.setPixelsSizeY(sizeY, 0, 0);
			store.setPixelsSizeZ(sizeZ, 0, 0);
			store.setPixelsSizeC(sizeC, 0, 0);
			store.setPixelsSizeT(sizeT, 0, 0);
			store.setPixelsDimensionOrder(order, 0, 0);
			store.setPixelsPixelType(type, 0, 0);
			store.setDimensionsPhysicalSizeX(physicalX, 0, 0);
			store.setDimensionsPhysicalSizeY(physicalY, 0, 0);
			store.setDimensionsPhysicalSizeZ(physicalZ, 0, 0);
			store.setDimensionsTimeIncrement(increment, 0, 0);
		}
	}

	private static Document parse(String xml) throws FormatException, IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (ParserConfigurationException | SAXException exc)
		{
			throw new FormatException("unreadable OME-XML: " + exc.getMessage());
		}
	}

	private static Double number(Element element, String name, Double missing)
	{
		String value = element.getAttribute(name);
		return value.isEmpty() ? missing : Double.valueOf(value);
	}

	public int getSeriesCount() { return 1; }
	/**
	 * This stub accepts and ignores any series number; Bio-Formats readers throw
	 * IllegalArgumentException for a series outside 0 to getSeriesCount() - 1.
	 */
	public void setSeries(int series) {}

	public int getImageCount() { return pages.size(); }
	public String getDimensionOrder() { return order; }

	// A page holds as many channels as it has bands.
	public int getIndex(int z, int c, int t)
	{
		// The stub FormatTools.getIndex checks no ranges, while the Bio-Formats
		// FormatTools.getIndex throws IllegalArgumentException for a z, c or t out of range.
		return FormatTools.getIndex(order, sizeZ, sizeC / pages.get(0).getNumBands(), sizeT, z, c, t);
	}

	// The page's samples, one band after the other; 16-bit samples big-endian.
	public byte[] openBytes(int no)
	{
		// A plane number out of range throws IndexOutOfBoundsException here, where Bio-Formats
		// readers throw FormatException; 16-bit samples also always come big-endian here, while
		// Bio-Formats returns them in the byte order isLittleEndian reports.
		Raster page = pages.get(no);
		int width = page.getWidth(), height = page.getHeight(), bands = page.getNumBands();
		boolean wide = page.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT;
		byte[] bytes = new byte[width * height * bands * (wide ? 2 : 1)];
		int[] samples = new int[width * height];
		int k = 0;
		for (int band = 0; band < bands; band++)
		{
			page.getSamples(0, 0, width, height, band, samples);
			for (int sample : samples)
			{
				if (wide)
				{
					bytes[k++] = (byte) (sample >> 8);
				}
				bytes[k++] = (byte) sample;
			}
		}
		return bytes;
	}

	public int getSizeX() { return sizeX; }
	public int getSizeY() { return sizeY; }
	public int getSizeZ() { return sizeZ; }
	public int getSizeC() { return sizeC; }
	public int getSizeT() { return sizeT; }
}
