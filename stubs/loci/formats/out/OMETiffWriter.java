// Stand-in for Bio-Formats (not served by any registry reached here): writes an uncompressed TIFF through
// javax.imageio, one page a plane in the order given, with an OME-XML document of the metadata (image 0) as
// the first page's ImageDescription.
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import loci.formats.FormatWriter;

public class OMETiffWriter extends FormatWriter
{
	protected void write(File file, List<BufferedImage> planes) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		file.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < planes.size(); i++)
			{
				BufferedImage plane = planes.get(i);
				IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(plane), param);
				if (i == 0)
				{
					TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
					TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
					directory.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[] { omeXml() }));
					metadata = directory.getAsMetadata();
				}
				writer.writeToSequence(new IIOImage(plane, null, metadata), param);
			}
			writer.endWriteSequence();
		}
		finally
		{
			writer.dispose();
		}
	}

	/**
	 * Only image 0 and its channels are described here, with one bare TiffData element, while the
	 * Bio-Formats OMETiffWriter writes OME-XML for every image in the metadata and maps planes to
	 * TIFF pages through its TiffData elements.
	 */
	private String omeXml()
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\"><Image ID=\"Image:0\">");
		String date = retrieve.getImageCreationDate(0);
		if (date != null)
		{
			xml.append("<AcquisitionDate>").append(date).append("</AcquisitionDate>");
		}
		xml.append("<Pixels ID=\"Pixels:0\"");
		attribute(xml, "DimensionOrder", retrieve.getPixelsDimensionOrder(0, 0));
		attribute(xml, "Type", retrieve.getPixelsPixelType(0, 0));
		attribute(xml, "SizeX", retrieve.getPixelsSizeX(0, 0));
		attribute(xml, "SizeY", retrieve.getPixelsSizeY(0, 0));
		attribute(xml, "SizeZ", retrieve.getPixelsSizeZ(0, 0));
		attribute(xml, "SizeC", retrieve.getPixelsSizeC(0, 0));
		attribute(xml, "SizeT", retrieve.getPixelsSizeT(0, 0));
		attribute(xml, "PhysicalSizeX", positive(retrieve.getDimensionsPhysicalSizeX(0, 0)));
		attribute(xml, "PhysicalSizeY", positive(retrieve.getDimensionsPhysicalSizeY(0, 0)));
		attribute(xml, "PhysicalSizeZ", positive(retrieve.getDimensionsPhysicalSizeZ(0, 0)));
		attribute(xml, "TimeIncrement", retrieve.getDimensionsTimeIncrement(0, 0));
		xml.append('>');
		for (int c = 0; c < retrieve.getPixelsSizeC(0, 0); c++)
		{
			Integer samples = retrieve.getLogicalChannelSamplesPerPixel(0, c);
			xml.append("<Channel ID=\"Channel:0:").append(c).append("\" SamplesPerPixel=\"").append(samples == null ? 1 : samples).append("\"/>");
		}
		return xml.append("<TiffData/></Pixels></Image></OME>").toString();
	}

	private static void attribute(StringBuilder xml, String name, Object value)
	{
		if (value != null)
		{
			xml.append(' ').append(name).append("=\"").append(value).append('"');
		}
	}

	// Physical sizes of 0 stand for unknown ones and are left out.
	private static Double positive(Double size)
	{
		return size != null && size > 0 ? size : null;
	}
}
