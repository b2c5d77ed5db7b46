// Stand-in for Bio-Formats (not served by any registry reached here): writes image metadata, by image and
// pixels (or channel) index.
package loci.formats.meta;

public interface MetadataStore
{
	void setImageCreationDate(String date, int image);

	void setPixelsSizeX(Integer size, int image, int pixels);
	void setPixelsSizeY(Integer size, int image, int pixels);
	void setPixelsSizeZ(Integer size, int image, int pixels);
	void setPixelsSizeC(Integer size, int image, int pixels);
	void setPixelsSizeT(Integer size, int image, int pixels);
	void setPixelsDimensionOrder(String order, int image, int pixels);
	void setPixelsPixelType(String type, int image, int pixels);

	void setDimensionsPhysicalSizeX(Double size, int image, int pixels);
	void setDimensionsPhysicalSizeY(Double size, int image, int pixels);
	void setDimensionsPhysicalSizeZ(Double size, int image, int pixels);
	void setDimensionsTimeIncrement(Double increment, int image, int pixels);

	void setLogicalChannelSamplesPerPixel(Integer samples, int image, int channel);
}
