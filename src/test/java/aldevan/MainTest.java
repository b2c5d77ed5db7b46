/*
 * Runs the compiled program as its own process on small generated images and checks what it writes
 * to OUT/ and prints. Helpers build 4x3 images whose sample values can be predicted, write them as
 * multi-page TIFFs, some with an OME-XML description on the first page, and read each page of a
 * written file back as a raster. A test writes its inputs into a temporary folder, calls run, and
 * then compares file names, page counts, band values and metadata lines with the values the
 * helpers put in. run puts only target/classes on the classpath, so the main classes must be
 * compiled there before the tests start.
 */
package aldevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test starts the program as a user does: a fresh JVM in a folder holding settings.txt, IN/ and OUT/.
public class MainTest
{
	/**
	 * Each test gets a fresh root that is deleted afterwards, so no run sees another test's files;
	 * the round-trip test asks for two separate folders with newFolder.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A plane has W*H = 12 samples, so fill writes base through base + 11.
	 */
	private static final int W = 4, H = 3;

	// An RGB page whose sample at (x,y) of channel c is 100*page + 20*c + W*y + x.
	private static BufferedImage rgb(int page)
	{
		// The raster of TYPE_3BYTE_BGR still numbers its bands red 0, green 1, blue 2, so channel
		// c of the program's output should match band c here.
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
		for (int c = 0; c < 3; c++)
		{
			// The largest value is on page 1, channel 2: 100 + 40 + 11 = 151, which still fits an
			// unsigned byte.
			fill(image, c, 100 * page + 20 * c);
		}
		return image;
	}

	private static BufferedImage gray(int type, int base)
	{
		// For TYPE_USHORT_GRAY with base 60000 the samples run from 60000 to 60011, above 32767,
		// so a reader or writer that treats 16-bit samples as signed fails the comparison.
		BufferedImage image = new BufferedImage(W, H, type);
		fill(image, 0, base);
		return image;
	}

	private static void fill(BufferedImage image, int band, int base)
	{
		for (int i = 0; i < W * H; i++)
		{
			// i % W is x and i / W is y, so the sample at (x,y) is base + W*y + x; for example i =
			// 7 goes to (3,1).
			image.getRaster().setSample(i % W, i / W, band, base + i);
		}
	}

	private static int[] plane(Raster raster, int band)
	{
		// Returns one band in row-major order as 12 ints, the form every assertArrayEquals in this
		// class compares.
		return raster.getSamples(0, 0, W, H, band, new int[W * H]);
	}

	// A multi-page TIFF; description, where given, is the first page's ImageDescription.
	private static void tiff(File file, String description, BufferedImage... pages) throws IOException
	{
		// Takes the first TIFF writer javax.imageio registers; next() throws
		// NoSuchElementException when there is none.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
		{
			writer.setOutput(out);
			// Sequence writing puts every page into the one file as its own image, which the
			// program then reads as separate planes.
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages)
			{
				// The default metadata is built from each page's own type, so 8-bit and 16-bit
				// pages each get matching tags.
				IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
				if (description != null)
				{
					TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
					TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
					directory.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[] { description }));
					metadata = directory.getAsMetadata();
					// Clearing description after the first page keeps the ImageDescription on page
					// one only.
					description = null;
				}
				writer.writeToSequence(new IIOImage(page, null, metadata), param);
			}
			writer.endWriteSequence();
		}
	}

	private static List<Raster> pages(File file) throws IOException
	{
		List<Raster> pages = new ArrayList<Raster>();
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			// getNumImages(true) lets the reader scan the whole file to count pages, so each page
			// is read, not just the first.
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			for (int i = 0; i < reader.getNumImages(true); i++)
			{
				pages.add(reader.read(i).getRaster());
			}
		}
		return pages;
	}

	// A folder with OUT/ and IN/; returns IN/.
	private File folder(File dir) throws IOException
	{
		// The temporary root already exists, so both folders can be created; IN/ is returned
		// because every caller writes its inputs there.
		new File(dir, "OUT").mkdir();
		File in = new File(dir, "IN");
		in.mkdir();
		return in;
	}

	// Starts the program in dir with the given settings (none when null) and returns what it printed.
	private static String run(File dir, String settings) throws Exception
	{
		if (settings != null)
		{
			// With null no settings.txt is written, which the startup test uses to reach the
			// program's missing-settings error.
			Files.write(new File(dir, "settings.txt").toPath(), settings.getBytes(StandardCharsets.UTF_8));
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child runs on the same Java installation as the tests and with dir as its working
		// directory, so the program's relative IN/, OUT/ and settings.txt resolve inside the
		// temporary folder.
		Process process = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "aldevan.Main")
			.directory(dir).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	private static String tiffs(String stackmode)
	{
		return "savemode: TIFF\nstackmode: " + stackmode + "\n";
	}

	private static void assertFinished(String out)
	{
		// trim removes the trailing newline, and the whole output is the failure message so a
		// failed run shows what the program printed.
		assertTrue(out, out.trim().endsWith("Finished..."));
	}

	private static List<String> lines(File file) throws IOException
	{
		return Files.readAllLines(file.toPath());
	}

	/**
	 * Two RGB pages give Z = 2, C = 3 and T = 1, so each channel folder should hold two one-page
	 * files, one for each Z.
	 */
	@Test
	public void singleTiffsWriteOnePlaneAFileAndTheVoxelFiles() throws Exception
	{
		File dir = temp.getRoot();
		tiff(new File(folder(dir), "a.tif"), null, rgb(0), rgb(1));
		assertFinished(run(dir, tiffs("SINGLE_TIFFS")));
		for (int c = 0; c < 3; c++)
		{
			File channel = new File(dir, "OUT/a_tif/S000_T000/C00" + c);
			for (int z = 0; z < 2; z++)
			{
				List<Raster> file = pages(new File(channel, "a_tif_T000_Z00" + z + "_C00" + c + ".tif"));
				assertEquals(1, file.size());
				assertArrayEquals(plane(rgb(z).getRaster(), c), plane(file.get(0), 0));
			}
			for (String name : new String[] { "voxelscale.txt", "voxelspacing.txt" })
			{
				// A plain TIFF carries no physical size, so both files give 0.0 for every axis.
				assertEquals(Arrays.asList("x 0.0", "y 0.0", "z 0.0"), lines(new File(channel, name)));
			}
		}
	}

	/**
	 * The OME file here has its physical sizes removed, so the run must also complete when the
	 * description gives no voxel size.
	 */
	@Test
	public void zStacksWriteOneFileAChannel() throws Exception
	{
		File dir = temp.getRoot();
		File in = folder(dir);
		tiff(new File(in, "a.tif"), null, rgb(0), rgb(1));
		tiff(new File(in, "n.ome.tif"), OME.replace(" PhysicalSizeX=\"0.5\" PhysicalSizeY=\"0.5\" PhysicalSizeZ=\"2\"", ""), omePages());
		assertFinished(run(dir, tiffs("Z_STACK_TIFFS")));
		// With Z = 2, the file for the last time point and channel holds its two Z planes.
		assertEquals(2, pages(new File(dir, "OUT/n_ome_tif/S000_T001_C001_n_ome_tif.tiff")).size());
		for (int c = 0; c < 3; c++)
		{
			List<Raster> file = pages(new File(dir, "OUT/a_tif/S000_T000_C00" + c + "_a_tif.tiff"));
			assertEquals(2, file.size());
			// Page 1 of channel c's file is band c of rgb(1), which shows the pages follow Z
			// order.
			assertArrayEquals(plane(rgb(1).getRaster(), c), plane(file.get(1), 0));
		}
	}

	/**
	 * The PNG is one plane of three channels, giving 1 * 3 = 3 pages; the two-page TIFF gives 2 *
	 * 3 = 6.
	 */
	@Test
	public void zcStacksHoldEveryPlaneOfATimePoint() throws Exception
	{
		File dir = temp.getRoot();
		File in = folder(dir);
		ImageIO.write(rgb(0), "png", new File(in, "b.png"));
		tiff(new File(in, "a.tif"), null, rgb(0), rgb(1));
		assertFinished(run(dir, tiffs("ZC_STACK_TIFFS")));
		List<Raster> one = pages(new File(dir, "OUT/b_png/S000_T000_b_png.tiff"));
		assertEquals(3, one.size());
		List<Raster> two = pages(new File(dir, "OUT/a_tif/S000_T000_a_tif.tiff"));
		// One channel a plane, so no channel may claim the three samples of a pixel.
		assertFalse(new String(Files.readAllBytes(new File(dir, "OUT/a_tif/S000_T000_a_tif.tiff").toPath()), StandardCharsets.ISO_8859_1).contains("SamplesPerPixel=\"3\""));
		assertEquals(6, two.size());
		for (int c = 0; c < 3; c++)
		{
			assertArrayEquals(plane(rgb(0).getRaster(), c), plane(one.get(c), 0));
			// Within the file Z runs fastest inside each channel: page 2*c + 1 is channel c at Z =
			// 1, so for c = 2 it is page 5.
			assertArrayEquals(plane(rgb(1).getRaster(), c), plane(two.get(2 * c + 1), 0));
		}
		// The first line gives X, Y, Z and then C, T: 4 by 3 pixels, one Z plane, three channels,
		// one time point.
		assertEquals("Image Dimensions (XYZ)(CT): (4,3,1) (3,1)", lines(new File(dir, "OUT/b_png/S000_metadata.txt")).get(0));
	}

	/**
	 * The whole series goes into one file of Z * C = 2 * 3 = 6 pages.
	 */
	@Test
	public void zctStacksWriteOneFileASeries() throws Exception
	{
		File dir = temp.getRoot();
		tiff(new File(folder(dir), "a.tif"), null, rgb(0), rgb(1));
		assertFinished(run(dir, tiffs("ZCT_STACK_TIFFS")));
		List<Raster> file = pages(new File(dir, "OUT/a_tif/S000_a_tif.tiff"));
		assertEquals(6, file.size());
		for (int i = 0; i < 6; i++)
		{
			// Page i is Z = i % 2 and channel i / 2; for example page 3 is band 1 of rgb(1).
			assertArrayEquals(plane(rgb(i % 2).getRaster(), i / 2), plane(file.get(i), 0));
		}
	}

	/**
	 * In PNG mode the channel folder and the file names hold the series, time point, Z and channel
	 * indices, as the paths below show.
	 */
	@Test
	public void pngWritesOnePlaneAFile() throws Exception
	{
		File dir = temp.getRoot();
		tiff(new File(folder(dir), "a.tif"), null, rgb(0), rgb(1));
		assertFinished(run(dir, "savemode: PNG\nstackmode: SINGLE_TIFFS\n"));
		File channel = new File(dir, "OUT/a_tif/a_tif_T000_C002");
		List<Raster> file = pages(new File(channel, "a_tif_S000_T000_Z001_C002.png"));
		// Each channel is saved as a one-band image, not as RGB.
		assertEquals(1, file.get(0).getNumBands());
		assertArrayEquals(plane(rgb(1).getRaster(), 2), plane(file.get(0), 0));
		assertEquals(Arrays.asList("x 0.0", "y 0.0", "z 0.0"), lines(new File(channel, "voxelscale.txt")));
	}

	/**
	 * Only the Z_STACK_TIFFS path is exercised here, with one 16-bit page of one channel.
	 */
	@Test
	public void sixteenBitSamplesKeepTheirValues() throws Exception
	{
		File dir = temp.getRoot();
		BufferedImage input = gray(BufferedImage.TYPE_USHORT_GRAY, 60000);
		tiff(new File(folder(dir), "g.tif"), null, input);
		assertFinished(run(dir, tiffs("Z_STACK_TIFFS")));
		Raster file = pages(new File(dir, "OUT/g_tif/S000_T000_C000_g_tif.tiff")).get(0);
		assertArrayEquals(plane(input.getRaster(), 0), plane(file, 0));
	}

	/**
	 * The first run has neither settings.txt nor IN/; the second writes settings.txt but still has
	 * no IN/, so the program must stop before "Finished...".
	 */
	@Test
	public void startStopsWithoutSettingsOrInputFolder() throws Exception
	{
		File dir = temp.getRoot();
		String out = run(dir, null);
		assertTrue(out, out.contains("ERROR: Reading the Setting.txt file"));
		out = run(dir, tiffs("Z_STACK_TIFFS"));
		assertTrue(out, out.contains("ERROR: Could not find the IN/ directory!"));
		assertFalse(out, out.contains("Finished..."));
	}

	@Test
	public void toBufferedImageMakesAGrayImage()
	{
		byte[] data = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, (byte) 255 };
		BufferedImage image = Main.toBufferedImage(W, H, data);
		assertEquals(1, image.getRaster().getNumBands());
		// The sample at (3,2) comes from byte W*2 + 3 = 11, which is (byte) 255 and must read back
		// as 255, not as -1; (2,1) comes from byte 6.
		assertEquals(255, image.getRaster().getSample(3, 2, 0));
		assertEquals(6, image.getRaster().getSample(2, 1, 0));
	}

	// Gray 8-bit, Z = 2, C = 2, T = 2 in the order XYCZT: page i holds i*10 + W*y + x.
	private static final String OME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\"><Image ID=\"Image:0\">"
		+ "<Pixels ID=\"Pixels:0\" DimensionOrder=\"XYCZT\" Type=\"uint8\" SizeX=\"4\" SizeY=\"3\" SizeZ=\"2\" SizeC=\"2\" SizeT=\"2\""
		+ " PhysicalSizeX=\"0.5\" PhysicalSizeY=\"0.5\" PhysicalSizeZ=\"2\" TimeIncrement=\"3\">"
		+ "<Channel ID=\"Channel:0:0\"/><Channel ID=\"Channel:0:1\"/><TiffData/></Pixels></Image></OME>";

	/**
	 * Page i starts at 10*i, so page 7 holds 70 through 81, within one byte.
	 */
	private static BufferedImage[] omePages()
	{
		BufferedImage[] pages = new BufferedImage[8];
		for (int i = 0; i < 8; i++)
		{
			pages[i] = gray(BufferedImage.TYPE_BYTE_GRAY, 10 * i);
		}
		return pages;
	}

	/**
	 * The description gives C = 2 and T = 2 and a voxel size, so the output has two time folders
	 * with two channel folders each, and non-zero voxel scales.
	 */
	@Test
	public void omeTiffInputGivesItsTimePointsChannelsAndVoxelSize() throws Exception
	{
		File dir = temp.getRoot();
		BufferedImage[] input = omePages();
		tiff(new File(folder(dir), "o.ome.tif"), OME, input);
		String out = run(dir, tiffs("SINGLE_TIFFS"));
		assertFinished(out);
		// The TimeIncrement of 3 in the description should be printed as the time step.
		assertTrue(out, out.contains("TimeStep: (sec) 3.0"));
		for (int t = 0; t < 2; t++)
		{
			for (int c = 0; c < 2; c++)
			{
				File channel = new File(dir, "OUT/o_ome_tif/S000_T00" + t + "/C00" + c);
				assertEquals(Arrays.asList("x 0.5", "y 0.5", "z 2.0"), lines(new File(channel, "voxelscale.txt")));
				for (int z = 0; z < 2; z++)
				{
					Raster file = pages(new File(channel, "o_ome_tif_T00" + t + "_Z00" + z + "_C00" + c + ".tif")).get(0);
					// In XYCZT order C changes fastest, then Z, then T, so the page is c + 2*(z +
					// 2*t); for t = 1, z = 0 and c = 1 that is page 5.
					assertArrayEquals(plane(input[c + 2 * (z + 2 * t)].getRaster(), 0), plane(file, 0));
				}
			}
		}
	}

	/**
	 * The file written from the OME input is fed back as the only input of a second run, so the
	 * dimensions, voxel size and time step that run prints can only come from what the first run
	 * wrote.
	 */
	@Test
	public void zctStackOfAnOmeTiffReadsBackAsItWasWritten() throws Exception
	{
		File first = temp.newFolder();
		tiff(new File(folder(first), "o.ome.tif"), OME, omePages());
		String out = run(first, tiffs("ZCT_STACK_TIFFS"));
		File written = new File(first, "OUT/o_ome_tif/S000_o_ome_tif.tiff");
		File second = temp.newFolder();
		// The copy is renamed s.tiff, so the second run writes under OUT/s_tiff.
		Files.copy(written.toPath(), new File(folder(second), "s.tiff").toPath());
		String again = run(second, tiffs("ZCT_STACK_TIFFS"));
		assertFinished(again);
		for (String line : new String[] { "(4,3,2) (2,2)", "(voxel size) X: 0.5 Y: 0.5 Z: 2.0", "TimeStep: (sec) 3.0" })
		{
			// The first run's output is only searched for these lines and is not checked with
			// assertFinished.
			assertTrue(out, out.contains(line));
			assertTrue(again, again.contains(line));
		}
		List<Raster> before = pages(written);
		List<Raster> after = pages(new File(second, "OUT/s_tiff/S000_s_tiff.tiff"));
		assertEquals(8, after.size());
		for (int i = 0; i < 8; i++)
		{
			// All 8 pages must match one for one, so the page order also survives the round trip.
			assertArrayEquals(plane(before.get(i), 0), plane(after.get(i), 0));
		}
	}
}
