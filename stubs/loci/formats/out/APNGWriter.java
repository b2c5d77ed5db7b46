// Stand-in for Bio-Formats (not served by any registry reached here): writes a grayscale PNG, 8- or 16-bit
// by the pixel type, through javax.imageio.
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import loci.formats.FormatWriter;

public class APNGWriter extends FormatWriter
{
	// javax.imageio writes no animated PNG, so the file holds the first plane; Main saves one a file.
	protected void write(File file, List<BufferedImage> planes) throws IOException
	{
		ImageIO.write(planes.get(0), "png", file);
	}
}
