/*
 * Converts the image files found in an IN/ directory into OME-TIFF or PNG files under OUT/, using
 * Bio-Formats readers and writers. main first calls readSettings, which sets the static savemode
 * and stackmode from settings.txt. It then hands each input file to one of five save methods,
 * chosen by those two modes. Each save method builds a reader from the readers.txt class list,
 * wraps it in a ChannelSeparator, opens the file and walks its series, time points, channels and
 * slices, writing planes into names built from zero-padded indices. The output pixel sizes are
 * written into the same metadata store the reader filled, at index 0, before each writer is
 * created.
 */
package aldevan;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import loci.formats.ChannelSeparator;
import loci.formats.ClassList;
import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.out.APNGWriter;
import loci.formats.out.OMETiffWriter;

/**
 * All state is static and every method is static, so the modes set by readSettings are seen
 * directly by main and by the save methods without passing them around.
 */
public class Main
{	
	private static boolean imageopen = false;
	private static String filename = "";
	
	// METADATA
	private static boolean collectmeta = true;
		// Populate original metadata
	private static boolean collectmetaorig = false;
		// Filter metadata when reading into meta structure
	private static boolean filtermeta = true;
	
	// DATA VARIABLES
	/*
	   savemode
	   0 = NULL
	   1 = TIFF
	   2 = PNG
	 */
	private static int savemode = 0;
	
	/*
	   stackmode (if savemode is TIFF)
	   0 = NULL
	   1 = SINGLE_TIFFS
	   2 = Z_STACK_TIFFS
	   3 = ZC_STACK_TIFFS
	   4 = ZCT_STACK_TIFFS
	 */
	private static int stackmode = 0;
	
	// =========================================================================
	// =========================================================================

	public static void progress(int i, int size)
	{
		// Takes a zero-based index, so the last item gives 100 percent, e.g. i=4, size=10 gives
		// (5/10)*100 = 50.0. Division is in float, so a size of 0 gives Infinity rather than an
		// exception.
		float prog = ((float)(i+1)/size)*100.f;
		
		// Keeps two decimals for display, e.g. i=0, size=3 gives 33.333332, which becomes 33.33.
		prog = Round(prog,2);
		
		// The carriage returns move the cursor to the start of the line, so on consoles that
		// honour them each call overwrites the previous percentage instead of adding a new line.
		System.out.print("\r\r      Progress = "+prog+" %");
		
		// Exact float comparison works here because (float)size/size is exactly 1 and 1*100 is
		// exactly 100, which rounding keeps; the extra newlines then move past the progress line.
		if (prog == 100.)
		{
			System.out.println("\n");
		}
	}
	
	// =========================================================================
	// =========================================================================

	public static float Round(float Rval, int Rpl)
	{
		// Scale factor for the wanted number of decimals, e.g. Rpl=2 gives 100.
		float p = (float)Math.pow(10,Rpl);
		Rval = Rval * p;
		// Math.round on a float returns an int, rounding halves up, e.g. 1234.5 becomes 1235 and
		// the result is 12.35; values beyond the int range are clamped by Math.round.
		float tmp = Math.round(Rval);
		return tmp/p;
	}
	
	// =========================================================================
	// =========================================================================

	// SAVE IMAGE TO OME-TIFF
	public static void saveImageToOMETIFF( String in_fn, String out_dn ) throws Exception
	{
		// Only empty strings are rejected here; a null argument would throw at length() instead.
		if (in_fn.length() == 0)
		{
			System.out.println("\nERROR: Input filename is NULL!\n");
			return;
		}
		if (out_dn.length() == 0)
		{
			System.out.println("\nERROR: Output dirname is NULL!\n");
			return;
		}
		
		// Create OME-XML metadata store
		MetadataStore meta = MetadataTools.createOMEXMLMetadata();
		MetadataRetrieve metaretrieve;
		MetadataStore metarestore;
		
		// Create a new ClassList that points at the right place
		ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
		
		// Create the image reader
		IFormatReader myimagereader = new ImageReader(defaultClasses);
		
		// Initialize the reader with our metadata settings
		myimagereader.setMetadataCollected(collectmeta);
		// These reader settings must be applied before setId, because metadata is gathered while
		// the file is opened.
		myimagereader.setOriginalMetadataPopulated(collectmetaorig);
		myimagereader.setMetadataFiltered(filtermeta);
		// The reader fills this OME-XML store, and the same store is later read back for sizes and
		// then rewritten to describe each output file.
		myimagereader.setMetadataStore(meta);
		
		// ChannelSeparator splits multi-channel planes into one plane per channel, so
		// getImageCount and getIndex below count each channel as its own plane.
		myimagereader = new ChannelSeparator(myimagereader);
		
		// Load the image
		myimagereader.setId(in_fn);
		
		// The cast relies on the store being the OME-XML object created above, which implements
		// both the store and retrieve interfaces.
		metarestore = myimagereader.getMetadataStore();
		metaretrieve = (MetadataRetrieve)metarestore;
		// Only forward slashes are searched, so a path written with backslashes is kept whole,
		// e.g. "IN/cell.lif" becomes "cell.lif".
		int index = in_fn.lastIndexOf("/");
		String infilname;
		
		// extract the filename from the pathname
		if (index != -1)
		{
			infilname = in_fn.substring(index+1, in_fn.length());
		}
		else
		{
			infilname = in_fn;
		}
	    // Every dot becomes an underscore, so "cell.lif" becomes "cell_lif" and the extension
	    // stays visible inside the output names.
	    infilname = infilname.replace('.', '_');
		
		System.out.println("Number of Images in Current File: "+ myimagereader.getSeriesCount()+"\n");
		
		int series = myimagereader.getSeriesCount();
		
		// Each series is handled separately; setSeries must come before reading the image count
		// and dimension order, since those answer for the current series.
		for (int s = 0; s < series; s++)
		{
			boolean eofiles = false;
			// Counts the planes written for the current series and restarts at 0 for each series.
			int i = 0;
			
			myimagereader.setSeries(s);
			metarestore = myimagereader.getMetadataStore();
			metaretrieve = (MetadataRetrieve)metarestore;
			
			// create a series number
			int sdigits = Integer.toString(s).length();
			String snumb = Integer.toString(s);
			// Pads to three digits with an "S" prefix, e.g. s=7 gives "S007" and s=42 gives
			// "S042"; three or more digits get no prefix at all, so s=123 gives "123".
			if (sdigits==1) { snumb = "S00"+snumb; } else if (sdigits==2) { snumb = "S0"+snumb; }
			
			// With the ChannelSeparator this count includes channels, e.g. 10 slices, 2 channels
			// and 3 time points give 60.
			int numbimgs = myimagereader.getImageCount();
			
			// Sizes come from the store for image s; the second argument 0 selects the first
			// pixels set of that image.
			int xres = metaretrieve.getPixelsSizeX(s,0);
			int yres = metaretrieve.getPixelsSizeY(s,0);
			int zres = metaretrieve.getPixelsSizeZ(s,0);
			int cres = metaretrieve.getPixelsSizeC(s,0);
			int tres = metaretrieve.getPixelsSizeT(s,0);
			
			float zsize = 0;
			float ysize = 0;
			float xsize = 0;
			
		    // A missing X size leaves xsize at 0, and a missing Y size then copies that X value.
		    if (metaretrieve.getDimensionsPhysicalSizeX(s,0) != null)
		    {
		    	xsize = metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue(); 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeY(s,0) != null) 
		    { 
		    	ysize = metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue(); 
		    } 
		    else 
		    { 
		    	ysize = xsize; 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeZ(s,0) != null) 
		    { 
		    	zsize = metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue(); 
		    }
		    
			// Used only for the printed summary; the loops below address planes through getIndex,
			// so they do not depend on this order.
			String dimorder = myimagereader.getDimensionOrder();
			
			// Info
			System.out.println("    Series: Image "+ (s+1) + " of " + series);
			System.out.println("    =============================================");
			System.out.println("    Image INFO:");
			System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");
			System.out.println("    Number of images to save: " + numbimgs);
			System.out.println("    Dimensions Order: " + dimorder);
			System.out.println("    (voxel size) X: "+ xsize +" Y: "+ ysize +" Z: "+ zsize);
			System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(s));
			System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(s,0));
			System.out.println("    =============================================");
			System.out.println("    Saving to OME-TIFF...");
			
			// Time info
			for (int t = 0; t < tres; t++)
			{
				// create a time number
				int tdigits = Integer.toString(t).length();
				String tnumb = Integer.toString(t);
				if (tdigits==1) { tnumb = "00"+tnumb; }
				else if (tdigits==2) { tnumb = "0"+tnumb; }
				
				// One directory per series and time point, e.g. out_dn "OUT/cell_lif/", s=0, t=3
				// gives "OUT/cell_lif/S000_T003/". mkdir makes only the last level, so out_dn must
				// already exist, and an existing directory is left as it is.
				String timeoutdirname = out_dn + snumb + "_T"+ tnumb +"/";
				new File(timeoutdirname).mkdir();
				
				// Z info
				for (int z = 0; z < zres; z++)
				{
				    // create a slice number
					int zdigits = Integer.toString(z).length();
				    String znumb = Integer.toString(z);
				    if (zdigits==1) { znumb = "00"+znumb; }
				    else if (zdigits==2) { znumb = "0"+znumb; }
					
				    // Progress is reported per slice within each time point, so it reaches 100
				    // percent once for every time point rather than once for the whole series.
				    progress(z,zres);
				    
					// C info
					for (int c = 0; c < cres; c++)
					{
					    // create a channel number
						int cdigits = Integer.toString(c).length();
					    String cnumb = Integer.toString(c);
					    if (cdigits==1) { cnumb = "00"+cnumb; }
					    else if (cdigits==2) { cnumb = "0"+cnumb; }
					    
					    // create channel directory
					    String channeloutdirname = timeoutdirname + "C"+ cnumb +"/";
					    // Channel directories sit inside the time directory, e.g.
					    // "OUT/cell_lif/S000_T003/C001/".
					    new File(channeloutdirname).mkdir();
					    
					    // create a new filename
						String savefilename = channeloutdirname + infilname + "_T"+ tnumb + "_Z"+ znumb +"_C"+ cnumb + ".tif";
						
						eofiles = false;
						if (i == numbimgs-1) { eofiles = true; }
						
						// getIndex turns the (z, c, t) position into the reader's plane number
						// according to the file's own dimension order, so the loop nesting here
						// can differ from the storage order.
						byte[] imagebytes = myimagereader.openBytes( myimagereader.getIndex(z, c, t) );
						
						// SAVE VOXEL SCALE
						// ---------------------------------
						if ( z == 0 )
						{
							// Written only for the first slice, once per channel directory;
							// FileWriter replaces any earlier file, and a missing size is written
							// as the text "null" by string concatenation.
							FileWriter fstream = new FileWriter(channeloutdirname+"voxelscale.txt");
							BufferedWriter out = new BufferedWriter(fstream);
							
							out.write("x "+metaretrieve.getDimensionsPhysicalSizeX(s,0));
							out.newLine();
							out.write("y "+metaretrieve.getDimensionsPhysicalSizeY(s,0));
							out.newLine();
							out.write("z "+metaretrieve.getDimensionsPhysicalSizeZ(s,0));
							out.newLine();
							
							out.close();
						
							// Holds the same three lines as voxelscale.txt, written again under a
							// second name.
							fstream = new FileWriter(channeloutdirname+"voxelspacing.txt");
							out = new BufferedWriter(fstream);
							out.write("x "+metaretrieve.getDimensionsPhysicalSizeX(s,0));
							out.newLine();
							out.write("y "+metaretrieve.getDimensionsPhysicalSizeY(s,0));
							out.newLine();
							out.write("z "+metaretrieve.getDimensionsPhysicalSizeZ(s,0));
							out.newLine();
							out.close();
						}
						
						// SAVE THE IMAGE
						// ---------------------------------		
						metarestore.setPixelsSizeX(xres,0,0);
						// Output metadata is written at index 0 of the store the reader filled,
						// describing each file as a single XY plane of xres by yres with Z, C and
						// T all 1.
						metarestore.setPixelsSizeY(yres,0,0);
						metarestore.setPixelsSizeZ(1,0,0);
						metarestore.setPixelsSizeC(1,0,0);
						metarestore.setPixelsSizeT(1,0,0);
						
						// Uses the values after the fallbacks above, so a missing size is written
						// as 0 and a missing Y takes the X value.
						metarestore.setDimensionsPhysicalSizeX((double) xsize,0,0);
						metarestore.setDimensionsPhysicalSizeY((double) ysize,0,0);
						metarestore.setDimensionsPhysicalSizeZ((double) zsize,0,0);
						
						// OME-TIFF WRITER
						OMETiffWriter ometiffwriter = new OMETiffWriter();
						// The metadata must be attached before setId, since the writer uses it
						// when the output file is opened.
						ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
						ometiffwriter.setId( savefilename );
						// A new writer is made for every plane, and the true flag marks this
						// single plane as the last one of its file.
						ometiffwriter.saveBytes(imagebytes, true);
						
						// Advances the per-series plane count once for every plane written.
						i++;
					}
				}
			}
		}
	}
	
	// =========================================================================
	// =========================================================================

	// SAVE IMAGE Z STACKS TO OME-TIFF
	public static void saveImageToOMETIFF_Zstack( String in_fn, String out_dn ) throws Exception
	{
		// Same empty-string checks as the single-plane method; a null argument throws at length().
		if (in_fn.length() == 0)
		{
			System.out.println("\nERROR: Input filename is NULL!\n");
			return;
		}
		if (out_dn.length() == 0)
		{
			System.out.println("\nERROR: Output dirname is NULL!\n");
			return;
		}
		
		// Create OME-XML metadata store
		MetadataStore meta = MetadataTools.createOMEXMLMetadata();
		MetadataRetrieve metaretrieve;
		MetadataStore metarestore;
		
		// Create a new ClassList that points at the right place
		ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
		
		// Printed before the reader is built, so the name shows even when opening the file fails
		// below.
		System.out.println("Loading file: "+in_fn);
		
		// Create the image reader
		IFormatReader myimagereader = new ImageReader(defaultClasses);
		
		// Initialize the reader with our metadata settings
		myimagereader.setMetadataCollected(collectmeta);
		myimagereader.setOriginalMetadataPopulated(collectmetaorig);
		myimagereader.setMetadataFiltered(filtermeta);
		myimagereader.setMetadataStore(meta);
		
		// With the channel split, each (z, c, t) below addresses one single-channel plane.
		myimagereader = new ChannelSeparator(myimagereader);
		
		// Load the image
		try { myimagereader.setId(in_fn); } catch (FormatException exc) { System.out.println(exc.toString()); exc.printStackTrace(); return; }
		catch (IOException exc) { System.out.println(exc.toString()); exc.printStackTrace(); return; }
		
		// The store now holds what setId read; it is fetched again after each setSeries below.
		metarestore = myimagereader.getMetadataStore();
		metaretrieve = (MetadataRetrieve)metarestore;
		int index = in_fn.lastIndexOf("/");
		String infilname;
		
		// extract the filename from the pathname by looking for the last "/"
		// in the pathname and then extracting the filname afterwards
		if (index != -1)
		{
			infilname = in_fn.substring(index+1, in_fn.length());
		}
		else
		{
			infilname = in_fn;
		}
	    infilname = infilname.replace('.', '_');
		
		System.out.println("Number of Images in Current File: "+ myimagereader.getSeriesCount()+"\n");
		
		int series = myimagereader.getSeriesCount();
		
		for (int s = 0; s < series; s++)
		{
			boolean eostack = false;
			// Runs over every plane of the current series in loop order, and drives the progress
			// display.
			int i = 0;
			myimagereader.setSeries(s);
			metarestore = myimagereader.getMetadataStore();
			metaretrieve = (MetadataRetrieve)metarestore;
			
			// create a series number
			int sdigits = Integer.toString(s).length();
			String snumb = Integer.toString(s);
			// Same padding as in the other save methods: s=5 gives "S005".
			if (sdigits==1) { snumb = "S00"+snumb; } else if (sdigits==2) { snumb = "S0"+snumb; }
			
			int numbimgs = myimagereader.getImageCount();
			
			int xres = metaretrieve.getPixelsSizeX(s,0);
			int yres = metaretrieve.getPixelsSizeY(s,0);
			int zres = metaretrieve.getPixelsSizeZ(s,0);
			int cres = metaretrieve.getPixelsSizeC(s,0);
			int tres = metaretrieve.getPixelsSizeT(s,0);
			
			float zsize = 0;
			float ysize = 0;
			float xsize = 0;
		    // Here a size of 0 is treated like a missing one, so a zero X stays 0 and a zero Y
		    // falls back to the X value.
		    if (metaretrieve.getDimensionsPhysicalSizeX(s,0) != null && metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue() != 0) 
		    { 
		    	xsize = metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue(); 
		    }
		    // A missing or zero Y size is replaced by the X size, so pixels are taken as square.
		    if (metaretrieve.getDimensionsPhysicalSizeY(s,0) != null && metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue() != 0) 
		    { 
		    	ysize = metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue(); 
		    } 
		    else 
		    { 
		    	ysize = xsize; 
		    }
		    // A missing or zero Z size leaves zsize at 0.
		    if (metaretrieve.getDimensionsPhysicalSizeZ(s,0) != null && metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue() != 0) 
		    { 
		    	zsize = metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue(); 
		    }
		    
			String dimorder = myimagereader.getDimensionOrder();
			
		    
			// Info
			System.out.println("    Series: Image "+ (s+1) + " of " + series);
			System.out.println("    =============================================");
			System.out.println("    Image INFO:");
			System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");
			System.out.println("    Number of images to save: " + numbimgs);
			System.out.println("    Dimensions Order: " + dimorder);
			System.out.println("    (voxel size) X: "+ xsize +" Y: "+ ysize +" Z: "+ zsize);
			System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(s));
			System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(s,0));
			System.out.println("    =============================================");
			System.out.println("    Saving to OME-TIFF...");
			
			// time loop
			for (int t = 0; t < tres; t++)
			{
			    // create a time number
			    int tdigits = Integer.toString(t).length();
			    String tnumb = Integer.toString(t);
			    // Unlike the single-plane method, the padded time number carries its "T" prefix,
			    // e.g. t=12 gives "T012".
			    if (tdigits==1) { tnumb = "T00"+tnumb; } else if (tdigits==2) { tnumb = "T0"+tnumb; }

			    // channel loop
			    for (int c = 0; c < cres; c++)
			    {
			        // create a channel number
				    int cdigits = Integer.toString(c).length();
				    String cnumb = Integer.toString(c);
				    // The channel number carries its "C" prefix, e.g. c=1 gives "C001".
				    if (cdigits==1) { cnumb = "C00"+cnumb; } else if (cdigits==2) { cnumb = "C0"+cnumb; }

				    // One file per series, time point and channel, all written into out_dn, e.g.
				    // "OUT/cell_lif/S000_T000_C001_cell_lif.tiff".
				    String savefilename = out_dn + snumb + "_" + tnumb + "_" + cnumb + "_" + infilname + ".tiff";					

					// Each file is described as one channel and one time point holding all zres
					// slices.
					metarestore.setPixelsSizeX( xres, 0, 0);
					metarestore.setPixelsSizeY( yres, 0, 0);
					metarestore.setPixelsSizeZ( zres, 0 , 0);
					metarestore.setPixelsSizeC( 1, 0 , 0);
					metarestore.setPixelsSizeT( 1, 0 , 0);
					
					// The adjusted physical sizes are written for each file, so every Z stack
					// carries the same voxel size.
					metarestore.setDimensionsPhysicalSizeX((double) xsize, 0, 0);
					metarestore.setDimensionsPhysicalSizeY((double) ysize, 0, 0);
					metarestore.setDimensionsPhysicalSizeZ((double) zsize, 0 , 0);
					
				    // OME-TIFF WRITER
					OMETiffWriter ometiffwriter = new OMETiffWriter();
					// One writer per (t, c) pair, set up before its slices are written; the
					// metadata must be attached before setId.
					ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
					ometiffwriter.setId( savefilename );
					
					// z info
					for (int z=0; z< zres; z++)
					{
						// The index runs over the whole series, so the display climbs from 0 to
						// 100 percent across all stacks, e.g. zres=10, cres=2, tres=1 gives 20
						// steps of 5 percent.
						progress(i,numbimgs);
						
						eostack = false;
						// The last slice of the stack ends the current file; every earlier slice
						// is passed with false.
						if (z == zres-1) {eostack = true;}
						
						// Slices are read by z for a fixed channel and time point, whatever order
						// the file stores them in.
						byte[] imagebytes = myimagereader.openBytes( myimagereader.getIndex(z, c, t) );

						ometiffwriter.saveBytes(imagebytes, eostack);
						// Advances the per-series plane count after each slice is saved.
						i++;
					}
			    }
			}
		}
	}
	
	// =========================================================================
	// =========================================================================

	// SAVE IMAGE Z and C STACKS TO OME-TIFF
	public static void saveImageToOMETIFF_ZCstack( String in_fn, String out_dn ) throws Exception
	{
		// Same empty-string checks as the other save methods.
		if (in_fn.length() == 0)
		{
			System.out.println("\nERROR: Input filename is NULL!\n");
			return;
		}
		if (out_dn.length() == 0)
		{
			System.out.println("\nERROR: Output dirname is NULL!\n");
			return;
		}
		
		// Create OME-XML metadata store
		MetadataStore meta = MetadataTools.createOMEXMLMetadata();
		MetadataRetrieve metaretrieve;
		MetadataStore metarestore;
		
		// Create a new ClassList that points at the right place
		ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
		
		// Create the image reader
		IFormatReader myimagereader = new ImageReader(defaultClasses);
		
		// Initialize the reader with our metadata settings
		myimagereader.setMetadataCollected(collectmeta);
		// Settings must be set before setId, like in the other save methods.
		myimagereader.setOriginalMetadataPopulated(collectmetaorig);
		myimagereader.setMetadataFiltered(filtermeta);
		myimagereader.setMetadataStore(meta);
		
		// Wrapped so that each channel of a plane is read as its own plane.
		myimagereader = new ChannelSeparator(myimagereader);
		
		// Load the image
		try { myimagereader.setId(in_fn); } catch (FormatException exc) { exc.printStackTrace(); return; }
		catch (IOException exc) { exc.printStackTrace(); return; }
		
		// Read once here and again after each setSeries.
		metarestore = myimagereader.getMetadataStore();
		metaretrieve = (MetadataRetrieve)metarestore;
		
		System.out.println("Number of Images in Current File: "+ myimagereader.getSeriesCount()+"\n");
		
		int series = myimagereader.getSeriesCount();
		
		// The file name part is computed once before the series loop, since it is the same for
		// every series.
		int index = in_fn.lastIndexOf("/");
		String infilname;
		
		// extract the filename from the pathname by looking for the last "/"
		// in the pathname and then extracting the filname afterwards
		if (index != -1)
		{
			infilname = in_fn.substring(index+1, in_fn.length());
		}
		else
		{
			infilname = in_fn;
		}
	    // E.g. "IN/cell.lif" ends as "cell_lif", used at the end of each output name.
	    infilname = infilname.replace('.', '_');
	    
		for (int s = 0; s < series; s++)
		{
			boolean eostack = false;
			// Counts planes within the series for the progress display; it restarts for each
			// series.
			int i = 0;
			myimagereader.setSeries(s);
			metarestore = myimagereader.getMetadataStore();
			metaretrieve = (MetadataRetrieve)metarestore;
			
			// create a series number
			int sdigits = Integer.toString(s).length();
			String snumb = Integer.toString(s);
			if (sdigits==1) { snumb = "S00"+snumb; } else if (sdigits==2) { snumb = "S0"+snumb; }
			
			// Counts every single-channel plane of the series, the total used by the progress
			// display.
			int numbimgs = myimagereader.getImageCount();
			
			int xres = metaretrieve.getPixelsSizeX(s,0);
			int yres = metaretrieve.getPixelsSizeY(s,0);
			int zres = metaretrieve.getPixelsSizeZ(s,0);
			int cres = metaretrieve.getPixelsSizeC(s,0);
			int tres = metaretrieve.getPixelsSizeT(s,0);
			
			float zsize = 0;
			float ysize = 0;
			float xsize = 0;
			
		    // Zero or missing X stays 0; Y falls back to X when it is zero or missing.
		    if (metaretrieve.getDimensionsPhysicalSizeX(s,0) != null && metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue() != 0) 
		    { 
		    	xsize = metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue(); 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeY(s,0) != null && metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue() != 0) 
		    { 
		    	ysize = metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue(); 
		    } 
		    else 
		    { 
		    	ysize = xsize; 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeZ(s,0) != null && metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue() != 0) 
		    { 
		    	zsize = metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue(); 
		    }
		    
			// Only printed; plane addressing goes through getIndex.
			String dimorder = myimagereader.getDimensionOrder();
			
			// Info
			System.out.println("    Series: Image "+ (s+1) + " of " + series);
			System.out.println("    =============================================");
			System.out.println("    Image INFO:");
			System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");
			System.out.println("    Number of images to save: " + numbimgs);
			System.out.println("    Dimensions Order: " + dimorder);
			System.out.println("    (voxel size) X: "+ xsize +" Y: "+ ysize +" Z: "+ zsize);
			System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(s));
			System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(s,0));
			System.out.println("    =============================================");
			System.out.println("    Saving to OME-TIFF...");
			
			// -------------------------------------------
			// Open a write out file to save metadata to
			
			// Create a FileWriter
			FileWriter fstream = new FileWriter(out_dn+snumb+"_metadata.txt");
			// Create a BufferedWriter
			BufferedWriter out = new BufferedWriter(fstream);
			
			// Write to the file
			out.write("Image Dimensions (XYZ)(CT): ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");
			// The series metadata file, e.g. "OUT/cell_lif/S000_metadata.txt", is written once per
			// series before any planes; FileWriter replaces an existing one.
			out.newLine();
			// Records the adjusted sizes, so a missing Y here shows the X value and missing X or Z
			// show 0.
			out.write("Voxel Physical Size X: "+ xsize +" Y: "+ ysize +" Z: "+ zsize);
			out.newLine();
			
			// When the creation date is missing, the line stays empty, because the newline below
			// is written either way.
			if (metaretrieve.getImageCreationDate(s) != null)
			{
				//메타데이터의 시간이 존재하면 쓰고 아니면 안쓰기
				out.write("TimeStart: (sec) " + metaretrieve.getImageCreationDate(s));
			}
			// Keeps the time increment on the fourth line whether or not a creation date was
			// written.
			out.newLine();
			
			// The time increment is written last, with no trailing newline.
			if (metaretrieve.getDimensionsTimeIncrement(s,0) != null)
			{
				//메타데이터의 시간 간격이 존재하면 쓰고 아니면 안쓰기
				out.write("TimeStepSize: (sec) " + metaretrieve.getDimensionsTimeIncrement(s,0));
			}
			
			// Close the file
			out.close();
			// --------------------------------------------
			
			// Time info
				for (int t=0; t< tres; t++)
				{
					// Padded time number with its prefix, e.g. t=3 gives "T003".
					int tdigits = Integer.toString(t).length();
					String tnumb = Integer.toString(t);
					if (tdigits==1) { tnumb = "T00"+tnumb; } else if (tdigits==2) { tnumb = "T0"+tnumb; }
					
					// One file per series and time point, e.g.
					// "OUT/cell_lif/S000_T003_cell_lif.tiff", holding every channel and slice.
					String savefilename = out_dn + snumb + "_" + tnumb + "_" + infilname + ".tiff";
					
					// Each file is described with all zres slices and cres channels but a single
					// time point.
					metarestore.setPixelsSizeX( xres ,0,0);
					metarestore.setPixelsSizeY( yres ,0,0);
					metarestore.setPixelsSizeZ( zres ,0,0);
					metarestore.setPixelsSizeC( cres ,0,0);
					metarestore.setPixelsSizeT( 1 ,0,0);
					// The planes below go Z fastest, then C, whatever the input's order.
					metarestore.setPixelsDimensionOrder( "XYZCT" ,0,0);
					
					metarestore.setDimensionsPhysicalSizeX( (double) xsize ,0,0);
					metarestore.setDimensionsPhysicalSizeY( (double) ysize ,0,0);
					metarestore.setDimensionsPhysicalSizeZ( (double) zsize ,0,0);
					// One sample per pixel matches the single-channel planes that the
					// ChannelSeparator hands out.
					metarestore.setLogicalChannelSamplesPerPixel( 1 ,0,0);
				
					// OME-TIFF WRITER
					OMETiffWriter ometiffwriter = new OMETiffWriter();
					// Metadata is attached before setId; one writer is created for each time
					// point.
					ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
					ometiffwriter.setId( savefilename );
					
					// channel
					for (int c=0; c< cres; c++)
					{				
						// z info
						for (int z=0; z<zres; z++)
						{
							// Reports against all planes of the series, so 100 percent is reached
							// only after the last time point.
							progress(i,numbimgs);
							
							eostack = false;
							
							// Marks the last plane of the file without using i. Example zres=5,
							// cres=3: the last plane c=2, z=4 gives 2*5+4=14, and
							// cres*zres-1=3*5-1=14. No earlier (c,z) pair reaches that value.
							if (c*zres+z == cres*zres-1) {eostack = true;}
							
							// Planes are fetched in the nesting used here, channel outer and slice
							// inner, matching the order declared for the file.
							byte[] imagebytes = myimagereader.openBytes( myimagereader.getIndex(z, c, t) );
							
							ometiffwriter.saveBytes(imagebytes, eostack);
							// Advances the per-series count once for every plane written to the
							// file.
							i++;
						}
					}
				}
		}
	}
	
	// =========================================================================
	// =========================================================================
	
	// SAVE IMAGE Z, C & T STACKS TO OME-TIFF
	public static void saveImageToOMETIFF_ZCTstack( String in_fn, String out_dn ) throws Exception
	{
		// Same empty-string checks as the other save methods.
		if (in_fn.length() == 0)
		{
			System.out.println("\nERROR: Input filename is NULL!\n");
			return;
		}
		if (out_dn.length() == 0)
		{
			System.out.println("\nERROR: Output dirname is NULL!\n");
			return;
		}
		
		// Create OME-XML metadata store
		MetadataStore meta = MetadataTools.createOMEXMLMetadata();
		MetadataRetrieve metaretrieve;
		MetadataStore metarestore;
		
		// Create a new ClassList that points at the right place
		ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
		
		// Create the image reader
		IFormatReader myimagereader = new ImageReader(defaultClasses);
		
		// Initialize the reader with our metadata settings
		myimagereader.setMetadataCollected(collectmeta);
		// Set before setId so the metadata choices apply while the file is read.
		myimagereader.setOriginalMetadataPopulated(collectmetaorig);
		myimagereader.setMetadataFiltered(filtermeta);
		myimagereader.setMetadataStore(meta);
		
		// Each (z, c, t) below then addresses one single-channel plane.
		myimagereader = new ChannelSeparator(myimagereader);
		
		// Load the image
		try { myimagereader.setId(in_fn); } catch (FormatException exc) { exc.printStackTrace(); return; }
		catch (IOException exc) { exc.printStackTrace(); return; }
		
		// Fetched once for the start and again after each setSeries.
		metarestore = myimagereader.getMetadataStore();
		metaretrieve = (MetadataRetrieve)metarestore;
		
		System.out.println("Number of Images in Current File: "+ myimagereader.getSeriesCount()+"\n");
		
		// Each series becomes one output file below.
		int series = myimagereader.getSeriesCount();
		
		for (int s = 0; s < series; s++)
		{
			boolean eostack = false;
			// Counts every plane of the series in write order, so i equals t*cres*zres + c*zres +
			// z inside the loops.
			int i = 0;
			myimagereader.setSeries(s);
			metarestore = myimagereader.getMetadataStore();
			metaretrieve = (MetadataRetrieve)metarestore;
			
			// create a series number
			int sdigits = Integer.toString(s).length();
			String snumb = Integer.toString(s);
			if (sdigits==1) { snumb = "S00"+snumb; } else if (sdigits==2) { snumb = "S0"+snumb; }
			
			// Used only for the printed summary and the progress display.
			int numbimgs = myimagereader.getImageCount();
			
			// Sizes of the current series, read from the store at image s.
			int xres = metaretrieve.getPixelsSizeX(s,0);
			int yres = metaretrieve.getPixelsSizeY(s,0);
			int zres = metaretrieve.getPixelsSizeZ(s,0);
			int cres = metaretrieve.getPixelsSizeC(s,0);
			int tres = metaretrieve.getPixelsSizeT(s,0);
			
			float zsize = 0;
			float ysize = 0;
			float xsize = 0;
			
		    // Zero or missing X stays 0; Y copies X when it is zero or missing; Z stays 0 when
		    // missing.
		    if (metaretrieve.getDimensionsPhysicalSizeX(s,0) != null && metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue() != 0) 
		    { 
		    	xsize = metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue(); 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeY(s,0) != null && metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue() != 0) 
		    { 
		    	ysize = metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue(); 
		    } 
		    else 
		    { 
		    	ysize = xsize; 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeZ(s,0) != null && metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue() != 0) 
		    { 
		    	zsize = metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue(); 
		    }
		    
			// Only printed; the output order is set to XYZCT below.
			String dimorder = myimagereader.getDimensionOrder();
			
			// Info
			System.out.println("    Series: Image "+ (s+1) + " of " + series);
			System.out.println("    =============================================");
			System.out.println("    Image INFO:");
			System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");
			System.out.println("    Number of images to save: " + numbimgs);
			System.out.println("    Dimensions Order: " + dimorder);
			System.out.println("    (voxel size) X: "+ xsize +" Y: "+ ysize +" Z: "+ zsize);
			System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(s));
			System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(s,0));
			System.out.println("    =============================================");
			System.out.println("    Saving to OME-TIFF...");
			
			// The file name part is derived inside the series loop, so it is worked out again for
			// each series with the same result.
			int index = in_fn.lastIndexOf("/");
			String infilname;
			
			// extract the filename from the pathname
			if (index != -1)
			{
				infilname = in_fn.substring(index+1, in_fn.length());
			}
			else
			{
				infilname = in_fn;
			}
		    infilname = infilname.replace('.', '_');
			
			// One file per series holding all planes, e.g. "OUT/cell_lif/S002_cell_lif.tiff".
			String savefilename = out_dn+snumb+"_"+infilname+".tiff";					
			
			// The full Z, C and T sizes are declared, since all planes of the series go into this
			// one file.
			metarestore.setPixelsSizeX(xres, 0, 0);
			metarestore.setPixelsSizeY(yres, 0, 0);
			metarestore.setPixelsSizeZ(zres, 0, 0);
			metarestore.setPixelsSizeC(cres, 0, 0);
			metarestore.setPixelsSizeT(tres, 0, 0);
			// The planes below go Z fastest, then C, then T, whatever the input's order.
			metarestore.setPixelsDimensionOrder("XYZCT", 0, 0);
			
			// The adjusted physical sizes apply to the whole five-dimensional file.
			metarestore.setDimensionsPhysicalSizeX((double) xsize, 0, 0);
			metarestore.setDimensionsPhysicalSizeY((double) ysize, 0, 0);
			metarestore.setDimensionsPhysicalSizeZ((double) zsize, 0, 0);
			
			// OME-TIFF WRITER
			OMETiffWriter ometiffwriter = new OMETiffWriter();
			// A single writer serves the whole series, with its metadata attached before setId.
			ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
			ometiffwriter.setId( savefilename );
			
			// time loop
			for (int t=0; t<tres; t++)
			{
				// channel
				for (int c=0; c<cres; c++)
				{				
					// z info
					for (int z=0; z<zres; z++)
					{
						// Progress runs over all planes of the series, e.g. 2 time points, 3
						// channels and 4 slices give 24 steps.
						progress(i,numbimgs);
						
						eostack = false;
						// flag the last plane of the whole stack
						if (i==tres*cres*zres-1) {eostack = true;}
						
						// getIndex maps the (z, c, t) loop position to the reader's own plane
						// number, so the file's stored order does not matter.
						byte[] imagebytes = myimagereader.openBytes( myimagereader.getIndex(z, c, t) );
						
						// Planes are appended in the same nested order, and only the last one is
						// passed true, which ends the file.
						ometiffwriter.saveBytes(imagebytes, eostack);
						
						
						// With tres=2, cres=3 and zres=4 the last plane has i=23, which equals
						// 2*3*4-1.
						i++;
					}
				}
			}
		}
	}
	
	// =========================================================================
	// =========================================================================

	// SAVE IMAGE TO PNG
	public static void saveImageToPNG( String in_fn, String out_dn ) throws Exception
	{
		// Same empty-string checks as the OME-TIFF methods.
		if (in_fn.length() == 0)
		{
			System.out.println("\nERROR: Input filename is NULL!\n");
			return;
		}
		if (out_dn.length() == 0)
		{
			System.out.println("\nERROR: Output dirname is NULL!\n");
			return;
		}
		
		// Printed before the reader is built, like in the Z-stack method.
		System.out.println("Loading file: "+in_fn);
		
		// This store is handed to the reader below and is also the object given to each PNG
		// writer.
		MetadataStore meta = MetadataTools.createOMEXMLMetadata();
		MetadataRetrieve metaretrieve;
		MetadataStore metarestore;
		
		// Create a new ClassList that points at the right place
		ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
		
		// Create the image reader
		IFormatReader myimagereader = new ImageReader(defaultClasses);
		
		// Initialize the reader with our metadata settings
		myimagereader.setMetadataCollected(collectmeta);
		// Set before setId so the metadata choices apply when the file is opened.
		myimagereader.setOriginalMetadataPopulated(collectmetaorig);
		myimagereader.setMetadataFiltered(filtermeta);
		myimagereader.setMetadataStore(meta);
		
		// After the channel split each PNG receives a single-channel plane.
		myimagereader = new ChannelSeparator(myimagereader);
		
		// Load the image
		myimagereader.setId( in_fn );
		
		// Store the corresponding metadata information for this dataset
		metaretrieve = (MetadataRetrieve) myimagereader.getMetadataStore();
		// Fetched as a store here; the retrieve view is taken again for each series below.
		metarestore = myimagereader.getMetadataStore();
		
		int index = in_fn.lastIndexOf("/");
		String infilname;
		
		// extract the filename from the pathname
		if (index != -1)
		{
			infilname = in_fn.substring(index+1, in_fn.length());
		}
		else
		{
			infilname = in_fn;
		}
	    // E.g. "IN/cell.lif" gives "cell_lif", used both in directory names and file names.
	    infilname = infilname.replace('.', '_');
		
	    BufferedImage buffimage = null;
		boolean eofiles = false;
		
		System.out.println("Number of Images in Current File: "+ myimagereader.getSeriesCount());
		
		// Every series is written out, each into its own set of channel directories.
		int series = myimagereader.getSeriesCount();
		
		for (int s = 0; s < series; s++)
		{
			myimagereader.setSeries(s);
			metarestore = myimagereader.getMetadataStore();
			// asRetrieve gives the retrieve view of the store without a direct cast.
			metaretrieve = MetadataTools.asRetrieve(metarestore);
			
			// create a series number
			int sdigits = Integer.toString(s).length();
			String snumb = Integer.toString(s);
			if (sdigits==1) { snumb = "S00"+snumb; } else if (sdigits==2) { snumb = "S0"+snumb; }
			
			int numbimgs = myimagereader.getImageCount();
			
			// Sizes here come from the reader for the current series rather than from the store.
			int xres = myimagereader.getSizeX();
			int yres = myimagereader.getSizeY();
			int zres = myimagereader.getSizeZ();
			int cres = myimagereader.getSizeC();
			int tres = myimagereader.getSizeT();
			
			float zsize = 0;
			float ysize = 0;
			float xsize = 0;
			
		    // A zero or missing size is treated as missing: X stays 0, Y falls back to X and Z
		    // stays 0.
		    if (metaretrieve.getDimensionsPhysicalSizeX(s,0) != null && metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue() != 0.0) 
		    { 
		    	xsize = metaretrieve.getDimensionsPhysicalSizeX(s,0).floatValue(); 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeY(s,0) != null && metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue() != 0.0) 
		    { 
		    	ysize = metaretrieve.getDimensionsPhysicalSizeY(s,0).floatValue(); 
		    } 
		    else 
		    { 
		    	ysize = xsize; 
		    }
		    if (metaretrieve.getDimensionsPhysicalSizeZ(s,0) != null && metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue() != 0.0) 
		    { 
		    	zsize = metaretrieve.getDimensionsPhysicalSizeZ(s,0).floatValue(); 
		    }
		    
			// Only printed; planes are fetched through getIndex.
			String dimorder = myimagereader.getDimensionOrder();
			
			// Info
			System.out.println("    Series Image "+ (s+1) + " of " + series);
			System.out.println("    =============================================");
			System.out.println("    Image INFO:");
			System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");
			System.out.println("    Number of images to save: " + numbimgs);
			System.out.println("    Dimensions Order: " + dimorder);
			System.out.println("    (voxel size) X: "+ xsize +" Y: "+ ysize +" Z: "+ zsize);
			System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(s));
			System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(s,0));
			System.out.println("    =============================================");
			System.out.println("    Saving to OME-TIFF...");
			
			// Time info
			for (int t=0; t < tres; t++)
			{
			    // create a time number
				int tdigits = Integer.toString(t).length();
				String tnumb = Integer.toString(t);
				if (tdigits==1) { tnumb = "00"+tnumb; }
				else if (tdigits==2) { tnumb = "0"+tnumb; }
				
				// A name prefix, not a directory: the channel part is appended to it, e.g.
				// "OUT/cell_lif/cell_lif_T000_" plus "C001/".
				String timeoutdirname = out_dn+infilname+"_T"+tnumb+"_";
				
				// Z info
				for (int z=0; z<zres; z++)
				{
				    // create a slice number
					int zdigits = Integer.toString(z).length();
					String znumb = Integer.toString(z);
					if (zdigits==1) { znumb = "00"+znumb; }
					else if (zdigits==2) { znumb = "0"+znumb; }
					
					// Reports per slice within each time point, so 100 percent is shown once for
					// every time point.
					progress(z,zres);
					
					// C info
					for (int c=0; c<cres; c++)
					{
						// create a channel number
						int cdigits = Integer.toString(c).length();
						String cnumb = Integer.toString(c);
						if (cdigits==1) { cnumb = "00"+cnumb; } 
						else if (cdigits==2) { cnumb = "0"+cnumb; }
						
						// create channel directory
						String channeloutdirname = timeoutdirname + "C"+cnumb+"/";
						// Makes e.g. "OUT/cell_lif/cell_lif_T000_C001/"; its parent out_dn must
						// already exist, since mkdir makes only one level.
						new File(channeloutdirname).mkdir();

						// Here i is the reader's plane number for (z, c, t), not a running count.
						int i = myimagereader.getIndex(z, c, t);
						eofiles = false;
						
						if (i == numbimgs) 
						{ 
							eofiles = true; 
						}
						
						// Reads the one single-channel plane at that index.
						byte[] imagebytes = myimagereader.openBytes(i);
						
						// create a new filename
						String savefilename = channeloutdirname+infilname+"_"+snumb+"_T"+tnumb+"_Z"+znumb+"_C"+cnumb+".png";
						
						// The voxel text files are written once per channel directory, on the
						// first slice; a missing size appears as "null".
						if ( z == 0 )
						{
							FileWriter fstream = new FileWriter(channeloutdirname+"voxelscale.txt");
							BufferedWriter out = new BufferedWriter(fstream);
							
							out.write("x "+metaretrieve.getDimensionsPhysicalSizeX(s,0));
							out.newLine();
							out.write("y "+metaretrieve.getDimensionsPhysicalSizeY(s,0));
							out.newLine();
							out.write("z "+metaretrieve.getDimensionsPhysicalSizeZ(s,0));
							out.newLine();
							
							out.close();
						
							// Holds the same three lines as voxelscale.txt, written again under a
							// second name.
							fstream = new FileWriter(channeloutdirname+"voxelspacing.txt");
							out = new BufferedWriter(fstream);
							out.write("x "+metaretrieve.getDimensionsPhysicalSizeX(s,0));
							out.newLine();
							out.write("y "+metaretrieve.getDimensionsPhysicalSizeY(s,0));
							out.newLine();
							out.write("z "+metaretrieve.getDimensionsPhysicalSizeZ(s,0));
							out.newLine();
							out.close();
						}
						
						// set size information
						meta.setPixelsSizeX(xres, 0, 0);
						// Only X, Y and channel count are set on the store before each PNG writer
						// is made.
						meta.setPixelsSizeY(yres, 0, 0);
						meta.setPixelsSizeC(1, 0, 0);
						
						// Open the PNG output
						
						APNGWriter pngwriter = new APNGWriter();
						// The store must be attached before setId, since the writer reads it when
						// the file is opened.
						pngwriter.setMetadataRetrieve( (MetadataRetrieve) meta );
						pngwriter.setId(savefilename);
						
						// Each PNG holds exactly one plane, and the writer is closed right after,
						// so no file handle stays open between planes.
						pngwriter.saveBytes(imagebytes,true);
						pngwriter.close();
					}
				}
			}
		}
	}
	
	// =========================================================================
	// =========================================================================
	
	// CONVERT BYTE ARRAY TO BUFFER IMAGE
	public static BufferedImage toBufferedImage(int w, int h, byte[] data)
	{
		// One byte per pixel, row after row, so data must hold at least w*h bytes.
		DataBuffer buffer = new DataBufferByte(data, w*h);
		int pixelStride = 1;
		// Rows follow each other with no padding: each row starts w bytes after the one before it.
		int scanlineStride = pixelStride * w;
		// A single band at offset 0, so each byte is one gray value.
		int[] bandOffsets = { 0 };
		WritableRaster raster = Raster.createInterleavedRaster(buffer, w, h, scanlineStride, pixelStride, bandOffsets, null);
		ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		boolean hasAlpha = false;
		boolean isAlphaPremultiplied = false;
		int transparency = Transparency.OPAQUE;
		int transferType = DataBuffer.TYPE_BYTE;
		// Opaque 8-bit gray with no alpha, matching the single band of the raster.
		ColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType);
		// The image wraps the raster built on the given array, with no properties attached.
		return new BufferedImage(colorModel, raster,
				isAlphaPremultiplied, null);
	}
	
	// =========================================================================
	// =========================================================================

	// READ IN SETTINGS FILE
	public static void readSettings(String fn)
	{
		// The path is resolved against the working directory when it is relative.
		File aFile = new File(fn);
		String filecontents = new String();
		filecontents = "";
		
		try
		{
			// Throws FileNotFoundException, an IOException, when the file is missing, which the
			// outer catch reports.
			BufferedReader input =  new BufferedReader(new FileReader(aFile));
			try
			{
				String line = null; //not declared within while loop
				/*
				 * readLine is a bit quirky :
				 * it returns the content of a line MINUS the newline.
				 * it returns null only for the END of the stream.
				 * it returns an empty String if two newlines appear in a row.
				 */
				while (( line = input.readLine()) != null)
				{
					// Joining with "\r\n" keeps line breaks as whitespace for the tokenizer; the
					// extra break before the first line does no harm.
					filecontents = filecontents + "\r\n" + line;                
				}
			}
			finally
			{
				// The finally block closes the reader even if readLine fails partway.
				input.close();
			}
		}
		catch (IOException ex)
		{
			// Parsing still goes on with whatever was read; for a missing file that is nothing, so
			// both modes stay 0 and main reports the error.
			System.out.println("ERROR: Settings.txt file could not be found!");
		}
		// Splits on spaces, tabs and line breaks, so "savemode: TIFF" yields the tokens
		// "savemode:" and "TIFF"; the colon must be attached to the key.
		StringTokenizer st = new StringTokenizer(filecontents);
		
		String token;
		
		 while ( st.hasMoreTokens() )
		 {
			 token = st.nextToken();
			 // Keys may come in any order, and a later key overrides an earlier one, e.g.
			 // "savemode: TIFF" then "stackmode: ZC_STACK_TIFFS" sets 1 and 3.
			 if (token.equals("savemode:"))
			 {
				 // The value is the very next token; a key as the last token makes nextToken throw
				 // NoSuchElementException, and an unknown value leaves the mode unchanged.
				 token = st.nextToken();
				 if (token.equals("TIFF"))
				 {
					 System.out.println("savemode: TIFF");
					 savemode = 1;
					 
				 }
				 else if (token.equals("PNG"))
				 {
					 System.out.println("savemode: PNG");
					 savemode = 2;
					 
				 }
			 }
			 else if (token.equals("stackmode:"))
			 {
				 // Same pattern for the stack mode; an unknown value leaves it at its previous
				 // setting.
				 token = st.nextToken();
				 if (token.equals("SINGLE_TIFFS"))
				 {
					 System.out.println("tiffmode: single tiffs");
					 stackmode = 1;
				 }
				 else if (token.equals("Z_STACK_TIFFS"))
				 {
					 System.out.println("tiffmode: Z_STACK tiffs");
					 stackmode = 2;
				 }
				 else if (token.equals("ZC_STACK_TIFFS"))
				 {
					 System.out.println("tiffmode: ZC_STACK tiffs");
					 stackmode = 3;
				 }
				 else if (token.equals("ZCT_STACK_TIFFS"))
				 {
					 System.out.println("tiffmode: ZCT_STACK tiffs");
					 stackmode = 4;
				 }
			 }
		 }
	}
	
	// =========================================================================
	// =========================================================================

	public static void main(String[] args) throws Exception
	{
		System.out.println("=============================================");
		System.out.println("BIOFORMATS CONVERTER v2.0");
		System.out.println("author: Alex Example.");
		System.out.println("");
		System.out.println("=============================================");
		
		// Read in the Processing setting file
		readSettings("settings.txt");
		
		// Both modes must be set, so a PNG run also needs some stackmode in the settings file,
		// even though PNG output does not use it.
		if (savemode != 0 && stackmode !=0)
		{
			System.out.println("=============================================");
			System.out.println("");
			
			// Process every file in the input directory
			String inputdir = "IN/";
			// Resolved against the working directory, like OUT/ and settings.txt.
			File dir = new File(inputdir);
			// list returns null when IN/ is missing or is not a directory; the order of the names
			// is not guaranteed.
			String[] children = dir.list();
			if (children == null)
			{
				System.out.println("ERROR: Could not find the IN/ directory!");
				return;
			}
			else
			{
				for (int i = 0; i < children.length; i++)
				{
					// Names from list carry no path, so the directory prefix is added here.
					String current_file = inputdir + children[i];
					// E.g. "cell.lif" becomes "cell_lif/"; replace with strings swaps literal dots
					// and is not a regular expression.
					String outputsubdir = children[i];
					
					// replace dots with underscores so the extension does not end up as a dot in the directory name
					
					outputsubdir = outputsubdir.replace(".","_");
					outputsubdir = outputsubdir+"/";
					
					// Create the output directory
					new File("OUT/"+outputsubdir).mkdir();
					
					// Check that the current file exists and is not a directory
					boolean fileexists = new File(current_file).exists();
					// The output directory above is already made before this check runs.
					boolean isdirectory = new File(current_file).isDirectory();
					// A subdirectory inside IN/ ends the whole run at that point instead of
					// skipping it, so later files are not converted.
					if (!fileexists || isdirectory)
					{
						System.out.println("ERROR: Could not find "+current_file+" !");
						return;
					}
					
					// The file counter is one-based for display, e.g. "File : 1 of 5".
					System.out.println("=============================================");
					System.out.println("CURRENT FILE: " + current_file);
					System.out.println("File : "+(i+1)+" of "+children.length);
					System.out.println("=============================================");
					
					// Save to OME-TIFF
					if (savemode == 1) 
					{ 
						// Stack modes 1 to 4 select single planes, Z stacks, ZC stacks or ZCT
						// stacks, each written under OUT/ plus the file's own subdirectory.
						if (stackmode == 1) 
						{ 
							System.out.println("SAVEMODE: SINGLE_TIFFS");
							saveImageToOMETIFF(current_file,"OUT/"+outputsubdir); 
						}
						else if (stackmode == 2)
						{
							System.out.println("SAVEMODE: Z_STACKS");
							saveImageToOMETIFF_Zstack(current_file,"OUT/"+outputsubdir); 
						}
						else if (stackmode == 3)
						{
							System.out.println("SAVEMODE: ZC_STACKS");
							saveImageToOMETIFF_ZCstack(current_file,"OUT/"+outputsubdir); 
						}
						else if (stackmode == 4)
						{
							System.out.println("SAVEMODE: ZCT_STACKS");
							saveImageToOMETIFF_ZCTstack(current_file,"OUT/"+outputsubdir); 
						}
					}
					// Save to PNG
					else if ( savemode == 2) 
					{ 
						// PNG output writes single planes whatever stackmode holds.
						saveImageToPNG(current_file,"OUT/"+outputsubdir); 
					}
				}
	
				// Printed only when the loop ran through all entries without returning early.
				System.out.println("=============================================");
				System.out.println("Finished...");
			}
		}
		else
		{
			// Reached when either mode is still 0, including when settings.txt could not be read.
			System.out.println("ERROR: Reading the Setting.txt file");
		}
	}
}
