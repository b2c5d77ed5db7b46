// Stand-in for Bio-Formats (not served by any registry reached here): splits a plane of several channels
// (an RGB page) into one plane per channel; every other call goes to the wrapped reader.
package loci.formats;

import java.io.IOException;
import java.util.Arrays;

public class ChannelSeparator extends ReaderWrapper
{
	public ChannelSeparator(IFormatReader reader)
	{
		super(reader);
	}

	public int getImageCount()
	{
		return getSizeZ() * getSizeC() * getSizeT();
	}

	public int getIndex(int z, int c, int t)
	{
		return FormatTools.getIndex(getDimensionOrder(), getSizeZ(), getSizeC(), getSizeT(), z, c, t);
	}

	public byte[] openBytes(int no) throws FormatException, IOException
	{
		int[] zct = FormatTools.getZCTCoords(getDimensionOrder(), getSizeZ(), getSizeC(), getSizeT(), no);
		// channels in each plane of the wrapped reader
		int samples = getImageCount() / reader.getImageCount();
		byte[] plane = reader.openBytes(reader.getIndex(zct[0], zct[1] / samples, zct[2]));
		int length = plane.length / samples;
		int channel = zct[1] % samples;
		return Arrays.copyOfRange(plane, channel * length, (channel + 1) * length);
	}
}
