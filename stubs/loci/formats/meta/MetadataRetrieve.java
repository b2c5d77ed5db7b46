// Stand-in for Bio-Formats (not served by any registry reached here): reads image metadata, by image and
// pixels (or channel) index; null where nothing is set.
package loci.formats.meta;

public interface MetadataRetrieve
{
	String getImageCreationDate(int image);

	Integer getPixelsSizeX(int image, int pixels);
	Integer getPixelsSizeY(int image, int pixels);
	Integer getPixelsSizeZ(int image, int pixels);
	Integer getPixelsSizeC(int image, int pixels);
	Integer getPixelsSizeT(int image, int pixels);
	String getPixelsDimensionOrder(int image, int pixels);
	String getPixelsPixelType(int image, int pixels);

	Double getDimensionsPhysicalSizeX(int image, int pixels);
	Double getDimensionsPhysicalSizeY(int image, int pixels);
	Double getDimensionsPhysicalSizeZ(int image, int pixels);
	Double getDimensionsTimeIncrement(int image, int pixels);

	Integer getLogicalChannelSamplesPerPixel(int image, int channel);
}
