// Stand-in for Bio-Formats (not served by any registry reached here): a metadata store that can be read
// back; each value is kept under its name and indices.
package loci.formats.ome;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;

/**
 * This stub keeps its values only in a map and has no dumpXML, unlike the Bio-Formats
 * OMEXMLMetadata, which holds them in an OME-XML model that dumpXML prints as XML.
 */
public class OMEXMLMetadata implements MetadataStore, MetadataRetrieve
{
	private final Map<String, Object> values = new HashMap<String, Object>();

	private void set(String name, Object value, int... indices)
	{
		values.put(name + Arrays.toString(indices), value);
	}

	private Object get(String name, int... indices)
	{
		return values.get(name + Arrays.toString(indices));
	}

	public void setImageCreationDate(String date, int image) { set("CreationDate", date, image); }
	public String getImageCreationDate(int image) { return (String) get("CreationDate", image); }

	public void setPixelsSizeX(Integer size, int image, int pixels) { set("SizeX", size, image, pixels); }
	public void setPixelsSizeY(Integer size, int image, int pixels) { set("SizeY", size, image, pixels); }
	public void setPixelsSizeZ(Integer size, int image, int pixels) { set("SizeZ", size, image, pixels); }
	public void setPixelsSizeC(Integer size, int image, int pixels) { set("SizeC", size, image, pixels); }
	public void setPixelsSizeT(Integer size, int image, int pixels) { set("SizeT", size, image, pixels); }
	public void setPixelsDimensionOrder(String order, int image, int pixels) { set("DimensionOrder", order, image, pixels); }
	public void setPixelsPixelType(String type, int image, int pixels) { set("Type", type, image, pixels); }
	public Integer getPixelsSizeX(int image, int pixels) { return (Integer) get("SizeX", image, pixels); }
	public Integer getPixelsSizeY(int image, int pixels) { return (Integer) get("SizeY", image, pixels); }
	public Integer getPixelsSizeZ(int image, int pixels) { return (Integer) get("SizeZ", image, pixels); }
	public Integer getPixelsSizeC(int image, int pixels) { return (Integer) get("SizeC", image, pixels); }
	public Integer getPixelsSizeT(int image, int pixels) { return (Integer) get("SizeT", image, pixels); }
	public String getPixelsDimensionOrder(int image, int pixels) { return (String) get("DimensionOrder", image, pixels); }
	public String getPixelsPixelType(int image, int pixels) { return (String) get("Type", image, pixels); }

	public void setDimensionsPhysicalSizeX(Double size, int image, int pixels) { set("PhysicalSizeX", size, image, pixels); }
	public void setDimensionsPhysicalSizeY(Double size, int image, int pixels) { set("PhysicalSizeY", size, image, pixels); }
	public void setDimensionsPhysicalSizeZ(Double size, int image, int pixels) { set("PhysicalSizeZ", size, image, pixels); }
	public void setDimensionsTimeIncrement(Double increment, int image, int pixels) { set("TimeIncrement", increment, image, pixels); }
	public Double getDimensionsPhysicalSizeX(int image, int pixels) { return (Double) get("PhysicalSizeX", image, pixels); }
	public Double getDimensionsPhysicalSizeY(int image, int pixels) { return (Double) get("PhysicalSizeY", image, pixels); }
	public Double getDimensionsPhysicalSizeZ(int image, int pixels) { return (Double) get("PhysicalSizeZ", image, pixels); }
	public Double getDimensionsTimeIncrement(int image, int pixels) { return (Double) get("TimeIncrement", image, pixels); }

	public void setLogicalChannelSamplesPerPixel(Integer samples, int image, int channel) { set("SamplesPerPixel", samples, image, channel); }
	public Integer getLogicalChannelSamplesPerPixel(int image, int channel) { return (Integer) get("SamplesPerPixel", image, channel); }
}
