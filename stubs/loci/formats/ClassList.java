// Stand-in for Bio-Formats (not served by any registry reached here): the classes named in a list file
// that lies on the classpath beside a base class, one class name a line.
package loci.formats;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ClassList
{
	private final List<Class<?>> classes = new ArrayList<Class<?>>();

	public ClassList(String file, Class<?> base) throws IOException, ClassNotFoundException
	{
		InputStream in = base.getResourceAsStream(file);
		if (in == null)
		{
			throw new FileNotFoundException(file + " beside " + base.getName());
		}
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = lines.readLine()) != null)
			{
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
				{
					classes.add(Class.forName(line).asSubclass(base));
				}
			}
		}
	}

	public List<Class<?>> getClasses()
	{
		return classes;
	}
}
