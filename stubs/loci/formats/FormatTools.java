// Stand-in for Bio-Formats (not served by any registry reached here): plane numbers in a dimension order.
package loci.formats;

public final class FormatTools
{
	private FormatTools() {}

	// The order names the fastest dimension first after XY, e.g. "XYZCT": plane z + Z*(c + C*t).
	public static int getIndex(String order, int sizeZ, int sizeC, int sizeT, int z, int c, int t)
	{
		int[] sizes = { sizeZ, sizeC, sizeT };
		int[] zct = { z, c, t };
		int no = 0;
		for (int k = 4; k > 1; k--)
		{
			int d = "ZCT".indexOf(order.charAt(k));
			no = no * sizes[d] + zct[d];
		}
		return no;
	}

	// The inverse of getIndex: { z, c, t } of plane no.
	public static int[] getZCTCoords(String order, int sizeZ, int sizeC, int sizeT, int no)
	{
		int[] sizes = { sizeZ, sizeC, sizeT };
		int[] zct = new int[3];
		for (int k = 2; k < 5; k++)
		{
			int d = "ZCT".indexOf(order.charAt(k));
			zct[d] = no % sizes[d];
			no /= sizes[d];
		}
		return zct;
	}
}
